/*
 * Runs one play session of a tower-stacking game on the MIDP lcdui API. advanceLoad builds the
 * world and HUD sprites over several staged calls. handleKey turns key events into bit flags and a
 * pending key code, update consumes them each tick, advances the world, timers and dialogs, and
 * drives a small state machine. paint draws the world, then a HUD that depends on the mode, then
 * the scrolling status strip, the loading screen and the overlay. A state change is requested
 * through the static nextState and applied at the start of the next update call, which then
 * returns -1 without doing anything else that tick.
 */
import javax.microedition.lcdui.Graphics;

public final class Game {

    /**
     * Bit mask of the directions held right now, using bits 1, 2, 4, 8 and 16 as mapped in
     * handleKey; a bit is set on press and cleared on release.
     */
    private int pressedKeys;
    /**
     * Latched copy of presses: a bit is set on press and is not cleared on release, so a tap that
     * starts and ends between two ticks is still seen by update, which clears the bit when it uses
     * it.
     */
    private int releasedKeys;
    /**
     * Key code waiting to be handled by update, or -1 for none; it is set by action 3 in handleKey
     * or by checkSelectKey, and cleared by clearKeys.
     */
    public static int pendingKey;
    /**
     * Current screen state; the values used here are 0 (waiting for start), 1, 4 (game over, end
     * popup pending), 6 (overlay shown) and 7 (waiting for the world to stop moving).
     */
    public int state;
    /**
     * Requested state, or -1 for none; update copies it into state at the start of its next call.
     */
    private static int nextState;
    /**
     * Milliseconds gathered since the last game tick; update only runs a tick once this reaches
     * 16.
     */
    private int frameTime;
    private boolean needsRefresh;
    private TowerGame gameWorld;
    private PopupDialog popup;
    private boolean popupOpen;
    /**
     * Countdown in milliseconds, set to 1500 by reset, that delays the end-of-game popup after the
     * state becomes 4.
     */
    private int popupDelay;
    private TextDialog progressBar;
    public static LoadingScreen loadingScreen;
    public static Font layoutA;
    public static Font layoutB;
    public static Font layoutC;
    public static Font layoutD;
    /**
     * Length of the current tick in milliseconds, at most 333; the sprite animations and the bar
     * easing read it during paint.
     */
    public static int frameDelta;
    /**
     * World-space height that the counter bar eases towards its target; drawCounter and drawPopup
     * both move it, and drawRank overwrites it.
     */
    private int barY;
    private int barSpeed;
    /**
     * Random index from 0 to 2 that picks one of three loading tips.
     */
    private static int choice;
    public static boolean paused;
    private Sprite scoreBg;
    private Sprite timerBg;
    private Sprite levelBg;
    private Sprite lifeIcon;
    private Sprite bonusIcon;
    private static Sprite digitFont;
    private static Sprite smallDigitFont;
    private static Sprite alertDigitFont;
    private Sprite timerSeparator;
    private Sprite rankFont;
    private Sprite bannerIcon;
    private Sprite blankBanner;
    private Sprite rankIcon;
    private Sprite barFill;
    private Sprite barEnd;
    private Sprite barStartOn;
    private Sprite barStartOff;
    public static Sprite marker;
    private Sprite warnIcon;
    private Sprite shieldIcon;
    private Sprite shieldEnd;
    public static Sprite flashOn;
    public static Sprite bonusHoldIcon;
    /**
     * Milliseconds that wrap back to 0 once past 700; paint shows blinking items only while the
     * value is under 500, so they are on for about 500 ms and off for about 200 ms.
     */
    private int idleTime;
    /**
     * Milliseconds the flash sprite has played since the bonus-hold animation finished; drawPopup
     * calls resetHold once this passes 4000.
     */
    public static int holdTimer;
    private int digitWidth;
    /**
     * Progression slot indices; only entry 3 (slot 6) is read here, in triggerBonus.
     */
    private static int[] bonusIndices;
    /**
     * One flag per event id, 21 in all, so queueEvent queues each event at most once per run.
     */
    public static boolean[] unlocked;
    /**
     * Index into Tuning.dialogIds of a status message waiting to be shown, or -1; a newer queued
     * value replaces one not yet shown.
     */
    private static int pendingPopup;
    public static int mode;
    private static int modeTimer;
    private int frameCount;
    private static boolean loadWarned;
    private static boolean introShown;
    public static boolean debugOverlay;
    public static boolean debugInfo;
    public static boolean slowMode;
    public static boolean godMode;

    /**
     * Saves the four fonts into static fields, so every Game instance uses the fonts passed to the
     * most recent constructor call.
     */
    public Game(Font fontA, Font fontB, Font fontC, Font fontD) {
        idleTime = 0;
        new StringBuffer();
        digitWidth = 0;
        layoutA = fontA;
        layoutB = fontB;
        layoutC = fontC;
        layoutD = fontD;
    }

