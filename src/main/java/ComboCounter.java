/*
 * Drives the gauge shown beside the stack in game mode 1. onHit turns each key press into a
 * pending gauge change, and updateDrainBar feeds that change into meter one unit per 62 ms beat. A
 * meter reaching gaugeH starts the timed session, which tick counts down until stopCombo ends it.
 * Outside a session meter is measured in gauge pixels; during one it is the percentage of session
 * time left, and drawGauge clips the art to whichever applies. meter, comboActive, lastKey and the
 * gauge sizes are static, so instances share them; init must run before draw, since the sprites
 * and sizes come from it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Tracks block hits to fill the combo gauge and runs the timed combo session
 * once the gauge is full.
 */
public class ComboCounter {

    private int entryCount;
    private int streak;
    private int timeLeft;
    private int maxTime;
    private int drainRate;
    private int penalty;
    GameScreen game;
    private final int minStep = 8;
    private final int stepSize = 16;
    private final int beatTicks = 62;  // simulation tick for combo
    private final int maxMeter = 992;
    private int tickAccum;
    private SpritePlayer background;
    private SpritePlayer markerA;
    private SpritePlayer markerB;
    private SpritePlayer markerC;
    private SpritePlayer emptyMarker;
    private SpritePlayer gauge;
    private int bgWidth;
    private int m_bgHeight;
    private int gaugeX;
    private int gaugeY;
    private int bottomGap;
    private int segmentGap;
    /**
     * Signed gauge change still to be applied to meter; updateDrainBar moves it across one unit
     * per beat.
     */
    private int pending;
    /**
     * Time of the last hit; it times both the 2000 ms idle decay and the 1500 ms limit on the
     * faster drain.
     */
    private long lastHitTime;
    private int segmentCount;
    /**
     * Segments per gauge pixel in fixed point, scaled by 100 and by 256.
     */
    private int scaleFactor;
    private boolean resetFlag;
    public static int gaugeW;
    public static int gaugeH;
    public static int meter;
    public static int floorLevel;
    public static boolean comboActive;
    private int[] history;
    private boolean chain;
    public static int lastKey;
    public int lastShown;
    public int index;

    public ComboCounter(GameScreen game) {
        resetFlag = false;
        // Hit history. onHit restarts it from slot 0 once it is full.
        history = new int[200]; // hit history
        comboActive = false;
        chain = false;
        this.game = game;
        lastKey = -1;
    }

    public void init() {
        background = ImageCache.getResource(65696);
        markerC = ImageCache.getResource(65697);
        markerB = ImageCache.getResource(65694);
        markerA = ImageCache.getResource(65695);
        emptyMarker = ImageCache.getResource(65818);
        gauge = ImageCache.getResource(65698);

        bgWidth = background.getBoundWidth();
        m_bgHeight = background.getBoundHeight();
        gaugeW = gauge.getBoundWidth();
        gaugeH = gauge.getBoundHeight();
        // Centring offsets of the gauge inside the background: subtraction binds tighter than the
        // shift, so this is (bgWidth - gaugeW) / 2.
        gaugeX = bgWidth - gaugeW >> 1;
        gaugeY = m_bgHeight - gaugeH >> 1;
        // markerA's three frames give the spacing of a middle segment, the bottom segment and the
        // top cap; drawGauge steps y by these same heights.
        segmentGap = markerA.getFrameHeight(0);
        floorLevel = markerA.getFrameHeight(1);
        bottomGap = markerA.getFrameHeight(2);
        meter = 0;
        pending = 0;

        // Each middle segment takes segmentGap plus the one-pixel gap drawGauge leaves, and the
        // two end segments are added; e.g. gaugeH 100, floor and cap 10 each and gap 7 give 80 / 8
        // + 2 = 12.
        segmentCount = (gaugeH - floorLevel - bottomGap) / (segmentGap + 1) + 2;

        // E.g. 12 segments over a 100-pixel gauge give 12 * 256 * 100 / 100 = 3072.
        scaleFactor = ((segmentCount << 8) * 100) / gaugeH;
    }

