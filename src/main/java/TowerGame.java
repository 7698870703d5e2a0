/*
 * Runs one tower-stacking session. A block hangs from the swinging crane and a tap releases it.
 * Each update call moves falling pieces, tests them against the top of the stack, and records
 * every placed block as an offset, type and colour in parallel arrays indexed by block number
 * modulo maxBlocks. computeLayout turns those records into positions for the visible stack
 * sprites, adding sway and a landing wobble, and paint, drawPopup, drawOverlays and drawMeter draw
 * the result. Mode 1 plays for score with lives and a power meter, mode 2 races a clock to build
 * towers that saveTower keeps, and mode 3 (timeMode) scrolls a pre-built column that taps
 * straighten. Much state is static and shared with other screens, so startLevel must run before
 * the first update and resetTower starts each further mode-2 tower; update returns 0 on the frame
 * a round ends and -1 otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class TowerGame {

    /**
     * Value handed out by the next update call. It is set to 0 when the round ends and put back to
     * -1 as soon as update has returned it, so the end is reported once.
     */
    private int pendingResult;
    public static int sessionCount = 0;
    /**
     * Extra world height from MathUtil.offset(0). The crane pivot is placed at cameraY plus this
     * value, and the resting camera sits half of it above the ground view.
     */
    private static int cameraOffset = MathUtil.offset(0);
    /**
     * Level passed to startLevel; it indexes the Tuning range tables and is handed to the crane
     * and to selectTower.
     */
    private int level;
    /**
     * Blocks currently on the stack, shared through getBlocks. It changes through adjustCount
     * during play and is zeroed by startLevel and resetTower.
     */
    public static int blockCount;
    /**
     * Running sum of blockCount at every finishDrop, so it counts blocks across all finished
     * towers.
     */
    public static int totalDropped;
    /**
     * Sway amplitude in percent, set by adjustCount; update turns it into baseOffset as -(swayDir
     * * swayScale) / 100.
     */
    private int swayScale = 0;

    /** Phase of the tower sway animation; wraps at 2560. */
    private int swayPhase;

    /**
     * Milliseconds left of the freeze bonus. While positive, update does not advance the sway and
     * computeLayout sets each stack sprite's direction to 0.
     */
    private int freezeTime;
    /**
     * Absolute index of the lowest block still shown, max(0, blockCount - slotCount); adjustCount
     * uses its offset to move scrollX.
     */
    private int firstVisibleIndex;
    /**
     * Slot of the top visible block, min(slotCount - 1, blockCount - 1); knocked-off and released
     * pieces take their start from this slot.
     */
    private int lastVisibleIndex;
    /**
     * Number of coming contacts with the stack whose offset is forced to 0, so they count as
     * centred. The hint and the floaters are cleared when it reaches 0.
     */
    private int slowTimer;
    /**
     * Milliseconds of the ghost effect. In modes 2 and 5 the clock drains at a quarter of its
     * rate, and in time mode the scroll speed becomes Tuning.ghostSpeed.
     */
    private int ghostTimer;
    /**
     * Mode-1 landings that skip the 25-point charge while the power meter is not full.
     */
    private int shrinkCount;
    /**
     * Factor on the 250 and 100 point mode-1 landing awards; resume puts it back to 1.
     */
    private int scoreMultiplier;
    /**
     * Remaining addScore calls that add 3 extra points each.
     */
    private int hardCount;
    /**
     * Milliseconds during which the mode 2 and 5 clock does not run.
     */
    private int pausedTimer;
    /**
     * While set, landings before the first saved tower that leave fewer than targetHeight - 2
     * blocks become bonus drops; it clears once one tower is saved.
     */
    private boolean autoLock;
    private boolean showHint;
    /**
     * Milliseconds added to the clock once, when timeLeft first reaches 0.
     */
    private int bonusReserve;
    /**
     * While set, perfect landings outside slowTimer do not raise chainCounter.
     */
    private boolean doubleTimer;
    /**
     * World x the layout starts from, below the lowest visible block; adjustCount adds each offset
     * that leaves the bottom of the window.
     */
    private int scrollX = 0;
    /**
     * Stack slot the landing search starts from; it is moved down while testing and reset to the
     * top slot whenever a new block is hung.
     */
    private int currentIndex;
    public static int tier2Count;
    public static int tier1Count;
    public static int tier0Count;
    public static int foulCount;
    /**
     * Capacity of the block record arrays; every record index is taken modulo this. init sets it
     * to 13 on difficulty 3 and 500 otherwise.
     */
    public static int maxBlocks = 500;
    /**
     * Horizontal shift of each block relative to the one below, in world units; 0 marks a centred
     * block, and in time mode a straightened one.
     */
    private int[] blockOffsets;
    private static int[] blockTypes;
    private int[] blockColors;
    /**
     * Sway shift added to scrollX when the stack is laid out.
     */
    private int baseOffset;
    /**
     * World x built from the first landing x plus each stored offset; adjustCount feeds its size
     * into swayScale, and time mode sets it to 900.
     */
    private int driftX = 0;
    /**
     * Block count that completes a mode-2 tower; resetTower raises it with each saved tower.
     */
    private static int targetHeight;
    private int fallCount;
    /**
     * Five falling sprites: slot 0 is the block on the rope and slots 1 to 4 carry pieces knocked
     * off the stack.
     */
    private Tower[] dropSprites;
    /**
     * Number of stack sprites, 13 on difficulty 3 and 5 otherwise.
     */
    public static int slotCount = 5;
    /**
     * Stack slots laid out in time mode; init sets it equal to slotCount.
     */
    private static int visibleCount;
    public Tower[] stackSprites;
    /**
     * Consecutive perfect landings; any other landing or a miss sets it back to 0.
     */
    private int stuckCount;
    /**
     * Set by the first release of a round. Until then mode 1 holds the power meter at 0 and the
     * mode-2 clock does not run.
     */
    private static boolean running;
    public int centerX;
    public int centerY;
    /**
     * World y shown at screen y centerY; a world y maps to screen y centerY - (15 * (y - cameraY)
     * >> 8).
     */
    public int cameraY;
    /**
     * World y the camera moves or tweens toward; startY records where a tween began.
     */
    private int targetY;
    private int startY;
    /**
     * timeTicks from which moveCamera measures its 500 ms approach.
     */
    private int moveStart;
    /**
     * Milliseconds of screen shake left; while positive the origin jitters each frame.
     */
    private int shakeTime;
    /**
     * Game mode chosen by startLevel: 1, 2 and 3 have their own rules here, and mode 5 shares the
     * mode-2 clock.
     */
    public static int mode;
    private int lives;
    private BonusPicker bonusPicker;
    /**
     * Milliseconds since the round or tower started; falls, wobble and replacement delays are
     * timed against it.
     */
    private int timeTicks;
    /**
     * timeTicks of the last landing; the newest block's wobble is measured from it.
     */
    private int lastDropTick;
    private int specialHits;
    /**
     * Set when a released block leaves the screen this frame, which makes launchBlocks skip its
     * own life loss.
     */
    private boolean stackedThisFrame;
    /**
     * Sway weight, at most 100, from the spread of the visible offsets; computeLayout multiplies
     * offsets by it to bend the stack.
     */
    private int windStrength;
    /**
     * Wobble value saved between 100 and 500 ms after a landing, then faded linearly to 0 by 800
     * ms.
     */
    private int lastWindOffset;
    /**
     * timeTicks of the last release, landing or knock-off; falls and pop delays are timed from it.
     */
    private int lastInputTick;
    Backdrop backdrop;
    /**
     * Crane that swings the hanging block and draws the rope.
     */
    private RopeSwinger crane;
    private ComboMeter comboMeter;
    PowerMeter powerMeter;
    /**
     * Points from addScore in mode 1; the final score counts each as 10, score + roundScore * 10.
     */
    public static int roundScore;
    /**
     * Milliseconds on the clock in modes 2 and 5; bonuses add to it and misses take 5000 off.
     */
    public static int timeLeft;
    /**
     * Popup requested by game events as an index into RopeSwinger.labels; drawPopup moves it into
     * popupShown, and 0 means none.
     */
    public static int popupKind = 0;
    public static int popupShown = 0;
    /**
     * Milliseconds the shown popup stays; drawPopup sets 1000 for each popup it shows.
     */
    private static int popupTimer = 0;
    /**
     * Idle time left before the idle label appears; every popup request sets it back to 30000 ms.
     */
    private static int bannerTimer = 0;
    /**
     * Milliseconds before another popup may replace the shown one; kind 7 ignores it.
     */
    private static int bannerCooldown = 0;
    /**
     * Perfect same-colour landings counted by advanceCombo; it wraps to 0 after reaching 6.
     */
    private static int streakCount = 0;
    /**
     * Length of the current run of same-colour landings; at 2, 3, 6 and 9 it raises a popup.
     */
    private static int chainCount = 0;
    /**
     * Landings in a row that broke the colour run; the fifth raises popup 4.
     */
    private static int missStreak = 0;
    private FloatingEffects effects;
    private EffectQueue floaters;
    /**
     * Milliseconds counted by update and held at 600.
     */
    private static int elapsed;
    /**
     * Blink clock for the tutorial text: it wraps after 700 ms and the text shows while it is
     * above 200, so 500 of each 700 ms.
     */
    private int hintTimer = 0;
    /**
     * Time the tutorial text has been up; it stops counting, and the text stops showing, after
     * 2000 ms.
     */
    private int hintShowTime;
    /**
     * Latches to true the first time the power meter is full.
     */
    private static boolean wasPowered;
    /**
     * Counts landings while the meter is not full, excluding type 3, and is cleared by a miss
     * while below 2. While it is 1, popup 5 is held back.
     */
    private int missCount;
    /**
     * Set once the player passes their stored block mark in mode 1 or tower mark in mode 3;
     * drawOverlays shows the first banner for 4 s after flashGoodStart.
     */
    public boolean flashGood = false;
    /**
     * Set once the mode-1 score passes the stored score; drawOverlays blinks the second banner.
     */
    private boolean flashBad = false;
    /**
     * Set once the mode-2 saved tower count passes the stored count.
     */
    public boolean flashRight = false;
    private long flashBadStart = 0L;
    private long flashGoodStart = 0L;
    private long flashRightStart = 0L;
    private long timeFlashStart = 0L;
    private Sprite goodBanner = null;
    private Sprite badBanner = null;

    /** Toggles every 500 ms while a banner is active. */
    private boolean bannerToggle = false;
    /**
     * Milliseconds since bannerToggle last flipped.
     */
    private int bannerTick = 0;
    /**
     * Meter flags and meterY are set by drawOverlays in mode 1 while the stored block mark is
     * above blockCount; meterY is the screen y of that mark.
     */
    public boolean meterHidden = false;
    public boolean meterActive = false;
    /**
     * Set when the animation for flashRight, or for flashGood in mode 3, has finished, so it does
     * not replay.
     */
    public boolean rightDone = false;
    /**
     * Same latch for the flashBad animation in mode 1.
     */
    private boolean leftDone = false;
    /**
     * Same latch for the round-end animation run by tickFailing.
     */
    private boolean failDone = false;
    /**
     * Set when the clock or lives run out after beating the stored play time; the round then waits
     * for the bonus animation, and taps are ignored.
     */
    public boolean timeBonusPending = false;
    /**
     * Set by drawOverlays while any banner is on screen; in time mode update stops the play clock
     * and the scroll while it is set.
     */
    private boolean bannerShowing = false;
    public int meterY;

    /** Wrapped banner text: index 0 and index 1 hold the two banner messages. */
    private String[][] bannerLines = new String[2][];
    /**
     * Horizontal pixel shift of the finished tower as it slides off screen in STATE_READY.
     */
    public static int swingX = 0;
    /**
     * Milliseconds spent in STATE_READY, capped at stateDuration; paint moves to STATE_DONE once
     * they are equal.
     */
    private int stateTimer;
    private int stateDuration = 700;
    /**
     * Effect slot for the top five blocks of the finished tower, counted down from slotCount by
     * paint.
     */
    private int popIndex = TowerGame.slotCount;
    private int comboTimer = 0;
    /**
     * Set when the round ends; most end checks skip their work while it is set.
     */
    public static boolean roundOver;
    /**
     * Milliseconds the camera waits in state 0 before its tween starts.
     */
    private int graceTimer;
    /**
     * Total clock bonus in mode 2, kept for the records.
     */
    private int bonusTotal;
    /**
     * Tier reported for the round, 0, 1, 2 or 3 for fouls, or -1 when tier 1 ties for the top;
     * altBonusKind is the mode-2 counterpart without fouls.
     */
    private int mainBonusKind;
    private int altBonusKind;
    /**
     * Mode-2 towers finished with sequenceHits equal to towerTarget - 1.
     */
    private int roundBonusCount;
    /**
     * Times the power meter filled this round.
     */
    private static int hitStreak;
    /**
     * Set once the tower reaches state 0 or STATE_READY; after that the brick records and stack
     * positions are no longer refreshed.
     */
    private boolean towerFinished;
    private int perfectHits;
    private int sequenceHits;
    /**
     * Centred landings in the current tower; saveTower stores chainCounter * 100 / blockCount as
     * its accuracy.
     */
    private int chainCounter;
    /**
     * Milliseconds of active play, compared with the stored best play time.
     */
    public static int playTime;
    private String hudText;
    /**
     * Towers kept by saveTower: one entry per tower in mode 2, growing by one each time, and a
     * single entry in mode 1.
     */
    public static SavedTower[] savedTowers;
    /**
     * Per-block records: type in width, frame (colour) in selected, world position, and points in
     * height; filled from the stack sprites while a tower is built.
     */
    public static Cell[] bricks;
    /**
     * Blocks needed for the current mode-2 tower; finishDrop compares the colour chain with it.
     */
    public static int towerTarget;
    private static int tapCount = 0;
    public static int score = 0;
    private boolean bonusLanded;
    /**
     * Set by finishDrop so the mode-2 clock stops while the finished tower is shown.
     */
    private boolean dropLocked;
    /**
     * Tower states: STATE_NONE while building, 0 while the camera tweens back down, STATE_READY
     * while the tower slides away and STATE_DONE when that is over.
     */
    public static int STATE_READY = 1;
    public static int STATE_DONE = 2;
    private static int STATE_NONE = -1;
    public static int state;
    /**
     * Perfect flag per landed block, read for the three-colour clock bonus.
     */
    private boolean[] perfectFlags;
    private int comboHits;
    private int bestCombo;
    /**
     * Mode 2 sets it after the first three-in-a-row clock bonus so later blocks in the run take
     * the fixed bonus; time mode reuses it for the aligned-run search in onTap.
     */
    private boolean streakFlag;
    public static boolean boostOn;
    /**
     * Chooses the bonus path of the result animations: bad animation, then good animation, then
     * Game.endBonusRound.
     */
    public static boolean heldBonus;
    public static int blockCountCopy;
    /**
     * Time mode only: sum of the offsets of records recycled off the bottom, used as the starting
     * x of the layout.
     */
    private int accumError = 0;
    /**
     * MathUtil.sine of the sway phase, zeroed while four or fewer blocks stand; its sign picks the
     * bending rule in computeLayout.
     */
    private int swayDir;
    /**
     * Pop delays in ms for the pieces slideHelpers puts in falling slots; the slot index selects
     * the entry.
     */
    private static final int[] scoreThresholds = {0, 150, 350, 550, 750};
    /**
     * Delay per falling slot before a state-7 piece is released, timed from lastInputTick.
     */
    private int[] popDelays = new int[5];
    /**
     * Knock-offs and misses; reset at the start and while a finished tower is shown.
     */
    private static int dropTotal;
    private int tweenTime;
    private int tweenDuration = 2000;
    private int[] recordedOffsets = new int[1000];
    /**
     * Count of landed blocks, used to index perfectFlags; knock-offs lower it but not below 0.
     */
    private static int blockIndex = 0;
    private Sprite sparkSprite = null;
    private Overlay overlayImage = null;
    /**
     * Makes the next computeLayout flash the top stack sprite once.
     */
    private boolean pendingSwing;
    private int extraGained;
    /**
     * Generator state for time-mode offsets: the direction of the next offset, how often it
     * repeated, and the sum of offsets so far.
     */
    private int swingDir = 1;
    private int swingRun = 0;
    private int swingSum = 0;
    /**
     * Set for mode 3: the crane is idle, the column scrolls by itself, and taps straighten blocks.
     */
    private boolean timeMode;
    private int selectedIndex;
    /**
     * Stack slot a time-mode tap acts on, chosen by the scan in computeLayout and kept between 1
     * and 4.
     */
    private int activeSlot;
    private Sprite skyLeft;
    private Sprite skyRight;
    private Sprite hazardLeft;
    private Sprite hazardRight;
    private Sprite sunSprite;
    private Sprite sunGlow;
    private Sprite arrowSprite;
    /**
     * Progress of the slide animation after a block is straightened; its sign picks the side, and
     * it resets once it reaches the hazard sprite length.
     */
    private int slideOffset;
    /**
     * Scroll speed cap, start value and step for time mode; startLevel overwrites them from
     * Tuning.
     */
    private static int maxSwingCap = 200;
    private static int baseSwing = 50;
    private static int swingStep = 5;
    /**
     * Speed before the last life loss; while it is higher than swing, speed comes back every
     * Tuning.fastWindow rather than Tuning.slowWindow.
     */
    private int priorSwing;
    /**
     * Current time-mode scroll speed: cameraY rises by dt * swing / 100 each frame.
     */
    private int swing;
    /**
     * Time-mode bonus counts: bonusShelf blocks are straightened as they pass the ceiling, and
     * coinShelf does the same while scrolling faster.
     */
    private int bonusShelf;
    private int coinShelf;
    /**
     * Blocks recycled onto the time-mode column, starting at 5; it is the mode-3 result.
     */
    public static int towerCount3;
    public static int pullCount;
    public static int elapsedTimer;
    private static int perfectTrials;
    /**
     * Screen band in time mode: the first slot above ceilingY is the one taps act on, and a
     * misaligned block below floorY costs a life.
     */
    private int ceilingY;
    public int floorY;
    /**
     * Highest absolute block index that has cost a life, so each misaligned block costs at most
     * one.
     */
    private int highestTop;
    private int bonusTimer = 0;
    private String[] labels;
    private int pickedIndex;
    private int pickedSlot;
    private int stuckIndex;

    TowerGame() {
        init();
    }

    /**
     * Builds the parts that last between rounds. The stack size follows the difficulty, so
     * maxBlocks, slotCount and visibleCount are set here and startLevel sizes the record arrays
     * from them.
     */
    private void init() {
        crane = new RopeSwinger();
        backdrop = new Backdrop();
        dropSprites = new Tower[5];
        for (int i1 = 0; i1 < 5; i1++) {
            dropSprites[i1] = new Tower();
        }
        int difficulty;
        // Difficulty 3 gets a ring of 13 records with 13 sprites; the others keep 500 records and
        // five sprites.
        maxBlocks = (difficulty = Game.getDifficulty()) == 3 ? 13 : 500;
        slotCount = difficulty == 3 ? 13 : 5;
        stackSprites = new Tower[slotCount];
        for (int i1 = 0; i1 < slotCount; i1++) {
            stackSprites[i1] = new Tower();
        }
        if (slotCount == 5) {
            visibleCount = 5;
        } else {
            visibleCount = 13;
        }
        comboMeter = new ComboMeter();
        powerMeter = new PowerMeter(this);
        effects = new FloatingEffects();
        floaters = new EffectQueue();
    }

    /**
     * Draws every recorded block at its stored world position over a black screen, showing the
     * whole tower rather than the visible window.
     */
    public final void paintStack(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
        backdrop.draw(g, centerX, centerY, cameraY);
        for (int i1 = 0; i1 < blockCount; i1++) {
            // World units map to pixels by 15/256: an x of 887 gives 15 * 887 >> 8 = 51 pixels
            // right of the centre.
            int x = centerX + (15 * bricks[i1].x >> 8);
            int y = centerY - (15 * (bricks[i1].y - cameraY) >> 8);
            Tower.frames[blockTypes[i1]][blockColors[i1]].draw(g, x, y);
        }
    }

    /**
     * Draws one frame: background, time-mode band, stack, falling pieces, effects, floaters,
     * time-mode notices, rope and picker, then the banners on top.
     */
    public final void paint(Graphics g) {
        Screen.getWidth();
        Screen.getHeight();
        backdrop.draw(g, centerX, centerY, cameraY);
        if (showHint) {
            Game.hintSprite.draw(g, Screen.getWidth() >> 1, (Game.hintSprite.getHeight() >> 1) + 5);
        }
        // Time mode steps the sun sprite across the band between ceilingY and floorY in tiles of
        // its frame size.
        if (timeMode) {
            Tower.setDebug(true);
            int tileW = sunSprite.frameWidth(0);
            int tileH = sunSprite.frameHeight(0) + 1;
            for (int y = ceilingY; y < floorY; y += tileH) {
                for (int x = 0; x < Screen.getWidth(); x += tileW) {
                    sunSprite.moveTo(x, y);
                }
            }
            // After a straightening, slideOffset grows by dt in its own direction until it reaches
            // the hazard sprite length, then stops at 0.
            if (slideOffset != 0) {
                if (slideOffset > 0) {
                    slideOffset += Game.deltaTime;
                } else {
                    slideOffset -= Game.deltaTime;
                }
                if (Math.abs(slideOffset) >= hazardLeft.getLength()) {
                    slideOffset = 0;
                }
            }
            skyRight.advance(Game.deltaTime);
            skyLeft.advance(Game.deltaTime);
            // While sliding, the hazard on the slide side is drawn at mid-band and the sky sprite
            // on the other side stays at its edge.
            if (slideOffset != 0) {
                int midY = (ceilingY + floorY) / 2;
                if (slideOffset > 0) {
                    hazardLeft.setOffset(slideOffset);
                    hazardLeft.draw(g, 0, midY);
                    skyRight.moveTo(Screen.getWidth(), ceilingY);
                } else {
                    hazardRight.setOffset(-slideOffset);
                    hazardRight.draw(g, Screen.getWidth(), midY);
                    skyLeft.moveTo(0, ceilingY);
                }
            } else {
                skyRight.moveTo(Screen.getWidth(), ceilingY);
                skyLeft.moveTo(0, ceilingY);
            }
            // A misaligned block in the tappable slot is marked with attackMode 1.
            if (blockOffsets[stackSprites[activeSlot].level] != 0) {
                stackSprites[activeSlot].attackMode = 1;
            }
        }

        // Only states 0 and STATE_READY draw from the records; building and STATE_DONE use the
        // live sprites.
        if (state != 0 && state != STATE_READY) {
            // Live stack: each visible sprite is painted at its own position
            for (int i3 = 0; i3 < Math.min(blockCount, slotCount); i3++) {
                stackSprites[i3].render(g, centerX, centerY, 0, cameraY, crane);
                effects.drawEffect(g, centerX, centerY, 0, cameraY, i3);
            }
        } else {
            // Finished tower: draw the whole stack from the recorded offsets
            int x = scrollX + baseOffset;
            int y = backdrop.getGroundY();
            popIndex = TowerGame.slotCount;
            for (int i8 = 0; i8 < towerTarget; i8++) {
                x += blockOffsets[i8];
                y += 802;
                Tower.frames[blockTypes[i8]][blockColors[i8]].draw(g, centerX + (15 * x >> 8) + swingX,
                        centerY - (15 * (y - cameraY) >> 8));
                // Only the top five blocks get effect slots, counted down from slotCount.
                if (i8 >= towerTarget - 5) {
                    effects.drawEffect(g, centerX, centerY, 0, cameraY, popIndex - 1);
                    popIndex--;
                }
            }
            if (state == STATE_READY) {
                // The tower slides left linearly: at stateTimer 350 of 700 on a 240-pixel screen,
                // swingX = -(120 + 104) * 350 / 700 = -112.
                swingX = 0 + -((Screen.getWidth() >> 1) + 104) * stateTimer / stateDuration;
                if (stateTimer >= stateDuration) {
                    state = STATE_DONE;
                    TextDialog.statusCode = -3;
                }
            }
        }

        // The rope is drawn under the pieces unless slot 0 is in state 1, 3 or 6; in those states
        // it is drawn later, on top, during building.
        boolean ropeOnTop = dropSprites[0].getState() == 6 || dropSprites[0].getState() == 1
                || dropSprites[0].getState() == 3;
        if (!ropeOnTop && !timeMode) {
            crane.drawRope(g, centerX, centerY, 0, cameraY);
        }
        for (int i4 = 0; i4 < 5; i4++) {
            dropSprites[i4].render(g, centerX, centerY, 0, cameraY, crane);
        }

        FloatingEffects fx = effects;
        // Seven effect slots where type -1 is empty. Kind 5 draws its sprite at all four corners
        // with a caption picked by value 0, 1 or 2; kinds 7 to 15 draw at 60% of the screen
        // height.
        for (int s = 0; s < 7; s++) {
            int kind;
            if ((kind = fx.type[s]) != -1) {
                if (kind == 5) {
                    if (fx.sprites[kind] != null) {
                        fx.sprites[kind].draw(g, 0, 0);
                        int w = Screen.getWidth();
                        Screen.getPen().graphics = g;
                        fx.sprites[kind].draw(g, w, 0);
                        int h = Screen.getHeight();
                        fx.sprites[kind].draw(g, w, h);
                        fx.sprites[kind].draw(g, 0, h);
                    }
                    if (fx.value[s] == 0) {
                        Fonts.headerFont.drawString(g, fx.labels[0], Screen.getWidth() >> 1, 54, 17);
                    } else if (fx.value[s] == 1) {
                        Fonts.headerFont.drawString(g, fx.labels[1], Screen.getWidth() >> 1, 54, 17);
                    } else if (fx.value[s] == 2) {
                        Fonts.headerFont.drawString(g, fx.labels[2], Screen.getWidth() >> 1, 54, 17);
                    }
                }
                if (kind >= 7 && kind <= 15) {
                    int x = centerX + (15 * fx.offsetX[s] >> 8);
                    int y = Screen.getHeight() * 6 / 10;
                    if (fx.sprites[kind] != null) {
                        fx.sprites[kind].draw(g, x, y);
                    }
                }
            }
        }

        EffectQueue q = floaters;
        // Floaters move linearly from start to an end point held in widths and heights: start 100,
        // end 50, 250 of 500 ms gives 100 + (50 - 100) * 250 / 500 = 75.
        for (int s = 0; s < 7; s++) {
            int kind;
            if ((kind = q.kinds[s]) != -1) {
                int x = q.startX[s];
                int y = q.startY[s];
                switch (kind) {
                    case 0:
                    case 4: {
                        int curX = x + (q.widths[s] - q.startX[s]) * q.elapsed[s] / q.durations[s];
                        int curY = y + (q.heights[s] - q.startY[s]) * q.elapsed[s] / q.durations[s];
                        int value = q.extras[s];
                        int amount;
                        int suffix;
                        // extras carries an amount plus a marker: from 20000 the amount is extras
                        // - 20000 with suffix code 112 and labels[0]; from 10000 it is extras -
                        // 10000 with suffix 115 and labels[3] in mode 2, or 36 and labels[1]
                        // otherwise.
                        if (value >= 20000) {
                            amount = value - 20000;
                            suffix = 112;
                            Fonts.headerFont.drawString(g, q.labels[0], Screen.getWidth() >> 1, 54, 17);
                        } else if (value >= 10000) {
                            amount = value - 10000;
                            if (mode == 2) {
                                suffix = 115;
                                Fonts.headerFont.drawString(g, q.labels[3], Screen.getWidth() >> 1, 54, 17);
                            } else {
                                suffix = 36;
                                Fonts.headerFont.drawString(g, q.labels[1], Screen.getWidth() >> 1, 54, 17);
                            }
                        } else {
                            amount = value - 10000;
                            if (mode == 2) {
                                suffix = 115;
                            } else {
                                suffix = 36;
                            }
                        }
                        Math.min(1024, (q.elapsed[s] << 10) / 500);
                        if (q.elapsed[s] > q.durations[kind] - 500) {
                            Math.min(1024, (q.durations[kind] - q.elapsed[s] << 10) / 500);
                        }
                        Screen.getPen();
                        // With a digit sprite the number is drawn from it; otherwise the caption
                        // string is rebuilt only when the amount changes.
                        if (q.frames[kind] != null) {
                            MathUtil.drawNumber(g, q.frames[kind], amount, -1, (char) suffix, true, curX, curY, 3);
                        } else {
                            if (q.lastIndex != amount) {
                                q.lastIndex = amount;
                                q.caption = null;
                                q.caption = new StringBuffer().append("+").append(amount).append("")
                                        .append((char) suffix).toString();
                            }
                            Fonts.headerFont.drawString(g, q.caption, curX, curY, 17);
                        }
                        Screen.getPen();
                        Screen.getPen();
                        break;
                    }
                    case 1:
                        if (q.frames[kind] != null) {
                            q.frames[kind].draw(g, x, y);
                        }
                        Fonts.headerFont.drawString(g, q.labels[2], Screen.getWidth() >> 1, 54, 17);
                        break;
                    default:
                        if (q.frames[kind] != null) {
                            q.frames[kind].draw(g, x, y);
                        }
                        break;
                }
            }
        }

        // Time-mode notices on filled boxes: ghost time with labels[1] on the top line, the
        // straightening shelf with labels[2] one body line lower, and the faster shelf with
        // labels[0] two header lines lower.
        if (timeMode) {
            if (ghostTimer > 0) {
                int x = (Screen.getWidth() >> 1) - (Fonts.bodyFont.stringWidth(labels[1]) >> 1);
                drawBox(g, x, 54, Fonts.bodyFont.stringWidth(labels[1]), Fonts.bodyFont.getHeight());
                arrowSprite.advance(Game.deltaTime);
                arrowSprite.moveTo(Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                Fonts.bodyFont.drawString(g, labels[1], Screen.getWidth() >> 1, 54, 17);
            }
            if (bonusShelf > 0) {
                drawBox(g, (Screen.getWidth() >> 1) - (Fonts.bodyFont.stringWidth(labels[2]) >> 1),
                        54 + Fonts.bodyFont.getHeight(), Fonts.bodyFont.stringWidth(labels[2]),
                        Fonts.bodyFont.getHeight());
                Fonts.bodyFont.drawString(g, labels[2], Screen.getWidth() >> 1, 54 + Fonts.bodyFont.getHeight(), 17);
            }
            if (coinShelf > 0) {
                sunGlow.advance(Game.deltaTime);
                sunGlow.moveTo(Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                int x = (Screen.getWidth() >> 1) - (Fonts.bodyFont.stringWidth(labels[0]) >> 1);
                int y = 54 + 2 * Fonts.headerFont.getHeight();
                drawBox(g, x, y, Fonts.bodyFont.stringWidth(labels[0]), Fonts.bodyFont.getHeight());
                Fonts.bodyFont.drawString(g, labels[0], Screen.getWidth() >> 1, y, 17);
            }
        }

        // Re-draw the rope on top while the block hangs from it
        if (ropeOnTop && state != 0 && state != STATE_READY) {
            crane.drawRope(g, centerX, centerY, 0, cameraY);
        }
        // The tutorial text shows in mode 2 during the first 2000 ms of an active tutorial and
        // blinks with hintTimer.
        if (mode == 2 && hintShowTime <= 2000 && Game.tutorial != null && Game.tutorial.isActive()
                && hintTimer > 200) {
            Fonts.bodyFont.drawString(g, hudText, Screen.getWidth() >> 1, Screen.getHeight() >> 1, 17);
        }
        if (bonusPicker != null && state != 0 && state != STATE_READY) {
            bonusPicker.draw(g, centerX, centerY, 0, cameraY, blockCount, backdrop.getOffset());
        }
        drawOverlays(g);
    }

    /**
     * Fills a box in a fixed colour behind a label.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(2114124);
        g.fillRect(x, y, w, h);
    }

    /**
     * Turns a popup request into a popup shown for 1000 ms, then falls back to idle labels: 15 s
     * after the last request popupShown becomes 13, and after 30 s label 11 is drawn each frame.
     */
    public final void drawPopup(Graphics g) {
        boolean allowed = true;
        if (popupKind != 0) {
            // Popup 5 is held back right after the first landing counted by missCount.
            if (missCount == 1 && popupKind == 5) {
                allowed = false;
            }
            // A new popup needs the 1000 ms cooldown to be over, except kind 7, and must differ
            // from the one shown; a request that fails stays in popupKind for a later frame.
            if (allowed && (bannerCooldown <= 0 || popupKind == 7) && popupShown != popupKind) {
                popupShown = popupKind;
                popupTimer = 1000;
                popupKind = 0;
                bannerCooldown = 1000;
            }
            // Any request, shown or not, restarts the idle countdown.
            bannerTimer = 30000;
        }
        if (popupTimer > 0) {
            g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
            // Labels 0, 12 and 13, and everything in mode 3, are not drawn, though they still use
            // up the timer.
            if (mode != 3 && popupShown != 0 && popupShown != 12 && popupShown != 13) {
                int x = Screen.getWidth() / 2 + 5;
                int y = (Screen.getHeight() >> 2) - 77;
                // Panel height is 1.5 font lines and the width is the text plus half the height.
                int h = 0 + Fonts.popupFont.getHeight() * 3 / 2;
                int w = 0 + Fonts.popupFont.stringWidth(RopeSwinger.labels[popupShown]) + h / 2;
                RopeSwinger.drawPanel(g, x, y, w, h);
                Fonts.popupFont.drawString(g, RopeSwinger.labels[popupShown], x + w / 2, y + (h >> 3), 17);
                return;
            }
        } else {
            // Before the first release, or within 30 s of a request, no idle label is drawn;
            // popupShown becomes 13 in the last 15 s of the countdown while running, else 0.
            if (bannerTimer > 0 || !running) {
                if (bannerTimer < 15000 && running) {
                    popupShown = 13;
                    return;
                }
                popupShown = 0;
                return;
            }
            popupShown = 11;
            g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
            if (mode != 3) {
                int x = Screen.getWidth() / 2 + 5;
                int y = (Screen.getHeight() >> 2) - 77;
                int h = Fonts.popupFont.getHeight() * 3 / 2;
                int w = Fonts.popupFont.stringWidth(RopeSwinger.labels[popupShown]) + h / 2;
                RopeSwinger.drawPanel(g, x, y, w, h);
                Fonts.popupFont.drawString(g, RopeSwinger.labels[popupShown], x + w / 2, y + (h >> 3), 17);
            }
        }
    }

    /**
     * Clears the popup queue on each tap and at each finished tower. popupTimer 1000 with nothing
     * shown holds back the idle label for a second, and the chain is raised to at least 1 unless
     * the meter is full outside mode 2.
     */
    private static void resetRound() {
        popupKind = 0;
        popupShown = 0;
        bannerTimer = 30000;
        popupTimer = 1000;
        if ((!PowerMeter.full || mode == 2) && chainCount < 1) {
            chainCount = 1;
        }
    }

    /**
     * Counts perfect same-colour landings and picks popups: 1 when the first count comes with two
     * blocks, 5 at two, 1 at three, and 6 at six, where it restarts; four and five raise none. It
     * also clears missStreak.
     */
    private static void advanceCombo() {
        if (++streakCount == 1 && blockCount == 2) {
            popupKind = 1;
        } else if (streakCount == 2) {
            popupKind = 5;
        } else if (streakCount == 3) {
            popupKind = 1;
        } else if (streakCount == 6) {
            popupKind = 6;
            streakCount = 0;
        }
        missStreak = 0;
    }

    /**
     * Draws the record banners and their animations and keeps the meter flags. bannerShowing is
     * rebuilt on each call, so it is true only while some banner was drawn this frame.
     */
    private void drawOverlays(Graphics g) {
        bannerShowing = false;
        if (flashGood && System.currentTimeMillis() - flashGoodStart <= 4000L
                && (RankScreen.getPlayerAuxA() > 0 || Fonts.bestTowerCount3 > 0)) {
            bannerShowing = true;
            if (bannerLines[0] != null) {
                // Lines are centred around the middle: with three lines the rows sit -1, 0 and 1
                // line heights off, then move down by three quarters of the good sprite height.
                for (int i1 = 0; i1 < bannerLines[0].length; i1++) {
                    Fonts.bannerFont.drawString(g, bannerLines[0][i1], Screen.getWidth() >> 1,
                            (Screen.getHeight() >> 1) + (i1 - bannerLines[0].length / 2) * Fonts.bannerFont.getHeight()
                                    + 3 * Game.goodSprite.getHeight() / 4, 17);
                }
            }
            // In mode 3 the good animation shows while Game.goodTimer runs, else the bad animation
            // until it ends, until rightDone is set.
            if (mode == 3 && flashGood && !rightDone) {
                if (Game.goodTimer > 0) {
                    Game.goodSprite.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                } else if (!Game.badSprite.isDone()) {
                    Game.badSprite.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                }
            }
        }
        // In mode 1 the marker for the stored block count stays up while that count is above the
        // current one.
        if (mode == 1 && !roundOver) {
            int groundOffset = backdrop.getOffset();
            if (RankScreen.getPlayerAuxA() >= 1 && RankScreen.getPlayerAuxA() > blockCount) {
                if (RankScreen.getPlayerAuxA() >= 1 && (!flashGood || RankScreen.getPlayerAuxA() > blockCount)) {
                    meterHidden = false;
                    meterActive = true;
                    // meterY starts from the screen y of world 0, less the backdrop offset, plus
                    // 26, less 52 pixels per stored block.
                    meterY = centerY - (15 * -cameraY >> 8) - groundOffset + 26 - RankScreen.getPlayerAuxA() * 52;
                }
            } else {
                meterHidden = true;
                meterActive = false;
            }
        }
        // The mode-1 score banner blinks with bannerToggle; while the block banner is also up it
        // moves to the upper quarter so the two do not overlap.
        if (flashBad && mode == 1 && System.currentTimeMillis() - flashBadStart <= 4000L) {
            bannerShowing = true;
            if (bannerToggle && bannerLines[1] != null) {
                for (int i1 = 0; i1 < bannerLines[1].length; i1++) {
                    if (System.currentTimeMillis() - flashGoodStart <= 4000L) {
                        Fonts.bannerFont.drawString(g, bannerLines[1][i1], Screen.getWidth() >> 1,
                                (Screen.getHeight() >> 2) + (i1 - bannerLines[1].length / 2) * Fonts.bannerFont.getHeight(),
                                17);
                    } else {
                        Fonts.bannerFont.drawString(g, bannerLines[1][i1], Screen.getWidth() >> 1,
                                (Screen.getHeight() >> 1) + (i1 - bannerLines[1].length / 2) * Fonts.bannerFont.getHeight()
                                        + 3 * Game.goodSprite.getHeight() / 4, 17);
                    }
                }
            }
            // Its animation waits until the block banner's 4 s are over.
            if (System.currentTimeMillis() - flashGoodStart > 4000L) {
                if (flashBad && !leftDone) {
                    if (Game.goodTimer > 0) {
                        Game.goodSprite.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                    } else if (!Game.badSprite.isDone()) {
                        Game.badSprite.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                    }
                }
            }
            goodBanner.moveTo(goodBanner.getOriginX(), -(goodBanner.getHeight() >> 3));
        }
        if (flashRight && System.currentTimeMillis() - flashRightStart <= 4000L && RankScreen.getPlayerScoreB() > 0) {
            bannerShowing = true;
            if (bannerLines[0] != null) {
                for (int i1 = 0; i1 < bannerLines[0].length; i1++) {
                    Fonts.bannerFont.drawString(g, bannerLines[0][i1], Screen.getWidth() >> 1,
                            (Screen.getHeight() >> 1) + (i1 - bannerLines[0].length / 2) * Fonts.bannerFont.getHeight()
                                    + 3 * Game.goodSprite.getHeight() / 4, 17);
                }
            }
            goodBanner.moveTo(goodBanner.getOriginX() / 2, goodBanner.getHeight() >> 3);
            if (flashRight && !rightDone) {
                if (Game.goodTimer > 0) {
                    Game.goodSprite.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                } else if (!Game.badSprite.isDone()) {
                    Game.badSprite.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                }
            }
        }
        // When time or mode-3 lives run out, the play-time banner and its animation show while
        // timeBonusPending is set.
        if (timeLeft <= 0 || mode == 3 && lives <= 0) {
            if (timeBonusPending && System.currentTimeMillis() - timeFlashStart <= 4000L
                    && (RankScreen.getPlayerScoreB() > 0 || Fonts.runCount3 > 0)) {
                bannerShowing = true;
                if (bannerLines[1] != null) {
                    for (int i1 = 0; i1 < bannerLines[1].length; i1++) {
                        Fonts.bannerFont.drawString(g, bannerLines[1][i1], Screen.getWidth() >> 1,
                                (Screen.getHeight() >> 1) + (i1 - bannerLines[1].length / 2) * Fonts.bannerFont.getHeight()
                                        + 3 * Game.goodSprite.getHeight() / 4, 17);
                    }
                }
            }
            if (!failDone && timeBonusPending) {
                if (Game.goodTimer > 0) {
                    Game.goodSprite.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                    return;
                }
                if (!Game.badSprite.isDone()) {
                    Game.badSprite.draw(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
                }
            }
        }
    }

    /**
     * Plays the end animation once the clock is below 0, or at 0 with a time bonus pending, or
     * mode 3 is out of lives. On the bonus path the bad animation runs first, then the good one,
     * and 4 s after timeFlashStart Game.endBonusRound is called; otherwise the bad animation plays
     * once, failDone is set and the round ends with result 0.
     */
    private void tickFailing(int dt) {
        if ((timeLeft < 0 || timeBonusPending && timeLeft <= 0 || mode == 3 && lives <= 0) && !failDone) {
            if (heldBonus) {
                Game.badSprite.advance(dt);
                if (!Game.badSprite.isDone()) {
                    Game.goodSprite.setFrame(0);
                    Game.goodTimer = 0;
                    return;
                }
                Game.goodSprite.advance(dt);
                Game.goodTimer += dt;
                if (System.currentTimeMillis() - timeFlashStart > 4000L) {
                    Game.endBonusRound();
                    return;
                }
            } else {
                Game.badSprite.advance(dt);
                if (Game.badSprite.isDone()) {
                    Game.badSprite.setLooping(false);
                    Game.badSprite.setFrame(0);
                    failDone = true;
                    if (!roundOver) {
                        pendingResult = 0;
                        roundOver = true;
                    }
                }
            }
        }
    }

    /**
     * Detects when the player passes a stored mark and runs that banner's animation, latched by
     * its flag. Mode 1 watches blocks and score, mode 2 saved towers and mode 3 towers; each
     * raises popup 6 when first passed.
     */
    private void updateStreak(int dt) {
        if (mode == 1) {
            if (RankScreen.getPlayerAuxA() > 0) {
                // At least two blocks are needed, so a single block does not trigger it.
                if (!flashGood && blockCount > RankScreen.getPlayerAuxA() && blockCount > 1) {
                    flashGood = true;
                    flashGoodStart = System.currentTimeMillis();
                    popupKind = 6;
                }
                if (!flashGood) {
                    badBanner.advance(dt);
                }
            }
            // Only a stored score above 1000 counts, which is more than the lowest mode-1 starting
            // score.
            if (RankScreen.getPlayerScoreA() > 1000) {
                if (!flashBad && score > RankScreen.getPlayerScoreA()) {
                    flashBad = true;
                    flashBadStart = System.currentTimeMillis();
                    popupKind = 6;
                }
                if (flashBad) {
                    if (flashBad && !leftDone) {
                        if (heldBonus) {
                            Game.badSprite.advance(dt);
                            if (Game.badSprite.isDone()) {
                                Game.goodSprite.advance(dt);
                                Game.goodTimer += dt;
                                if (System.currentTimeMillis() - flashBadStart > 4000L) {
                                    Game.endBonusRound();
                                }
                            } else {
                                Game.goodSprite.setFrame(0);
                                Game.goodTimer = 0;
                            }
                        } else {
                            Game.badSprite.advance(dt);
                            if (Game.badSprite.isDone()) {
                                Game.badSprite.setLooping(false);
                                Game.badSprite.setFrame(0);
                                leftDone = true;
                            }
                        }
                    }
                }
            }
        } else if (mode == 2) {
            if (!flashRight && SavedTower.savedCount > RankScreen.getPlayerScoreB() && RankScreen.getPlayerScoreB() > 0) {
                flashRight = true;
                heldBonus = true;
                flashRightStart = System.currentTimeMillis();
                popupKind = 6;
            }
        } else if (mode == 3 && Fonts.bestTowerCount3 > 0) {
            if (!flashGood && towerCount3 > Fonts.bestTowerCount3 && towerCount3 > 1) {
                flashGood = true;
                flashGoodStart = System.currentTimeMillis();
                popupKind = 6;
            }
            if (flashGood) {
                if (flashGood && !rightDone) {
                    if (heldBonus) {
                        Game.badSprite.advance(dt);
                        if (Game.badSprite.isDone()) {
                            Game.goodSprite.advance(dt);
                            Game.goodTimer += dt;
                            if (System.currentTimeMillis() - flashGoodStart > 4000L) {
                                Game.endBonusRound();
                            }
                        } else {
                            Game.goodSprite.setFrame(0);
                            Game.goodTimer = 0;
                        }
                    } else {
                        Game.badSprite.advance(dt);
                        if (Game.badSprite.isDone()) {
                            Game.badSprite.setLooping(false);
                            Game.badSprite.setFrame(0);
                            rightDone = true;
                        }
                    }
                }
            }
        }
        // The banner sprite advances, and bannerToggle flips each time more than 500 ms have built
        // up.
        if (flashGood || flashBad || flashRight) {
            goodBanner.advance(dt);
            bannerTick += dt;
            if (bannerTick > 500) {
                bannerTick = 0;
                bannerToggle = !bannerToggle;
            }
        }
    }

    /**
     * Draws the mode-1 power meter about two thirds down the screen. While full, it shows the
     * bonus label clipped to the fill percentage; otherwise segments in the top brick's colour
     * clipped to fill pixels. It also calls Game.unlock at high fill levels.
     */
    public final void drawMeter(Graphics g) {
        if (mode == 1) {
            PowerMeter meter = powerMeter;
            int x = meter.meterBase.getWidth() >> 2;
            int baseY = 2 * (Screen.getHeight() / 3) + 3 * meter.meterBase.getOriginY() / 4;
            meter.meterBase.draw(g, x + meter.meterBase.getOriginX(), baseY - meter.meterBase.getOriginY());
            int fillY = baseY - meter.meterBottom;
            if (PowerMeter.full) {
                // Full meter: fill is the remaining time percentage, so maxFill 120 and fill 50
                // give a clip 60 pixels tall above fillY.
                g.setClip(x + meter.meterLeft, fillY - PowerMeter.maxFill * PowerMeter.fill / 100, meter.meterWidth,
                        PowerMeter.maxFill * PowerMeter.fill / 100);
                meter.bonusLabel.draw(g, x + (meter.meterWidth >> 1),
                        baseY + meter.meterBottom - meter.bonusLabel.getOriginY() - (meter.meterWidth >> 1));
                g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
            }
            if (!PowerMeter.full) {
                if (bricks != null && blockCount > 0) {
                    // A top brick of width 3 clears the colour and drops fill to minFill;
                    // otherwise its colour picks the segment sprite.
                    Cell top = bricks[blockCount - 1];
                    if (top.width == 3) {
                        PowerMeter.fillType = -1;
                        PowerMeter.fill = PowerMeter.minFill;
                    } else {
                        PowerMeter.fillType = bricks[blockCount - 1].selected;
                    }
                }
                Sprite fillSprite;
                switch (PowerMeter.fillType) {
                    case 0:
                        fillSprite = meter.fillTop;
                        break;
                    case 1:
                        fillSprite = meter.fillMid;
                        break;
                    case 2:
                        fillSprite = meter.fillBottom;
                        break;
                    default:
                        fillSprite = null;
                        break;
                }
                // The clip limits segments to fill pixels above fillY. Segments go bottom up with
                // a 1-pixel gap: the first is minFill tall once fill is at least 3%, the last
                // topSegH, and the middle ones segmentH, the second taking two.
                g.setClip(x + meter.meterLeft, fillY - PowerMeter.fill, meter.meterWidth, PowerMeter.fill);
                for (int s = 0; s < meter.segmentCount; s++) {
                    if (fillSprite != null) {
                        if (s == 0 && PowerMeter.fill * 100 / PowerMeter.maxFill >= 3) {
                            fillSprite.setFrame(1);
                            fillY -= PowerMeter.minFill;
                            fillSprite.draw(g, x + (meter.meterWidth >> 1), fillY + fillSprite.getOriginY());
                        } else if (s == meter.segmentCount - 1) {
                            fillSprite.setFrame(2);
                            fillY -= meter.topSegH;
                            fillSprite.draw(g, x + (meter.meterWidth >> 1), fillY + fillSprite.getOriginY());
                        } else {
                            fillSprite.setFrame(0);
                            if (s == 1) {
                                fillY -= meter.segmentH;
                            }
                            fillY -= meter.segmentH;
                            fillSprite.draw(g, x + (meter.meterWidth >> 1), fillY + fillSprite.getOriginY());
                        }
                    } else {
                        g.setColor(0x0fffffff);
                        fillY -= PowerMeter.minFill;
                        meter.emptySprite.draw(g, x + (meter.meterWidth >> 1), fillY + meter.emptySprite.getOriginY());
                    }
                    fillY--;
                }
                g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
                if (mode == 1) {
                    // Game.unlock(1) runs at more than half fill, and Game.unlock(8) above three
                    // quarters after four taps.
                    if (PowerMeter.fill * 100 / PowerMeter.maxFill > 50 && !Game.achieved[1]) {
                        Game.achieved[1] = false;
                        Game.unlock(1);
                    }
                    if (PowerMeter.fill * 100 / PowerMeter.maxFill > 75 && tapCount >= 4 && !PowerMeter.full
                            && !Game.achieved[8]) {
                        Game.achieved[8] = false;
                        Game.unlock(8);
                    }
                }
            }
        }
    }

    /**
     * Advances the game by dt milliseconds: timers, banners, camera, time-mode scroll, falling
     * pieces and landings, sway, layout, meter, clock and end checks. Returns pendingResult, which
     * is 0 on the frame a round ends and -1 otherwise; on 0 it also writes the round's statistics
     * and records.
     */
    public final int update(int dt) {
        comboTimer += dt;
        elapsed += dt;
        hintTimer += dt;
        if (Game.tutorial != null && Game.tutorial.isActive() && hintShowTime <= 2000) {
            hintShowTime += dt;
        }
        if (hintTimer > 700) {
            hintTimer = 0;
        }
        if (elapsed > 600) {
            elapsed = 600;
        }
        if (popupTimer > 0) {
            popupTimer -= dt;
        }
        if (bannerTimer > 0) {
            bannerTimer -= dt;
        }
        if (bannerCooldown > 0) {
            bannerCooldown -= dt;
        }
        int width = Screen.getWidth();
        Screen.getHeight();
        centerX = width >> 1;
        // The origin is rebuilt each frame, centred horizontally and 17 pixels from the top, so
        // the shake jitter does not build up.
        centerY = 17;
        // Screen shake: jitter the origin by up to 2 pixels
        if (shakeTime > 0) {
            centerX += MathUtil.nextRandom(4) - 2;
            centerY += MathUtil.nextRandom(4) - 2;
        }
        timeTicks += dt;
        // Record banners and end animations run once play has started; in mode 3 they also run
        // before any release.
        if (running) {
            updateStreak(dt);
            if (flashRight && !rightDone) {
                if (heldBonus) {
                    Game.badSprite.advance(dt);
                    if (Game.badSprite.isDone()) {
                        Game.goodSprite.advance(dt);
                        Game.goodTimer += dt;
                        if (System.currentTimeMillis() - flashRightStart > 4000L) {
                            Game.endBonusRound();
                        }
                    } else {
                        Game.goodSprite.setFrame(0);
                        Game.goodTimer = 0;
                    }
                } else {
                    Game.badSprite.advance(dt);
                    if (Game.badSprite.isDone()) {
                        Game.badSprite.setLooping(false);
                        Game.badSprite.setFrame(0);
                        rightDone = true;
                        heldBonus = false;
                    }
                }
            }
            tickFailing(dt);
        } else if (mode == 3) {
            updateStreak(dt);
            tickFailing(dt);
        }
        // While building, the camera moves toward targetY; in states 0 and STATE_READY it tweens
        // instead.
        if (TowerGame.state != STATE_READY && TowerGame.state != 0) {
            moveCamera(dt);
        }
        // State 0 waits out graceTimer (300 ms), then both states tween cameraY over 2000 ms:
        // start 20000, target 5461 and 1000 ms in give 20000 + (5461 - 20000) * 1000 / 2000 =
        // 12731.
        tween: {
            if (TowerGame.state == STATE_READY || TowerGame.state == 0) {
                if (TowerGame.state == 0) {
                    tapCount = 0;
                    dropTotal = 0;
                    if (graceTimer > 0) {
                        graceTimer -= dt;
                        break tween;
                    }
                }
                tweenTime = Math.min(tweenTime + dt, tweenDuration);
                cameraY = startY + (targetY - startY) * tweenTime / tweenDuration;
                crane.computePivot(cameraY + cameraOffset);
            }
        }
        if (TowerGame.state == STATE_READY) {
            stateTimer = Math.min(stateTimer + dt, stateDuration);
        }
        // Normal modes swing the crane with the hanging block; time mode scrolls the column
        // instead, while no banner is up and the round is on.
        if (!timeMode) {
            crane.update(dropSprites[0], dt);
        } else {
            if (!bannerShowing && !roundOver) {
                playTime += dt;
                // While bonusShelf lasts, each misaligned block within 52 pixels above ceilingY is
                // straightened, with an effect for each.
                if (bonusShelf > 0) {
                    for (int i4 = 0; i4 < stackSprites.length; i4++) {
                        if (stackSprites[i4].screenY < ceilingY && stackSprites[i4].screenY > ceilingY - 52
                                && blockOffsets[stackSprites[i4].level] != 0) {
                            blockOffsets[stackSprites[i4].level] = 0;
                            bonusShelf--;
                            effects.spawn(stackSprites[i4].getX(), stackSprites[i4].getY(), 3, i4, 0);
                        }
                    }
                }
                // The faster shelf raises cameraY by dt * Tuning.stepSpeed and straightens passing
                // blocks the same way, without effects.
                if (coinShelf > 0) {
                    cameraY += dt * Tuning.stepSpeed;
                    for (int i4 = 0; i4 < stackSprites.length; i4++) {
                        if (stackSprites[i4].screenY < ceilingY && stackSprites[i4].screenY > ceilingY - 52
                                && blockOffsets[stackSprites[i4].level] != 0) {
                            blockOffsets[stackSprites[i4].level] = 0;
                            coinShelf--;
                        }
                    }
                }
                // Scroll speed: dt 40 at swing 50 raises cameraY by 40 * 50 / 100 = 20 units.
                int speed = swing;
                if (ghostTimer > 0) {
                    ghostTimer -= dt;
                    speed = Tuning.ghostSpeed;
                }
                elapsedTimer += dt;
                bonusTimer += dt;
                cameraY += dt * speed / 100;
                targetY = cameraY;
                // After a life loss, swing is below priorSwing and gains swingStep each
                // Tuning.fastWindow; otherwise it gains one each Tuning.slowWindow, both capped at
                // maxSwingCap.
                if (priorSwing > swing && bonusTimer > Tuning.fastWindow) {
                    bonusTimer = 0;
                    swing += swingStep;
                    if (swing >= maxSwingCap) {
                        swing = maxSwingCap;
                    }
                }
                if (bonusTimer > Tuning.slowWindow) {
                    bonusTimer = 0;
                    swing += swingStep;
                    if (swing >= maxSwingCap) {
                        swing = maxSwingCap;
                    }
                }
            }
            // Mode 3 ends when lives run out: beating the stored best time, with a stored run,
            // first shows the time banner; otherwise the round ends at once.
            if (!roundOver && mode == 3 && lives <= 0) {
                ScorePanel.setTitle(Screen.getText(71));
                if (!timeBonusPending && elapsedTimer > Fonts.bestTime3 && Fonts.bestTime3 > 0 && Fonts.runCount3 > 0) {
                    timeBonusPending = true;
                    heldBonus = true;
                    timeFlashStart = System.currentTimeMillis();
                } else if (!timeBonusPending) {
                    endGame();
                    pendingResult = 0;
                    roundOver = true;
                }
            }
        }

        // Scans the five falling slots. A slot 0 in state 1 or 6 stops the scan, so knocked-off
        // pieces wait while a block hangs; states 10 and 3 also stop it after their step.
        boolean moving = false;
        stackedThisFrame = false;
        dropLoop: {
            for (int k = 0; k < 5; k++) {
                if (dropSprites[k] != null) {
                    Tower sprite;
                    int st;
                    if ((st = (sprite = dropSprites[k]).getState()) == 1 || st == 6) {
                        break dropLoop;
                    }
                    // State 10 follows a bonus drop: the block is recorded again on top with
                    // offset 0 and the same type and frame, then set to state 4.
                    if (st == 10) {
                        dropSprites[k].setY(dropSprites[k].getY() + (15 * (timeTicks - lastInputTick) >> 8));
                        blockOffsets[TowerGame.blockCount % maxBlocks] = 0;
                        blockTypes[TowerGame.blockCount % maxBlocks] = dropSprites[0].getType();
                        blockColors[TowerGame.blockCount % maxBlocks] = dropSprites[0].getFrame();
                        effects.spawn(dropSprites[k].getX(), dropSprites[k].getY(), 1, currentIndex + 1, 0);
                        adjustCount(1);
                        lastInputTick = timeTicks;
                        dropSprites[k].setState(4);
                        break dropLoop;
                    }
                    // State 3 lifts the block by the time since lastInputTick; within 512 units of
                    // the pivot it hangs again in state 6, and the landing search restarts from
                    // the top slot.
                    if (st == 3) {
                        dropSprites[k].setY(dropSprites[k].getY() + (15 * (timeTicks - lastInputTick) >> 8));
                        if (dropSprites[k].getY() >= crane.getPivotY() - 512) {
                            dropSprites[0].setState(6);
                            crane.setSwing(0);
                            currentIndex = Math.min(4, TowerGame.blockCount - 1);
                            crane.resetLength();
                        }
                        crane.setPosition(dropSprites[0].getX(), dropSprites[0].getY());
                        break dropLoop;
                    }
                    if (st == 7) {
                        // Knocked-off block: released after its pop delay
                        if (lastInputTick + popDelays[k] < timeTicks) {
                            Tower falling = dropSprites[k];
                            falling.setPosition(stackSprites[lastVisibleIndex].getX(),
                                    stackSprites[lastVisibleIndex].getY());
                            falling.setState(5);
                            falling.setAngle(falling.getY());
                            falling.setDirection(stackSprites[lastVisibleIndex].getDirection());
                            adjustCount(-1);
                            if (--blockIndex < 0) {
                                blockIndex = 0;
                            }
                        }
                        moving = true;
                    } else if (st == 2 || st == 5) {
                        int since = timeTicks - lastInputTick;
                        int dir = dropSprites[k].getDirection();
                        int target = dropSprites[k].getAngle();
                        if (st == 5) {
                            if (target > 0) {
                                dropSprites[k].setDirection(dir + 1000);
                            } else {
                                dropSprites[k].setDirection(dir - 1000);
                            }
                        } else if (dir < target && dir != 999) {
                            dropSprites[k].setDirection(Math.min(target, dir + since * (target - dir) / 5000));
                        } else if (dir > target && dir != 999) {
                            dropSprites[k].setDirection(Math.max(target, dir - since * (dir - target) / 5000));
                        }
                        int prevY = sprite.getY();
                        // Fall height grows with the square of time: range 0 and 200 ms since
                        // release give a drop of 200 * 200 / 100 = 400 units, and one frame drops
                        // at most 665.
                        sprite.setY(sprite.getAngleRaw() + sprite.getRange() * since / 887 - since * since / 100);
                        if (sprite.getY() < prevY - 665) {
                            sprite.setY(prevY - 665);
                        }
                        // Horizontal drift: boundsW 250 and dt 50 move the piece 250 * 50 / 256 =
                        // 48 units.
                        sprite.setX(sprite.getX() + sprite.getBoundsW() * dt / 256);
                        // Left the screen below: count as a miss
                        if (sprite.getY() < cameraY - (Screen.getHeight() << 8) / 15 * 3 / 2) {
                            sprite.setState(4);
                            // Only a released block counts as a miss: it breaks the combo, empties
                            // the meter, goes through checkLives, and in mode 2 takes 5000 ms off
                            // the clock.
                            if (st == 2) {
                                comboMeter.breakCombo();
                                powerMeter.clearFill();
                                checkLives(1);
                                stackedThisFrame = true;
                                if (mode == 2 && timeLeft > 0 && !Game.freePlay) {
                                    timeLeft -= 5000;
                                    effects.spawn(stackSprites[currentIndex + 1].getX(),
                                            stackSprites[currentIndex + 1].getY() + 443, 4, -1, 9995);
                                }
                            }
                        }
                        if (st == 2) {
                            if (mode == 1 && tapCount == 6 && !PowerMeter.full && !Game.achieved[7]) {
                                Game.achieved[7] = false;
                                Game.unlock(7);
                            }
                            boolean landed;
                            // Landing test. With blocks present the search walks down from
                            // currentIndex while the drop lies within 887 units of a slot's top in
                            // both axes, keeping the lowest slot reached; -1 means no contact.
                            check: {
                                int hitIndex;
                                find: {
                                    if (TowerGame.blockCount != 0) {
                                        int found = -1;
                                        int x = dropSprites[0].getX();
                                        int y = dropSprites[0].getY();
                                        if (currentIndex == -1) {
                                            currentIndex = 0;
                                        }
                                        do {
                                            Tower below;
                                            // The top is 85 units below the sprite y; a drop below
                                            // it moves the test one slot down first.
                                            int top = (below = stackSprites[currentIndex]).getY() - 85;
                                            if (y < top) {
                                                currentIndex = Math.max(0, currentIndex - 1);
                                                top = (below = stackSprites[currentIndex]).getY() - 85;
                                            }
                                            if (y >= top + 887 || y <= top - 887 || x >= below.getX() + 887
                                                    || x <= below.getX() - 887) {
                                                hitIndex = found;
                                                break find;
                                            }
                                            found = currentIndex;
                                            currentIndex--;
                                        } while (currentIndex >= 0);
                                        hitIndex = found;
                                    } else {
                                        popupKind = 8;
                                        if (dropSprites[0].getY() - 887 >= backdrop.getGroundY()) {
                                            landed = false;
                                            break check;
                                        }
                                        hitIndex = 1;
                                    }
                                }
                                if (hitIndex != -1) {
                                    lastInputTick = timeTicks;
                                    int offset = dropSprites[0].getX() - stackSprites[hitIndex].getX();
                                    // While slowTimer lasts the offset is zeroed, so the contact
                                    // counts as centred.
                                    if (slowTimer > 0) {
                                        offset = 0;
                                        slowTimer--;
                                        chainCounter++;
                                        if (slowTimer == 0) {
                                            showHint = false;
                                            floaters.reset();
                                        }
                                    }
                                    int distance = Math.abs(offset);
                                    // The first block sets scrollX and driftX to where it landed;
                                    // mode 1 charges 25 points unless the meter is full, a shrink
                                    // charge remains, or free play is on.
                                    if (TowerGame.blockCount == 0) {
                                        // First block lands on the ground
                                        blockIndex++;
                                        pendingSwing = true;
                                        if (mode == 1) {
                                            heldBonus = true;
                                            if (!PowerMeter.full) {
                                                boostOn = true;
                                                if (shrinkCount > 0) {
                                                    shrinkCount--;
                                                    if (shrinkCount == 0) {
                                                        showHint = false;
                                                    }
                                                } else if (!Game.freePlay) {
                                                    score -= 25;
                                                }
                                            } else {
                                                boostOn = false;
                                            }
                                        }
                                        powerMeter.addEntry(mode, dropSprites[0].getFrame(), dropSprites[0].getType(), true);
                                        lastDropTick = timeTicks;
                                        shakeTime = 600;
                                        int x = dropSprites[0].getX();
                                        dropSprites[0].setState(4);
                                        dropSprites[0].setDirection(0);
                                        scrollX = x;
                                        driftX = x;
                                        blockTypes[0] = dropSprites[0].getType();
                                        blockColors[0] = dropSprites[0].getFrame();
                                        adjustCount(1);
                                        landed = true;
                                    } else if (hitIndex != Math.min(4, TowerGame.blockCount - 1)) {
                                        // Hit a lower block: everything above it is knocked off
                                        stuckCount = 0;
                                        int side = 0;
                                        if (distance != 0) {
                                            side = offset / distance;
                                        }
                                        int lost = Math.min(4, TowerGame.blockCount - 1) - hitIndex + 1;
                                        launchBlocks(-side, lost);
                                        popupKind = 7;
                                        if (missCount < 2) {
                                            missCount = 0;
                                        }
                                        // Mode 2 counts up to four knocked-off blocks in
                                        // extraGained.
                                        if (mode == 2) {
                                            if (lost > 4) {
                                                extraGained += 4;
                                            } else {
                                                extraGained += lost;
                                            }
                                        }
                                        if (mode == 2 && timeLeft > 0 && !Game.freePlay) {
                                            timeLeft -= 5000;
                                            effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                    stackSprites[currentIndex + 1].getY() + 443, 4, -1, 9995);
                                        }
                                        // Records above the new top are cleared so old types and
                                        // colours do not linger.
                                        for (int n = TowerGame.blockCount; n < maxBlocks; n++) {
                                            blockTypes[n] = 0;
                                            blockColors[n] = 0;
                                            if (bricks[n] != null && n < bricks.length) {
                                                bricks[n].selected = -1;
                                                bricks[n].width = -1;
                                            }
                                        }
                                        comboMeter.breakCombo();
                                        powerMeter.clearFill();
                                        // The dropped block goes to state 5 and drifts toward the
                                        // side of its offset.
                                        dropSprites[0].setState(5);
                                        dropSprites[0].setBounds(side * 250, 50);
                                        dropSprites[0].setAngle(dropSprites[0].getY());
                                        dropSprites[0].setRange(-side * 45);
                                        lastInputTick = timeTicks;
                                        landed = true;
                                    } else {
                                        if (dropSprites[0].getBoundsW() != 0) {
                                            Math.abs(dropSprites[0].getBoundsW());
                                        }
                                        if (swayPhase < 1800) {
                                            swayPhase = swayPhase;
                                        } else {
                                            swayPhase = swayPhase;
                                        }
                                        // Within half a block (443 units) of the top block the
                                        // landing holds; it is perfect when closer than
                                        // Tuning.perfectRange for the level.
                                        if (offset <= 443 && offset >= -443) {
                                            pendingSwing = true;
                                            boolean perfect = distance < Tuning.perfectRange[level];
                                            perfectFlags[blockIndex] = perfect;
                                            // Kinds 7 and 8 add 1 and 3 special hits on a perfect
                                            // landing.
                                            switch (dropSprites[0].getKind()) {
                                                case 7:
                                                    if (perfect) {
                                                        specialHits++;
                                                    }
                                                    break;
                                                case 8:
                                                    if (perfect) {
                                                        specialHits += 3;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            boolean bonusDrop = false;
                                            // Mode 1: while the meter fills, each landing costs 25
                                            // points as above; while it is full, a perfect landing
                                            // earns 250 times the multiplier and any other 100.
                                            if (mode == 1) {
                                                heldBonus = true;
                                                if (!PowerMeter.full) {
                                                    boostOn = true;
                                                    if (shrinkCount > 0) {
                                                        shrinkCount--;
                                                        if (shrinkCount == 0) {
                                                            showHint = false;
                                                        }
                                                    } else if (!Game.freePlay) {
                                                        score -= 25;
                                                    }
                                                } else {
                                                    boostOn = false;
                                                    if (perfect) {
                                                        score += 250 * scoreMultiplier;
                                                        effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10250);
                                                        if (sparkSprite == null) {
                                                            overlayImage = ImageLoader.load(-1, true);
                                                            sparkSprite = new Sprite(overlayImage);
                                                            sparkSprite.setFrame(0);
                                                        }
                                                        sparkSprite.setFrame(0);
                                                        bonusDrop = true;
                                                    } else {
                                                        score += 100 * scoreMultiplier;
                                                        effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10100);
                                                    }
                                                }
                                            }
                                            // A ready picker applies its bonus with this landing.
                                            if (bonusPicker != null && bonusPicker.isReady()) {
                                                applyBonus(bonusPicker.pick());
                                            }
                                            powerMeter.addEntry(mode, dropSprites[0].getFrame(), dropSprites[0].getType(),
                                                    perfect);
                                            dropSprites[0].setState(4);
                                            lastDropTick = timeTicks;
                                            driftX += offset;
                                            new StringBuffer().append("ccccc ").append(currentIndex + 1).toString();
                                            // A perfect landing is stored with offset 0, so the
                                            // driftX change cancels and the block sits centred on
                                            // the one below.
                                            if (perfect) {
                                                perfectHits++;
                                                sequenceHits++;
                                                if (slowTimer == 0 && !doubleTimer) {
                                                    chainCounter++;
                                                }
                                                driftX -= offset;
                                                if (TowerGame.blockCount > 0) {
                                                    if (PowerMeter.full && powerMeter.timeLeft < powerMeter.getLimit()) {
                                                        effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY(), 3, currentIndex + 1, 0);
                                                    } else {
                                                        effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY(), 1, currentIndex + 1, 0);
                                                    }
                                                }
                                                stuckCount++;
                                                blockOffsets[TowerGame.blockCount % maxBlocks] = 0;
                                                blockTypes[TowerGame.blockCount % maxBlocks] = dropSprites[0].getType();
                                                blockColors[TowerGame.blockCount % maxBlocks] = dropSprites[0].getFrame();
                                                if (level == 2) {
                                                    specialHits += Tower.towerTypes[dropSprites[0].getType()][4];
                                                } else {
                                                    addScore(TowerGame.blockCount, dropSprites[0].getType(), perfect);
                                                }
                                            } else {
                                                // A non-perfect landing keeps its offset, extends
                                                // the combo run when one is active, and resets
                                                // stuckCount.
                                                ComboMeter meter = comboMeter;
                                                new StringBuffer().append("ADD HIT ").append(meter.comboCount)
                                                        .append(" mCounter ").append(meter.comboRun).toString();
                                                if (meter.comboCount > 0) {
                                                    meter.comboRun++;
                                                    meter.comboTotal++;
                                                    meter.comboBest = Math.max(meter.comboBest, meter.comboRun);
                                                }
                                                stuckCount = 0;
                                                new StringBuffer().append("------ ").append(offset).toString();
                                                blockOffsets[TowerGame.blockCount % maxBlocks] = offset;
                                                blockTypes[TowerGame.blockCount % maxBlocks] = dropSprites[0].getType();
                                                blockColors[TowerGame.blockCount % maxBlocks] = dropSprites[0].getFrame();
                                                // A block matching the one below in both colour and
                                                // type spawns a match effect.
                                                if (TowerGame.blockCount >= 1
                                                        && blockColors[TowerGame.blockCount] == blockColors[TowerGame.blockCount - 1]
                                                        && blockTypes[TowerGame.blockCount] == blockTypes[TowerGame.blockCount - 1]) {
                                                    if (PowerMeter.full && powerMeter.timeLeft < powerMeter.getLimit()) {
                                                        effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY(), 1, currentIndex + 1, 0);
                                                    } else {
                                                        effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY(), 2, currentIndex + 1, 0);
                                                    }
                                                }
                                                // Grade 3, 2 or 1 for closer than goodRange,
                                                // okRange, or farther; level 2 adds base + bonus *
                                                // grade / 6 special hits, so base 2, bonus 6 and
                                                // grade 3 give 2 + 3 = 5.
                                                int grade = 1;
                                                if (distance < Tuning.goodRange[level]) {
                                                    grade = 3;
                                                } else if (distance < Tuning.okRange[level]) {
                                                    grade = 2;
                                                }
                                                int base = Tower.towerTypes[dropSprites[0].getType()][3];
                                                int bonus = Tower.towerTypes[dropSprites[0].getType()][4];
                                                if (level == 2) {
                                                    specialHits += base + bonus * grade / 6;
                                                } else {
                                                    addScore(TowerGame.blockCount, dropSprites[0].getType(), perfect);
                                                }
                                            }
                                            // adjustCount raises blockCount, so from here on
                                            // blockCount - 1 is the new block.
                                            adjustCount(1);
                                            if (autoLock) {
                                                if (TowerGame.blockCount < targetHeight - 2 && SavedTower.savedCount < 1) {
                                                    bonusDrop = true;
                                                }
                                                if (SavedTower.savedCount == 1) {
                                                    autoLock = false;
                                                    showHint = false;
                                                }
                                            }
                                            // A bonus drop sets state 10, so the next frame stacks
                                            // a copy of this block.
                                            if (bonusDrop) {
                                                dropSprites[0].setState(10);
                                                advanceCombo();
                                                chainCount++;
                                            }
                                            // Time bonuses for runs of the same colour
                                            if (mode == 2) {
                                                if (TowerGame.blockCount - 1 >= 1
                                                        && blockColors[TowerGame.blockCount - 1] == blockColors[TowerGame.blockCount - 2]) {
                                                    if (TowerGame.blockCount - 1 >= 2
                                                            && blockColors[TowerGame.blockCount - 1] == blockColors[TowerGame.blockCount - 3]) {
                                                        if (!streakFlag) {
                                                            if (perfect) {
                                                                if (perfectFlags[TowerGame.blockCount - 2]) {
                                                                    timeLeft += 3000;
                                                                    bonusTotal += 3000;
                                                                    effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                            stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10003);
                                                                    streakFlag = true;
                                                                } else {
                                                                    timeLeft += 2000;
                                                                    bonusTotal += 2000;
                                                                    effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                            stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10002);
                                                                    streakFlag = true;
                                                                }
                                                            } else {
                                                                timeLeft += 2000;
                                                                bonusTotal += 2000;
                                                                effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                        stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10002);
                                                                streakFlag = true;
                                                            }
                                                        } else if (perfect) {
                                                            timeLeft += 3000;
                                                            bonusTotal += 3000;
                                                            effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                    stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10003);
                                                        } else {
                                                            timeLeft += 2000;
                                                            bonusTotal += 2000;
                                                            effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                    stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10002);
                                                        }
                                                        comboHits++;
                                                    } else {
                                                        if (perfect) {
                                                            timeLeft += 2000;
                                                            bonusTotal += 2000;
                                                            effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                    stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10002);
                                                        } else {
                                                            timeLeft += 1000;
                                                            bonusTotal += 1000;
                                                            effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                    stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10001);
                                                        }
                                                        comboHits++;
                                                    }
                                                } else {
                                                    if (perfect) {
                                                        bonusTotal = bonusTotal;
                                                        effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10000);
                                                    }
                                                    if (streakFlag) {
                                                        streakFlag = false;
                                                    }
                                                    if (comboHits > bestCombo) {
                                                        bestCombo = comboHits;
                                                    }
                                                    comboHits = 0;
                                                }
                                                // Completing the tower on a colour match adds 10000
                                                // ms, or 5000 if not perfect.
                                                if (TowerGame.blockCount == targetHeight
                                                        && blockColors[TowerGame.blockCount - 1] == blockColors[TowerGame.blockCount - 2]) {
                                                    if (perfect) {
                                                        timeLeft += 10000;
                                                        bonusTotal += 10000;
                                                        effects.spawnBig(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10010);
                                                    } else {
                                                        timeLeft += 5000;
                                                        bonusTotal += 5000;
                                                        effects.spawnBig(stackSprites[currentIndex + 1].getX(),
                                                                stackSprites[currentIndex + 1].getY() + 443, 4, -1, 10005);
                                                    }
                                                }
                                            }
                                            // Colour chain for popups: a match extends chainCount,
                                            // and 2, 3, 6 and 9 raise popups 5, 10, 2 and 3. With
                                            // a full meter a type-3 block resets the chain; any
                                            // other break sets it to 1 and counts a miss, the
                                            // fifth raising popup 4.
                                            if (blockColors[TowerGame.blockCount - 1] == blockColors[TowerGame.blockCount - 2]
                                                    && (!PowerMeter.full || blockTypes[TowerGame.blockCount - 1] != 3)) {
                                                chainCount++;
                                                missStreak = 0;
                                                if (TowerGame.blockCount > 0) {
                                                    if (chainCount == 2) {
                                                        popupKind = 5;
                                                    } else if (chainCount == 3) {
                                                        popupKind = 10;
                                                    } else if (chainCount == 6) {
                                                        popupKind = 2;
                                                    } else if (chainCount == 9) {
                                                        popupKind = 3;
                                                    }
                                                    if (perfect) {
                                                        advanceCombo();
                                                    } else {
                                                        streakCount = 0;
                                                    }
                                                }
                                            } else if (PowerMeter.full && blockTypes[TowerGame.blockCount - 1] == 3) {
                                                popupKind = 0;
                                                streakCount = 0;
                                                chainCount = 0;
                                                missStreak = 0;
                                            } else {
                                                missStreak++;
                                                chainCount = 1;
                                                if (missStreak == 5) {
                                                    popupKind = 4;
                                                    missStreak = 0;
                                                } else {
                                                    popupKind = 12;
                                                }
                                            }
                                            // In mode 2 an unbroken chain as long as the tower
                                            // raises popup 9.
                                            if (TowerGame.blockCount > 0 && mode == 2 && chainCount == towerTarget) {
                                                popupKind = 9;
                                            }
                                            // missCount counts landings while the meter fills,
                                            // excluding type 3; otherwise the popup and chain
                                            // state reset.
                                            if (!PowerMeter.full && blockTypes[TowerGame.blockCount - 1] != 3) {
                                                missCount++;
                                            } else {
                                                popupKind = 0;
                                                streakCount = 0;
                                                chainCount = 0;
                                                missStreak = 0;
                                                missCount = 0;
                                            }
                                            blockIndex++;
                                            landed = true;
                                        } else {
                                            // Too far from the top block: the drop falls off
                                            comboMeter.breakCombo();
                                            powerMeter.clearFill();
                                            stuckCount = 0;
                                            popupKind = 7;
                                            if (missCount < 2) {
                                                missCount = 0;
                                            }
                                            dropSprites[0].setState(5);
                                            // offset is not 0 here, since it lies outside ±443.
                                            int side = offset / Math.abs(offset);
                                            launchBlocks(side, -1);
                                            if (mode == 2) {
                                                extraGained++;
                                            }
                                            if (mode == 2 && timeLeft > 0 && !Game.freePlay) {
                                                timeLeft -= 5000;
                                                effects.spawn(stackSprites[currentIndex + 1].getX(),
                                                        stackSprites[currentIndex + 1].getY() + 443, 4, -1, 9995);
                                            }
                                            for (int n = TowerGame.blockCount; n < maxBlocks; n++) {
                                                blockTypes[n] = 0;
                                                blockColors[n] = 0;
                                                if (bricks[n] != null && n < bricks.length) {
                                                    bricks[n].selected = -1;
                                                    bricks[n].width = -1;
                                                }
                                            }
                                            dropSprites[0].setBounds(side * 250, 50);
                                            dropSprites[0].setAngle(dropSprites[0].getY());
                                            dropSprites[0].setRange(side * 45);
                                            lastInputTick = timeTicks;
                                            landed = false;
                                        }
                                    }
                                } else {
                                    landed = false;
                                }
                            }
                            // Mode 2: landing the next-to-last block sets bonusLanded; the landing
                            // that reaches targetHeight then stores the top brick and finishes the
                            // tower.
                            if (landed) {
                                if (TowerGame.blockCount == targetHeight - 1 && mode == 2 && timeLeft > 0) {
                                    bonusLanded = true;
                                } else if (bonusLanded && TowerGame.blockCount == targetHeight && timeLeft > 0) {
                                    int last = TowerGame.blockCount - 1;
                                    bricks[last].width = blockTypes[last];
                                    bricks[last].selected = blockColors[last];
                                    bricks[last].x = dropSprites[0].getX();
                                    bricks[last].y = dropSprites[0].getY();
                                    finishDrop();
                                }
                            }
                        }
                        moving = true;
                    }
                }
            }
            // Put a new block on the rope once the previous one has settled
            int wait = mode == 2 ? 200 : 400;
            if (dropSprites[0].getState() == 4 && lastInputTick < timeTicks - wait && !moving) {
                popupKind = 0;
                crane.setSwing(2720);
                dropSprites[0].setState(1);
                dropSprites[0].setX(crane.getRopeX());
                dropSprites[0].setY(crane.getRopeY());
                dropSprites[0].setDirectionFixed(crane.getAngle());
                dropSprites[0].setBounds(0, 0);
                dropSprites[0].selectTower(mode, level, targetHeight, TowerGame.blockCount, PowerMeter.full);
                fallCount++;
                // Mode 1 ends once lives are gone, checked each time a new block is hung.
                if (mode == 1 && lives <= 0 && !roundOver) {
                    endGame();
                    pendingResult = 0;
                    roundOver = true;
                    saveTower();
                    if (mode == 1) {
                        ScorePanel.setTitle(Screen.getText(71));
                    }
                }
                // The search restarts from the top slot, between 0 and 4.
                currentIndex = Math.max(0, Math.min(4, TowerGame.blockCount - 1));
            }
        }

        // While frozen the sway holds; otherwise the phase wraps at 2560 and a tenth of it indexes
        // the sine, so phase 640 reads entry 64.
        if (freezeTime > 0) {
            freezeTime -= dt;
        } else {
            swayDir = 0;
            swayPhase = (swayPhase + dt) % 2560;
            swayDir = MathUtil.sine(swayPhase / 10);
            if (TowerGame.blockCount <= 4) {
                swayDir = 0;
            }
            // With swayScale 23 the base shift is -(swayDir * 23) / 100.
            baseOffset = -(swayDir * swayScale) / 100;
        }
        computeLayout();
        effects.update(dt);
        floaters.update(dt);

        PowerMeter meter = powerMeter;
        // Mode-1 power meter. Reaching maxFill makes it full for 10 s, or 15 s when extended, and
        // counts one hitStreak.
        if (mode == 1) {
            if (!PowerMeter.full && PowerMeter.fill >= PowerMeter.maxFill) {
                PowerMeter.fill = PowerMeter.maxFill;
                meter.fillDelta = 0;
                PowerMeter.fillType = -1;
                meter.rate = 100;
                meter.lastTick = System.currentTimeMillis();
                PowerMeter.full = true;
                hitStreak++;
                Fonts.playSound(Fonts.soundId);
                Fonts.resetPending = false;
                if (meter.extended) {
                    meter.timeLeft = 15000;
                    meter.maxTime = 15000;
                } else {
                    meter.timeLeft = 10000;
                    meter.maxTime = 10000;
                }
            }
            if (!running) {
                PowerMeter.fill = 0;
            }
            // While not full it loses 5% of maxFill every 2 s through fillDelta; while full, rate
            // returns to 100 after 1.5 s.
            if (!PowerMeter.full && 2000L < System.currentTimeMillis() - meter.lastTick) {
                meter.lastTick = System.currentTimeMillis();
                meter.fillDelta -= PowerMeter.maxFill * 5 / 100;
            } else if (PowerMeter.full && 1500L < System.currentTimeMillis() - meter.lastTick) {
                meter.rate = 100;
            }
            // fillDelta is applied one unit per 62 ms: dt 130 gives two steps and leaves 6 ms.
            // After the first release, a falling fill stops at minFill.
            meter.tickAccum += dt;
            int steps = meter.tickAccum / 62;
            if (!Game.paused && steps > 0) {
                meter.tickAccum -= steps * 62;
                if (meter.fillDelta > 0) {
                    PowerMeter.fill += Math.min(steps, meter.fillDelta);
                    meter.fillDelta -= Math.min(steps, meter.fillDelta);
                } else if (meter.fillDelta < 0) {
                    PowerMeter.fill -= Math.min(steps, -meter.fillDelta);
                    meter.fillDelta += Math.min(steps, -meter.fillDelta);
                    if (!PowerMeter.full && running && PowerMeter.fill < PowerMeter.minFill) {
                        PowerMeter.fill = PowerMeter.minFill;
                        meter.fillDelta = 0;
                    }
                }
            }
        }
        // A full meter drains its timeLeft at rate percent speed and shows the remaining share as
        // fill: 7500 of 15000 gives 50.
        if (PowerMeter.full && !Game.paused && meter.timeLeft > 0) {
            meter.timeLeft -= dt * meter.rate / 100;
            if (meter.timeLeft <= 0) {
                meter.expire();
            }
            if (PowerMeter.full) {
                PowerMeter.fill = meter.timeLeft * 100 / meter.maxTime;
            }
        }
        if (!wasPowered) {
            wasPowered = PowerMeter.full;
        }
        comboMeter.tickFlag = 0;
        // The picker advances while the block hangs.
        if (bonusPicker != null) {
            bonusPicker.update(dt, dropSprites[0].getState() == 1);
        }
        for (int i9 = 0; i9 < 5; i9++) {
            dropSprites[i9].update(dt);
        }
        for (int i9 = 0; i9 < Math.min(TowerGame.blockCount, slotCount); i9++) {
            stackSprites[i9].update(dt);
        }
        // The tween ends once cameraY is at or below the ground view, which puts the tower into
        // STATE_READY.
        if (TowerGame.state == 0 && cameraY <= (Screen.getHeight() << 8) / 15 + cameraOffset / 2) {
            cameraY = (Screen.getHeight() << 8) / 15 + cameraOffset / 2;
            targetY = cameraY;
            TowerGame.state = STATE_READY;
        }

        // Clock for modes 2 and 5: it stops after a finished tower, waits for pausedTimer, runs at
        // a quarter rate under ghostTimer, and is not charged in free play.
        if (mode == 2 || mode == 5) {
            if (timeLeft > 0 && running) {
                if (!dropLocked) {
                    if (pausedTimer > 0) {
                        pausedTimer -= dt;
                        if (pausedTimer <= 0) {
                            showHint = false;
                        }
                    } else if (ghostTimer > 0) {
                        if (!Game.freePlay) {
                            ghostTimer -= dt;
                            timeLeft -= dt >> 2;
                        }
                    } else if (!Game.freePlay) {
                        timeLeft -= dt;
                    }
                }
                playTime += dt;
                // At 0 the reserve is added once; without one, beating the stored best play time
                // after more than one stored run shows the time banner, otherwise the round ends.
                if (timeLeft <= 0) {
                    if (bonusReserve > 0) {
                        timeLeft += bonusReserve;
                        showHint = false;
                        floaters.add(Screen.getWidth() >> 1, 5, Screen.getWidth(), 10, 0, 10000);
                        bonusReserve = 0;
                    } else {
                        System.out.println(new StringBuffer().append(">>>>>>>>>>>>>>111111 Current Play Time: ")
                                .append(playTime).append(" Prev: ").append(Fonts.bestPlayTime2).toString());
                        if (!timeBonusPending && playTime > Fonts.bestPlayTime2 && Fonts.bestPlayTime2 > 0
                                && Fonts.runCount2 > 1) {
                            System.out.println(new StringBuffer().append(">>>>>>>>>>>>>> Current Play Time: ")
                                    .append(playTime).append(" Prev: ").append(Fonts.bestPlayTime2).toString());
                            timeBonusPending = true;
                            heldBonus = true;
                            timeFlashStart = System.currentTimeMillis();
                        } else if (!timeBonusPending) {
                            pendingResult = 0;
                            roundOver = true;
                            endGame();
                        }
                    }
                }
            } else if (timeLeft <= 0 && !roundOver) {
                System.out.println(new StringBuffer().append("mBonusTime ").append(bonusReserve).toString());
                if (bonusReserve > 0) {
                    timeLeft += bonusReserve;
                    showHint = false;
                    floaters.add(Screen.getWidth() >> 1, 5, Screen.getWidth(), 10, 0, 10000 + bonusReserve);
                    bonusReserve = 0;
                } else {
                    endGame();
                    System.out.println(new StringBuffer().append(">>>>>>>>>>>>>>2222222223333333 Current Play Time: ")
                            .append(playTime).append(" Prev: ").append(Fonts.bestPlayTime2).toString());
                    if (!timeBonusPending && playTime > Fonts.bestPlayTime2 && Fonts.bestPlayTime2 > 0
                            && Fonts.runCount2 > 1) {
                        System.out.println(new StringBuffer().append(">>>>>>>>>>>>>>222222222 Current Play Time: ")
                                .append(playTime).append(" Prev: ").append(Fonts.bestPlayTime2).toString());
                        timeBonusPending = true;
                        heldBonus = true;
                        timeFlashStart = System.currentTimeMillis();
                    } else if (!timeBonusPending) {
                        pendingResult = 0;
                        roundOver = true;
                    }
                }
            }
        }
        // Mode 1 also ends when the score reaches 0 or less.
        if (mode == 1 && score <= 0 && !roundOver) {
            endGame();
            pendingResult = 0;
            saveTower();
            ScorePanel.setTitle(Screen.getText(70));
            roundOver = true;
        }
        // A save request from elsewhere stores the tower and ends the round.
        if (Game.pendingSave && !roundOver) {
            pendingResult = 0;
            saveTower();
            roundOver = true;
        }
        // Copy the visible stack into the brick records
        if (!timeMode && bricks != null && !towerFinished) {
            int n = TowerGame.blockCount - 1;
            int back = 1;
            while (n >= Math.max(0, TowerGame.blockCount - 5 - 1)) {
                if (bricks[n] != null && Math.min(TowerGame.blockCount, slotCount) - back >= 0) {
                    bricks[n].width = stackSprites[Math.min(TowerGame.blockCount, slotCount) - back].getType();
                    bricks[n].selected = stackSprites[Math.min(TowerGame.blockCount, slotCount) - back].getFrame();
                    bricks[n].x = stackSprites[Math.min(TowerGame.blockCount, slotCount) - back].getX();
                    bricks[n].y = stackSprites[Math.min(TowerGame.blockCount, slotCount) - back].getY();
                    Math.min(TowerGame.blockCount, slotCount);
                }
                n--;
                back++;
            }
            // After the tower is finished the records stay as they are.
            if (TowerGame.state == 0 || TowerGame.state == STATE_READY) {
                towerFinished = true;
            }
        }

        // The result is read once; pendingResult goes back to -1.
        int result = pendingResult;
        pendingResult = -1;
        if (result == 0) {
            // Tallies colour tiers: bricks of width 0, 1 or 5 count by colour, and in mode 1 width
            // 3 counts as a foul; mode 2 tallies every saved tower when there are any.
            if (mode == 1) {
                for (int i9 = 0; i9 < TowerGame.blockCount; i9++) {
                    if (bricks[i9] != null) {
                        if (bricks[i9].width != 0 && bricks[i9].width != 1 && bricks[i9].width != 5) {
                            if (bricks[i9].width == 3) {
                                foulCount++;
                            }
                        } else {
                            switch (bricks[i9].selected) {
                                case 0:
                                    tier0Count++;
                                    break;
                                case 1:
                                    tier1Count++;
                                    break;
                                case 2:
                                    tier2Count++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            if (mode == 2) {
                if (SavedTower.savedCount > 0) {
                    for (int i9 = 0; i9 < SavedTower.savedCount; i9++) {
                        for (int i10 = 0; i10 < savedTowers[i9].getCount(); i10++) {
                            if (savedTowers[i9].getCells()[i10] != null && (savedTowers[i9].getCells()[i10].width == 0
                                    || savedTowers[i9].getCells()[i10].width == 1
                                    || savedTowers[i9].getCells()[i10].width == 5)) {
                                switch (savedTowers[i9].getCells()[i10].selected) {
                                    case 0:
                                        tier0Count++;
                                        break;
                                    case 1:
                                        tier1Count++;
                                        break;
                                    case 2:
                                        tier2Count++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    for (int i9 = 0; i9 < TowerGame.blockCount; i9++) {
                        if (bricks[i9] != null
                                && (bricks[i9].width == 0 || bricks[i9].width == 1 || bricks[i9].width == 5)) {
                            switch (bricks[i9].selected) {
                                case 0:
                                    tier0Count++;
                                    break;
                                case 1:
                                    tier1Count++;
                                    break;
                                case 2:
                                    tier2Count++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // Mode 1 picks the category with the strict maximum; if tier 1 ties for the top the
            // result is -1, and later rules settle other ties. Tier0 3, tier1 3, tier2 1 and fouls
            // 0 give -1.
            if (mode == 1) {
                if (tier1Count > tier0Count && tier1Count > tier2Count && tier1Count > foulCount) {
                    mainBonusKind = 1;
                } else if (tier0Count > tier1Count && tier0Count > tier2Count && tier0Count > foulCount) {
                    mainBonusKind = 0;
                } else if (tier2Count > tier1Count && tier2Count > tier0Count && tier2Count > foulCount) {
                    mainBonusKind = 2;
                } else if (foulCount > tier1Count && foulCount > tier0Count && foulCount > tier2Count) {
                    mainBonusKind = 3;
                } else if (tier1Count >= tier0Count && tier1Count >= tier2Count && tier1Count >= foulCount) {
                    mainBonusKind = -1;
                } else if (tier1Count >= tier0Count && tier1Count >= tier2Count && foulCount > tier1Count) {
                    mainBonusKind = 3;
                } else if (tier1Count >= tier0Count && tier1Count >= foulCount && tier2Count > tier1Count) {
                    mainBonusKind = 2;
                } else if (tier1Count >= tier2Count && tier1Count >= foulCount && tier0Count > tier1Count) {
                    mainBonusKind = 0;
                } else if (tier0Count >= tier2Count && tier0Count >= foulCount && tier1Count > tier0Count) {
                    mainBonusKind = 1;
                } else if (tier0Count >= tier2Count && tier1Count > foulCount) {
                    mainBonusKind = 1;
                } else if (tier0Count >= tier2Count && foulCount > tier1Count) {
                    mainBonusKind = 3;
                } else if (tier1Count >= foulCount && tier0Count > tier2Count) {
                    mainBonusKind = 0;
                } else if (tier1Count >= foulCount && tier2Count > tier0Count) {
                    mainBonusKind = 2;
                }
            }
            // Mode 2 does the same over the three tiers.
            if (mode == 2) {
                if (tier1Count > tier0Count && tier1Count > tier2Count) {
                    altBonusKind = 1;
                } else if (tier0Count > tier1Count && tier0Count > tier2Count) {
                    altBonusKind = 0;
                } else if (tier2Count > tier0Count && tier2Count > tier1Count) {
                    altBonusKind = 2;
                } else if (tier1Count >= tier0Count && tier1Count >= tier2Count) {
                    altBonusKind = -1;
                } else if (tier1Count >= tier0Count && tier2Count > tier1Count) {
                    altBonusKind = 2;
                } else if (tier0Count >= tier2Count && tier1Count > tier0Count) {
                    altBonusKind = 1;
                } else if (tier2Count >= tier1Count && tier0Count > tier2Count) {
                    altBonusKind = 0;
                }
                ScorePanel.setTitle(Screen.getText(74));
            }

            // Per-mode statistics go into Fonts as first, last and best values; the mode-1 total
            // is score + roundScore * 10.
            if (mode == 1) {
                if (++Fonts.runCount1 == 1) {
                    Fonts.firstBlocks = TowerGame.blockCount;
                }
                Fonts.lastBlocks = TowerGame.blockCount;
                Fonts.lastBonusKind = mainBonusKind;
                Fonts.lastHitStreak = hitStreak;
                if (hitStreak > Fonts.bestHitStreak) {
                    Fonts.bestHitStreak = hitStreak;
                }
                if (TowerGame.blockCount > Fonts.bestBlocks) {
                    Fonts.bestBlocks = TowerGame.blockCount;
                }
                if (roundScore > Fonts.bestRoundScore) {
                    Fonts.bestRoundScore = roundScore;
                }
                Fonts.totalRoundScore += roundScore;
                Fonts.lastScore = score + roundScore * 10;
                if (score + roundScore * 10 > Fonts.bestScore) {
                    Fonts.bestScore = score + roundScore * 10;
                }
                if (TowerGame.blockCount != 0 && sequenceHits > Fonts.bestSequence) {
                    Fonts.bestSequence = sequenceHits;
                }
            } else if (mode == 2) {
                if (++Fonts.runCount2 == 1) {
                    Fonts.firstTowers = SavedTower.savedCount;
                }
                Fonts.lastTowers = SavedTower.savedCount;
                if (SavedTower.savedCount > Fonts.bestTowers) {
                    Fonts.bestTowers = SavedTower.savedCount;
                }
                Fonts.lastBonusKind2 = altBonusKind;
                if (bonusTotal > Fonts.bestBonus2) {
                    Fonts.bestBonus2 = bonusTotal;
                }
                if (perfectHits > Fonts.bestPerfect2) {
                    Fonts.bestPerfect2 = perfectHits;
                }
                if (comboHits > bestCombo) {
                    bestCombo = comboHits;
                    comboHits = 0;
                }
                if (bestCombo > Fonts.bestCombo2) {
                    Fonts.bestCombo2 = bestCombo;
                }
                if (extraGained > Fonts.bestSpecial2) {
                    Fonts.bestSpecial2 = extraGained;
                }
                Fonts.lastPlayTime2 = playTime;
                if (playTime > Fonts.bestPlayTime2) {
                    Fonts.bestPlayTime2 = playTime;
                }
                Fonts.totalSpecial2 += roundBonusCount;
            } else if (mode == 3) {
                if (++Fonts.runCount3 == 1) {
                    Fonts.firstTowers3 = towerCount3;
                }
                Fonts.lastTowers3 = towerCount3;
                if (towerCount3 > Fonts.bestTowerCount3) {
                    Fonts.bestTowerCount3 = towerCount3;
                }
                if (Fonts.runCount3 == 1) {
                    Fonts.firstPerfect3 = perfectTrials;
                }
                Fonts.lastPerfect3 = perfectTrials;
                if (perfectTrials > Fonts.bestPerfect3) {
                    Fonts.bestPerfect3 = perfectTrials;
                }
                Fonts.totalPerfect3 += perfectTrials;
                if (Fonts.runCount3 == 1) {
                    Fonts.firstPlayTime3 = playTime;
                }
                Fonts.lastPlayTime3 = playTime;
                if (playTime > Fonts.bestTime3) {
                    Fonts.bestTime3 = playTime;
                }
                ScorePanel.setTitle(Screen.getText(71));
            }
            // The round is closed: the hanging block is cleared, and the combo and meter reset.
            dropSprites[0].setState(0);
            comboMeter.breakCombo();
            powerMeter.expire();
            // newRecord compares the mode's result with the player card: total score in mode 1,
            // saved towers in mode 2, towers in mode 3; other modes set it directly.
            if (mode == 1 ? score + roundScore * 10 > RankScreen.playerCardA.row
                    : mode == 2 ? SavedTower.savedCount > RankScreen.playerCardB.row && SavedTower.savedCount > 0
                    : mode != 3 || towerCount3 > RankScreen.playerCardC.row) {
                Game.newRecord = true;
            }
            // When a result passes its comparison value, the matching mark is set ahead of it:
            // score + 3000, towers + 3, mode-3 count + 35.
            if (score + roundScore * 10 > Fonts.records.scoreMark) {
                Fonts.records.scoreMark = score + roundScore * 10 + 3000;
            }
            if (SavedTower.savedCount > RankScreen.playerCardB.row) {
                Fonts.records.towerMark = SavedTower.savedCount + 3;
            }
            if (towerCount3 > Fonts.records.countMark) {
                Fonts.records.countMark = towerCount3 + 35;
            }
            // Player cards keep the best result: card A the total score and its depth the block
            // count, card B saved towers only on difficulty 2, card C the mode-3 count; difficulty
            // 1 also stores the score for display.
            if (score + roundScore * 10 > RankScreen.playerCardA.row) {
                RankScreen.playerCardA.row = score + roundScore * 10;
            }
            if (Game.getDifficulty() == 1) {
                Fonts.records.scoreDisplay = score + roundScore * 10;
            }
            if (Game.getDifficulty() == 2 && SavedTower.savedCount > RankScreen.playerCardB.row) {
                RankScreen.playerCardB.row = SavedTower.savedCount;
            }
            if (towerCount3 > RankScreen.playerCardC.row) {
                RankScreen.playerCardC.row = towerCount3;
            }
            if (TowerGame.blockCount > RankScreen.playerCardA.depth) {
                RankScreen.playerCardA.depth = TowerGame.blockCount;
            }
            // The three rankings are re-sorted and the records saved.
            RankScreen.sortByValue(Fonts.records.rankA);
            RankScreen.sortByValue(Fonts.records.rankB);
            RankScreen.sortByValue(Fonts.records.rankC);
            Fonts.records.scoreCounted = false;
            Fonts.records.save();
        }
        return result;
    }

    /** Starts a new game session with the given mode and level. */
    public final void startLevel(int newMode, int newLevel) {
        // Prepares a round: clears saved towers and bricks, resets counters, camera, crane and
        // meters, sets up the mode, applies the level-select perk, hangs the first block and runs
        // update(0) so positions exist before the first paint.
        if (savedTowers != null) {
            for (int i1 = 0; i1 < savedTowers.length; i1++) {
                if (savedTowers[i1] != null) {
                    savedTowers[i1].clear();
                    savedTowers[i1] = null;
                }
            }
            savedTowers = null;
        }
        if (bricks != null) {
            for (int i1 = 0; i1 < bricks.length; i1++) {
                bricks[i1] = null;
            }
            bricks = null;
        }
        SavedTower.savedCount = 0;
        tapCount = 0;
        dropTotal = 0;
        timeMode = false;
        Tower.setDebug(false);
        roundScore = 0;
        centerX = Screen.getWidth() >> 1;
        centerY = 17;
        totalDropped = 0;
        ImageBank.get(262268);
        Fonts.resetPending = true;
        if (TowerGame.mode != 3) {
            Game.setScene(3);
        }
        pendingSwing = false;
        for (int i1 = 0; i1 < 5; i1++) {
            dropSprites[i1].setState(0);
        }
        for (int i1 = 0; i1 < slotCount; i1++) {
            stackSprites[i1].setState(0);
        }
        roundOver = false;
        state = STATE_NONE;
        swingX = 0;
        dropLocked = false;
        perfectHits = 0;
        sequenceHits = 0;
        chainCounter = 0;
        towerFinished = false;
        towerTarget = 0;
        playTime = 0;
        blockCountCopy = 0;
        perfectFlags = new boolean[maxBlocks];
        comboHits = 0;
        graceTimer = 300;
        popupKind = 0;
        streakCount = 0;
        chainCount = 0;
        missStreak = 0;
        mainBonusKind = 0;
        bonusTotal = 0;
        roundBonusCount = 0;
        hitStreak = 0;
        bestCombo = 0;
        extraGained = 0;
        stateTimer = 0;
        missCount = 0;
        towerCount3 = 0;
        TowerGame.mode = newMode;
        lives = 3;
        running = false;
        timeTicks = 0;
        lastDropTick = timeTicks - 100;
        windStrength = 0;
        specialHits = 0;
        pendingResult = -1;
        blockCount = 0;
        // Clears recordedOffsets up to the old blockIndex before that index is reset.
        for (int i1 = 0; i1 <= blockIndex; i1++) {
            recordedOffsets[i1] = -1;
        }
        blockIndex = 0;
        scrollX = 0;
        baseOffset = 0;
        driftX = 0;
        currentIndex = 1;
        fallCount = 0;
        freezeTime = 0;
        tier2Count = 0;
        tier1Count = 0;
        tier0Count = 0;
        foulCount = 0;
        stuckCount = 0;
        blockOffsets = new int[maxBlocks];
        blockTypes = new int[maxBlocks];
        blockColors = new int[maxBlocks];
        effects.reset();
        floaters.reset();
        // The camera is placed first, because the backdrop and crane are placed from cameraY.
        resetCamera();
        backdrop.reset(cameraY);
        moveCamera(0);
        this.level = newLevel;
        crane.start(cameraY + cameraOffset, this.level);
        comboMeter.reset();
        powerMeter.reset();
        timeLeft = 0;
        score = 0;
        // Mode 1 starts at the stored start score but at least 1000, mode 2 at 60 s with a
        // 10-block target, and mode 3 builds the time-mode column.
        switch (TowerGame.mode) {
            case 1:
                if (Fonts.records.getStartScore() >= 1000) {
                    score = Fonts.records.getStartScore();
                } else {
                    score = 1000;
                }
                bannerLines[0] = new String[]{Screen.getText(87)};
                bannerLines[0] = Painter.wrap(bannerLines[0][0], Fonts.bannerFont, 2 * Screen.getWidth() / 3);
                bannerLines[1] = new String[]{Screen.getText(86)};
                bannerLines[1] = Painter.wrap(bannerLines[1][0], Fonts.bannerFont, 2 * Screen.getWidth() / 3);
                GameProgression.getInstance();
                bonusPicker = new BonusPicker(0, backdrop.getGroundY(), this);
                break;
            case 2:
                towerTarget = 10;
                targetHeight = 10;
                bannerLines[0] = new String[]{Screen.getText(88)};
                bannerLines[0] = Painter.wrap(bannerLines[0][0], Fonts.bannerFont, 2 * Screen.getWidth() / 3);
                bannerLines[1] = new String[]{Screen.getText(89)};
                bannerLines[1] = Painter.wrap(bannerLines[1][0], Fonts.bannerFont, 2 * Screen.getWidth() / 3);
                timeLeft = 60000;
                bonusPicker = new BonusPicker(1, backdrop.getGroundY(), this);
                break;
            case 3: {
                // Mode 3 seeds max(2, visibleCount) blocks, which with five slots is five.
                int seeded = Math.max(2, visibleCount);
                baseSwing = Tuning.baseSwing;
                maxSwingCap = Tuning.maxSwing;
                swingStep = Tuning.swingStep;
                priorSwing = 0;
                if (skyLeft == null) {
                    skyLeft = ImageBank.get(262229);
                }
                if (skyRight == null) {
                    skyRight = ImageBank.get(262228);
                }
                if (sunSprite == null) {
                    sunSprite = ImageBank.get(262250);
                }
                if (sunGlow == null) {
                    sunGlow = ImageBank.get(262233);
                }
                if (arrowSprite == null) {
                    arrowSprite = ImageBank.get(262234);
                }
                if (hazardLeft == null) {
                    hazardLeft = ImageBank.get(262253);
                }
                if (hazardRight == null) {
                    hazardRight = ImageBank.get(262254);
                }
                labels = new String[3];
                labels[0] = Screen.getText(274);
                labels[1] = Screen.getText(276);
                labels[2] = Screen.getText(278);
                pullCount = 0;
                towerCount3 = 5;
                elapsedTimer = 0;
                perfectTrials = 0;
                coinShelf = 0;
                bonusShelf = 0;
                swing = baseSwing;
                stuckIndex = 0;
                highestTop = 0;
                floorY = Screen.getHeight() - 104;
                floorY = Screen.getHeight() - 130;
                ceilingY = floorY - 13;
                selectedIndex = 1;
                timeMode = true;
                driftX = 900;
                // Seed the starting stack with random offsets
                if (seeded > 0) {
                    for (int n = 0; n < seeded; n++) {
                        // Each seeded offset is nextRandom(3) * 887 / 5 in swingDir, so a roll of
                        // 2 gives 354. The direction is random, flips once swingRun reaches 2, and
                        // is forced back when the sum passes ±665.
                        blockOffsets[n] = swingDir * (MathUtil.nextRandom(3) * 887 / 5);
                        blockTypes[n] = 0;
                        blockColors[n % maxBlocks] = MathUtil.nextRandom(3);
                        swingSum += blockOffsets[n];
                        adjustCount(1);
                        if (MathUtil.nextRandom(2) == 0) {
                            if (swingDir == 1) {
                                swingRun++;
                            } else {
                                swingRun = 0;
                            }
                            swingDir = 1;
                        } else {
                            if (swingDir == -1) {
                                swingRun++;
                            } else {
                                swingRun = 0;
                            }
                            swingDir = -1;
                        }
                        if (swingRun == 2) {
                            swingDir = -swingDir;
                        }
                        if (swingSum > 665) {
                            swingDir = -1;
                            swingRun = 0;
                        }
                        if (swingSum < -665) {
                            swingDir = 1;
                            swingRun = 0;
                        }
                    }
                    // The lowest four seeded blocks are centred so the column starts straight.
                    blockTypes[0] = 0;
                    blockOffsets[0] = 0;
                    blockOffsets[1] = 0;
                    blockOffsets[2] = 0;
                    blockOffsets[3] = 0;
                    currentIndex = Math.max(0, Math.min(visibleCount - 1, blockCount - 1));
                }
                scrollX = 0;
                lives = 5;
                bannerLines[0] = new String[]{Screen.getText(91)};
                bannerLines[0] = Painter.wrap(bannerLines[0][0], Fonts.bannerFont, 2 * Screen.getWidth() / 3);
                bannerLines[1] = new String[]{Screen.getText(89)};
                bannerLines[1] = Painter.wrap(bannerLines[1][0], Fonts.bannerFont, 2 * Screen.getWidth() / 3);
                break;
            }
            default:
                break;
        }
        scoreMultiplier = 1;
        bricks = null;
        // Bricks are allocated before the perk switch, since setupStack writes into them.
        bricks = new Cell[maxBlocks];
        for (int i1 = 0; i1 < bricks.length; i1++) {
            bricks[i1] = new Cell();
        }
        slowTimer = 0;
        ghostTimer = 0;
        shrinkCount = 0;
        scoreMultiplier = 1;
        hardCount = 0;
        pausedTimer = 0;
        autoLock = false;
        showHint = false;
        doubleTimer = false;
        // Level-select perk for this round, used up by setting currentLevel to 0: centring
        // assists, pre-built stacks, extra points, lives, multipliers, clock reserves, pauses and
        // mode-3 bonuses.
        switch (LevelSelectScreen.currentLevel) {
            case 1:
                slowTimer = 5;
                showHint = true;
                floaters.add(Screen.getWidth() >> 1, Screen.getHeight() >> 1, 0, 0, 1, 0);
                break;
            case 2:
                slowTimer = 10;
                showHint = true;
                doubleTimer = true;
                floaters.add(Screen.getWidth() >> 1, Screen.getHeight() >> 1, 0, 0, 1, 0);
                break;
            case 3:
                slowTimer = 14;
                showHint = true;
                doubleTimer = true;
                floaters.add(Screen.getWidth() >> 1, Screen.getHeight() >> 1, 0, 0, 1, 0);
                break;
            case 4:
                setupStack(5, 2);
                break;
            case 5:
                setupStack(7, 1);
                break;
            case 6:
                setupStack(10, 0);
                break;
            case 7:
                hardCount = 3;
                showHint = true;
                break;
            case 8:
                hardCount = 5;
                showHint = true;
                break;
            case 9:
                shrinkCount = 6;
                showHint = true;
                break;
            case 10:
                shrinkCount = 12;
                showHint = true;
                break;
            case 11:
                score += 100;
                break;
            case 12:
                score += 250;
                break;
            case 13:
                score += 500;
                break;
            case 14:
                score += 1000;
                break;
            case 15:
            case 32:
                lives++;
                break;
            case 16:
            case 33:
                lives += 2;
                break;
            case 17:
                scoreMultiplier = 2;
                showHint = true;
                break;
            case 18:
                scoreMultiplier = 4;
                showHint = true;
                break;
            case 20:
                slowTimer = 6;
                showHint = true;
                floaters.add(Screen.getWidth() >> 1, Screen.getHeight() >> 1, 0, 0, 1, 0);
                break;
            case 21:
                slowTimer = 12;
                showHint = true;
                doubleTimer = true;
                floaters.add(Screen.getWidth() >> 1, Screen.getHeight() >> 1, 0, 0, 1, 0);
                break;
            case 22:
                bonusReserve = 6000;
                bonusTotal += 6000;
                showHint = true;
                break;
            case 23:
                bonusReserve = 12000;
                bonusTotal += 12000;
                showHint = true;
                break;
            case 24:
                bonusReserve = 20000;
                bonusTotal += 20000;
                showHint = true;
                break;
            case 25:
                bonusReserve = 30000;
                bonusTotal += 30000;
                showHint = true;
                break;
            case 26:
                setupStack(6, 2);
                break;
            case 27:
                slowTimer = 10;
                showHint = true;
                doubleTimer = true;
                break;
            case 28:
                autoLock = true;
                showHint = true;
                break;
            case 30:
                pausedTimer = 6000;
                showHint = true;
                break;
            case 31:
                pausedTimer = 15000;
                showHint = true;
                break;
            case 34:
                coinShelf = 8;
                break;
            case 35:
                bonusShelf = 8;
                break;
            case 36:
                ghostTimer = 10000;
                break;
            default:
                break;
        }
        LevelSelectScreen.currentLevel = 0;
        savedTowers = null;
        SavedTower.savedCount = 0;
        hudText = new StringBuffer().append(Screen.getText(246)).append(" ").append(SavedTower.savedCount + 1)
                .toString();
        // Outside time mode the first block is hung at once, with the crane scaled to the empty
        // stack.
        if (!timeMode) {
            dropSprites[0].setState(1);
            dropSprites[0].selectTower(TowerGame.mode, this.level, targetHeight, blockCount, PowerMeter.full);
            crane.applyScale(this.level, blockCount);
        }
        // update(0) runs one frame without time passing so positions are set; the banner and flash
        // flags are cleared after it so nothing from the last round shows.
        update(0);
        flashBad = false;
        flashGood = false;
        flashRight = false;
        meterHidden = false;
        meterActive = false;
        rightDone = false;
        leftDone = false;
        failDone = false;
        bannerShowing = false;
        timeBonusPending = false;
        goodBanner = ImageBank.get(196647);
        badBanner = ImageBank.get(262174);
        hintTimer = 0;
        hintShowTime = 0;
    }

    /** Pre-fills the stack with {@code count} blocks of the given colour. */
    private void setupStack(int count, int color) {
        // Two calls raise blockCount by count, each moving the camera target. The ground block is
        // type 5 and the rest type 0, all centred in one colour, with brick y 802 units apart
        // above the ground.
        adjustCount(1);
        adjustCount(count - 1);
        currentIndex = Math.max(0, Math.min(4, blockCount - 1));
        for (int n = 0; n < blockCount; n++) {
            if (n == 0) {
                blockTypes[n] = 5;
            } else {
                blockTypes[n] = 0;
            }
            blockOffsets[n] = 0;
            blockColors[n] = color;
            bricks[n].width = blockTypes[n];
            bricks[n].selected = blockColors[n];
            bricks[n].x = 0;
            bricks[n].y = backdrop.getGroundY() + (n + 1) * 802;
        }
        // The camera waits 2000 ms for five blocks, 4000 for ten and 2500 otherwise before moving.
        int delay = 2500;
        if (count == 5) {
            delay = 2000;
        }
        if (count == 10) {
            delay = 4000;
        }
        moveStart = timeTicks + delay;
    }

    /**
     * Handles a tap. It is ignored during the time-bonus banner; in time mode it straightens the
     * block in activeSlot; otherwise it releases a hanging block.
     */
    public final void onTap() {
        if (timeBonusPending) {
            return;
        }
        tapCount++;
        // Each tap clears popups and restarts the idle countdown.
        resetRound();
        if (timeMode) {
            pickedSlot = activeSlot;
            pickedIndex = stackSprites[pickedSlot].level;
            // Taps straighten only while no shelf bonus is running.
            if (bonusShelf <= 0 && coinShelf <= 0) {
                selectedIndex = pickedIndex;
                // Shift the tapped block one step towards the centre line
                int shift;
                // The offset moves one step of 177 toward 0: 300 becomes 177, 100 becomes 0, and a
                // centred block is pushed 177 to a random side.
                if (blockOffsets[selectedIndex] > 177) {
                    shift = 177 - blockOffsets[selectedIndex];
                } else if (blockOffsets[selectedIndex] > 0) {
                    shift = -blockOffsets[selectedIndex];
                } else if (blockOffsets[selectedIndex] < -177) {
                    shift = -177 - blockOffsets[selectedIndex];
                } else if (blockOffsets[selectedIndex] < 0) {
                    shift = -blockOffsets[selectedIndex];
                } else {
                    if (MathUtil.nextRandom(2) == 0) {
                        shift = 177;
                    } else {
                        shift = -177;
                    }
                }
                blockOffsets[selectedIndex] += shift;
                int start = Math.max(0, pickedSlot - 2);
                int absoluteStart = blockCount - maxBlocks + start;
                // Reaching 0 starts the slide animation in the direction of the shift.
                if (blockOffsets[selectedIndex] == 0) {
                    slideOffset = 1;
                    if (shift < 0) {
                        slideOffset = -1;
                    }
                }
                // When stuckIndex lies below blockCount - maxBlocks + start, it scans the slots
                // from max(0, pickedSlot - 2) for two aligned blocks in a row matching the colour
                // before them. A hit counts a trial, records stuckIndex and grants a bonus by
                // colour: 0 sets bonusShelf 5, 1 ghostTimer 10000, and any other coinShelf 7.
                if (blockOffsets[selectedIndex] == 0 && stuckIndex < absoluteStart) {
                    pullCount++;
                    int color = blockColors[stackSprites[start].level];
                    int run = 0;
                    streakFlag = false;
                    // Look for three aligned blocks of the same colour
                    for (int n = 1; n < 5; n++) {
                        int idx = stackSprites[start + n].level;
                        if (blockOffsets[idx] == 0 && blockColors[idx] == color) {
                            if (++run >= 2) {
                                stuckIndex = blockCount - maxBlocks + start + n;
                                streakFlag = true;
                                break;
                            }
                        } else {
                            color = blockColors[idx];
                            run = 0;
                        }
                    }
                    if (streakFlag) {
                        perfectTrials++;
                        if (mode == 3 && !Game.achieved[19]) {
                            Game.achieved[19] = false;
                            Game.unlock(19);
                        }
                        if (color == 0) {
                            bonusShelf = 5;
                            return;
                        }
                        if (color == 1) {
                            ghostTimer = 10000;
                            return;
                        }
                        coinShelf = 7;
                    }
                }
            }
            return;
        }
        // A release needs a hanging block (state 1, or 6 while blocking) during building.
        if (dropSprites[0] != null
                && (dropSprites[0].getState() == 1 || dropSprites[0].getState() == 6 && dropSprites[0].isBlocking())
                && state != 0 && state != STATE_READY) {
            // The first release starts play and seeds the meter with minFill and the chains at 1.
            if (!running) {
                powerMeter.fillDelta = PowerMeter.minFill;
                missStreak = 1;
                chainCount = 1;
            }
            running = true;
            lastInputTick = timeTicks;
            dropSprites[0].setState(2);
            RopeLink link = crane.ropeLinks.linkAt(0);
            // The release height allows for the rope angle: the link offset times the sine,
            // shifted by 10, is a pixel lift converted to world units by << 8 / 15.
            int lift = -link.offset * MathUtil.sine(crane.getAngle()) >> 10;
            int releaseY = crane.getRopeY() - (lift << 8) / 15;
            dropSprites[0].setAngle(releaseY);
            dropSprites[0].setRange(0);
            crane.resetHook();
        }
    }

    /**
     * Returns the player's stored block mark, the value mode 1 compares with blockCount.
     */
    public static int getCoins() {
        return RankScreen.getPlayerAuxA();
    }

    /**
     * Ends a tower: stops the clock, switches to state 0 so the camera tweens back to the ground
     * view, picks the closing popup and, in mode 2, saves the tower.
     */
    private void finishDrop() {
        resetRound();
        dropLocked = true;
        state = 0;
        bonusLanded = false;
        totalDropped += blockCount;
        Game.achieved[12] = false;
        Game.unlock(12);
        // Count how many blocks from the bottom share one colour
        int len;
        // Counts up from the bottom while each colour equals the next. Reaching blockCount
        // means the whole tower shares one colour.
        for (len = 1; len < blockCount && blockColors[len - 1] == blockColors[len]; len++) {
        }
        // A single-colour tower or a chain as long as the tower raises popup 9; otherwise a
        // matching top pair raises 6, and in mode 2 a non-matching pair raises 4.
        if (len != blockCount && chainCount != towerTarget) {
            if (blockColors[blockCount - 2] == blockColors[blockCount - 1]) {
                popupKind = 6;
            } else if (mode == 2) {
                popupKind = 4;
            }
        } else {
            popupKind = 9;
        }
        moveStart = timeTicks + 4000;
        startY = cameraY;
        tweenTime = 0;
        targetY = (Screen.getHeight() << 8) / 15 + cameraOffset / 2;
        if (mode == 2) {
            saveTower();
        }
    }

    /** Copies the current tower into {@link #savedTowers}. */
    private void saveTower() {
        // Copies the first blockCount brick records into the current saved tower. Mode 1 uses one
        // entry of maxBlocks cells; mode 2 grows the array by one entry of towerTarget cells per
        // tower.
        if (savedTowers == null) {
            SavedTower.savedCount = 0;
            savedTowers = new SavedTower[1];
            if (mode == 1) {
                savedTowers[0] = new SavedTower(maxBlocks);
            } else if (mode == 2) {
                savedTowers[SavedTower.savedCount] = new SavedTower(towerTarget);
            }
        }
        if (savedTowers != null) {
            if (mode == 1 || mode == 2) {
                if (SavedTower.savedCount >= savedTowers.length && mode == 2) {
                    SavedTower[] old = savedTowers;
                    SavedTower[] grown = new SavedTower[old.length + 1];
                    System.arraycopy(old, 0, grown, 0, old.length);
                    savedTowers = grown;
                    grown[SavedTower.savedCount] = new SavedTower(towerTarget);
                }
                for (int k = 0; k < blockCount; k++) {
                    savedTowers[SavedTower.savedCount].getCells()[k].width = bricks[k].width;
                    savedTowers[SavedTower.savedCount].getCells()[k].selected = bricks[k].selected;
                    savedTowers[SavedTower.savedCount].getCells()[k].x = bricks[k].x;
                    savedTowers[SavedTower.savedCount].getCells()[k].y = bricks[k].y;
                    savedTowers[SavedTower.savedCount].getCells()[k].height = bricks[k].height;
                }
                savedTowers[SavedTower.savedCount].setCount(blockCount);
                if (blockCount > 0) {
                    // Accuracy is centred landings in percent: 7 of 10 gives 70.
                    savedTowers[SavedTower.savedCount].setAccuracy(chainCounter * 100 / blockCount);
                }
            }
            // The count advances in mode 1, and in mode 2 unless the save was requested from
            // elsewhere.
            if (mode == 2 && !Game.pendingSave || mode == 1) {
                SavedTower.savedCount++;
            }
        }
        // A pending save request is cleared once handled.
        if (Game.pendingSave) {
            Game.pendingSave = !Game.pendingSave;
        }
        chainCounter = 0;
        doubleTimer = false;
    }

    /**
     * Starts the next mode-2 tower while keeping the clock, saved towers and round totals. The
     * target grows by one per saved tower plus one per five: five saved give 10 + 5 + 1 = 16.
     */
    public final void resetTower() {
        System.out.println("resetPresentTower ");
        state = STATE_NONE;
        swingX = 0;
        dropLocked = false;
        if (sequenceHits == towerTarget - 1) {
            roundBonusCount++;
        }
        sequenceHits = 0;
        chainCounter = 0;
        towerFinished = false;
        blockCountCopy = 0;
        perfectFlags = new boolean[maxBlocks];
        comboHits = 0;
        hitStreak = 0;
        graceTimer = 300;
        popupKind = 0;
        streakCount = 0;
        chainCount = 0;
        missStreak = 0;
        missCount = 0;
        targetHeight = towerTarget = 10 + SavedTower.savedCount + SavedTower.savedCount / 5;
        hudText = new StringBuffer().append(Screen.getText(246)).append(" ").append(SavedTower.savedCount + 1)
                .toString();
        stateTimer = 0;
        roundScore = 0;
        centerX = Screen.getWidth() >> 1;
        centerY = 17;
        Fonts.resetPending = true;
        if (mode != 3) {
            Game.setScene(3);
        }
        pendingSwing = false;
        for (int i1 = 0; i1 < 5; i1++) {
            dropSprites[i1].setState(0);
        }
        for (int i1 = 0; i1 < slotCount; i1++) {
            stackSprites[i1].setState(0);
        }
        lives = 3;
        timeTicks = 0;
        lastDropTick = timeTicks - 100;
        windStrength = 0;
        specialHits = 0;
        pendingResult = -1;
        blockCount = 0;
        for (int i1 = 0; i1 <= blockIndex; i1++) {
            recordedOffsets[i1] = -1;
        }
        blockIndex = 0;
        scrollX = 0;
        baseOffset = 0;
        driftX = 0;
        currentIndex = 1;
        fallCount = 0;
        freezeTime = 0;
        state = STATE_NONE;
        swingX = 0;
        foulCount = 0;
        stuckCount = 0;
        blockOffsets = new int[maxBlocks];
        blockTypes = new int[maxBlocks];
        blockColors = new int[maxBlocks];
        effects.reset();
        resetCamera();
        backdrop.reset(cameraY);
        moveCamera(0);
        crane.start(cameraY + cameraOffset, level);
        comboMeter.reset();
        powerMeter.reset();
        bricks = null;
        bricks = new Cell[500];
        for (int i1 = 0; i1 < bricks.length; i1++) {
            bricks[i1] = new Cell();
        }
        dropSprites[0].setState(1);
        dropSprites[0].selectTower(mode, level, targetHeight, blockCount, PowerMeter.full);
        crane.applyScale(level, blockCount);
        update(0);
        hintTimer = 0;
        hintShowTime = 0;
        System.gc();
    }

    /**
     * Pushes or pops delta blocks and refreshes what is derived from the count: scroll base,
     * visible window, sway weights, crane scale and camera. Callers write the new top record
     * before pushing.
     */
    private void adjustCount(int delta) {
        if (delta < 0) {
            Math.abs(blockOffsets[(blockCount - 1) % maxBlocks]);
        }
        // Pushing past four blocks moves scrollX up by the offset of the lowest visible block,
        // which leaves the window; popping removes the top offset from driftX.
        if (delta > 0 && blockCount > 4) {
            scrollX += blockOffsets[this.firstVisibleIndex % maxBlocks];
        } else if (delta < 0) {
            driftX -= blockOffsets[(blockCount - 1) % maxBlocks];
        }
        int newCount = blockCount + delta;
        blockCount = newCount;
        blockCountCopy = newCount;
        // Some counts call Game.unlock with an index per mode.
        if (newCount == 1 && mode == 1 && !Game.achieved[4]) {
            Game.achieved[4] = false;
            Game.unlock(4);
        }
        if (mode == 2 && SavedTower.savedCount < 1 && blockCountCopy == 2 && !Game.achieved[11]) {
            Game.achieved[11] = false;
            Game.unlock(11);
        }
        if (mode == 3 && !Game.achieved[16]) {
            Game.achieved[16] = false;
            Game.unlock(16);
        }
        if (mode == 2 && SavedTower.savedCount < 1 && blockCountCopy == 3 && !Game.achieved[20]) {
            Game.achieved[20] = false;
            Game.unlock(20);
        }
        if (mode == 1 && blockCountCopy == 2 && !Game.achieved[6]) {
            Game.achieved[6] = false;
            Game.unlock(6);
        }
        if (mode == 2 && SavedTower.savedCount < 1 && blockCountCopy == 6 && !Game.achieved[5]) {
            Game.achieved[5] = false;
            Game.unlock(5);
        }
        // With seven blocks and five slots the window starts at 2 and the top slot is 4.
        this.firstVisibleIndex = Math.max(0, blockCount - slotCount);
        lastVisibleIndex = Math.min(slotCount - 1, blockCount - 1);
        // After a pop the window moves down, so the offset that comes back into view is taken out
        // of scrollX.
        if (delta < 0) {
            scrollX -= blockOffsets[this.firstVisibleIndex % maxBlocks];
        }
        // Sway strength grows with the spread of the visible blocks
        windStrength = 0;
        for (int n = this.firstVisibleIndex; n < blockCount; n++) {
            windStrength += Math.abs(blockOffsets[n % maxBlocks]);
        }
        // Offsets summing to 1000 give 200, and with five blocks min(5 * 200 / 20, 100) = 50.
        windStrength /= 5;
        windStrength = Math.min(blockCount * windStrength / 20, 100);
        // swayScale grows with height and drift but is damped for short stacks: six blocks and
        // drift 400 give min(23, 6 * 23 / 6) = 23, and two blocks give min(21, 7) = 7.
        swayScale = Math.min(blockCount / 2 + Math.abs(driftX) / 20,
                blockCount * (blockCount / 2 + Math.abs(driftX) / 20) / 6);
        crane.applyScale(level, blockCount);
        // The camera target rises one block height (887) per block, except in time mode and on the
        // block that completes a mode-2 tower.
        if (!timeMode && (mode != 2 || blockCount != targetHeight)) {
            raiseCamera(delta * 887);
        }
    }

    /** Positions the visible stack sprites from the recorded block offsets. */
    private void computeLayout() {
        // Normal modes lay out the top five blocks: x adds each offset plus a tilt shift, y steps
        // 802 plus lift, and each sprite gets a rotation from a decaying bend and the top block's
        // wobble.
        if (!timeMode) {
            int slot = 0;
            int x = scrollX + baseOffset;
            int first = Math.max(0, blockCount - 5);
            int y = first * 887 + backdrop.getGroundY();
            int bend = 0;
            for (int n = first; n < blockCount; n++) {
                int offset = blockOffsets[n % maxBlocks];
                stackSprites[slot].setTypeAndFrame(blockTypes[n % maxBlocks], blockColors[n % maxBlocks]);
                if (pendingSwing && n == blockCount - 1) {
                    stackSprites[slot].triggerFlash();
                    pendingSwing = false;
                }
                int acc;
                // Each block adds windStrength * offset * swayDir to the bend with a sign against
                // swayDir; offsets pointing that same way count fully and others half, and the
                // bend halves per block. With weight 50, offset -300 and swayDir 100, bend becomes
                // -750000 and the angle -24.
                if (swayDir > 0) {
                    if (offset < 0) {
                        acc = bend + windStrength * offset * swayDir;
                    } else {
                        acc = bend + -(windStrength * offset * swayDir) / 2;
                    }
                } else if (offset > 0) {
                    acc = bend - windStrength * offset * swayDir;
                } else {
                    acc = bend + windStrength * offset * swayDir / 2;
                }
                bend = acc / 2;
                int bendAngle = bend / 30500;
                // The newest block wobbles for a short while after landing
                int wobble = 0;
                // The top block wobbles unless it completes the tower: offset 360 gives 10 + 50 *
                // 360 / 3600 = 15 at 50 ms, eases between 100 and 500 ms, then fades to 0 by 800
                // ms.
                if (n == blockCount - 1 && n != targetHeight - 1) {
                    int since;
                    if ((since = timeTicks - lastDropTick) < 100) {
                        wobble = 0 + offset / 36 + since * offset / 3600;
                    } else if (since < 500) {
                        wobble = 0 + offset / 36 + (400 - (since - 100)) * offset / 14400;
                        lastWindOffset = wobble;
                    } else if (since < 800) {
                        wobble = lastWindOffset - lastWindOffset * (since - 500) / 300;
                    }
                }
                // rotation holds the wobble in 1/256 steps plus the bend angle; tilt is its whole
                // part and shifts x by 27 units and y by 3 per step.
                int rotation = (wobble << 8) + bendAngle;
                int tilt = rotation >> 8;
                int lift;
                if (swayDir > 0) {
                    lift = tilt * 300 / 100;
                } else {
                    lift = -tilt * 300 / 100;
                }
                stackSprites[slot].setDirection(rotation);
                if (freezeTime > 0) {
                    stackSprites[slot].setDirection(0);
                }
                x += offset + tilt * 2700 / 100;
                // A finished tower keeps its last positions.
                if (!towerFinished) {
                    stackSprites[slot].setState(9);
                    stackSprites[slot].setX(x);
                    stackSprites[slot].setY(y + lift + 802);
                }
                y = stackSprites[slot].getY();
                slot++;
            }
            return;
        }
        // Time mode stops laying out once the round ends.
        if (roundOver) {
            return;
        }
        int slot = 0;
        baseOffset = 0;
        int x = scrollX + baseOffset;
        int passed = 0;
        if (timeMode) {
            // Scans slots bottom up: a slot below floorY marks passed, and the first misaligned
            // one above highestTop costs a life and resets the scroll speed. The first slot above
            // ceilingY becomes activeSlot, kept between 1 and 4.
            if (Tower.debugOn) {
                for (int n = 0; n < visibleCount; n++) {
                    if (stackSprites[n].screenY > floorY) {
                        passed = n;
                        int absolute = blockCount - visibleCount + n;
                        // A misaligned block scrolled off the bottom costs a life
                        if (blockOffsets[stackSprites[n].level] != 0 && absolute > highestTop) {
                            highestTop = absolute;
                            if (lives > 0 && !Game.freePlay) {
                                lives--;
                                if (!Game.achieved[18]) {
                                    Game.achieved[18] = false;
                                    Game.unlock(18);
                                }
                                priorSwing = swing;
                                swing = Tuning.swingReset;
                            }
                            break;
                        }
                    } else if (stackSprites[n].screenY < ceilingY) {
                        activeSlot = n;
                        if (n == 0) {
                            activeSlot = 1;
                        }
                        if (n > 4) {
                            activeSlot = 4;
                        }
                        break;
                    }
                }
                // When slot 1 leaves its place, the lowest record is reused as a new random block
                // on top and its old offset goes into accumError; a sum of exactly 0 gets a nudge
                // of nextRandom(88).
                if (!stackSprites[1].inPlace) {
                    // Recycle the lowest record as a new random block on top
                    int recIdx = (blockCount - visibleCount) % maxBlocks;
                    accumError += blockOffsets[recIdx];
                    driftX = 900;
                    blockOffsets[recIdx] = swingDir * (MathUtil.nextRandom(3) * 887 / 5);
                    blockTypes[recIdx] = 0;
                    blockColors[recIdx % maxBlocks] = MathUtil.nextRandom(3);
                    swingSum += blockOffsets[recIdx];
                    if (swingSum == 0) {
                        int nudge = MathUtil.nextRandom(88);
                        blockOffsets[recIdx] += nudge;
                        swingSum += nudge;
                    }
                    adjustCount(1);
                    if (MathUtil.nextRandom(2) == 0) {
                        if (swingDir == 1) {
                            swingRun++;
                        } else {
                            swingRun = 0;
                        }
                        swingDir = 1;
                    } else {
                        if (swingDir == -1) {
                            swingRun++;
                        } else {
                            swingRun = 0;
                        }
                        swingDir = -1;
                    }
                    if (swingRun == 2) {
                        swingDir = -swingDir;
                    }
                    if (swingSum > 665) {
                        swingDir = -1;
                        swingRun = 0;
                    }
                    if (swingSum < -665) {
                        swingDir = 1;
                        swingRun = 0;
                    }
                    // Each recycled block counts for mode 3; passing the stored best sets
                    // heldBonus.
                    if (++towerCount3 > Fonts.bestTowerCount3) {
                        heldBonus = true;
                    }
                }
            }
            x = accumError;
        }
        int first = Math.max(0, blockCount - visibleCount);
        int y;
        // Time mode steps 802 per block from the ground, normal mode 887.
        if (timeMode) {
            y = first * 802 + backdrop.getGroundY();
        } else {
            y = first * 887 + backdrop.getGroundY();
        }
        int bend = 0;
        for (; first < blockCount; first++) {
            Tower sprite = stackSprites[slot];
            int offset = blockOffsets[first % maxBlocks];
            if (sprite.getState() != 11) {
                // Time mode shows straightened blocks as type 2; misaligned blocks at or below
                // passed get attackMode 2. State-11 sprites keep their look.
                if (timeMode) {
                    if (offset != 0) {
                        sprite.setTypeAndFrame(blockTypes[first % maxBlocks], blockColors[first % maxBlocks]);
                        if (slot <= passed) {
                            sprite.attackMode = 2;
                        } else {
                            sprite.attackMode = 0;
                        }
                    } else {
                        sprite.setTypeAndFrame(2, blockColors[first % maxBlocks]);
                        sprite.attackMode = 0;
                    }
                } else {
                    sprite.setTypeAndFrame(blockTypes[first % maxBlocks], blockColors[first % maxBlocks]);
                }
                sprite.level = first % maxBlocks;
            }
            if (pendingSwing && first == blockCount - 1) {
                stackSprites[slot].triggerFlash();
                pendingSwing = false;
            }
            int acc;
            // In time mode every offset bends against swayDir at full weight.
            if (swayDir > 0) {
                if (offset >= 0) {
                    acc = bend - windStrength * offset * swayDir;
                } else {
                    acc = bend + windStrength * offset * swayDir;
                }
            } else if (offset > 0) {
                acc = bend - windStrength * offset * swayDir;
            } else {
                acc = bend + windStrength * offset * swayDir;
            }
            bend = acc / 2;
            int bendAngle = bend / 30500;
            int wobble = 0;
            if (first == blockCount - 1 && first != targetHeight - 1) {
                int since;
                if ((since = timeTicks - lastDropTick) < 100) {
                    wobble = 0 + offset / 36 + since * offset / 3600;
                } else if (since < 500) {
                    wobble = 0 + offset / 36 + (400 - (since - 100)) * offset / 14400;
                    lastWindOffset = wobble;
                } else if (since < 800) {
                    wobble = lastWindOffset - lastWindOffset * (since - 500) / 300;
                }
            }
            int rotation = (wobble << 8) + bendAngle;
            int tilt = rotation >> 8;
            int lift;
            if (swayDir > 0) {
                lift = tilt * 300 / 100;
            } else {
                lift = -tilt * 300 / 100;
            }
            // Only the top 15 blocks sway; it fades out over the next 10
            int fadeSpan = Math.min(blockCount - 1 - 15, 10);
            if (first > blockCount - 1 - 15) {
                sprite.setDirection(rotation);
            } else {
                int fade;
                if ((fade = fadeSpan + first - (blockCount - 1 - 15)) > 0) {
                    int faded = rotation * fade / fadeSpan;
                    lift = lift * fade / fadeSpan;
                    sprite.setDirection(faded);
                } else {
                    sprite.setDirection(0);
                    lift = 0;
                }
            }
            if (freezeTime > 0) {
                sprite.setDirection(0);
            }
            // The tilt shift fades the same way, while the offset is added in full.
            int shift = tilt * 2700 / 100;
            if (first > blockCount - 1 - 15) {
                x += offset + shift;
                sprite.setX(x);
            } else {
                int fade;
                if ((fade = fadeSpan + first - (blockCount - 1 - 15)) > 0) {
                    x += shift * fade / fadeSpan + offset;
                    sprite.setX(x);
                } else {
                    x += offset;
                    sprite.setX(x);
                }
            }
            // State-11 sprites keep their state but are still positioned.
            if (sprite.getState() != 11) {
                sprite.setState(9);
            }
            sprite.setY(y + lift + 802);
            y = sprite.getY();
            slot++;
        }
    }

    /** Knocks the top {@code count} blocks off the stack; -1 only costs a life. */
    private void launchBlocks(int side, int count) {
        // Counts the loss. With count -1 only the penalty applies; otherwise up to four top blocks
        // become tumbling pieces in slots 1 to 4 and are popped off, stopping with a life loss if
        // one block remains.
        dropTotal++;
        if (mode == 1 && !Game.achieved[9] && !PowerMeter.full) {
            Game.achieved[9] = false;
            Game.unlock(9);
        }
        // Mode 2 calls Game.unlock(14) on the second loss.
        if (mode == 2 && (dropTotal == 1 || dropTotal == 2) && !Game.achieved[14]) {
            Game.achieved[14] = false;
            if (dropTotal == 2) {
                Game.unlock(14);
            }
        }
        if (count != -1) {
            int source = lastVisibleIndex;
            if (count > 4) {
                count = 4;
            }
            for (int slot = 0; slot < count; slot++) {
                if (blockCount == 1) {
                    checkLives(1);
                    return;
                }
                Tower piece;
                (piece = dropSprites[slot + 1]).setRange(-side * 45);
                // Pieces fly toward side with a spread by slot: slot 0 with side 1 gets bounds 280
                // and 170.
                piece.setBounds(side * 400 - (4 - slot) * 30, 50 + (4 - slot) * 30);
                piece.setState(5);
                Tower top = stackSprites[source];
                piece.setPosition(top.getX(), top.getY());
                piece.setTypeAndFrame(top.getType(), top.getFrame());
                piece.setAngle(top.getAngleRaw());
                piece.setDirection(top.getDirection());
                popDelays[slot + 1] = 0;
                adjustCount(-1);
                if (--blockIndex < 0) {
                    blockIndex = 0;
                }
                source--;
            }
            // Unless the drop already cost a life by leaving the screen this frame, mode 1 also
            // loosens over-shifted blocks and a life is lost.
            if (!stackedThisFrame) {
                if (mode == 1) {
                    slideHelpers(side);
                }
                checkLives(1);
            }
            return;
        }
        if (mode == 1) {
            slideHelpers(side);
        }
        checkLives(1);
    }

    /** Lets blocks slide off where neighbouring offsets are too large. */
    private void slideHelpers(int side) {
        // Walks down from the top visible block while the x gap to the block below exceeds a limit
        // that doubles each step (50, 100, 200 and so on). Each such block is copied into the next
        // falling slot in state 7 with that slot's pop delay, for update to release later.
        int slot = 1;
        int n = Math.min(slotCount - 1, blockCount - 1);
        int gap;
        for (int limit = 50; n > 0 && Math.abs(gap = stackSprites[n].getX() - stackSprites[n - 1].getX()) > limit;
                limit <<= 1, n--) {
            int dir = gap / Math.abs(gap);
            Tower piece;
            (piece = dropSprites[slot]).setDirectionFixed(-dir * 45);
            piece.setBounds(dir * 400, 50);
            piece.setState(7);
            piece.setTypeAndFrame(stackSprites[n].getType(), stackSprites[n].getFrame());
            popDelays[slot] = scoreThresholds[slot];
            slot++;
        }
    }

    /**
     * Mode 1 only: type 0 earns 1 point (2 if perfect), type 3 earns 3 (6 if perfect) and other
     * types 0, and hardCount adds 3. Points go to roundScore and to the brick at blockCount, the
     * new block, since the count is raised afterwards.
     */
    private void addScore(int index, int type, boolean perfect) {
        if (mode == 2) {
            return;
        }
        if (mode == 1) {
            int points = 0;
            switch (type) {
                case 0:
                    points = 1;
                    if (perfect) {
                        points = 2;
                    }
                    break;
                case 3:
                    points = 3;
                    if (perfect) {
                        points = 6;
                    }
                    break;
                default:
                    break;
            }
            if (hardCount > 0) {
                hardCount--;
                points += 3;
                if (hardCount == 0) {
                    showHint = false;
                }
            }
            roundScore += points;
            bricks[blockCount].height = points;
        }
    }

    /**
     * Moves cameraY toward targetY on a fixed schedule: it is set one block height (887) short of
     * the target, shrinking linearly to 0 at 500 ms after moveStart, so at 250 ms it sits 443
     * short. A moveStart in the future keeps it farther back.
     */
    private void moveCamera(int dt) {
        shakeTime -= dt;
        if (cameraY < targetY) {
            if (moveStart == -1) {
                moveStart = timeTicks;
            }
            cameraY = Math.min(targetY, targetY + (timeTicks - moveStart - 500) * 887 / 500);
            crane.computePivot(cameraY + cameraOffset);
            return;
        }
        if (cameraY > targetY) {
            if (moveStart == -1) {
                moveStart = timeTicks;
            }
            cameraY = Math.max(targetY, targetY - (timeTicks - moveStart - 500) * 887 / 500);
            crane.computePivot(cameraY + cameraOffset);
        }
    }

    /** Returns true while the camera is still scrolling. */
    public final boolean isMoving() {
        if (cameraY != targetY) {
            return true;
        }
        return false;
    }

    /**
     * Puts the camera at the ground view, one screen height in world units, (H << 8) / 15, plus
     * half of cameraOffset when the stack is empty, and stops the shake.
     */
    private void resetCamera() {
        cameraY = (Screen.getHeight() << 8) / 15;
        if (blockCount == 0) {
            cameraY += cameraOffset / 2;
        }
        targetY = cameraY;
        shakeTime = 0;
    }

    /**
     * Restarts the camera schedule; with one block or none the target stays at the ground view
     * unless Game.skipCamera is set.
     */
    public final void raiseCamera(int amount) {
        moveStart = timeTicks;
        if (blockCount <= 1 && !Game.skipCamera) {
            targetY = (Screen.getHeight() << 8) / 15 + cameraOffset / 2;
            return;
        }
        targetY += amount;
    }

    /**
     * Outside modes 2 and 5, shakes the screen for 900 ms and, unless the meter is full or free
     * play is on, costs one life and raises popup 7.
     */
    private void checkLives(int amount) {
        if (mode != 5 && mode != 2) {
            shakeTime = 900;
            if (mode != 2 && !PowerMeter.full && !Game.freePlay) {
                lives--;
                popupKind = 7;
            }
        }
    }

    /**
     * Marks the game over in Fonts after calling GameProgression.getInstance().
     */
    public static void endGame() {
        GameProgression.getInstance();
        Fonts.gameOver = true;
    }

    public static int getBlocks() {
        return blockCount;
    }

    public static int getMode() {
        return mode;
    }

    public final int getLevel() {
        return level;
    }

    public final int getLives() {
        return lives;
    }

    /**
     * Milliseconds left on the clock.
     */
    public static int getBonusTime() {
        return timeLeft;
    }

    /**
     * Applies a random bonus from the mode's table; mode 3 picks one of its three time-mode
     * bonuses instead.
     */
    public final void dropBonus() {
        if (mode == 1) {
            int pick = MathUtil.nextBits() % BonusPicker.bonusesA[0].length;
            applyBonus(BonusPicker.bonusesA[0][pick]);
            return;
        }
        if (mode == 2) {
            int pick = MathUtil.nextBits() % BonusPicker.bonusesB[0].length;
            applyBonus(BonusPicker.bonusesB[0][pick]);
            return;
        }
        if (mode == 3) {
            int roll;
            if ((roll = MathUtil.nextBits() % 3) == 0) {
                bonusShelf = 5;
                return;
            }
            if (roll == 1) {
                ghostTimer = 10000;
                return;
            }
            coinShelf = 7;
        }
    }

    /**
     * Applies one bonus at the hanging block's screen position: points (0 to 2), clock (3 to 5),
     * centred landings, freeze, life, ghost and pause. Floaters carry amount + 10000, or + 20000
     * for a life, so a 500-point bonus shows as +500.
     */
    private void applyBonus(int bonus) {
        // A block x 887 units right of centre shows 51 pixels right.
        int x = centerX + (15 * dropSprites[0].getX() >> 8);
        int y = centerY - (15 * (dropSprites[0].getY() - cameraY) >> 8);
        switch (bonus) {
            case 0:
                score += 500;
                floaters.add(x, y, 50, 5, 0, 10500);
                return;
            case 1:
                score += 1000;
                floaters.add(x, y, 50, 0, 0, 11000);
                return;
            case 2:
                score += 1500;
                floaters.add(x, y, 50, 0, 0, 11500);
                return;
            case 3:
                timeLeft += 5000;
                floaters.add(x, y, Screen.getWidth(), -10, 0, 10005);
                return;
            case 4:
                timeLeft += 7000;
                floaters.add(x, y, Screen.getWidth(), -10, 0, 10007);
                return;
            case 5:
                timeLeft += 10000;
                floaters.add(x, y, Screen.getWidth(), -10, 0, 10010);
                return;
            case 6:
                slowTimer = 5;
                floaters.add(Screen.getWidth() >> 1, Screen.getHeight() >> 1, 0, 0, 1, 0);
                return;
            case 7:
                freezeTime = 7000;
                effects.spawn(0, 0, 5, -1, 0);
                return;
            case 8:
                lives++;
                floaters.add(x, y, Screen.getWidth(), -10, 0, 20001);
                return;
            case 9:
                ghostTimer = 10000;
                effects.spawn(0, 0, 5, -1, 1);
                return;
            case 10:
                pausedTimer = 7000;
                effects.spawn(0, 0, 5, -1, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Drops the shared frame caches and all sprites; after this the instance cannot be painted or
     * updated.
     */
    public final void release() {
        Tower.frames = null;
        Tower.images = null;
        Tower.palettes = null;
        backdrop.release();
        backdrop = null;
        crane = null;
        for (int i1 = 0; i1 < 5; i1++) {
            dropSprites[i1] = null;
        }
        dropSprites = null;
        for (int i1 = 0; i1 < slotCount; i1++) {
            stackSprites[i1] = null;
        }
        stackSprites = null;
        comboMeter = null;
        effects = null;
        System.gc();
    }

    /**
     * After a pause, a hanging block is reset to type 0, frame 0, and a score multiplier perk
     * ends.
     */
    public final void resume() {
        if (dropSprites[0].getState() == 1) {
            dropSprites[0].setTypeAndFrame(0, 0);
        }
        if (scoreMultiplier > 1) {
            scoreMultiplier = 1;
            showHint = false;
        }
    }
}