    /**
     * Runs one loading step for each call. Stage 0 creates the world, fills in the power meter
     * geometry and HUD sprites, then resets. Stage 1 creates the status strip and the loading
     * screen. Any later stage only puts a loading tip on screen for modes 1 to 3. The status strip
     * and loading screen created in stage 1 must exist before update or paint is called.
     */
    public final void advanceLoad(int stage) {
        if (stage == 0) {
            gameWorld = null;
            if (gameWorld == null) {
                gameWorld = new TowerGame();
            }
            ImageBank.get(-1);
            ImageBank.get(-1);
            PowerMeter pm;
            (pm = gameWorld.powerMeter).topSprite = ImageBank.get(196753);
            pm.midSprite = ImageBank.get(196754);
            pm.leftSprite = ImageBank.get(196751);
            pm.stripSprite = ImageBank.get(196752);
            pm.knobSprite = ImageBank.get(262239);
            pm.bigSprite = ImageBank.get(196755);
            pm.topWidth = pm.topSprite.getWidth();
            pm.topHeight = pm.topSprite.getHeight();
            PowerMeter.bigWidth = pm.bigSprite.getWidth();
            PowerMeter.bigHeight = pm.bigSprite.getHeight();
            // Centres the big meter sprite inside the top sprite, since subtraction binds before
            // the shift: a top 40 wide and a big sprite 30 wide give (40 - 30) >> 1 = 5.
            pm.bigX = pm.topWidth - PowerMeter.bigWidth >> 1;
            pm.bigY = pm.topHeight - PowerMeter.bigHeight >> 1;
            pm.stripHeight0 = pm.stripSprite.frameHeight(0);
            PowerMeter.stripHeight1 = pm.stripSprite.frameHeight(1);
            pm.stripHeight2 = pm.stripSprite.frameHeight(2);
            PowerMeter.scrollY = 0;
            pm.stripOffset = 0;
            int alen = PowerMeter.bigHeight - PowerMeter.stripHeight1 - pm.stripHeight2;
            int alen0 = 0;
            // Number of repeated strip segments needed to fill the big sprite's height once the
            // two end frames are removed, plus two spare: a big height of 100 with ends of 10 and
            // 10 leaves 80, and segments 9 high give 80 / 10 + 2 = 10.
            pm.stripCount = alen / (pm.stripHeight0 + 1) + 2;
            scoreBg = ImageBank.get(196744);
            lifeIcon = ImageBank.get(196743);
            bonusIcon = ImageBank.get(262163);
            smallDigitFont = ImageBank.get(196766);
            digitFont = ImageBank.get(262164);
            alertDigitFont = ImageBank.get(196765);
            levelBg = ImageBank.get(196748);
            timerBg = new Sprite(196746);
            timerSeparator = ImageBank.get(196749);
            rankFont = ImageBank.get(196745);
            bannerIcon = ImageBank.get(262168);
            blankBanner = ImageBank.get(262177);
            rankIcon = ImageBank.get(262185);
            barFill = ImageBank.get(262183);
            barEnd = ImageBank.get(262184);
            barStartOn = ImageBank.get(262241);
            barStartOff = ImageBank.get(262242);
            marker = ImageBank.get(262200);
            warnIcon = ImageBank.get(262180);
            shieldIcon = ImageBank.get(262211);
            shieldEnd = ImageBank.get(262248);
            flashOn = ImageBank.get(262210);
            bonusHoldIcon = ImageBank.get(262209);
            System.out.println("+++++++++++++++++++++++++++++++ GameEngine.java load()");
            // reset calls gameWorld.startLevel with the current static mode, so setMode must be
            // called before this stage.
            reset();
            // An end-of-game popup left from an earlier session is told to reset its progress.
            if (popup != null) {
                popup.resetProgress();
            }
        } else if (stage == 1) {
            ImageBank.get(-1);
            // The strip sits just below four fifths of the screen height: a 320-pixel screen puts
            // it at 256 + 4 = 260.
            progressBar = new TextDialog(Screen.getHeight() * 80 / 100 + 4);
            (loadingScreen = new LoadingScreen()).init();
        } else if (mode == 1 || mode == 2 || mode == 3) {
            if (mode == 2) {
                // introShown is one flag for both mode 2 and mode 3, so after either mode shows
                // its intro, both modes go on to random tips from then on.
                if (!introShown) {
                    loadingScreen.showMessage(Screen.getString(212), 0);
                    introShown = true;
                } else if ((choice = MathUtil.randomInt(3)) == 0) {
                    loadingScreen.showMessage(Screen.getString(214), 0);
                } else if (choice == 1) {
                    loadingScreen.showMessage(Screen.getString(215), 0);
                } else if (choice == 2) {
                    loadingScreen.showMessage(Screen.getString(216), 0);
                }
            } else if (mode == 1 && GameProgression.getInstance().valueAt(1) == 0) {
                if (!loadWarned) {
                    loadingScreen.showMessage(Screen.getString(207), 0);
                    loadWarned = true;
                } else {
                    choice = MathUtil.randomInt(3);
                    System.out.println("GameEngine.loadvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
                    if (choice == 0) {
                        loadingScreen.showMessage(Screen.getString(209), 0);
                    } else if (choice == 1) {
                        loadingScreen.showMessage(Screen.getString(210), 0);
                    } else if (choice == 2) {
                        loadingScreen.showMessage(Screen.getString(211), 0);
                    }
                }
            } else if (mode == 3) {
                System.out.println("GAME_MODE_RENOVATION");
                if (!introShown) {
                    loadingScreen.showMessage(Screen.getString(217), 0);
                    introShown = true;
                } else if ((choice = MathUtil.randomInt(3)) == 0) {
                    loadingScreen.showMessage(Screen.getString(219), 0);
                } else if (choice == 1) {
                    loadingScreen.showMessage(Screen.getString(220), 0);
                } else if (choice == 2) {
                    loadingScreen.showMessage(Screen.getString(221), 0);
                }
            }
        }
        // Every stage asks for garbage collection, so allocations from one stage can be freed
        // before the next stage loads more images.
        System.gc();
    }

    /**
     * True when no end popup is open and no loading screen is active; isBusy always returns the
     * opposite.
     */
    public final boolean isReady() {
        if (popup == null && (loadingScreen == null || !loadingScreen.isLoading())) {
            return true;
        }
        return false;
    }

    /**
     * Puts the session back into waiting-for-start: the state becomes 0, the status strip is
     * hidden, the level restarts, the popup delay becomes 1500 ms again and any popup is dropped.
     */
    private void reset() {
        state = 0;
        needsRefresh = true;
        popupOpen = false;
        // During the first stage 0 the status strip does not exist yet, so only a later reset
        // hides it.
        if (progressBar != null) {
            TextDialog.statusCode = -3;
        }
        gameWorld.startLevel(mode, 0);
        popupDelay = 1500;
        paused = false;
        popup = null;
        System.gc();
    }

    /**
     * Clears progression slot 1 and raises the shared quit flag before the usual reset; slot 1 is
     * the value advanceLoad checks before showing mode 1 tips.
     */
    public final void quitGame() {
        GameProgression.getInstance().clearSlot(1);
        Fonts.quitRequested = true;
        state = 0;
        System.out.println("+++++++++++++++++++++++++++++++ GameEngine.java resetQuitGame()");
        reset();
    }

    /**
     * The argument is ignored; the only effect is to ask for state 1 on the next update.
     */
    public static void requestReturn(int e) {
        nextState = 1;
    }

    /**
     * Called with the elapsed milliseconds i, and returns -1 or a result code for the caller: 1 or
     * 23 from the keys 9 and 13, 24 from key 1 when not paused or from the overlay. A call does at
     * most one of these: apply a requested state change, return a key result, or, once 16 ms have
     * gathered, run a full game tick.
     */
    public final int update(int i, Event e) {
        if (nextState != -1) {
            Game game = this;
            switch (nextState) {
                // Going into state 6 resets the overlay and drops the end popup, so the overlay
                // starts from its beginning with nothing drawn over it.
                case 6:
                    Fonts.overlay.reset();
                    game.popup = null;
                    break;
                default:
                    break;
            }
            game.state = nextState;
            nextState = -1;
            // Every state except 0 sets the shared inputPending flag; keys are cleared so a press
            // made during the change does not reach the new state.
            if (game.state != 0) {
                Fonts.inputPending = true;
            }
            game.clearKeys();
            game.needsRefresh = true;
            return -1;
        }
        // The first update after a tick or a state change does this once; in state 1, and only if
        // nothing is loading, it commits Screen and sends key 9 through Screen.
        if (needsRefresh) {
            Game game = this;
            if (!loadingScreen.isLoading()) {
                switch (game.state) {
                    case 1:
                        Screen.commit();
                        Screen.sendKey(9, 0);
                        break;
                    default:
                        break;
                }
            }
            needsRefresh = false;
        }
        if (pendingKey != -1) {
            Game game = this;
            int newnextState = -1;
            // While the loading screen is active it takes every key, and pendingKey is then
            // cleared without any result being returned.
            if (loadingScreen.isLoading()) {
                loadingScreen.handleKey(pendingKey, game.pressedKeys);
                game.clearKeys();
                newnextState = -1;
            } else {
                int key = pendingKey;
                game.clearKeys();
                // Keys 9 and 13 go straight back to the caller as 1 and 23, while key 23 requests
                // state 1 and resets the session in place.
                if (key == 9) {
                    newnextState = 1;
                } else if (key == 13) {
                    newnextState = 23;
                } else if (key == 23) {
                    nextState = 1;
                    game.reset();
                    newnextState = -1;
                } else if (key != 1 && pendingKey != 1) {
                    if (key == 14) {
                        Fonts.inputPending = true;
                        if (game.state == 4 && game.popupOpen) {
                            game.popupOpen = false;
                        }
                    } else if (key == 1) {
                        Fonts.inputPending = true;
                        if (game.state == 4 && game.popupOpen) {
                            game.popupOpen = false;
                        }
                    }
                    newnextState = -1;
                } else if (!paused) {
                    newnextState = 24;
                } else {
                    nextState = 6;
                    newnextState = -1;
                }
            }
            int result = newnextState;
            if (result != -1) {
                return result;
            }
        }
        // Ticks run at least 16 ms apart; shorter calls only gather time.
        frameTime += i;
        if (frameTime < 16) {
            return -1;
        }
        int newframeTime;
        // A long stall is capped so the world never jumps by more than 333 ms at once: 500
        // gathered ms become a 333 ms tick, and the extra time is dropped.
        if ((newframeTime = frameTime) > 333) {
            newframeTime = 333;
        }
        frameTime = 0;
        frameDelta = newframeTime;
        needsRefresh = true;
        Game game = this;
        input:
        {
            // In the waiting state, select (bit 16, held or latched) starts play: mode 3 goes
            // straight to state 1, and the other modes go to state 7 so the tower can settle
            // first.
            if (state == 0) {
                if ((game.pressedKeys & 16) != 0 || (game.releasedKeys & 16) != 0) {
                    game.releasedKeys = 0;
                    game.pressedKeys = 0;
                    game.releasedKeys &= -17;
                    if (mode == 3) {
                        int zero = 0;
                        nextState = 1;
                        break input;
                    } else {
                        int zero = 0;
                        nextState = 7;
                        break input;
                    }
                }
            } else if (((game.pressedKeys & 16) != 0 || (game.releasedKeys & 16) != 0) && LoadingScreen.complete && !godMode) {
                game.releasedKeys = 0;
                game.pressedKeys = 0;
                game.releasedKeys &= -17;
                game.gameWorld.onTap();
                if (game.gameWorld.timeBonusPending || game.gameWorld.flashGood || game.gameWorld.flashRight) {
                    resetHold();
                }
            }
            // Debug-only camera control: bit 8 moves the camera by -887 and bit 4 by +887, the
            // same world step that drawCounter uses per counted item.
            if (Fonts.debugEnabled && godMode) {
                if ((game.pressedKeys & 8) != 0 || (game.releasedKeys & 8) != 0) {
                    game.releasedKeys &= -9;
                    game.gameWorld.raiseCamera(-887);
                }
                if ((game.pressedKeys & 4) != 0 || (game.releasedKeys & 4) != 0) {
                    game.releasedKeys &= -5;
                    game.gameWorld.raiseCamera(887);
                }
            }
        }
        // Boost is switched off every time idleTime wraps past 700 ms.
        idleTime += newframeTime;
        if (idleTime > 700) {
            idleTime = 0;
            TowerGame.boostOn = false;
        }
        if (state == 0) {
            Screen.flush();
            return -1;
        }
        // State 7 lasts until the world stops moving, then asks for state 1.
        if (state == 7 && !gameWorld.isMoving()) {
            int zero = 0;
            nextState = 1;
        }
        // The PopupDialog static timer only runs in mode 1 while exactly one life is left.
        if (TowerGame.mode == 1 && gameWorld.getLives() == 1) {
            PopupDialog.tick(newframeTime);
        }
        // The tower is saved on every tick while the world stays in its done state.
        if (TowerGame.state == TowerGame.STATE_DONE) {
            gameWorld.saveTower();
        }
        // A queued status message is shown only when no end popup is open and the loading screen
        // is idle; otherwise it stays queued for a later tick. Index 3, queued by triggerBonus, is
        // opened with argument 1 and the others with 0.
        if (pendingPopup != -1 && popup == null && loadingScreen.isIdle()) {
            if (pendingPopup == 3) {
                progressBar.open(Tuning.dialogIds[pendingPopup], 1);
            } else {
                progressBar.open(Tuning.dialogIds[pendingPopup], 0);
            }
            pendingPopup = -1;
        }
        // The world only moves while nothing is loading; a return of 0 means the game has ended,
        // which requests state 4 and tells TowerGame to end the game.
        if (loadingScreen == null || !loadingScreen.isLoading()) {
            if (gameWorld.update(newframeTime) == 0) {
                int zero = 0;
                nextState = 4;
                TowerGame.endGame();
            }
        }
        if (state == 4) {
            // After popupDelay counts down to 0, the end popup is created once, 75% of the screen
            // wide; none is created for a mode other than 1, 2 or 3. Setting popupOpen lets key 14
            // close it later.
            if (popupDelay <= 0) {
                Game owner = this;
                if (owner.popup == null && !loadingScreen.isLoading()) {
                    owner.popupOpen = true;
                    if (TowerGame.getMode() == 2) {
                        owner.popup = new PopupDialog(Fonts.font, getPanelWidth(), -1, Screen.getString(80), ScorePanel.getTitle());
                        owner.popup.counter = 0;
                    } else if (TowerGame.getMode() == 1) {
                        owner.popup = new PopupDialog(Fonts.font, getPanelWidth(), -1, Screen.getString(80), ScorePanel.getTitle());
                        owner.popup.counter = 0;
                    } else if (TowerGame.getMode() == 3) {
                        owner.popup = new PopupDialog(Fonts.font, getPanelWidth(), -1, Screen.getString(80), ScorePanel.getTitle());
                        owner.popup.counter = 0;
                    }
                }
            } else {
                popupDelay -= newframeTime;
            }
        }
        TextDialog dialog = progressBar;
        int elapsed = newframeTime;
        TextDialog current = dialog;
        // statusCode is a small state machine shared with paint and handleKey: -3 is hidden, -1
        // means start showing, -2 means dismiss, and 0 or more counts the milliseconds shown.
        if (TextDialog.statusCode != -3) {
            if (TextDialog.statusCode < 0) {
                // -1 starts the count at 0; -2, set in handleKey when select is pressed, hides the
                // strip.
                if (TextDialog.statusCode == -1) {
                    TextDialog.statusCode = 0;
                } else {
                    TextDialog.statusCode = -3;
                }
            } else {
                // Text that fits on screen stays still and is refreshed after 4000 ms; text too
                // wide is refreshed by paint once it has scrolled off.
                TextDialog.statusCode += elapsed;
                if (current.fits && TextDialog.statusCode >= 4000) {
                    current.refreshStatus();
                }
            }
        }
        loadingScreen.update(newframeTime);
        if (popup != null) {
            // The popup reports when it is done by returning true, and the reference is then
            // dropped so isReady can become true.
            if (popup.update(newframeTime)) {
                popup = null;
            }
        }
        if (state == 6) {
            // The overlay tables are read at mode - 1, so state 6 needs mode to be at least 1; a
            // result of 24 is passed up to the caller.
            int overlayResult = Fonts.overlay.update(newframeTime, Fonts.overlay.stageA[mode - 1], Fonts.overlay.stageB[mode - 1], -1);
            if (overlayResult == 24) {
                return overlayResult;
            }
        }
        return -1;
    }

    /**
     * Draws the world with the HUD for the current mode over it, then the end popup, the status
     * strip, the loading screen and the overlay, in that order, so later items cover earlier ones.
     */
    public final void paint(Graphics g) {
        int screenWidth = Screen.getWidth();
        int screenHeight = Screen.getHeight();
        // The waiting screen fades out the background and blinks prompt string 206 near the
        // bottom; anchor 17 is HCENTER | TOP in the lcdui Graphics constants.
        if (state == 0) {
            Fonts.drawFade(g, 100);
            if (idleTime < 500) {
                Fonts.labelFont.draw(g, Screen.getString(206), Screen.getWidth() >> 1, Screen.getHeight() - 30, 17);
            }
        } else {
            if (state == 7) {
                gameWorld.drawStack(g);
            } else {
                gameWorld.paint(g);
            }
            Graphics g2 = g;
            Game game = this;
            int paintW = Screen.getWidth();
            Screen.getHeight();
            int level = game.gameWorld.getLevel();
            int blocks = TowerGame.getBlocks();
            int zero = 0;
            int wantHudFlag = !PowerMeter.hudHidden ? 1 : 0;
            // Mode 2 HUD: blocks still needed, with a fill that rises in ten steps as the tower
            // grows, a bonus timer at the top right and the tower number at the top left.
            if (TowerGame.getMode() == 2) {
                int placed = blocks;
                int levelIndex = level;
                Graphics target = g2;
                Game owner = game;
                int screenH = Screen.getHeight();
                int screenW = Screen.getWidth();
                // remaining counts the blocks still needed; it is the number shown and its digit
                // count sets the width of the bar.
                int remaining = TowerGame.towerTarget - placed;
                if (levelIndex != -1) {
                    int digits = 0;
                    // Counts decimal digits, up to 7: for remaining 42, cut 1 gives 1 digit, cut
                    // 10 gives 2, and cut 100 is above 42, so the loop stops at 2. A value of 0
                    // counts no digits and is forced to 1 on the next line.
                    for (int cut = 1; digits <= 6 && remaining >= cut; cut *= 10, ++digits) {}
                    if (digits == 0) {
                        digits = 1;
                    }
                    int digitWidth = digits * Game.digitFont.frameWidth(0);
                    int labelX = 0 + owner.scoreBg.frameWidth(0) / 2 - digitWidth / 2;
                    int labelY = screenH * 3 / 5 + owner.timerSeparator.getHeight() / 2 + 12;
                    int labelReferenceX = labelX + digitWidth / 2 - owner.rankFont.frameWidth(0) / 2 + owner.rankFont.getAnchor() + owner.rankIcon.frameWidth(0) / 2;
                    int labelReferenceY = screenH * 3 / 5;
                    // Progress as a percent, then in tenths: 7 of 50 placed is 14%, giving step 1;
                    // 3 of 50 is 6%, giving step 0, which becomes 1 so that any placed block shows
                    // some fill. towerTarget must not be 0.
                    int progressFull = placed * 100 / TowerGame.towerTarget;
                    int progressSteps = progressFull * 10 / 100;
                    if (placed > 0 && progressSteps == 0) {
                        progressSteps = 1;
                    }
                    Cursor cursor = owner.rankFont.getCursor(0);
                    int fillHeight = progressSteps * cursor.cursorHeight;
                    owner.timerSeparator.draw(target, labelReferenceX, labelReferenceY);
                    // The clip is one cursor height tall for each step and ends at the rankFont
                    // anchor, so the sprite is shown from its bottom up as the steps rise.
                    target.setClip(0, labelReferenceY + owner.rankFont.getAnchorY() - fillHeight, screenW, fillHeight);
                    owner.rankFont.draw(target, labelReferenceX, labelReferenceY);
                    // The clip is set back to the whole screen so that later drawing is not cut
                    // off.
                    target.setClip(0, 0, screenW, screenH);
                    owner.drawBar(target, labelX, labelY, digitWidth, false);
                    owner.drawDigits(target, Game.digitFont, remaining, digits, labelX + owner.rankIcon.frameWidth(0) / 2, labelY, false);
                }
                if (TowerGame.getMode() == 2) {
                    int stringW2 = Fonts.font.stringWidth("" + remaining);
                } else {
                    int stringW2 = Fonts.font.stringWidth("" + placed);
                }
                // Mode 2 never draws the lives counter; the level variable is reused here to hold
                // the bonus time, with negative values shown as 0.
                wantHudFlag = 0;
                if ((level = TowerGame.getBonusTime()) < 0) {
                    level = 0;
                }
                // The timer panel sits 2 pixels in from the right edge, with the banner centred
                // above it and the time centred inside it using digitcw as its width.
                int timerX = paintW - game.timerBg.getWidth() - 2;
                game.bannerIcon.draw(g2, timerX + game.timerBg.getWidth() / 2 - game.bannerIcon.frameWidth(0) / 2, 0);
                game.timerBg.draw(g2, timerX, 0 + game.bannerIcon.getHeight());
                final int digitcw = 3 * Game.smallDigitFont.frameWidth(0) + Game.smallDigitFont.frameWidth(10);
                // Below 10 seconds the popup kind is set to 12 and the time is drawn with
                // blankBanner as its font, only while idleTime is under 500, so it blinks.
                if (TowerGame.getBonusTime() < 10000) {
                    TowerGame.popupKind = 12;
                    if (game.idleTime < 500) {
                        game.drawTime(g2, game.blankBanner, level, timerX + game.timerBg.frameWidth(0) / 2 - digitcw / 2 - 2, 0 + game.bannerIcon.getHeight() + game.timerBg.frameHeight(0) / 2 - 1, true);
                    }
                } else {
                    game.drawTime(g2, Game.smallDigitFont, level, timerX + game.timerBg.frameWidth(0) / 2 - digitcw / 2 - 2, 0 + game.bannerIcon.getHeight() + game.timerBg.frameHeight(0) / 2 - 1, true);
                }
                game.scoreBg.draw(g2, 0, 0);
                if (mode == 2) {
                    int towerNumber;
                    // The tower number is the count of saved towers, or one more while a tower is
                    // being built, meaning the world is in neither state 0 nor the ready state.
                    if (TowerGame.state == 0 || TowerGame.state == TowerGame.STATE_READY) {
                        towerNumber = SavedTower.savedCount;
                    } else {
                        towerNumber = SavedTower.savedCount + 1;
                    }
                    int digit = 0;
                    for (int sc = 1; digit <= 6 && towerNumber >= sc; sc *= 10, digit++) {
                    }
                    if (digit == 0) {
                        digit = 1;
                    }
                    int towerDigitsWidth = digit * Game.digitFont.frameWidth(0);
                    int towerX = game.scoreBg.frameWidth(0) / 2 - towerDigitsWidth / 2 + 3;
                    int towerY = game.bannerIcon.getHeight() + game.rankIcon.getAnchorY() + 20;
                    game.drawBar(g2, towerX, towerY, towerDigitsWidth, false);
                    if (digit > 1) {
                        game.drawDigits(g2, Game.digitFont, towerNumber, digit, towerX + game.rankIcon.frameWidth(0) / 2, towerY, false);
                    } else {
                        game.drawDigits(g2, Game.digitFont, towerNumber, digit, towerX + game.rankIcon.frameWidth(0) / 2, towerY, false);
                    }
                }
            } else if (TowerGame.getMode() == 3) {
                // Mode 3 shows lives, the tower count on the right and the elapsed time in a timer
                // panel at the top left.
                wantHudFlag = 1;
                game.drawRank(g2, TowerGame.towerCount3);
                final int digitcw = 3 * Game.smallDigitFont.frameWidth(0) + Game.smallDigitFont.frameWidth(10);
                int timerLeft = 0;
                game.bannerIcon.draw(g2, timerLeft + game.timerBg.getWidth() / 2 - game.bannerIcon.frameWidth(0) / 2, 0);
                game.timerBg.draw(g2, timerLeft, 0 + game.bannerIcon.getHeight());
                game.drawTime(g2, Game.smallDigitFont, TowerGame.elapsedTimer, game.timerBg.frameWidth(0) / 2 - digitcw / 2 - 2, game.bannerIcon.getHeight() + game.timerBg.frameHeight(0) / 2, true);
            }
            // Mode 1 HUD: a counter bar that follows the tower height, the coin and bonus bar, and
            // the score at the top left.
            if (TowerGame.getMode() == 1) {
                if (!game.gameWorld.meterHidden) {
                    game.drawCounter(g2, TowerGame.getBlocks());
                }
                game.drawPopup(g2);
                game.levelBg.draw(g2, 10, 5);
                final String valueString = "" + TowerGame.score;
                Object placeholder = null;
                int digits = valueString.length();
                int firstX = 10 + game.levelBg.getCursor(0).cursorX;
                int startX = firstX;
                int currentX = firstX;
                int firstY = 5 + game.levelBg.getCursor(0).cursorY;
                int rowY = firstY;
                // The backing tiles cover one digit wider than the score, starting at the panel
                // cursor: a score of 123 with 8-pixel digits needs 32 pixels, so 10-pixel tiles go
                // at x, x+10, x+20 and x+30, and the end cap goes at x+40.
                int fillWidth = (digits + 1) * Game.digitFont.frameWidth(0);
                int fillAreaWidth = startX + fillWidth;
                int tileWidth = game.barFill.getWidth();
                while (currentX < fillAreaWidth) {
                    game.barFill.draw(g2, currentX, rowY);
                    currentX += tileWidth;
                }
                game.barEnd.draw(g2, currentX, rowY);
                if (TowerGame.score < 0) {
                    TowerGame.score = 0;
                }
                // While boost is on, the score is drawn in the alert digit font, starting one
                // digit width in from the start of the tiles.
                if (TowerGame.boostOn) {
                    game.drawDigits(g2, Game.alertDigitFont, TowerGame.score, digits, startX + Game.digitFont.frameWidth(0), 5 + game.levelBg.getCursor(0).cursorY, true);
                } else {
                    game.drawDigits(g2, Game.digitFont, TowerGame.score, digits, startX + Game.digitFont.frameWidth(0), 5 + game.levelBg.getCursor(0).cursorY, true);
                }
            }
            // Lives sit 10 pixels in from the right edge: at y 5 in mode 1, otherwise below the
            // banner.
            if (wantHudFlag != 0) {
                final int hudX = paintW - 10 - game.lifeIcon.getWidth();
                int hudY;
                if (mode == 1) {
                    hudY = 5;
                } else {
                    hudY = game.bannerIcon.frameHeight(0);
                }
                // With more than one life the normal icon and font are used; with one or none the
                // bonus icon and the alert font are used, and at zero lives the icon is held on
                // frame 0. The count is drawn one digit wide.
                if (game.gameWorld.getLives() > 1) {
                    game.lifeIcon.draw(g2, hudX, hudY);
                    game.drawDigits(g2, Game.digitFont, game.gameWorld.getLives(), 1, hudX + game.lifeIcon.getCursor(0).cursorX - 3, hudY + game.lifeIcon.getCursor(0).cursorY, true);
                } else {
                    if (game.gameWorld.getLives() == 0) {
                        game.bonusIcon.setFrame(0);
                    }
                    game.bonusIcon.draw(g2, hudX, hudY);
                    game.drawDigits(g2, Game.alertDigitFont, game.gameWorld.getLives(), 1, hudX + game.lifeIcon.getCursor(0).cursorX - 3, hudY + game.lifeIcon.getCursor(0).cursorY, true);
                }
            }
            // The world's meter and popup are drawn after the HUD, so they cover it.
            gameWorld.drawMeter(g);
            gameWorld.drawPopup(g);
        }
        // When there is no end popup, the clip is set back to the whole screen in every state
        // except 0 and 6.
        if (popup != null) {
            popup.paint(g);
        } else if (state != 0 && state != 6) {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        // The status strip is drawn only while the meter HUD is shown and statusCode is not -3;
        // the box is drawn before the countdown starts, and the text only once statusCode is 0 or
        // more.
        if (!PowerMeter.hudHidden) {
            TextDialog dialog = progressBar;
            Graphics g3 = g;
            TextDialog current = dialog;
            if (TextDialog.statusCode != -3) {
                int stripWidth = Screen.getWidth();
                // messageId is used here as the strip's vertical centre: the box top is half a
                // font height plus 4 pixels above it.
                int stripTop = current.messageId - (current.font.getHeight() >> 1) - 4;
                g3.setColor(2114124);
                g3.fillRect(0, stripTop + current.font.getHeight() / 4, stripWidth, current.font.getHeight());
                g3.setColor(1138336);
                g3.drawRect(-1, stripTop - 1 + current.font.getHeight() / 4, stripWidth + 1, current.font.getHeight() + 1);
                if (TextDialog.statusCode >= 0) {
                    if (current.fits) {
                        current.font.draw(g3, current.text, stripWidth / 2, current.messageId - (current.font.getHeight() >> 1), 17);
                    } else {
                        // scroll the text leftwards over time
                        int textX = stripWidth - TextDialog.statusCode * 45 / 1000;
                        current.font.draw(g3, current.text, textX, current.messageId - (current.font.getHeight() >> 1), 20);
                        // Once the right end of the text has passed the left edge of the screen,
                        // the strip is refreshed.
                        if (textX + current.textWidth < 0) {
                            current.refreshStatus();
                        }
                    }
                }
            }
        }
        // The loading screen is painted in every state, over the game and the strip.
        loadingScreen.paint(g);
        if (state == 6) {
            Fonts.overlay.draw(g, 0, 0, Fonts.overlay.stageA[mode - 1], -1);
        }
        // Counts painted frames.
        ++frameCount;
    }

    /**
     * Clears key input, asks for a refresh pass on the next update and resets the music.
     */
    public final void requestMenu() {
        clearKeys();
        needsRefresh = true;
        Audio.music.reset();
    }

    /**
     * Asks for state 0 on the next update, which also clears the keys.
     */
    public final void resume() {
        needsRefresh = true;
        nextState = 0;
    }

    /**
     * Drops the pending key and both bit masks at once, so a key is never handled twice.
     */
    private void clearKeys() {
        pendingKey = -1;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Reports true for a press (action 0) of game action 53, and copies Screen.pollKey into
     * pendingKey when it is not -1; callers use the true result to swallow the key.
     */
    private static boolean checkSelectKey(int key, int action) {
        if (action == 0 && Screen.getAction(key) == 53) {
            if (Screen.pollKey() != -1) {
                pendingKey = Screen.pollKey();
            }
            return true;
        }
        return false;
    }

    /**
     * Sorts each key event by where it should go: the overlay in state 6, the status strip, the
     * loading screen, the end popup, or the bit masks read by update. Action 0 is a press, 1 a
     * release and 3 sets pendingKey.
     */
    public final void handleKey(int key, int action) {
        if (state == 0) {
            Fonts.inputPending = true;
        }
        if (state == 6) {
            Fonts.overlay.handleKey(key, action);
        }
        // While the strip is counting and its choice is 1, select sets statusCode to -2, which
        // update turns into hidden.
        if (TextDialog.statusCode >= 0) {
            TextDialog dialog = progressBar;
            Object placeholder = null;
            if (dialog.choice == 1 && Screen.getAction(key) == 53) {
                TextDialog.statusCode = -2;
            }
        }
        if (action == 3) {
            pendingKey = key;
        }
        // While loading, keys go only to the loading screen, after a select press may have set
        // pendingKey.
        if (loadingScreen.isLoading()) {
            checkSelectKey(key, action);
            loadingScreen.onKey(key, action);
            return;
        }
        // Keys are ignored in state 7 while the tower settles.
        if (state == 7) {
            return;
        }
        // With an end popup open, a select press closes it only if a polled key was stored in
        // pendingKey; every other key goes to the popup.
        if (popup != null) {
            if (checkSelectKey(key, action)) {
                if (pendingKey != -1) {
                    popup.close();
                }
                return;
            } else {
                popup.onKey(key, action);
                return;
            }
        } else {
            if (action == 0 || action == 1) {
                int gameAction = Screen.getAction(key);
                int mask = 0;
                // Game actions 50, 52, 53, 54 and 56 become bits 4, 1, 16, 2 and 8; any other
                // action gives mask 0 and changes nothing.
                switch (gameAction) {
                    default:
                        break;
                    case 50:
                        mask = 4;
                        break;
                    case 52:
                        mask = 1;
                        break;
                    case 53:
                        mask = 16;
                        break;
                    case 54:
                        mask = 2;
                        break;
                    case 56:
                        mask = 8;
                        break;
                }
                if (action == 0) {
                    pressedKeys |= mask;
                    releasedKeys |= mask;
                } else {
                    pressedKeys &= ~mask;
                }
                // Debug keys are the MIDP key codes for pound (35), 0 (48), 1 (49), 3 (51) and
                // star (42): they toggle debugInfo, godMode and debugOverlay, drop a bonus, and in
                // mode 1 toggle slowMode.
                if (action == 0 && Fonts.debugEnabled) {
                    switch (key) {
                        case 35:
                            debugInfo = !debugInfo;
                            return;
                        case 48:
                            godMode = !godMode;
                            return;
                        case 49:
                            debugOverlay = !debugOverlay;
                            return;
                        case 51:
                            gameWorld.dropBonus();
                            break;
                        case 42:
                            if (mode == 1) {
                                // Turning slowMode on hides the meter HUD and scrolls it by its
                                // full height; turning it off activates the meter again.
                                if (slowMode = !slowMode) {
                                    PowerMeter.hudHidden = true;
                                    PowerMeter.scrollY = PowerMeter.bigHeight;
                                } else {
                                    gameWorld.powerMeter.activate();
                                }
                            }
                            return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws the count i in a bar at the right edge, at the world floor height, as used in mode 3.
     */
    private void drawRank(Graphics g, int i) {
        int zero = 0;
        final int rankIndex;
        // rankIndex is only checked against -1, so nothing is drawn when blockCount is exactly 0.
        if (TowerGame.blockCount >= 5) {
            rankIndex = 4;
        } else {
            rankIndex = TowerGame.blockCount - 1;
        }
        if (rankIndex != -1) {
            // The barY field is overwritten with the floor position, which also changes where the
            // mode 1 bar starts easing from.
            barY = gameWorld.floorY;
            warnIcon.update(frameDelta);
            int digits = 0;
            for (int cut = 1; digits <= 6 && i >= cut; cut *= 10, ++digits) {
            }
            if (digits == 0) {
                digits = 1;
            }
            // Sets the bar against the right edge: on a 240-pixel screen with two 8-pixel digits,
            // a 12-pixel warning icon and 6-pixel caps, barX = 240 - 16 - 12 - 12 = 200.
            final int barX = Screen.getWidth() - digits * digitFont.frameWidth(0) - warnIcon.frameWidth(0) - (rankIcon.frameWidth(0) << 1);
            final int barY = this.barY;
            warnIcon.setPosition(barX, barY);
            drawBar(g, barX + warnIcon.frameWidth(0), barY, digits * digitFont.frameWidth(0), false);
            drawDigits(g, digitFont, i, digits, barX + warnIcon.frameWidth(0) + rankIcon.frameWidth(0), barY, false);
        }
    }

    /**
     * Draws the block count i in a bar beside the tower that moves smoothly to the height of the
     * top block, as used in mode 1.
     */
    private void drawCounter(Graphics g, int i) {
        int zero = 0;
        final int rankIndex;
        if (TowerGame.blockCount >= 5) {
            rankIndex = 4;
        } else {
            rankIndex = TowerGame.blockCount - 1;
        }
        if (rankIndex != -1) {
            // The target is i steps of 887 world units above the backdrop offset, minus 443, which
            // is half a step.
            final int targetY = gameWorld.backdrop.getOffset() + i * 887 - 443;
            // ease the bar towards its target height
            if (barY != targetY) {
                // The speed grows by the tick length up to 1000, and each frame moves speed/1000
                // of the gap: with a gap of 1000 at speed 100 the bar moves 100, and once the
                // speed reaches 1000 it lands on the target.
                barSpeed = Math.min(barSpeed + frameDelta, 1000);
                barY += (targetY - barY) * barSpeed / 1000;
            } else {
                barSpeed = 0;
            }
            warnIcon.update(frameDelta);
            int digits = 0;
            for (int cut = 1; digits <= 6 && i >= cut; cut *= 10, ++digits) {
            }
            final int barX = Screen.getWidth() - digits * digitFont.frameWidth(0) - 3 - warnIcon.frameWidth(0) - (barStartOn.frameWidth(0) << 1);
            // Turns world height into screen y around the view centre at 15/256 pixels per unit: a
            // bar 887 units above the camera gives 15 * 887 >> 8 = 51 pixels above the centre.
            final int barY = gameWorld.centerY - (15 * (this.barY - gameWorld.cameraY) >> 8);
            warnIcon.setPosition(barX, barY);
            drawBar(g, barX + warnIcon.frameWidth(0), barY, digits * digitFont.frameWidth(0) + 3, false);
            drawDigits(g, digitFont, i, digits, barX + warnIcon.frameWidth(0) + barStartOn.frameWidth(0), barY, false);
        }
    }

    /**
     * Runs the coin and bonus bar for mode 1 and the bonus-hold animations in the middle of the
     * screen. It eases the same barY field as drawCounter, towards the greater of blocks and
     * coins.
     */
    private void drawPopup(Graphics g) {
        int n = 0;
        final int rankIndex;
        if (TowerGame.blockCount >= 5) {
            rankIndex = 4;
        } else {
            rankIndex = TowerGame.blockCount - 1;
        }
        if (rankIndex != -1) {
            final int i = Math.max(TowerGame.getBlocks(), TowerGame.getCoins());
            final int targetY = gameWorld.backdrop.getOffset() + i * 887 - 443;
            if (barY != targetY) {
                barSpeed = Math.min(barSpeed + frameDelta, 1000);
                barY += (targetY - barY) * barSpeed / 1000;
            } else {
                barSpeed = 0;
            }
            if (shieldIcon != null) {
                shieldIcon.update(frameDelta);
            }
            shieldEnd.update(frameDelta);
            int digits = 0;
            for (int base = 1; digits <= 6 && i >= base; base *= 10, ++digits) {
            }
            final int barX = Screen.getWidth() - digits * digitFont.frameWidth(0) - 3 - shieldIcon.frameWidth(0) - (barStartOn.frameWidth(0) << 1);
            final int barY = gameWorld.centerY - (15 * (this.barY - gameWorld.cameraY) >> 8);
            // The hold sequence runs only while the meter is hidden, flashGood is set and
            // rightDone is not.
            if (gameWorld.meterHidden && gameWorld.flashGood && !gameWorld.rightDone) {
                // With a held bonus, the hold sprite plays to its end, then the flash plays and
                // holdTimer counts; after 4000 ms resetHold starts again. Until the hold sprite
                // finishes, the flash stays on frame 0 and the timer stays at 0.
                if (TowerGame.heldBonus) {
                    bonusHoldIcon.update(frameDelta);
                    if (bonusHoldIcon.isFinished()) {
                        flashOn.update(frameDelta);
                        if ((holdTimer += frameDelta) > 4000) {
                            resetHold();
                        }
                    } else {
                        flashOn.setFrame(0);
                        holdTimer = 0;
                    }
                } else {
                    bonusHoldIcon.update(frameDelta);
                    if (bonusHoldIcon.isFinished()) {
                        bonusHoldIcon.setVisible(false);
                        gameWorld.rightDone = true;
                    }
                }
            }
            // With the meter hidden and coins no higher than blockCount, or below 1, the bar uses
            // the animated arrow caps and follows the eased height; the flash is drawn at the
            // screen centre while holdTimer runs, otherwise the hold sprite until it finishes.
            if (gameWorld.meterHidden && (TowerGame.getCoins() <= TowerGame.blockCount || TowerGame.getCoins() < 1)) {
                if (shieldIcon != null) {
                    shieldIcon.setPosition(barX, barY);
                }
                drawBar(g, barX + shieldIcon.frameWidth(0), barY, digits * digitFont.frameWidth(0) + 3, true);
                drawDigits(g, digitFont, i, digits, barX + shieldIcon.frameWidth(0) + barStartOn.frameWidth(0), barY, false);
                if (!gameWorld.rightDone && gameWorld.flashGood) {
                    if (holdTimer > 0) {
                        flashOn.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                        return;
                    } else {
                        if (!bonusHoldIcon.isFinished()) {
                            bonusHoldIcon.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                            return;
                        }
                    }
                }
            } else if (gameWorld.meterActive) {
                final int height = 52 + Math.min(barY - flashOn.getHeight() - 3 * shieldIcon.getWidth() / 4, gameWorld.meterY - flashOn.getHeight() - shieldIcon.getWidth() / 2);
                shieldEnd.setPosition(barX - shieldEnd.getWidth(), height - shieldEnd.getHeight() / 2);
                if (shieldIcon != null) {
                    shieldIcon.setPosition(barX, height);
                }
                drawBar(g, barX + shieldIcon.frameWidth(0), height, digits * digitFont.frameWidth(0) + 3, false);
                drawDigits(g, digitFont, TowerGame.getCoins(), digits, barX + shieldIcon.frameWidth(0) + barStartOn.frameWidth(0), height, false);
            }
        }
    }

    /**
     * Restarts the bonus-hold animation: the hold sprite is made visible again at frame 0, and
     * heldBonus and holdTimer are cleared.
     */
    public static void resetHold() {
        bonusHoldIcon.setVisible(true);
        bonusHoldIcon.setFrame(0);
        TowerGame.heldBonus = false;
        holdTimer = 0;
    }

    /**
     * Draws a left cap at x, repeats the fill tile until width is covered, then draws the end cap
     * at the first x past it; with arrow set, both caps are the animated start sprites.
     */
    private void drawBar(Graphics g, int x, int y, int width, boolean arrow) {
        int offset = x;
        if (arrow) {
            barStartOn.update(frameDelta);
            barStartOn.draw(g, x, y);
        } else {
            rankIcon.draw(g, x, y);
        }
        int tileWidth;
        // Tiles begin at the same x as the left cap: a width of 20 with 8-pixel tiles puts tiles
        // at x, x+8 and x+16, and the end cap at x+24.
        for (tileWidth = barFill.getWidth(); x < offset + width; x += tileWidth) {
            barFill.draw(g, x, y);
        }
        if (arrow) {
            barStartOff.update(frameDelta);
            barStartOff.draw(g, x, y);
        } else {
            barEnd.draw(g, x, y);
        }
    }

    /**
     * Draws ms as two-digit minutes, the separator from frame 10, then two-digit seconds; tenths
     * are dropped, so 75500 ms shows as 01:15.
     */
    private void drawTime(Graphics g, Sprite font, int ms, int x, int y, boolean date) {
        // The cap keeps minutes to two digits: 5999900 ms is 5999 s, which is 99 minutes 59
        // seconds.
        if (ms > 5999900) {
            ms = 5999900;
        }
        int seconds = ms / 1000;
        final int totalS = seconds / 60;
        seconds = seconds % 60;
        digitWidth = font.frameWidth(0);
        final int slashW = font.frameWidth(10);
        drawDigits(g, font, totalS, 2, x, y, true);
        x += digitWidth << 1;
        // frame 10 holds the separator glyph
        font.setFrame(10);
        font.draw(g, x, y);
        // The seconds start two separator widths after the separator's left edge.
        x += slashW << 1;
        drawDigits(g, font, seconds, 2, x, y, true);
    }

    /**
     * Draws n in exactly digits cells, with its left edge at right, lowest digit first from the
     * right end, adding leading zeros: n = 7 with digits 2 draws 7 at right + width, then 0 at
     * right.
     */
    private void drawDigits(Graphics g, Sprite font, int n, int digits, int right, int y, boolean clearChar) {
        digitWidth = font.frameWidth(0);
        int x = right;
        int position = 0;
        // x starts one cell past the end of the field because each pass moves back one digit width
        // before it draws.
        x += digitWidth * digits;
        int remaining = n;
        boolean finished = false;
        int counter = 0;
        do {
            x -= digitWidth;
            if (digits > position) {
                font.setFrame(remaining % 10);
                font.draw(g, x, y);
            }
            remaining /= 10;
            ++position;
            // With digits set to -1 the loop runs until no digits of n are left, instead of for a
            // fixed count.
            if (digits == -1) {
                finished = remaining == 0;
                continue;
            }
            finished = digits == position;
        } while (!finished);
    }

    /**
     * The type argument is ignored; this only acts when progression slot 6 holds 1, which it then
     * clears, and it queues status message 3 so it shows once.
     */
    public static void triggerBonus(int type) {
        if (GameProgression.getInstance().valueAt(bonusIndices[3]) != 1) {
            return;
        }
        GameProgression.getInstance().clearSlot(bonusIndices[3]);
        pendingPopup = 3;
    }

    /**
     * Queues eventId as the next status message the first time only; eventId must be from 0 to 20,
     * since it also indexes Tuning.dialogIds later.
     */
    public static void queueEvent(int eventId) {
        if (unlocked[eventId]) {
            return;
        }
        pendingPopup = eventId;
        unlocked[eventId] = true;
    }

    /**
     * Changing the mode also zeros modeTimer.
     */
    public static void setMode(int newMode) {
        mode = newMode;
        modeTimer = 0;
    }

    public static int getMode() {
        return mode;
    }

    public static void resetTimer() {
        modeTimer = 0;
    }

    /**
     * Looks up four strings and throws the values away.
     */
    public static void preloadStrings() {
        String text = Screen.getString(190);
        text = Screen.getString(201);
        text = Screen.getString(205);
        text = Screen.getString(9);
    }

    /**
     * After this gameWorld is null, so update and paint need advanceLoad stage 0 again before use.
     */
    public final void releaseResources() {
        gameWorld.release();
        popup = null;
        gameWorld = null;
    }

    /**
     * Integer percent of the screen width: 240 gives 180.
     */
    private static int getPanelWidth() {
        return Screen.getWidth() * 75 / 100;
    }

    /**
     * True while an end popup is open or the loading screen is active.
     */
    public final boolean isBusy() {
        if (popup == null && (loadingScreen == null || !loadingScreen.isLoading())) {
            return false;
        }
        return true;
    }

    static {
        // Static defaults: no pending key, no queued message, no events unlocked, and play not
        // paused.
        pendingKey = -1;
        choice = 0;
        Screen.getHeight();
        Screen.getWidth();
        paused = false;
        String[] labelDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        bonusIndices = new int[]{7, 5, 8, 6};
        unlocked = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false};
        pendingPopup = -1;
    }
}