    public void reset() {
        // A negative time keeps tick from counting down until a session start sets timeLeft again;
        // drainRate 100 means time runs at normal speed.
        timeLeft = -2000;

        drainRate = 100;
        entryCount = 0;
        streak = 0;
        penalty = 0;
        comboActive = false;
        chain = false;
        lastKey = -1;
        meter = 0;
    }

    public void resetCounter2() {

        entryCount = 0;
        streak = 0;

        if (comboActive) { // drain faster while the combo is running
            lastHitTime = System.currentTimeMillis();
            // At 175 the session clock runs 1.75 times faster; updateDrainBar restores 100 once
            // 1500 ms pass without a hit, and onHit during a session restarts that wait.
            drainRate = 175;
        }

        System.out.println(">>>>>>>>>>>>>>> From resetCounter() ");
        resetFlag = true;
    }

    public void stopCombo() {
        DebugLog.log("STOP COMBO ie. QR Normal Session starts");
        // The gauge falls back to the floor level rather than to zero, and the history count
        // restarts so the next hit opens a new chain.
        meter = floorLevel;
        lastKey = -1;
        entryCount = 0;
        timeLeft = 0;
        comboActive = false;
        chain = false;
        game.cancelBonuses();
        GameState.setState(GameState.idleState);
        GameState.paused = false;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public int getMaxTime() {
        // Matches the session lengths updateDrainBar sets when a session starts.
        if (chain) {
            return 15000;
        }
        return 10000;
    }

    // value percent of total
    private int percentOf(int value, int total) {
        // Multiplies before dividing to keep integer precision, e.g. percentOf(5, 200) = 10.
        return total * value / 100;
    }

    // value as a percentage of total
    private int ratioPercent(int value, int total) {
        // Truncates toward zero, e.g. ratioPercent(5, 200) = 2; total must not be zero.
        return (value * 100 / total);
    }

    public boolean tick(int delta) {

        // if starts combo
        this.updateDrainBar(delta);

        if (!comboActive) {
            return false;
        }

        // If combo is running, count time down to zero
        if (GameEngine.debugToggleB == false && timeLeft > 0) {
            // delta is scaled by the drainRate percent, e.g. 50 ms at rate 175 removes 87 ms.
            timeLeft -= delta * drainRate / 100;

            if (timeLeft <= 0) {
                stopCombo();
            }

            // stopCombo clears comboActive, so a finished session leaves meter at its floor level
            // instead of a percentage.
            if (comboActive) {
                // During a session meter becomes the percentage of time left, e.g. 7500 of 10000
                // ms gives 75.
                meter = (timeLeft * 100) / maxTime;
            }
        }

        return true;
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    private void updateDrainBar(int delta) {

        // Gauge filling and session start only happen in game mode 1; other modes leave meter and
        // pending untouched here.
        if (GameScreen.gameMode == 1) {

            // Here meter is still in pixels; reaching gaugeH discards any pending change and
            // starts a session lasting 15 s after a chain and 10 s otherwise.
            if (comboActive == false && meter >= gaugeH) {

                DebugLog.log("START COMBO ie. QR Multicolor Session");
                meter = gaugeH;
                pending = 0;
                lastKey = -1;
                drainRate = 100;
                lastHitTime = System.currentTimeMillis();
                comboActive = true;
                GameScreen.longestStreak++;

                GameState.setState(GameState.idleState);
                GameState.paused = false;

                if (chain) {
                    timeLeft = 15000;
                    maxTime = 15000;
                } else {
                    timeLeft = 10000;
                    maxTime = 10000;
                }
            }

            // While GameScreen.isDropping is false the meter is held at zero on each call.
            if (GameScreen.isDropping == false) {
                meter = 0;
            }

            // With no session and 2000 ms since the last hit, 5% of gaugeH is queued to drain and
            // the clock restarts, so the decay repeats every 2 s of idleness.
            if (comboActive == false
                    && 2000 < System.currentTimeMillis() - this.lastHitTime) {
                this.lastHitTime = System.currentTimeMillis();

                pending -= percentOf(5, gaugeH);
            } else if (comboActive && 1500 < System.currentTimeMillis() - lastHitTime) {
                this.drainRate = 100;
            }

            tickAccum += delta;

            // Whole beats elapsed; the remainder stays in tickAccum, e.g. 150 ms gives 2 beats and
            // keeps 26.
            int steps = tickAccum / beatTicks;

            if (GameEngine.debugToggleB == false && steps > 0) { // move the meter towards the pending change, one unit per beat
                tickAccum -= steps * beatTicks;

                // The meter moves at most one unit per beat toward the pending amount, e.g.
                // pending 50 with 2 beats gives meter +2 and pending 48.
                if (pending > 0) {
                    meter += Math.min(steps, pending);
                    pending -= Math.min(steps, pending);
                } else if (pending < 0) {

                    meter -= Math.min(steps, -pending);
                    pending += Math.min(steps, -pending);

                    // While pieces drop outside a session the meter may not sink below the floor
                    // level, and the rest of a negative change is discarded.
                    if (comboActive == false && GameScreen.isDropping && meter < floorLevel) {
                        meter = floorLevel;
                        pending = 0;
                    }

                }
            }
        }
    }

    public void setPending(int amount) {
        pending = amount;
    }

    /**
     * Records a hit and adjusts the pending gauge change.
     *
     * @return always false
     */
    public boolean onHit(int action, int blockIndex, int key, int mode, boolean clearFlags) {

        if (action == 2 && entryCount >= 200) { // history is full
            // With a full history a repeated key is ignored and a new key starts a fresh chain at
            // slot 0; other actions fall through to the checks below.
            if (history[entryCount - 1] == key) {
                return false;
            }
            history[0] = key;
            entryCount = 1;
            chain = true;
            lastKey = key;
            return false;

        } else if (comboActive) {
            // During a session a hit only refreshes lastHitTime, which keeps the 175 drain rate
            // from reverting; the history and pending change are left alone.
            lastHitTime = System.currentTimeMillis();
            return false;
        }

        // Refreshing the time also postpones the idle decay in updateDrainBar.
        lastHitTime = System.currentTimeMillis();
        resetFlag = false;

        if (entryCount >= 200) {
            entryCount = 0;
        }

        // Save hit and button info to array
        if (mode != 3) {
            lastKey = key;
            history[entryCount] = key;
        } else {
            // A mode 3 hit stores -1, so the next hit counts as a different key unless its key is
            // also -1.
            lastKey = -1;
            history[entryCount] = -1;
        }

        // Activate chain if count reset to zero

        if (entryCount == 0) {
            // The first entry starts a chain and changes nothing else, since there is no previous
            // key to compare with.
            ++entryCount;
            chain = true;
        } else {

            if (chain) {
                // Once clearFlags is false the chain stays off until entryCount returns to zero.
                chain = clearFlags;
            }

            if (meter < gaugeH && entryCount > 0) {

                // Compares with the previous entry: a chained repeat adds 50% of gaugeH, a chained
                // change removes 5%, an unchained repeat adds 25% and an unchained change removes
                // 10%; with gaugeH 200 that is +100, -10, +50 and -20 pixels.
                if (chain && history[entryCount - 1] == key) {
                    pending += percentOf(50, gaugeH);
                } else if (chain) {
                    pending -= percentOf(5, gaugeH);
                } else if (history[entryCount - 1] == key) {
                    pending += percentOf(25, gaugeH);
                } else {
                    pending -= percentOf(10, gaugeH);
                }
            }
            ++entryCount;
        }
        return false;
    }

    public static boolean isComboActive() {
        return comboActive;
    }

    public void draw(Graphics graphics) {
        int w = background.getCurrentWidth();
        // Places the gauge a quarter of the background width in from the left, at two thirds of
        // the screen height plus three quarters of the background's bound Y.
        int yOffset = 2 * (Display.getScreenHeight() / 3) + 3 * background.getBoundY() / 4;
        drawGauge(graphics, w >> 2, yOffset);
    }

    public void drawGauge(Graphics g, int x, int y) {

        int remaining;
        int max;
        int modeSlotCount = 0;

        // Outside a session the counts are history entries out of 200; during one they are whole
        // seconds left out of the session length.
        if (comboActive == false) {
            max = 200;
            remaining = entryCount;
            lastShown = history[0];
            modeSlotCount = 3;
        } else {
            max = chain ? 15 : 10;
            remaining = timeLeft / 1000;
            modeSlotCount = 3;
        }

        int visible; //Scale display so gap on each side
        // Taken when the background gives less than three pixels per unit; e.g. height 300 and max
        // 200 give 384 < 768, and visible = (200 * 76800 / 600) >> 8 = 100.
        if (m_bgHeight * 256 / max < modeSlotCount * 256) {

            visible = (max * (m_bgHeight * 256) / (max * modeSlotCount)) >> 8;
            remaining = ((remaining * (m_bgHeight * 256)) / (visible * modeSlotCount)) >> 8;

        } else {
            visible = (m_bgHeight + (max / 2)) / max;
        }

        background.paint(g, x + background.getBoundX(), y - background.getBoundY());

        // y is raised by the gauge's vertical inset before either fill is drawn.
        y -= gaugeY;
        if (comboActive) {
            // Only the bottom meter percent of the gauge art shows, e.g. gaugeH 120 at meter 75
            // clips to the lowest 90 pixels; the full-screen clip is restored right after.
            g.setClip(x + gaugeX, y - gaugeH * meter / 100, bgWidth, gaugeH * meter / 100);
            gauge.paint(g, x + (bgWidth >> 1), y + 2 * gaugeY - gauge.getBoundY() - (bgWidth >> 1));
            g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        }

        if (comboActive == false) {

            // The top piece of the stack sets the marker colour: a piece of width 3 shows empty
            // markers and drops the meter to its floor level, and any other piece uses its kind.
            if (GameScreen.pieces != null && GameScreen.stackSize > 0) {
                if (GameScreen.pieces[GameScreen.stackSize - 1].getWidth() == 3) {
                    lastKey = -1;
                    meter = floorLevel;
                } else {
                    lastKey = GameScreen.pieces[GameScreen.stackSize - 1].getKind();
                }
            }

            SpritePlayer marker;
            // Kinds 0, 1 and 2 pick markers C, B and A; any other key, including -1, falls back to
            // emptyMarker.
            switch (lastKey) {
                case 0:
                    marker = markerC;
                    break;
                case 1:
                    marker = markerB;
                    break;
                case 2:
                    marker = markerA;
                    break;
                default:
                    marker = null;
                    break;
            }

            int height = (meter * scaleFactor / 100) >> 8;
            // Clipping to meter pixels above y makes the stacked segments appear filled up to the
            // meter, however many are painted.
            g.setClip(x + gaugeX, y - meter, bgWidth, meter);

            for (int i = 0; i < segmentCount; ++i) {
                if (marker != null) {
                    // Segments stack upward: the first uses the floor frame once the meter reaches
                    // 3% of gaugeH, the last uses the cap frame, and the rest use the middle
                    // frame, with segment 1 rising an extra segmentGap.
                    if (i == 0 && ratioPercent(meter, gaugeH) >= 3) {
                        marker.resetTo(1);
                        y -= floorLevel;
                        marker.paint(g, x + (bgWidth >> 1), y + marker.getBoundY());
                    } else if (i == segmentCount - 1) {
                        marker.resetTo(2);
                        y -= bottomGap;
                        marker.paint(g, x + (bgWidth >> 1), y + marker.getBoundY());
                    } else {
                        marker.resetTo(0);
                        if (i == 1) {
                            y -= segmentGap;
                        }
                        y -= segmentGap;
                        marker.paint(g, x + (bgWidth >> 1), y + marker.getBoundY());
                    }
                } else {
                    g.setColor(268435455);
                    y -= floorLevel;
                    emptyMarker.paint(g, x + (bgWidth >> 1), y + emptyMarker.getBoundY());
                }
                // Leaves the one-pixel gap that segmentCount allowed for.
                --y;
            }
            g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());

            // Each flag is marked once: flag 1 above 50% fill, flag 8 above 75% once dropsThisRound is
            // at least 4.
            if (GameScreen.gameMode == 1) {
                if (meter * 100 / gaugeH > 50 && GameEngine.doneFlags[1] == false) {
                    GameEngine.doneFlags[1] = false;
                    GameEngine.markDone(1);
                }
                if (meter * 100 / gaugeH > 75 && GameScreen.dropsThisRound >= 4 && isComboActive() == false && GameEngine.doneFlags[8] == false) {
                    GameEngine.doneFlags[8] = false;
                    GameEngine.markDone(8);
                }
            }
        }
    }
}
