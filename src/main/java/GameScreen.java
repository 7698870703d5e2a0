/*
 * Runs one play session of a crane stacking game in the mode held by gameMode. In mode 1, blocks
 * swing on a rope and are dropped onto a leaning stack while heightScore is spent and earned. In
 * mode 2, towers of a target height are built against the timeLeft clock and saved one after
 * another. In mode 3, generated rows scroll down and are tapped into alignment. startLevel resets
 * the session and must run before tick, which the caller runs each frame: tick applies queued
 * touches, moves the camera, moves blocks through updateFallingBlocks and landBlock, lays out the
 * visible stack, and returns 0 when the session ends (otherwise -1) after writing results to
 * GameState and the profile. Many fields are static and shared with other screens, so each session
 * goes through startLevel and each further mode-2 tower through resetTower.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    private static boolean soundEnabled = false;
    private static boolean musicEnabled = false;
    /**
     * Outcome handed back by tick. Code that ends the session sets it to 0, and tick reads it once
     * per frame and puts it back to -1, so a stored 0 is reported in a single tick.
     */
    private int result;
    public static int screenState = 0;
    /**
     * The rope top is kept blockHeight above cameraY, and half of it lifts the camera above the
     * plain screen height at the ground view (see resetCamera and moveFocusY).
     */
    public static final int blockHeight = NumberPrinter.scaleToFixed(60);
    /**
     * Drop variant. 1 makes a missed or wrong landing cost a life and stops the camera following,
     * 2 keeps the block from being rehooked and lets the sway decay toward zero, and 4 reverts to
     * 0 after the next landing; startLevel and resetTower set 0.
     */
    public static int dropMode;
    private boolean paused = false;
    public int difficulty;
    /**
     * Blocks in the current stack, or rows generated so far in puzzle mode. After startLevel or
     * resetTower set it to 0, it changes only through changeHeight, which keeps currentHeight,
     * firstVisible and topVisible in step with it.
     */
    public static int stackSize;
    /**
     * Sum of the stack sizes of the towers closed by finishTower since startLevel last cleared it.
     */
    public static int totalDrops;
    private int swayOffset;
    /**
     * Sway amplitude that changeHeight recomputes from the stack size and offsetTotal; updateSway
     * multiplies it by the current sine value.
     */
    private int swayAmplitude = 0;
    /**
     * Sway phase in ms, advanced and wrapped below 2560 by updateSway, then divided by 10 before
     * the sine lookup.
     */
    private int swayTime;
    /**
     * While positive, updateSway only counts it down, and both layouts force every block angle to
     * 0; reward 7 sets it to 7000.
     */
    private int stabilizeTimer;
    /**
     * Array index of the lowest block still held in a stackBlocks slot; changeHeight sets it to
     * max(0, stackSize - visibleBlockCount).
     */
    private int firstVisible;
    /**
     * Slot of the top block, min(visibleBlockCount - 1, stackSize - 1). With 12 blocks and 5
     * slots, firstVisible is 7 and this is 4.
     */
    private int topVisible;
    /**
     * Drops that landBlock still forces to a zero offset. Each use counts it down, and reaching 0
     * hides the bonus HUD and clears the particles.
     */
    private int perfectDropsLeft;
    /**
     * Slow-down time left in ms. In modes 2 and 5 the clock runs at a quarter of its rate while it
     * drains; in puzzle mode the scroll uses GameConfig.levelCount as its speed while it lasts.
     */
    private int slowTimer;
    /**
     * Mode-1 drops that skip the 25-point charge taken when no combo is active; reaching 0 hides
     * the bonus HUD.
     */
    private int freeDropsLeft;
    /**
     * Factor on the 250 and 100 point combo awards in mode 1. Shop items set 2 or 4, and
     * cancelBonuses puts it back to 1.
     */
    private int scoreMultiplier;
    /**
     * Mode-1 landings that each earn 3 extra coins in awardCoins.
     */
    private int bonusCoinDrops;
    /**
     * While positive in modes 2 and 5, timeLeft stops counting and this timer runs down instead;
     * the bonus HUD closes when it reaches 0.
     */
    private int timeFreezeTimer;
    /**
     * Shop effect. On the first tower, landBlock places the next block automatically while the
     * stack is more than two short of the target; it is cleared once one tower has been saved.
     */
    private boolean autoBuild;
    public boolean showBonusHud;
    /**
     * Reserve of ms added to timeLeft once, when the clock reaches zero in mode 2 or 5, and then
     * cleared.
     */
    private int bonusTime;
    /**
     * While set, perfect landings stop adding to towerPerfects; saveTower clears it.
     */
    private boolean perfectBoost;
    /**
     * Base X that the layouts add the kept blocks' offsets to. The first landing sets it to that
     * block's X; changeHeight then folds in the offset of each block that leaves the bottom of the
     * kept window and takes it out again when the block returns.
     */
    private int stackOffsetSum = 0;
    /**
     * Set to 1 after a successful landing in dropMode 1 and to 0 after a miss there.
     */
    public int waitingForBlock;
    /**
     * Slot in stackBlocks where findSupport starts its downward search; the rehook in
     * updateFallingBlocks puts it back to min(4, stackSize - 1), and not below 0.
     */
    private int focusIndex;
    /**
     * Colour tallies filled when a session ends in tick. specialCount counts type-3 blocks, and
     * only in mode 1.
     */
    public static int thirdColorCount;
    public static int secondColorCount;
    public static int firstColorCount;
    public static int specialCount;
    /**
     * Length of the per-block arrays. initGameState sets 13 when the engine mode is 3 and 500
     * otherwise, and block indices are taken modulo it.
     */
    public static int maxStackSize = 500;
    /**
     * Offset in world units of each block from the one below it. A perfect landing stores 0; in
     * puzzle mode, 0 marks an aligned row.
     */
    private int[] blockOffsets;
    /**
     * Type of each stacked block, indexed like blockOffsets; blockColors holds the lane reported
     * by the landing block.
     */
    public static int[] blockTypes;
    public int[] blockColors;
    /**
     * Horizontal shift of the whole stack from updateSway, added to stackOffsetSum at the start of
     * the layout.
     */
    private int swayShift;
    private int swayPixel;
    /**
     * Running X drift of the stack. The first landing sets it to that block's X, each imperfect
     * landing adds its offset, and each removed block takes its stored offset back out;
     * changeHeight turns it into sway amplitude. Puzzle row generation overwrites it with level *
     * 15, which is 900 for the level 60 used there.
     */
    private int offsetTotal = 0;
    /**
     * Height at which a mode-2 tower is finished, kept equal to towerTarget.
     */
    public static int targetStackHeight;
    private int dropCount;
    /**
     * Five moving blocks: slot 0 is the block on the rope, and slots 1 to 4 carry blocks that fall
     * off the stack.
     */
    private Tower[] activeBlocks;
    /**
     * Number of stackBlocks slots: 13 when the engine mode is 3, otherwise 5.
     */
    public static int visibleBlockCount = 5;
    /**
     * Copy of the slot count used by the puzzle rows: 13 or 5.
     */
    private static int cameraWindow;
    /**
     * Render slots for the topmost stacked blocks; slot 0 holds block firstVisible and higher
     * slots the blocks above it.
     */
    public Tower[] stackBlocks;
    /**
     * Consecutive perfect landings, reset by any miss or collapse.
     */
    private int perfectRun;
    /**
     * Set by the first drop or first touch of a session and cleared by startLevel. Until then,
     * records, prompts and the mode-2 clock do not run, except in puzzle mode.
     */
    public static boolean isDropping;
    /**
     * Screen anchor in pixels. With cameraX and cameraY in world units, every drawing uses screenX
     * = centerX + (15 * (worldX - cameraX) >> 8) and screenY = centerY - (15 * (worldY - cameraY)
     * >> 8), so 256 world units are 15 pixels.
     */
    public int centerX;
    public int centerY;
    public int cameraX;
    public int cameraY;
    /**
     * World Y the camera moves toward; followCamera and lerpFocus bring cameraY to it.
     */
    private int targetY;
    /**
     * Camera Y saved by finishTower as the start of the lerpFocus glide.
     */
    public int lastCameraY;
    /**
     * Tick from which followCamera times its move. moveFocusY sets it to now, and a future value,
     * as set by addStartBlocks and finishTower, holds the camera back until then.
     */
    private int focusStartTick;
    /**
     * Remaining shake time. While it is positive, tick jitters the screen anchor each frame;
     * followCamera subtracts each frame's delta.
     */
    private int shakeAmount;
    /**
     * Session mode set by startLevel: 1 scored stacking, 2 timed towers, 3 scrolling puzzle; the
     * clock code also treats 5 like 2.
     */
    public static int gameMode;
    /**
     * Lives: 3 at start, 5 in puzzle mode, plus shop extras. loseLife takes them outside modes 2
     * and 5, and puzzle mode takes one when a misaligned row passes bottomLine.
     */
    public int livesLeft;
    /**
     * Every use checks it for null first; startPuzzle sets it to null.
     */
    private FrameSequence challenge;
    /**
     * Created by startLevel for modes 1 and 2. When it reports complete on a landing, its current
     * note is applied as a reward.
     */
    private SequenceAnimator missionOverlay;
    /**
     * Session clock in ms, advanced by tick; dropTick, lastDropTick and focusStartTick are marks
     * on it.
     */
    private int gameTicks;
    /**
     * Tick of the last landing; the layouts use the time since it for the top block's wobble.
     */
    private int lastDropTick;
    /**
     * Collects a landing's points when difficulty is 2 instead of passing them to addPoints, plus
     * 1 or 3 for perfect landings of icon types 7 and 8.
     */
    private int comboScore;
    /**
     * Cleared at the start of every updateFallingBlocks and set when the rope block falls below
     * the screen; collapse then skips its own life loss.
     */
    private boolean fellOff;
    /**
     * Lean factor from changeHeight: the summed absolute offsets of the kept blocks divided by 5,
     * scaled by stackSize / 20, and capped at 100.
     */
    private int stability;
    /**
     * Wobble value held during the 100 to 500 ms window after a landing, so that the 500 to 800 ms
     * window can ease it back to 0.
     */
    private int lastSwing;
    /**
     * Tick at which the current fall or landing phase began; fall height, turn speed and fall
     * delays are measured from it.
     */
    private int dropTick;
    /**
     * When set, landBlock treats every drop as perfect, as with perfectDropsLeft.
     */
    private static boolean cheatInvincible = false;
    BackdropRenderer backdrop;
    Rope camera;
    DropCounter counter;
    ComboCounter assistant;
    public int dropLevel;
    /**
     * Coins earned since the last start; awardCoins adds to it only in mode 1. The final mode-1
     * score is heightScore plus 10 per coin.
     */
    public static int coins;
    /**
     * Remaining ms on the mode-2 clock; startLevel sets 60000.
     */
    public static int timeLeft;
    public int roundScore;
    public int roundPenalty;
    /**
     * Pending banner id. paintBanner moves it to lastMessage once the previous flash is over and
     * then clears it.
     */
    public static int messageType = 0;
    /**
     * Banner currently shown. 11 is the idle hint; 0, 12 and 13 are shown without a panel.
     */
    public static int lastMessage = 0;
    /**
     * Ms the current banner stays on screen after being promoted.
     */
    public static int messageTimer = 0;
    /**
     * Ms left before the idle hint. Any pending message restarts it at 30000; under 15000, banner
     * 13 is set, and at 0 banner 11 is drawn.
     */
    public static int messageDelay = 0;
    /**
     * For 1000 ms after a promotion, no new banner is promoted except type 7.
     */
    public static int scoreFlashTimer = 0;
    /**
     * Step in the perfect-match combo cycle driven by advanceCombo.
     */
    public static int comboStep = 0;
    /**
     * Run of landings matching the colour of the block below; 1 means no run.
     */
    public static int streak = 0;
    /**
     * Non-matching landings since the last match; the fifth raises banner 4 and starts over.
     */
    public static int missCount = 0;
    private EffectManager blockFx;
    private EffectQueue particleFx;
    private SpritePlayer backgroundSprite;
    /**
     * Set when a block is released and cleared when the next block is hooked.
     */
    public static boolean ropeReleased;
    /**
     * Counts up with each frame's delta and stops at 600.
     */
    public static int hintTimer;
    /**
     * Wraps to 0 after 700 ms. The tower title is drawn only when it is above 200, so it blinks
     * about 500 ms on and 200 ms off.
     */
    public int titleBlinkTimer = 0;
    /**
     * Time the dialog panel has been up, counted only while at most 2000; the title is drawn only
     * until then.
     */
    public int towerTitleTime;
    public int bonusCounter = 0;
    /**
     * Latches true the first tick a combo is active; after that, comboState follows the current
     * combo state instead.
     */
    public static boolean comboSeen;
    private boolean comboState = true;
    /**
     * Landings made without a combo and not of type 3; updateStreak resets it otherwise. While it
     * equals 1, banner 5 is not shown.
     */
    private int noComboDrops;
    /**
     * Set once per session when the stack or the row count passes the stored best; the matching
     * overlay then runs for 4000 ms from heightRecordTime.
     */
    public boolean heightRecordShown = false;
    private boolean scoreRecordShown = false;
    public boolean towerRecordShown = false;
    /**
     * Wall-clock ms at which each record was triggered; each overlay and its prompt are timed
     * against 4000 ms from it.
     */
    private long scoreRecordTime = 0L;
    private long heightRecordTime = 0L;
    private long towerRecordTime = 0L;
    private long timeRecordTime = 0L;
    private SpritePlayer recordSprite = null;
    private SpritePlayer heightSprite = null;
    /**
     * blinkOn flips each time blinkElapsed passes 500 ms while any record shows; the score-record
     * text is drawn only while it is on.
     */
    private boolean blinkOn = false;
    private int blinkElapsed = 0;
    /**
     * Set by placeScoreText: showPanel while the stack is below the best height, hidePanel once it
     * is not.
     */
    public boolean hidePanel = false;
    public boolean showPanel = false;
    /**
     * Marks a record prompt as fully played. towerPromptDone is shared by the tower and height
     * prompts.
     */
    public boolean towerPromptDone = false;
    public boolean scorePromptDone = false;
    public boolean timePromptDone = false;
    public boolean timeRecordShown = false;
    /**
     * Recomputed on every paintOverlays call. While set, puzzle-mode time and scrolling stop in
     * tick.
     */
    public boolean overlayShown = false;
    /**
     * Screen position of the best-height marker computed by placeScoreText.
     */
    public int overlayX;
    public int overlayY;
    private final int stateIdle;
    private final int stateDrop;
    private final int stateSwing;
    private final int stateFall;
    private final int stateLand;
    /**
     * Two wrapped message blocks that startLevel sets per mode: [0] for the height or tower
     * record, [1] for the score or time record.
     */
    public String[][] overlayLines;
    /**
     * Horizontal pixel shift of the finished tower while paintBonus slides it off.
     */
    public static int scrollX = 0;
    /**
     * Progress of the slide in ms, clamped in tick to dropAnimDuration, which is 700.
     */
    int dropAnimTicks;
    int dropAnimDuration;
    /**
     * Countdown that paintBonus uses to give the top five blocks effect slots from visibleCount -
     * 1 down.
     */
    int visibleCount;
    private boolean lowWarning;
    private int elapsedTime;
    /**
     * Set when the session has ended; tick's end checks test it so that the end is recorded once.
     */
    public static boolean gameOver;
    /**
     * Ms to wait after a tower closes before lerpFocus starts moving the camera back down.
     */
    private int resumeDelay;
    /**
     * Total ms of bonus time gained this session from shop items and mode-2 colour bonuses; the
     * best value goes to GameState.
     */
    private int bonusTimeEarned;
    /**
     * Colour with the most blocks at the end of a mode-1 session (3 means type-3 blocks, -1 some
     * ties); dominantTimedColor is the mode-2 counterpart.
     */
    public int dominantColor;
    public int dominantTimedColor;
    /**
     * Mode-2 towers finished with all but their first block perfect, counted in resetTower.
     */
    public int completedTowers;
    public static int longestStreak;
    /**
     * Once set, layoutStack stops writing block positions and tick stops copying them into pieces,
     * so a closed tower keeps its final pose.
     */
    boolean recordsFrozen;
    /**
     * perfectCount counts perfect landings for the whole session, currentPerfects for the current
     * tower.
     */
    int perfectCount;
    int currentPerfects;
    /**
     * Perfect landings in this tower, forced ones included, that saveTower turns into a
     * percentage.
     */
    private int towerPerfects;
    /**
     * Ms of play. Modes 2 and 5 count it while timeLeft is positive and play has started; puzzle
     * mode counts it while no overlay is up. It is compared with the best times.
     */
    public static int playTime;
    /**
     * Tower title: text 247 followed by the number of the next tower.
     */
    public String overlayText;
    /**
     * Saved towers, one ItemPool per finished tower; ItemPool.activeCount is the index of the next
     * one to fill.
     */
    public static ItemPool[] recordStacks;
    /**
     * Per-block snapshot: type as width, colour as kind, world position, and coins as height. It
     * is used to save towers and to draw them again.
     */
    public static ScoreRecord[] pieces;
    /**
     * Blocks needed for a mode-2 tower: 10 at start, then 10 plus the saved count plus one per
     * five saved.
     */
    public static int towerTarget;
    public static int dropsThisRound = 0;
    /**
     * Mode-1 score, which is also the session's budget. It starts at 1000, or at the saved bonus
     * points when those are higher; each drop without a combo costs 25, and the session ends when
     * it reaches 0.
     */
    public static int heightScore = 0;
    public static boolean towerSaved = false;
    /**
     * Set when the landing that brings a mode-2 stack to one below the target lands; the next
     * landing that reaches the target then closes the tower.
     */
    public boolean finishing;
    static boolean roundFinished;
    /**
     * While set, the mode-2 clock stops counting down.
     */
    boolean closing;
    /**
     * Tower phases: phaseReady while building, and phaseStopped once finishTower closes a tower.
     * phaseSettling starts when the camera is back on the ground and the tower slides off.
     * phaseLanded follows the slide, once NoticeBanner.disable has been called.
     */
    public static int phaseStopped = 0;
    public static int phaseSettling = 1;
    public static int phaseLanded = 2;
    public static int phaseReady = -1;
    public static int phase;
    /**
     * Whether the landing at each dropIndex was perfect; the mode-2 three-match bonus reads an
     * earlier entry.
     */
    public boolean[] wasPerfect;
    /**
     * Mode-2 run of colour-matching landings that earned time; bestStepHits keeps its maximum.
     */
    public int stepHits;
    public int bestStepHits;
    /**
     * In mode 2, set after the first three-match bonus of a run so later ones use the flat rates.
     * In puzzle mode, it holds the result of the last chain check.
     */
    boolean chainBonus;
    public static boolean penaltyApplied;
    /**
     * Tells the record prompts to run their flash stage. It is set when a record is triggered and
     * on mode-1 landings.
     */
    public static boolean promptActive;
    public static int currentHeight;
    /**
     * World position of the top block after the last layout.
     */
    public static int topX;
    public static int topY;
    /**
     * Sum of the offsets of puzzle rows that have scrolled out, used as the X of the lowest kept
     * row.
     */
    int puzzleOffset;
    /**
     * Sine value from updateSway. Its sign decides which way offsets bend the stack, and it is 0
     * for stacks of four or fewer.
     */
    private int swayFactor;
    /**
     * Delay in ms before each activeBlocks slot loosened by shakeOff starts to fall: slot 1 waits
     * 150 and slot 4 750.
     */
    private static final int[] fallDelays = {0, 150, 350, 550, 750};
    /**
     * Per-slot delay copied from fallDelays by shakeOff; a state-7 block waits until dropTick plus
     * this value.
     */
    private int[] fallTimers;
    /**
     * Collapses since the last tower closed; the stopped phase zeroes it every tick.
     */
    public static int collapses;
    /**
     * Progress and length in ms of the lerpFocus glide; the whole glide takes 2000 ms.
     */
    int focusElapsed;
    int focusDuration;
    boolean hookReady;
    int selectedIndex;
    int[] dropHistory;
    /**
     * Counts landings kept on the stack and indexes wasPerfect; blocks removed by a collapse step
     * it back, never below 0.
     */
    static int dropIndex = 0;
    /**
     * When set, the mode-2 three-match bonus is skipped and the two-match rate applies instead.
     */
    static boolean chainLocked;
    static int lastRound = 0;
    int pendingCount;
    /**
     * While set, tick advances perfectSprite.
     */
    boolean perfectFlash;
    private SpritePlayer perfectSprite;
    private Animation perfectAnimation;
    int speedFactor;
    int heightLimit;
    int scale;
    /**
     * Mode-2 count of blocks lost to collapses, at most 4 per collapse.
     */
    int collapsedBlocks;
    /**
     * Random-walk state for puzzle row offsets: the next direction (+1 or -1), how often it has
     * repeated, and the summed offset.
     */
    int nextDirection;
    int sameDirectionRun;
    int driftTotal;
    private int touchX;
    private int touchY;
    private long touchTime;
    private boolean puzzleMode;
    private int selectedRow;
    private int focusRow;
    private int touchCenterX;
    private int touchCenterY;
    private int touchMoves;
    private int touchId;
    private boolean touchHeld;
    /**
     * While set, move touches (type 2) update touchX and touchY.
     */
    private boolean swiping;
    private SpritePlayer leftWallSprite;
    private SpritePlayer rightWallSprite;
    private SpritePlayer leftFlashSprite;
    private SpritePlayer rightFlashSprite;
    private SpritePlayer stripSprite;
    private SpritePlayer bannerSprite;
    private SpritePlayer glowSprite;
    /**
     * Ms into the edge flash after a row is aligned. Its sign picks the side: positive counts up,
     * negative counts down, and it goes back to 0 after the flash sprite's duration.
     */
    private int flashOffset;
    /**
     * Puzzle scroll settings in hundredths of a world unit per ms; startPuzzle replaces them from
     * GameConfig.
     */
    private static int maxScrollSpeed = 200;
    private static int baseScrollSpeed = 50;
    private static int scrollStep = 5;
    /**
     * Scroll speed in force before the last life lost in puzzle mode; scrolling climbs back toward
     * it.
     */
    private int savedScrollSpeed;
    /**
     * Current puzzle scroll speed; cameraY rises by delta * speed / 100 each tick.
     */
    private int scrollSpeed;
    /**
     * Misaligned rows that are aligned for free as they pass just above topLine. While
     * riseClearsLeft is positive, the camera also rises faster.
     */
    private int rowClearsLeft;
    private int riseClearsLeft;
    /**
     * Puzzle rows generated since the start, beginning at 5; compared with the stored best for the
     * record.
     */
    public static int rowsCleared;
    /**
     * Taps that aligned a row not yet covered by a chain.
     */
    public static int matches;
    public static int puzzleTime;
    /**
     * Chains found by shiftSelected.
     */
    public static int combos;
    /**
     * Screen band of the puzzle. A misaligned row past bottomLine costs a life, and the first row
     * above topLine becomes the focus row.
     */
    public int topLine;
    public int bottomLine;
    /**
     * Highest row index already charged a life, so a row costs at most one.
     */
    private int lastPenaltyRow;
    /**
     * Ms since the last scroll speed step.
     */
    private int speedTimer;
    /**
     * Puzzle HUD texts: [0] shown during rise clears, [1] during the slow-down, [2] during row
     * clears.
     */
    private String[] hudLabels;
    /**
     * Array row and stackBlocks slot of the row picked for shifting.
     */
    private int touchedBlock;
    private int touchedIndex;
    /**
     * Number of shorts waiting in pendingTouchQueue, three per touch: x, y and type.
     */
    private int pendingTouches;
    private short[] pendingTouchQueue;
    /**
     * Top row of the last chain found, so that taps at or below it cannot start another chain.
     */
    private int lastChainRow;

    /**
     * Sets the defaults and builds the blocks and helpers through initGameState; play begins only
     * with startLevel.
     */
    GameScreen() {
        stateIdle = 0;
        stateDrop = 0;
        stateSwing = 1;
        stateFall = 1;
        stateLand = 2;
        overlayLines = new String[2][];
        dropAnimDuration = 700;
        visibleCount = visibleBlockCount;
        elapsedTime = 0;
        puzzleOffset = 0;
        fallTimers = new int[5];
        focusDuration = 2000;
        selectedIndex = -1;
        dropHistory = new int[1000];
        pendingCount = 0;
        perfectSprite = null;
        perfectAnimation = null;
        speedFactor = 1;
        heightLimit = 10000;
        scale = 1024;
        nextDirection = 1;
        sameDirectionRun = 0;
        driftTotal = 0;
        speedTimer = 0;
        pendingTouches = 0;
        pendingTouchQueue = new short[180];
        initGameState();
    }

    /**
     * Creates the rope, backdrop, five moving blocks and the stack slots. Engine mode 3 gets 13
     * slots and 13-entry arrays, other modes 5 slots and 500 entries, so this sizing must be in
     * place before startLevel allocates its arrays from maxStackSize.
     */
    private void initGameState() {
        camera = new Rope();
        backdrop = new BackdropRenderer();
        activeBlocks = new Tower[5];
        for (int i = 0; i < 5; i++) {
            activeBlocks[i] = new Tower();
        }
        int mode = GameEngine.getMode();
        maxStackSize = (mode == 3) ? 13 : 500;
        visibleBlockCount = (mode == 3) ? 13 : 5;
        stackBlocks = new Tower[visibleBlockCount];
        for (int slot = 0; slot < visibleBlockCount; slot++) {
            stackBlocks[slot] = new Tower();
        }
        if (visibleBlockCount == 5) {
            cameraWindow = 5;
        } else {
            cameraWindow = 13;
        }
        counter = new DropCounter();
        assistant = new ComboCounter(this);
        blockFx = new EffectManager();
        particleFx = new EffectQueue();
        onInit();
    }

    /**
     * Draws a saved tower from pieces: a black fill, the backdrop, then each piece's sprite at its
     * stored world position. Example: a piece 256 world units right of cameraX appears 15 pixels
     * right of centerX. pieces must hold stackSize entries.
     */
    public void paintScene(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        backdrop.render(graphics, centerX, centerY, cameraX, cameraY);
        SpritePlayer p = null;
        for (int i = 0; i < stackSize; i++) {
            int sx = centerX + (15 * (pieces[i].getPosX() - cameraX) >> 8);
            int sy = centerY - (15 * (pieces[i].getPosY() - cameraY) >> 8);
            p = Tower.sprites[blockTypes[i]][blockColors[i]];
            // Every piece is drawn from frame 3 of its sprite.
            p.resetTo(3);
            p.paint(graphics, sx, sy);
        }
    }

    /**
     * Draws the playing field in layers: backdrop, puzzle band, stack slots or the closed tower,
     * rope and moving blocks, effects, puzzle HUD, title and mission, then the record overlays.
     * The rope goes under or over the blocks depending on the state of the rope block.
     */
    public void paintOverlay(Graphics graphics) {
        Display.getScreenWidth();
        Display.getScreenHeight();
        backdrop.render(graphics, centerX, centerY, cameraX, cameraY);
        paintBackground(graphics);
        if (showBonusHud) {
            GameEngine.bonusSprite.paint(graphics, Display.getScreenWidth() >> 1,
                    (GameEngine.bonusSprite.getCurrentHeight() >> 1) + 5);
        }
        if (challenge != null) {
            challenge.drawFrame(graphics, centerX, centerY, cameraX, cameraY, gameMode, stackSize, backdrop.getHeightOffset());
        }
        // Puzzle band: strip tiles fill the area between topLine and bottomLine, and the walls sit
        // at both edges.
        if (puzzleMode) {
            Tower.setUpdating(true);
            int stripW = stripSprite.getFrameWidth(0);
            int stripH = stripSprite.getFrameHeight(0) + 1;
            // Rows of the strip are spaced one pixel more than the frame height.
            for (int oy = topLine; oy < bottomLine; oy += stripH) {
                for (int ox = 0; ox < Display.getScreenWidth(); ox += stripW) {
                    stripSprite.paintAt(ox, oy);
                }
            }
            // The flash clock runs away from zero in its own direction at the frame rate.
            if (flashOffset != 0) {
                if (flashOffset > 0) {
                    flashOffset += GameEngine.tickDelta;
                } else {
                    flashOffset -= GameEngine.tickDelta;
                }
                // The flash ends after the flash sprite's duration, whichever side it plays on.
                if (Math.abs(flashOffset) >= leftFlashSprite.getDuration()) {
                    flashOffset = 0;
                }
            }
            rightWallSprite.advance(GameEngine.tickDelta);
            leftWallSprite.advance(GameEngine.tickDelta);
            // A positive flash plays on the left edge and keeps the right wall; a negative one
            // plays on the right edge and keeps the left wall.
            if (flashOffset != 0) {
                int midY = (topLine + bottomLine) / 2;

                if (flashOffset > 0) {
                    leftFlashSprite.seekTo(flashOffset);
                    leftFlashSprite.paint(graphics, 0, midY);
                    rightWallSprite.paintAt(Display.getScreenWidth(), topLine + 0);
                } else {
                    rightFlashSprite.seekTo(-flashOffset);
                    rightFlashSprite.paint(graphics, Display.getScreenWidth(), midY);
                    leftWallSprite.paintAt(0, topLine + 0);
                }
            } else {
                rightWallSprite.paintAt(Display.getScreenWidth(), topLine + 0);
                leftWallSprite.paintAt(0, topLine + 0);
            }
            // The focus row is marked with icon 1 while it is still misaligned.
            if (blockOffsets[stackBlocks[focusRow].extra] != 0) {
                stackBlocks[focusRow].iconType = 1;
            }
        }
        // While a tower is stopped or settling, the live slots are hidden and paintBonus draws the
        // closed tower instead.
        if (phase != phaseStopped && phase != phaseSettling) {
            for (int i = 0; i < Math.min(stackSize, visibleBlockCount); i++) {
                stackBlocks[i].paint(graphics, centerX, centerY, cameraX, cameraY, camera);
                blockFx.drawEffects(graphics, centerX, centerY, cameraX, cameraY, i);
            }
        } else {
            paintBonus(graphics, centerX, centerY, cameraX, cameraY);
        }
        // In rope-block states 6, 1 and 3, ropeFirst is true and the rope is drawn after the
        // blocks and HUD, so it lies on top; otherwise it is drawn before them.
        boolean ropeFirst = activeBlocks[0].getState() == 6 || activeBlocks[0].getState() == 1
                || activeBlocks[0].getState() == 3;
        if (!ropeFirst && !puzzleMode) {
            camera.drawRope(graphics, centerX, centerY, cameraX, cameraY, ropeFirst, activeBlocks[0]);
        }
        // Moving blocks are drawn 10 pixels lower. centerY gains 10, while the extra 10 world
        // units on cameraY move them by 15 * 10 >> 8 = 0 pixels.
        for (int i = 0; i < 5; i++) {
            activeBlocks[i].paint(graphics, centerX, centerY + 10, cameraX, cameraY + 10, camera);
        }
        blockFx.drawLabels(graphics, centerX, centerY + 10, cameraX, cameraY + 10);
        particleFx.paint(graphics);
        // Each active puzzle power-up shows its label on a filled panel: the slow-down at y 54,
        // row clears one menu-font line below, and rise clears two label-font lines below.
        if (puzzleMode) {
            if (slowTimer > 0) {
                int barX = (Display.getScreenWidth() >> 1) - (GameState.menuFont.measureWidth(hudLabels[1]) >> 1);
                fillPanel(graphics, barX, 54, GameState.menuFont.measureWidth(hudLabels[1]), GameState.menuFont.getLineHeight());
                glowSprite.advance(GameEngine.tickDelta);
                glowSprite.paintAt(Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
                GameState.menuFont.drawString(graphics, hudLabels[1],
                        Display.getScreenWidth() >> 1, 54, 17);
            }
            if (rowClearsLeft > 0) {
                int barX = (Display.getScreenWidth() >> 1) - (GameState.menuFont.measureWidth(hudLabels[2]) >> 1);
                fillPanel(graphics, barX, 54 + GameState.menuFont.getLineHeight(),
                        GameState.menuFont.measureWidth(hudLabels[2]), GameState.menuFont.getLineHeight());
                GameState.menuFont.drawString(graphics, hudLabels[2],
                        Display.getScreenWidth() >> 1,
                        54 + GameState.menuFont.getLineHeight(),
                        17);
            }
            if (riseClearsLeft > 0) {
                bannerSprite.advance(GameEngine.tickDelta);
                bannerSprite.paintAt(Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
                int barX = (Display.getScreenWidth() >> 1) - (GameState.menuFont.measureWidth(hudLabels[0]) >> 1);
                int barY = 54 + 2 * GameState.labelFont.getLineHeight();
                fillPanel(graphics, barX, barY, GameState.menuFont.measureWidth(hudLabels[0]), GameState.menuFont.getLineHeight());
                GameState.menuFont.drawString(graphics, hudLabels[0],
                        Display.getScreenWidth() >> 1, barY, 17);
            }
        }
        if (ropeFirst && phase != phaseStopped && phase != phaseSettling) {
            camera.drawRope(graphics, centerX, centerY, cameraX, cameraY, ropeFirst, activeBlocks[0]);
        }
        if (gameMode == 1 && challenge != null) {
            challenge.drawRow(graphics, centerX, centerY, cameraX, cameraY, gameMode, stackSize, backdrop.getHeightOffset());
        }
        // The tower title blinks in mode 2 for the first 2000 ms of an active dialog panel.
        if (gameMode == 2 && towerTitleTime <= 2000 && GameEngine.dialogs != null
                && GameEngine.dialogs.isPanelActive() && titleBlinkTimer > 200) {
            GameState.menuFont.drawString(graphics, overlayText,
                    Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1, 17);
        }
        if (missionOverlay != null && phase != phaseStopped && phase != phaseSettling) {
            missionOverlay.draw(graphics, centerX, centerY, cameraX, cameraY, gameMode, stackSize, backdrop.getHeightOffset());
        }
        paintOverlays(graphics);
    }

    /**
     * Fills the box drawn behind a puzzle HUD label.
     */
    public void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(2114124);
        g.fillRect(x, y, w, h);
    }

    /**
     * Moves a pending message into view and draws the current banner. A pending message is held
     * back while the last one repeats or a flash is still running (type 7 skips the flash check).
     * After 30 s without any message while playing, the idle hint 11 is drawn, and 13 is set from
     * 15 s on.
     */
    public void paintBanner(Graphics g) {
        boolean draw = true;
        if (messageType != 0) {
            // Message 5 is dropped while noComboDrops is exactly 1.
            if (noComboDrops == 1 && messageType == 5) {
                draw = false;
            }
            // A message that is not promoted stays in messageType for later frames, and each such
            // frame restarts messageDelay.
            if (draw && (scoreFlashTimer <= 0 || messageType == 7) && lastMessage != messageType) {
                lastMessage = messageType;
                messageTimer = 1000;
                messageType = 0;
                scoreFlashTimer = 1000;
            }
            messageDelay = 30000;
        }
        if (messageTimer > 0) {
            g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
            // Puzzle mode, message 0, and messages 12 and 13 draw no panel.
            if (gameMode != 3 && lastMessage != 0
                    && lastMessage != 12 && lastMessage != 13) {
                // The panel starts 5 pixels right of the screen centre. Its height is 1.5 font
                // lines and its width is the text width plus half that height. Example: a 20-pixel
                // line gives a 30-pixel panel, 15 pixels wider than the text.
                int bx = (Display.getScreenWidth() / 2 + 5);
                int by = (Display.getScreenHeight() >> 2) - 77;
                int bh = 0 + GameState.bannerFont.getLineHeight() * 3 / 2;
                int bw = 0 + GameState.bannerFont.measureWidth(Rope.labelStrings[lastMessage]) + bh / 2;
                Rope.drawPanel(g, bx, by + 0, bw, bh);
                GameState.bannerFont.drawString(g, Rope.labelStrings[lastMessage], bx + bw / 2 + 0, by + (bh >> 3) + 0, 17);
            }
        } else if (messageDelay <= 0 && isDropping) {
            lastMessage = 11;
            g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
            if (gameMode != 3) {
                int bx = (Display.getScreenWidth() / 2 + 5);
                int by = (Display.getScreenHeight() >> 2) - 77;
                int bh = GameState.bannerFont.getLineHeight() * 3 / 2;
                int bw = GameState.bannerFont.measureWidth(Rope.labelStrings[lastMessage]) + bh / 2;
                Rope.drawPanel(g, bx, by + 0, bw, bh);
                GameState.bannerFont.drawString(g, Rope.labelStrings[lastMessage], bx + bw / 2 + 0, by + (bh >> 3) + 0, 17);
            }
        } else if (messageDelay < 15000 && isDropping) {
            lastMessage = 13;
        } else {
            lastMessage = 0;
        }
    }

    /**
     * Clears the banners before each drop and each tower close. Setting messageTimer to 1000 keeps
     * the idle hint away for a second, and streak returns to at least 1 unless a combo runs
     * outside mode 2.
     */
    private void resetMessage() {
        messageType = 0;
        lastMessage = 0;
        messageDelay = 30000;
        messageTimer = 1000;
        if (!ComboCounter.isComboActive() || gameMode == 2) {
            if (streak < 1) {
                streak = 1;
            }
        }
    }

    /**
     * Updates the colour run after a landing; movedBelow is the landing's perfect flag. It reads
     * the top two blocks, so the stack must hold at least two; landBlock calls it only after a
     * second or later block has landed.
     */
    private void updateStreak(boolean movedBelow) {
        if (blockColors[stackSize - 1] == blockColors[stackSize - 2]
                && (!ComboCounter.isComboActive() || blockTypes[stackSize - 1] != 3)) {
            // Banners mark a run of 2, 3, 6 and 9 same-colour blocks.
            streak++;
            missCount = 0;
            if (stackSize > 0) {
                if (streak == 2) {
                    messageType = 5;
                } else if (streak == 3) {
                    messageType = 10;
                } else if (streak == 6) {
                    messageType = 2;
                } else if (streak == 9) {
                    messageType = 3;
                }
                // Only perfect matches move the combo forward; an imperfect match restarts it.
                if (movedBelow) {
                    advanceCombo(1);
                } else {
                    comboStep = 0;
                }
            }
        } else if (ComboCounter.isComboActive() && blockTypes[stackSize - 1] == 3) {
            messageType = 0;
            comboStep = 0;
            streak = 0;
            missCount = 0;
        } else {
            // Misses: every fifth one in a row raises banner 4; the others raise 12.
            missCount++;
            streak = 1;
            if (missCount == 5) {
                messageType = 4;
                missCount = 0;
            } else {
                messageType = 12;
            }
        }
        // A mode-2 run as long as the tower target overrides the banner with 9.
        if (stackSize > 0 && gameMode == 2 && streak == towerTarget) {
            messageType = 9;
        }
        // Runs last and overrides the banners set above: with a combo active or a type-3 top
        // block, the banner and all counters are cleared.
        if (!ComboCounter.isComboActive() && blockTypes[stackSize - 1] != 3) {
            noComboDrops++;
        } else {
            messageType = 0;
            comboStep = 0;
            streak = 0;
            missCount = 0;
            noComboDrops = 0;
        }
    }

    /**
     * Steps the perfect-match combo. Steps 2, 3 and 6 raise banners 5, 1 and 6, and step 1 raises
     * banner 1 only when the stack holds two blocks. Step 6 wraps to 0, so every six perfect
     * matches repeat the cycle.
     */
    private void advanceCombo(int delta) {
        comboStep += delta;
        if (comboStep == 1 && stackSize == 2) {
            messageType = 1;
        } else if (comboStep == 2) {
            messageType = 5;
        } else if (comboStep == 3) {
            messageType = 1;
        } else if (comboStep == 6) {
            messageType = 6;
            comboStep = 0;
        }
        missCount = 0;
    }

    /**
     * Draws the record overlays for up to 4000 ms after each record. overlayShown is recomputed
     * here, and while it is set, puzzle play pauses in tick.
     */
    private void paintOverlays(Graphics graphics) {
        overlayShown = false;
        if (heightRecordShown && System.currentTimeMillis() - heightRecordTime <= 4000L
                && (getBestHeight() > 0 || GameState.puzzleBestRows > 0)) {
            overlayShown = true;
            if (overlayLines[0] != null) {
                for (int i = 0; i < overlayLines[0].length; i++) {
                    GameState.messageFont.drawString(graphics, overlayLines[0][i], Display.getScreenWidth() >> 1, (Display.getScreenHeight() >> 1) + (i - overlayLines[0].length / 2) * GameState.messageFont.getLineHeight() + 3 * GameEngine.flashEffect.getCurrentHeight() / 4, 17);
                }
            }
            if (gameMode == 3) {
                paintHeightPrompt(graphics);
            }
        }
        // In mode 1 the best-height marker is placed every frame until the game ends.
        if (gameMode == 1 && !gameOver) {
            placeScoreText(graphics, centerX, centerY, cameraX, cameraY,
                    backdrop.getHeightOffset());
        }
        if (scoreRecordShown && gameMode == 1 && System.currentTimeMillis() - scoreRecordTime <= 4000L) {
            overlayShown = true;
            if (blinkOn && overlayLines[1] != null) {
                for (int i = 0; i < overlayLines[1].length; i++) {
                    // While the height record is still showing, the score text moves to the upper
                    // quarter so the two do not overlap; its prompt waits until the height
                    // record's 4000 ms are over.
                    if (System.currentTimeMillis() - heightRecordTime <= 4000L) {
                        GameState.messageFont.drawString(graphics,
                                overlayLines[1][i],
                                Display.getScreenWidth() >> 1,
                                (Display.getScreenHeight() >> 2) + (i - overlayLines[1].length / 2) * GameState.messageFont.getLineHeight(),
                                17);
                    } else {
                        GameState.messageFont.drawString(graphics, overlayLines[1][i], Display.getScreenWidth() >> 1, (Display.getScreenHeight() >> 1) + (i - overlayLines[1].length / 2) * GameState.messageFont.getLineHeight() + 3 * GameEngine.flashEffect.getCurrentHeight() / 4, 17);
                    }
                }
            }
            if (System.currentTimeMillis() - heightRecordTime > 4000L) {
                paintScorePrompt(graphics);
            }
            recordSprite.paintAt(recordSprite.getBoundX(), -(recordSprite.getCurrentHeight() >> 3));
        }
        if (towerRecordShown && System.currentTimeMillis() - towerRecordTime <= 4000L && getBestTowers() > 0) {
            overlayShown = true;
            if (overlayLines[0] != null) {
                for (int i = 0; i < overlayLines[0].length; i++) {
                    GameState.messageFont.drawString(graphics,
                            overlayLines[0][i],
                            Display.getScreenWidth() >> 1,
                            (Display.getScreenHeight() >> 1) + (i - overlayLines[0].length / 2) * GameState.messageFont.getLineHeight() + 3 * GameEngine.flashEffect.getCurrentHeight() / 4,
                            17);
                }
            }
            recordSprite.paintAt(recordSprite.getBoundX() / 2, recordSprite.getCurrentHeight() >> 3);
            paintTowerPrompt(graphics);
        }
        // Time-record text and prompt apply only once the clock has run out, or once the puzzle
        // has no lives left.
        if (timeLeft <= 0 || gameMode == 3 && livesLeft <= 0) {
            if (timeRecordShown && System.currentTimeMillis() - timeRecordTime <= 4000L
                    && (getBestTowers() > 0 || GameState.puzzleGames > 0)) {
                overlayShown = true;
                if (overlayLines[1] != null) {
                    for (int i = 0; i < overlayLines[1].length; i++) {
                        GameState.messageFont.drawString(graphics,
                                overlayLines[1][i],
                                Display.getScreenWidth() >> 1,
                                (Display.getScreenHeight() >> 1) + (i - overlayLines[1].length / 2) * GameState.messageFont.getLineHeight() + 3 * GameEngine.flashEffect.getCurrentHeight() / 4,
                                17);
                    }
                }
            }
            paintTimePrompt(graphics);
        }
    }

    /**
     * Sequence shared by the record prompts. With promptActive, the prompt sprite plays, then the
     * flash effect runs and bonusTimerMs grows until 4000 ms after the record timestamp, when the
     * prompt is closed. Without it, the sprite plays once, is hidden and rewound, and the prompt
     * is marked done. Only this tower variant clears promptActive.
     */
    private void updateTowerPrompt(int delta) {
        if (towerRecordShown && !towerPromptDone) {
            if (promptActive) {
                GameEngine.flashTimer.advance(delta);
                if (GameEngine.flashTimer.isFinished()) {
                    GameEngine.flashEffect.advance(delta);
                    GameEngine.bonusTimerMs += delta;
                    // Once 4000 ms have passed since the record, GameEngine.resetBonus is called
                    // on each further tick of the flash stage.
                    if (System.currentTimeMillis() - towerRecordTime > 4000L) {
                        GameEngine.resetBonus();
                    }
                } else {
                    GameEngine.flashEffect.resetTo(0);
                    GameEngine.bonusTimerMs = 0;
                }
            } else {
                GameEngine.flashTimer.advance(delta);
                if (GameEngine.flashTimer.isFinished()) {
                    // The sprite is rewound before the prompt is marked done, so the next prompt
                    // plays it from the start.
                    GameEngine.flashTimer.setReversed(false);
                    GameEngine.flashTimer.resetTo(0);
                    towerPromptDone = true;
                    promptActive = false;
                }
            }
        }
    }

    private void paintTowerPrompt(Graphics graphics) {
        if (towerRecordShown && !towerPromptDone) {
            // The flash replaces the sprite as soon as any bonusTimerMs has accumulated.
            if (GameEngine.bonusTimerMs > 0) {
                GameEngine.flashEffect.paint(graphics, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
            } else if (!GameEngine.flashTimer.isFinished()) {
                GameEngine.flashTimer.paint(graphics, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
            }
        }
    }

    /**
     * Score-record version of the prompt sequence, timed from scoreRecordTime and ending in
     * scorePromptDone.
     */
    private void updateScorePrompt(int delta) {
        if (scoreRecordShown && !scorePromptDone) {
            if (promptActive) {
                GameEngine.flashTimer.advance(delta);
                if (GameEngine.flashTimer.isFinished()) {
                    GameEngine.flashEffect.advance(delta);
                    GameEngine.bonusTimerMs += delta;
                    if (System.currentTimeMillis() - scoreRecordTime > 4000L) {
                        GameEngine.resetBonus();
                    }
                } else {
                    GameEngine.flashEffect.resetTo(0);
                    GameEngine.bonusTimerMs = 0;
                }
            } else {
                GameEngine.flashTimer.advance(delta);
                if (GameEngine.flashTimer.isFinished()) {
                    GameEngine.flashTimer.setReversed(false);
                    GameEngine.flashTimer.resetTo(0);
                    scorePromptDone = true;
                }
            }
        }
    }

    /**
     * Draws the score-record flash or sprite, as paintTowerPrompt does.
     */
    private void paintScorePrompt(Graphics graphics) {
        if (scoreRecordShown && !scorePromptDone) {
            if (GameEngine.bonusTimerMs > 0) {
                GameEngine.flashEffect.paint(graphics, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
            } else if (!GameEngine.flashTimer.isFinished()) {
                GameEngine.flashTimer.paint(graphics, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
            }
        }
    }

    /**
     * Height-record version of the prompt sequence. It ends in towerPromptDone, the same flag as
     * the tower prompt, so finishing either one marks both done.
     */
    private void updateHeightPrompt(int delta) {
        if (heightRecordShown && !towerPromptDone) {
            if (promptActive) {
                GameEngine.flashTimer.advance(delta);
                if (GameEngine.flashTimer.isFinished()) {
                    GameEngine.flashEffect.advance(delta);
                    GameEngine.bonusTimerMs += delta;
                    if (System.currentTimeMillis() - heightRecordTime > 4000L) {
                        GameEngine.resetBonus();
                    }
                } else {
                    GameEngine.flashEffect.resetTo(0);
                    GameEngine.bonusTimerMs = 0;
                }
            } else {
                GameEngine.flashTimer.advance(delta);
                if (GameEngine.flashTimer.isFinished()) {
                    GameEngine.flashTimer.setReversed(false);
                    GameEngine.flashTimer.resetTo(0);
                    towerPromptDone = true;
                }
            }
        }
    }

    /**
     * Draws the height-record flash or sprite, as paintTowerPrompt does.
     */
    private void paintHeightPrompt(Graphics graphics) {
        if (heightRecordShown && !towerPromptDone) {
            if (GameEngine.bonusTimerMs > 0) {
                GameEngine.flashEffect.paint(graphics, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
            } else if (!GameEngine.flashTimer.isFinished()) {
                GameEngine.flashTimer.paint(graphics, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
            }
        }
    }

    /**
     * Time-record version, running only after time has run out or the puzzle lives are gone. When
     * the sprite finishes without promptActive, it ends the session with result 0, so a time
     * record holds off the end until its prompt has played.
     */
    private void updateTimePrompt(int delta) {
        if ((timeLeft <= 0 || gameMode == 3 && livesLeft <= 0) && timeRecordShown && !timePromptDone) {
            if (promptActive) {
                GameEngine.flashTimer.advance(delta);
                if (GameEngine.flashTimer.isFinished()) {
                    GameEngine.flashEffect.advance(delta);
                    GameEngine.bonusTimerMs += delta;
                    if (System.currentTimeMillis() - timeRecordTime > 4000L) {
                        GameEngine.resetBonus();
                    }
                } else {
                    GameEngine.flashEffect.resetTo(0);
                    GameEngine.bonusTimerMs = 0;
                }
            } else {
                GameEngine.flashTimer.advance(delta);
                if (GameEngine.flashTimer.isFinished()) {
                    GameEngine.flashTimer.setReversed(false);
                    GameEngine.flashTimer.resetTo(0);
                    timePromptDone = true;
                    if (!gameOver) {
                        result = 0;
                        gameOver = true;
                    }
                }
            }
        }
    }

    /**
     * Draws the time-record flash or sprite, as paintTowerPrompt does.
     */
    private void paintTimePrompt(Graphics graphics) {
        if (!timePromptDone && timeRecordShown) {
            if (GameEngine.bonusTimerMs > 0) {
                GameEngine.flashEffect.paint(graphics, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
            } else if (!GameEngine.flashTimer.isFinished()) {
                GameEngine.flashTimer.paint(graphics, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
            }
        }
    }

    /**
     * Places the best-height marker while the stack is still below the best. overlayY is the
     * ground line on screen minus 52 pixels per block of the best height, plus 26; 52 pixels is
     * one block spacing of 887 world units (887 * 15 / 256 ≈ 52). Example: a best of 3 puts it 130
     * pixels above the ground line.
     */
    public void placeScoreText(Graphics g, int px, int py, int w, int h, int xOff) {
        if (getBestHeight() >= 1 && getBestHeight() > stackSize) {
            if (getBestHeight() >= 1 && (!heightRecordShown || getBestHeight() > stackSize)) {
                hidePanel = false;
                showPanel = true;
                overlayX = px + (15 * -w >> 8);
                overlayY = py - (15 * -h >> 8) - xOff + 26 - getBestHeight() * 52;
            }
        } else {
            hidePanel = true;
            showPanel = false;
        }
    }

    /**
     * Detects new records during play and runs their prompts. Mode 1 checks height and score, mode
     * 2 the number of saved towers, and mode 3 cleared rows. Each record fires at most once per
     * session, and only when a stored best above the mode's threshold exists.
     */
    private void updateRecords(int delta) {
        if (gameMode == 1) {
            if (getBestHeight() > 0) {
                // A height record needs more than one block and a larger stack than the best.
                if (!heightRecordShown && stackSize > getBestHeight() && stackSize > 1) {
                    heightRecordShown = true;
                    heightRecordTime = System.currentTimeMillis();
                    messageType = 6;
                }
                if (!heightRecordShown) {
                    heightSprite.advance(delta);
                }
            }
            // Score records are checked only against a best above 1000.
            if (getBestScore() > 1000) {
                if (!scoreRecordShown && heightScore > getBestScore()) {
                    scoreRecordShown = true;
                    scoreRecordTime = System.currentTimeMillis();
                    messageType = 6;
                }
                if (scoreRecordShown) {
                    updateScorePrompt(delta);
                }
            }
        } else if (gameMode == 2) {
            // Tower records compare saved towers with the best, which must be above 0.
            if (!towerRecordShown && ItemPool.activeCount > getBestTowers() && getBestTowers() > 0) {
                towerRecordShown = true;
                promptActive = true;
                towerRecordTime = System.currentTimeMillis();
                messageType = 6;
            }
        } else if (gameMode == 3 && GameState.puzzleBestRows > 0) {
            if (!heightRecordShown && rowsCleared > GameState.puzzleBestRows && rowsCleared > 1) {
                heightRecordShown = true;
                heightRecordTime = System.currentTimeMillis();
                messageType = 6;
            }
            if (heightRecordShown) {
                updateHeightPrompt(delta);
            }
        }
        // While any record shows, its sprite advances and the blink flips every 500 ms.
        if (heightRecordShown || scoreRecordShown || towerRecordShown) {
            recordSprite.advance(delta);
            blinkElapsed += delta;
            if (blinkElapsed > 500) {
                blinkElapsed = 0;
                blinkOn = !blinkOn;
            }
        }
    }

    /** Draws the finished tower while it slides off screen after a round. */
    public void paintBonus(Graphics g, int px, int py, int rx, int ry) {
        SpritePlayer curSprite = null;
        // X starts at stackOffsetSum plus sway and adds each block's offset. Y starts at the
        // ground and rises 802 world units, about 46 pixels, per block. Indices run from 0 to
        // towerTarget, so every block of the closed tower is drawn.
        int cumulativeH = stackOffsetSum + swayShift;
        int cumulativeV = backdrop.getScrollRange();
        visibleCount = visibleBlockCount;
        for (int idx = 0; idx < towerTarget; idx++) {
            cumulativeH += blockOffsets[idx];
            cumulativeV += 802;
            int pixelLeft = px + (15 * (cumulativeH - rx) >> 8);
            int pixelTop = py - (15 * (cumulativeV - ry) >> 8);
            curSprite = Tower.sprites[blockTypes[idx]][blockColors[idx]];
            // Type-0 sprites are put back to frame 3 before drawing.
            if (blockTypes[idx] == 0) {
                curSprite.resetTo(3);
            }
            curSprite.paint(g, pixelLeft + scrollX, pixelTop);
            // The top five blocks also draw their effects, using slot indices counting down from
            // visibleCount - 1.
            if (idx >= towerTarget - 5) {
                blockFx.drawEffects(g, centerX, centerY, cameraX, cameraY, visibleCount - 1);
                visibleCount--;
            }
        }
        if (phase == phaseSettling) {
            int startX = 0;
            // The tower slides from 0 to minus half the screen width minus 104 pixels, in
            // proportion to dropAnimTicks. Example: on a 240-pixel screen at 350 of 700 ms it is
            // at -112.
            int endX = -((Display.getScreenWidth() >> 1) + 104);
            scrollX = startX + (endX - startX) * dropAnimTicks / dropAnimDuration;
            // Changing phase here makes NoticeBanner.disable run only once.
            if (dropAnimTicks >= dropAnimDuration) {
                phase = phaseLanded;
                NoticeBanner.disable();
            }
        }
    }

    /**
     * The combo counter HUD is drawn only in mode 1.
     */
    public void paintHud(Graphics g) {
        if (gameMode == 1) {
            assistant.draw(g);
        }
    }

    /**
     * Advances the session by delta ms. The order is: touches, timers, camera, records, puzzle
     * scrolling, moving blocks, sway, layout, effects, phase change, clock, end checks, copying
     * into pieces, and finally the end-of-session statistics when result is 0. Returns that
     * result: 0 once the session has ended, otherwise -1.
     */
    public int tick(int delta, int dt) {
        // Queued touches are applied first, so this frame's logic sees them.
        flushTouches();
        elapsedTime += delta;
        hintTimer += delta;
        titleBlinkTimer += delta;
        if (GameEngine.dialogs != null && GameEngine.dialogs.isPanelActive() && towerTitleTime <= 2000) {
            towerTitleTime += delta;
        }
        if (titleBlinkTimer > 700) {
            titleBlinkTimer = 0;
        }
        if (hintTimer > 600) {
            hintTimer = 600;
        }
        if (messageTimer > 0) {
            messageTimer -= delta;
        }
        if (messageDelay > 0) {
            messageDelay -= delta;
        }
        if (scoreFlashTimer > 0) {
            scoreFlashTimer -= delta;
        }
        // The screen anchor is recomputed every frame: the horizontal centre, 17 pixels from the
        // top, plus the shake jitter.
        int w = Display.getScreenWidth();
        Display.getScreenHeight();
        centerX = w >> 1;
        centerY = 17;
        if (shakeAmount > 0) {
            centerX += NumberPrinter.nextRandomBelow(4) - 2;
            centerY += NumberPrinter.nextRandomBelow(4) - 2;
        }
        gameTicks += delta;
        // Records and prompts start only once play has begun; puzzle mode runs them at all times,
        // without the tower prompt.
        if (isDropping) {
            updateRecords(delta);
            updateTowerPrompt(delta);
            updateTimePrompt(delta);
        } else if (gameMode == 3) {
            updateRecords(delta);
            updateTimePrompt(delta);
        }
        // While building, the camera follows targetY. After a tower closes, it glides back with
        // lerpFocus instead, once resumeDelay has run out.
        if (phase != phaseSettling && phase != phaseStopped) {
            followCamera(delta);
        }
        if (phase == phaseSettling || phase == phaseStopped) {
            if (phase == phaseStopped) {
                // The stopped phase zeroes the round counters on every tick.
                dropsThisRound = 0;
                collapses = 0;
                if (resumeDelay <= 0) {
                    lerpFocus(delta);
                } else {
                    resumeDelay -= delta;
                }
            } else {
                lerpFocus(delta);
            }
        }
        if (phase == phaseSettling) {
            dropAnimTicks = Math.min(dropAnimTicks + delta, dropAnimDuration);
        }
        if (perfectFlash) {
            perfectSprite.advance(delta);
        }
        backdrop.getSlot(delta);
        // Outside puzzle mode the rope follows the hooked block. In puzzle mode the band scrolls
        // and the power-ups act, but not while an overlay is up or the game is over.
        if (!puzzleMode) {
            camera.update(activeBlocks[0], delta);
        } else {
            if (!overlayShown && !gameOver) {
                playTime += delta;
                if (rowClearsLeft > 0) {
                    // Misaligned rows in the 52-pixel band just above topLine are aligned for
                    // free, one count per row, with an effect.
                    for (int i = 0; i < stackBlocks.length; i++) {
                        if (stackBlocks[i].screenY < topLine && stackBlocks[i].screenY > topLine - 52
                                && blockOffsets[stackBlocks[i].extra] != 0) {
                            blockOffsets[stackBlocks[i].extra] = 0;
                            rowClearsLeft--;
                            blockFx.spawn(stackBlocks[i].getPosX(), stackBlocks[i].getPosY(), 3, i, 0);
                        }
                    }
                }
                // Rise clears work the same way without an effect, and they also push the camera
                // up by delta * GameConfig.lives.
                if (riseClearsLeft > 0) {
                    cameraY += delta * GameConfig.lives;
                    for (int i = 0; i < stackBlocks.length; i++) {
                        if (stackBlocks[i].screenY < topLine && stackBlocks[i].screenY > topLine - 52
                                && blockOffsets[stackBlocks[i].extra] != 0) {
                            blockOffsets[stackBlocks[i].extra] = 0;
                            riseClearsLeft--;
                        }
                    }
                }
                // During a slow-down, GameConfig.levelCount replaces the current speed for this
                // frame.
                int speed = scrollSpeed;
                if (slowTimer > 0) {
                    slowTimer -= delta;
                    speed = GameConfig.levelCount;
                }
                puzzleTime += delta;
                speedTimer += delta;
                // Example: speed 50 and a 20 ms frame move the camera up 20 * 50 / 100 = 10 world
                // units.
                cameraY += delta * speed / 100;
                targetY = cameraY;
                // After a penalty, savedScrollSpeed holds the earlier speed, and scrolling climbs
                // by scrollStep each GameConfig.bonusScore while below it. Separately, speed rises by
                // scrollStep each GameConfig.maxScore. Both are capped at maxScrollSpeed.
                if (savedScrollSpeed > scrollSpeed && speedTimer > GameConfig.bonusScore) {
                    speedTimer = 0;
                    scrollSpeed += scrollStep;
                    if (scrollSpeed >= maxScrollSpeed) {
                        scrollSpeed = maxScrollSpeed;
                    }
                }
                if (speedTimer > GameConfig.maxScore) {
                    speedTimer = 0;
                    scrollSpeed += scrollStep;
                    if (scrollSpeed >= maxScrollSpeed) {
                        scrollSpeed = maxScrollSpeed;
                    }
                }
            }
            // With no lives left, a new best time first plays the record prompt; otherwise the
            // session ends here.
            if (!gameOver && gameMode == 3 && livesLeft <= 0) {
                StatsScreen2.setStatusText(Display.getText(72));
                if (!timeRecordShown && puzzleTime > GameState.puzzleBestTime && GameState.puzzleBestTime > 0
                        && GameState.puzzleGames > 0) {
                    timeRecordShown = true;
                    promptActive = true;
                    timeRecordTime = System.currentTimeMillis();
                } else if (!timeRecordShown) {
                    endGame(true);
                    result = 0;
                    gameOver = true;
                }
            }
        }
        // Falling blocks are resolved before sway and layout, so the slots show this frame's
        // stack.
        updateFallingBlocks(delta);
        updateSway(delta);
        layoutBlocks();
        updateExtras(delta);
        blockFx.advance(delta);
        particleFx.update(delta);
        assistant.tick(delta);
        if (!comboSeen) {
            comboSeen = ComboCounter.isComboActive();
        } else {
            comboState = ComboCounter.isComboActive();
        }
        // A bonus collected by the drop counter is applied to the top block.
        int bonus = counter.takeBonus();
        if (bonus > 0) {
            applyPoints(bonus, stackSize - 1, true);
        }
        if (challenge != null) {
            challenge.onTick(delta);
        }
        if (missionOverlay != null) {
            missionOverlay.update(delta, activeBlocks[0].getState() == 1);
        }
        for (int i = 0; i < 5; i++) {
            activeBlocks[i].update(delta);
        }
        for (int i = 0; i < Math.min(stackSize, visibleBlockCount); i++) {
            stackBlocks[i].update(delta);
        }
        // Once the gliding camera is back at the ground view, the closed tower starts sliding off:
        // the phase becomes settling, and paintBonus later moves it to landed.
        if (phase == phaseStopped && cameraY <= toWorld(Display.getScreenHeight()) + blockHeight / 2) {
            cameraY = toWorld(Display.getScreenHeight()) + blockHeight / 2;
            targetY = cameraY;
            phase = phaseSettling;
        }
        // Mode 2 and 5 clock. It runs only after the first drop and not while a tower is closing.
        // A time freeze stops it, a slow-down runs it at a quarter (a 40 ms frame takes 10), and
        // otherwise it loses the full delta.
        if (gameMode == 2 || gameMode == 5) {
            if (timeLeft > 0 && isDropping) {
                if (!closing) {
                    if (timeFreezeTimer > 0) {
                        timeFreezeTimer -= delta;
                        if (timeFreezeTimer <= 0) {
                            showBonusHud = false;
                        }
                    } else if (slowTimer > 0) {
                        if (!GameEngine.debugToggleA) {
                            slowTimer -= delta;
                            timeLeft -= delta >> 2;
                        }
                    } else if (!GameEngine.debugToggleA) {
                        timeLeft -= delta;
                    }
                }
                playTime += delta;
                // At zero, the bonus reserve is added once; after that, a new best play time plays
                // the record prompt, and otherwise the session ends.
                if (timeLeft <= 0) {
                    if (bonusTime > 0) {
                        timeLeft += bonusTime;
                        showBonusHud = false;
                        particleFx.add(Display.getScreenWidth() >> 1, 5, Display.getScreenWidth(), 10, 0, 10000);
                        bonusTime = 0;
                    } else {
                        System.out.println(">>>>>>>>>>>>>>111111 Current Play Time: " + playTime + " Prev: " + getBestTime());
                        if (!timeRecordShown && playTime > getBestTime() && getBestTime() > 0 && GameState.timedGames > 1) {
                            System.out.println(">>>>>>>>>>>>>> Current Play Time: " + playTime + " Prev: " + getBestTime());
                            timeRecordShown = true;
                            promptActive = true;
                            timeRecordTime = System.currentTimeMillis();
                        } else if (!timeRecordShown) {
                            result = 0;
                            gameOver = true;
                            endGame(true);
                        }
                    }
                }
            } else if (timeLeft <= 0 && !gameOver) {
                System.out.println("mBonusTime " + bonusTime);
                if (bonusTime > 0) {
                    timeLeft += bonusTime;
                    showBonusHud = false;
                    particleFx.add(Display.getScreenWidth() >> 1, 5, Display.getScreenWidth(), 10, 0, 10000 + bonusTime);
                    bonusTime = 0;
                } else {
                    endGame(true);
                    System.out.println(">>>>>>>>>>>>>>2222222223333333 Current Play Time: " + playTime + " Prev: " + getBestTime());
                    if (!timeRecordShown && playTime > getBestTime() && getBestTime() > 0 && GameState.timedGames > 1) {
                        System.out.println(">>>>>>>>>>>>>>222222222 Current Play Time: " + playTime + " Prev: " + getBestTime());
                        timeRecordShown = true;
                        promptActive = true;
                        timeRecordTime = System.currentTimeMillis();
                    } else if (!timeRecordShown) {
                        result = 0;
                        gameOver = true;
                    }
                }
            }
        }
        // Mode 1 ends when the score budget is used up.
        if (gameMode == 1 && heightScore <= 0 && !gameOver) {
            endGame(true);
            result = 0;
            saveTower();
            StatsScreen2.setStatusText(Display.getText(71));
            gameOver = true;
        } else if (gameMode == 1 && heightScore > 50) {
            lowWarning = false;
        }
        if (gameMode == 2 && timeLeft > 10000) {
            lowWarning = false;
        }
        // A quit request ends the session after saving the current tower.
        if (GameState.quitRequested && !gameOver) {
            result = 0;
            saveTower();
            gameOver = true;
        }
        // Copies the kept slots into pieces for up to six top indices, pairing index stackSize -
        // back with slot min(stackSize, visibleBlockCount) - back. Example: with 8 blocks and 5
        // slots, indices 7 to 3 take slots 4 to 0, and index 2 maps to slot -1 and is skipped.
        if (!puzzleMode && pieces != null && !recordsFrozen) {
            int index = stackSize - 1;
            int back = 1;
            while (index >= Math.max(0, stackSize - 5 - 1)) {
                if (pieces[index] != null && Math.min(stackSize, visibleBlockCount) - back >= 0) {
                    Tower block = stackBlocks[Math.min(stackSize, visibleBlockCount) - back];
                    pieces[index].setWidth(block.getType());
                    pieces[index].setKind(block.getLane());
                    pieces[index].setPosX(block.getPosX());
                    pieces[index].setPosY(block.getPosY());
                    pieces[index].setFlags(block.getState());
                }
                index--;
                back++;
            }
            // The copy stops for good once the tower is stopped or settling.
            if (phase == phaseStopped || phase == phaseSettling) {
                recordsFrozen = true;
            }
        }
        // result is consumed here, so the end-of-session work below runs once per stored 0.
        int outcome = result;
        result = -1;
        if (outcome == 0) {
            // Mode-1 tallies: types 0, 1 and 5 count toward their colour, type 3 counts as
            // special, and other types are ignored.
            if (gameMode == 1) {
                for (int i = 0; i < stackSize; i++) {
                    if (pieces[i] != null) {
                        if (pieces[i].getWidth() != 0 && pieces[i].getWidth() != 1 && pieces[i].getWidth() != 5) {
                            if (pieces[i].getWidth() == 3) {
                                specialCount++;
                            }
                        } else {
                            switch (pieces[i].getKind()) {
                                case 0:
                                    firstColorCount++;
                                    break;
                                case 1:
                                    secondColorCount++;
                                    break;
                                case 2:
                                    thirdColorCount++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // Mode-2 tallies come from every saved tower, or from the current stack when none was
            // saved.
            if (gameMode == 2) {
                if (ItemPool.activeCount > 0) {
                    for (int i = 0; i < ItemPool.activeCount; i++) {
                        for (int k = 0; k < recordStacks[i].getIndex(); k++) {
                            ScoreRecord record = recordStacks[i].getItems()[k];
                            if (record != null
                                    && (record.getWidth() == 0 || record.getWidth() == 1 || record.getWidth() == 5)) {
                                switch (record.getKind()) {
                                    case 0:
                                        firstColorCount++;
                                        break;
                                    case 1:
                                        secondColorCount++;
                                        break;
                                    case 2:
                                        thirdColorCount++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < stackSize; i++) {
                        if (pieces[i] != null && (pieces[i].getWidth() == 0 || pieces[i].getWidth() == 1 || pieces[i].getWidth() == 5)) {
                            switch (pieces[i].getKind()) {
                                case 0:
                                    firstColorCount++;
                                    break;
                                case 1:
                                    secondColorCount++;
                                    break;
                                case 2:
                                    thirdColorCount++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // A strict leader wins. If colour 1 equals the maximum without a strict leader, the
            // result is -1; otherwise the later branches are tried in order, and if none matches,
            // the previous value stays. Example: counts 4, 2, 1, 0 for colours 0, 1, 2 and special
            // give 0, while 3, 3, 1, 0 give -1.
            if (gameMode == 1) {
                if (secondColorCount > firstColorCount && secondColorCount > thirdColorCount && secondColorCount > specialCount) {
                    dominantColor = 1;
                } else if (firstColorCount > secondColorCount && firstColorCount > thirdColorCount && firstColorCount > specialCount) {
                    dominantColor = 0;
                } else if (thirdColorCount > secondColorCount && thirdColorCount > firstColorCount && thirdColorCount > specialCount) {
                    dominantColor = 2;
                } else if (specialCount > secondColorCount && specialCount > firstColorCount && specialCount > thirdColorCount) {
                    dominantColor = 3;
                } else if (secondColorCount >= firstColorCount && secondColorCount >= thirdColorCount && secondColorCount >= specialCount) {
                    dominantColor = -1;
                } else if (secondColorCount >= firstColorCount && secondColorCount >= thirdColorCount && specialCount > secondColorCount) {
                    dominantColor = 3;
                } else if (secondColorCount >= firstColorCount && secondColorCount >= specialCount && thirdColorCount > secondColorCount) {
                    dominantColor = 2;
                } else if (secondColorCount >= thirdColorCount && secondColorCount >= specialCount && firstColorCount > secondColorCount) {
                    dominantColor = 0;
                } else if (firstColorCount >= thirdColorCount && firstColorCount >= specialCount && secondColorCount > firstColorCount) {
                    dominantColor = 1;
                } else if (firstColorCount >= thirdColorCount && secondColorCount > specialCount) {
                    dominantColor = 1;
                } else if (firstColorCount >= thirdColorCount && specialCount > secondColorCount) {
                    dominantColor = 3;
                } else if (secondColorCount >= specialCount && firstColorCount > thirdColorCount) {
                    dominantColor = 0;
                } else if (secondColorCount >= specialCount && thirdColorCount > firstColorCount) {
                    dominantColor = 2;
                }
            }
            // Same scheme over the three colours for mode 2, followed by the end-of-game text.
            if (gameMode == 2) {
                if (secondColorCount > firstColorCount && secondColorCount > thirdColorCount) {
                    dominantTimedColor = 1;
                } else if (firstColorCount > secondColorCount && firstColorCount > thirdColorCount) {
                    dominantTimedColor = 0;
                } else if (thirdColorCount > firstColorCount && thirdColorCount > secondColorCount) {
                    dominantTimedColor = 2;
                } else if (secondColorCount >= firstColorCount && secondColorCount >= thirdColorCount) {
                    dominantTimedColor = -1;
                } else if (secondColorCount >= firstColorCount && thirdColorCount > secondColorCount) {
                    dominantTimedColor = 2;
                } else if (firstColorCount >= thirdColorCount && secondColorCount > firstColorCount) {
                    dominantTimedColor = 1;
                } else if (thirdColorCount >= secondColorCount && firstColorCount > thirdColorCount) {
                    dominantTimedColor = 0;
                }
                StatsScreen2.setStatusText(Display.getText(75));
            }
            // Mode-1 statistics. The final score is heightScore plus 10 per coin: 800 points and
            // 12 coins give 920.
            if (gameMode == 1) {
                GameState.classicGames++;
                if (GameState.classicGames == 1) {
                    GameState.classicFirstHeight = stackSize;
                }
                GameState.classicLastHeight = stackSize;
                GameState.classicLastColor = dominantColor;
                GameState.classicLastStreak = longestStreak;
                if (longestStreak > GameState.classicBestStreak) {
                    GameState.classicBestStreak = longestStreak;
                }
                if (stackSize > GameState.classicBestHeight) {
                    GameState.classicBestHeight = stackSize;
                }
                if (coins > GameState.classicBestCoins) {
                    GameState.classicBestCoins = coins;
                }
                GameState.classicTotalCoins += coins;
                GameState.classicLastScore = heightScore + coins * 10;
                if (heightScore + coins * 10 > GameState.classicBestScore) {
                    GameState.classicBestScore = heightScore + coins * 10;
                }
                if (stackSize != 0 && currentPerfects > GameState.classicBestRun) {
                    GameState.classicBestRun = currentPerfects;
                }
            } else if (gameMode == 2) {
                GameState.timedGames++;
                if (GameState.timedGames == 1) {
                    GameState.timedFirstTowers = ItemPool.activeCount;
                }
                GameState.timedLastTowers = ItemPool.activeCount;
                if (ItemPool.activeCount > GameState.timedBestTowers) {
                    GameState.timedBestTowers = ItemPool.activeCount;
                }
                GameState.timedLastColor = dominantTimedColor;
                if (bonusTimeEarned > GameState.timedBestBonusTime) {
                    GameState.timedBestBonusTime = bonusTimeEarned;
                }
                if (perfectCount > GameState.timedBestPerfects) {
                    GameState.timedBestPerfects = perfectCount;
                }
                if (stepHits > bestStepHits) {
                    bestStepHits = stepHits;
                    stepHits = 0;
                }
                if (bestStepHits > GameState.timedBestChain) {
                    GameState.timedBestChain = bestStepHits;
                }
                if (collapsedBlocks > GameState.timedBestCollapses) {
                    GameState.timedBestCollapses = collapsedBlocks;
                }
                GameState.timedLastTime = playTime;
                if (playTime > GameState.timedBestTime) {
                    GameState.timedBestTime = playTime;
                }
                GameState.timedTotalTowers += completedTowers;
            } else if (gameMode == 3) {
                GameState.puzzleGames++;
                if (GameState.puzzleGames == 1) {
                    GameState.puzzleFirstRows = rowsCleared;
                }
                GameState.puzzleLastRows = rowsCleared;
                if (rowsCleared > GameState.puzzleBestRows) {
                    GameState.puzzleBestRows = rowsCleared;
                }
                if (GameState.puzzleGames == 1) {
                    GameState.puzzleFirstCombos = combos;
                }
                GameState.puzzleLastCombos = combos;
                if (combos > GameState.puzzleBestCombos) {
                    GameState.puzzleBestCombos = combos;
                }
                GameState.puzzleTotalCombos += combos;
                if (GameState.puzzleGames == 1) {
                    GameState.puzzleFirstTime = playTime;
                }
                GameState.puzzleLastTime = playTime;
                if (playTime > GameState.puzzleBestTime) {
                    GameState.puzzleBestTime = playTime;
                }
                StatsScreen2.setStatusText(Display.getText(72));
            }
            // The rope block, drop counter and combo are stopped so nothing moves behind the
            // results.
            activeBlocks[0].setState(0);
            counter.reset();
            assistant.stopCombo();
            // A result above the matching RaceScreen player racer's posY flags a new record; modes
            // other than 1 to 3 always flag one.
            if (gameMode == 1) {
                if (heightScore + coins * 10 > RaceScreen.playerRacerA.posY) {
                    GameEngine.newRecord = true;
                }
            } else if (gameMode == 2) {
                if (ItemPool.activeCount > RaceScreen.playerRacerB.posY && ItemPool.activeCount > 0) {
                    GameEngine.newRecord = true;
                }
            } else if (gameMode == 3) {
                if (rowsCleared > RaceScreen.playerRacerC.posY) {
                    GameEngine.newRecord = true;
                }
            } else {
                GameEngine.newRecord = true;
            }
            // Score caps are pushed ahead of a new result. A score of 5000 over the cap sets it to
            // 8000, a row count over the cap sets it 35 higher, and a tower count above player
            // racer B's sets row 2 to that count plus 3.
            if (heightScore + coins * 10 > GameState.profile.scoreCapRow1) {
                GameState.profile.scoreCapRow1 = heightScore + coins * 10 + 3000;
            }
            if (ItemPool.activeCount > RaceScreen.playerRacerB.posY) {
                GameState.profile.scoreCapRow2 = ItemPool.activeCount + 3;
            }
            if (rowsCleared > GameState.profile.scoreCapRow3) {
                GameState.profile.scoreCapRow3 = rowsCleared + 35;
            }
            // The player racers take the new bests, and the rows are sorted, raced and saved.
            if (heightScore + coins * 10 > RaceScreen.playerRacerA.posY) {
                RaceScreen.playerRacerA.posY = heightScore + coins * 10;
            }
            if (GameEngine.getMode() == 1) {
                GameState.profile.bonusPoints = heightScore + coins * 10;
            }
            if (GameEngine.getMode() == 2) {
                if (ItemPool.activeCount > RaceScreen.playerRacerB.posY) {
                    RaceScreen.playerRacerB.posY = ItemPool.activeCount;
                }
            }
            if (rowsCleared > RaceScreen.playerRacerC.posY) {
                RaceScreen.playerRacerC.posY = rowsCleared;
            }
            if (stackSize > RaceScreen.playerRacerA.level) {
                RaceScreen.playerRacerA.level = stackSize;
            }
            GameState.profile.sortRowByScore(GameState.profile.row1Copy);
            GameState.profile.sortRowByScore(GameState.profile.row2Copy);
            GameState.profile.sortRowByScore(GameState.profile.row3Copy);
            GameState.profile.leaderChanged = false;
            GameState.profile.simulateRace();
            GameState.profile.save();
        }
        return outcome;
    }

    public void onInit() {
    }

    /**
     * Resets the session and sets up the opening for the mode. Mode 1 starts heightScore at 1000
     * or at higher saved bonus points, mode 2 gets 60 s and a 10-block target, and mode 3 fills
     * the puzzle rows. Arrays are reallocated from maxStackSize, the shop item applies, and the
     * rope block is hooked outside puzzle mode. A tick(0, 0) then lays out the first frame before
     * the record flags are cleared and their sprites loaded.
     */
    public void startLevel(int mode, int level, int slot) {
        // Old towers and pieces go first, so nothing from an earlier session is counted.
        clearRecords();
        dropsThisRound = 0;
        collapses = 0;
        puzzleMode = false;
        Tower.setUpdating(false);
        heightLimit = 10000;
        coins = 0;
        centerX = Display.getScreenWidth() >> 1;
        centerY = 17;
        totalDrops = 0;
        backgroundSprite = ImageCache.getResource(65847);
        GameState.inGame = true;
        if (gameMode != 3) {
            GameEngine.queueReward(3);
        }
        resetExtras();
        for (int i = 0; i < 5; i++) {
            activeBlocks[i].setState(0);
        }
        for (int i = 0; i < visibleBlockCount; i++) {
            stackBlocks[i].setState(0);
        }
        gameOver = false;
        phase = phaseReady;
        topX = 0;
        topY = 0;
        scrollX = 0;
        roundFinished = false;
        closing = false;
        perfectCount = 0;
        currentPerfects = 0;
        towerPerfects = 0;
        recordsFrozen = false;
        towerTarget = 0;
        playTime = 0;
        currentHeight = 0;
        wasPerfect = new boolean[maxStackSize];
        stepHits = 0;
        resumeDelay = 300;
        messageType = 0;
        comboStep = 0;
        streak = 0;
        missCount = 0;
        dominantColor = 0;
        bonusTimeEarned = 0;
        completedTowers = 0;
        longestStreak = 0;
        bestStepHits = 0;
        collapsedBlocks = 0;
        dropAnimTicks = 0;
        noComboDrops = 0;
        rowsCleared = 0;
        gameMode = mode;
        livesLeft = 3;
        isDropping = false;
        gameTicks = 0;
        lastDropTick = gameTicks - 100;
        stability = 0;
        comboScore = 0;
        result = -1;
        dropMode = 0;
        stackSize = 0;
        // Only the used part of dropHistory, up to dropIndex, is cleared.
        for (int i = 0; i <= dropIndex; i++) {
            dropHistory[i] = -1;
        }
        dropIndex = 0;
        stackOffsetSum = 0;
        swayShift = 0;
        swayPixel = 0;
        offsetTotal = 0;
        focusIndex = 1;
        dropCount = 0;
        stabilizeTimer = 0;
        dropLevel = 0;
        thirdColorCount = 0;
        secondColorCount = 0;
        firstColorCount = 0;
        specialCount = 0;
        perfectRun = 0;
        // Fresh per-block arrays; addStartBlocks and the puzzle rows write into them later in this
        // method.
        blockOffsets = new int[maxStackSize];
        blockTypes = new int[maxStackSize];
        blockColors = new int[maxStackSize];
        blockFx.clear();
        particleFx.clear();
        // The camera starts at the ground view, and the backdrop and rope are placed from it.
        resetCamera();
        backdrop.setSpeedOffset(cameraY);
        followCamera(0);
        difficulty = level;
        camera.setup(cameraY + blockHeight, difficulty);
        counter.init();
        assistant.reset();
        timeLeft = 0;
        heightScore = 0;
        switch (gameMode) {
            case 1: {
                // The starting score is the saved bonus points when they are at least 1000,
                // otherwise 1000.
                if (GameState.profile.getBonusPoints() >= 1000) {
                    heightScore = GameState.profile.getBonusPoints();
                } else {
                    heightScore = 1000;
                }
                overlayLines[0] = new String[]{Display.getText(88)};
                // Messages are wrapped to two thirds of the screen width.
                overlayLines[0] = ListMenu.wrapText(overlayLines[0][0], GameState.messageFont, 2 * Display.getScreenWidth() / 3);
                overlayLines[1] = new String[]{Display.getText(87)};
                overlayLines[1] = ListMenu.wrapText(overlayLines[1][0], GameState.messageFont, 2 * Display.getScreenWidth() / 3);
                GameProgression save = GameProgression.getInstance();
                int savedLevel = 0;
                if (savedLevel > 0) {
                    for (int i = 0; i < blockOffsets.length; i++) {
                        blockOffsets[i] = save.valueAt(15 + i);
                    }
                    offsetTotal = save.valueAt(13);
                    stackOffsetSum = save.valueAt(14);
                    swayFactor = save.valueAt(2);
                    livesLeft = save.valueAt(10);
                    dropLevel = save.valueAt(11);
                    changeHeight(1);
                    changeHeight(GameConfig.levelThresholds[0][savedLevel - 1] - 1);
                    focusIndex = Math.max(0, Math.min(4, stackSize - 1));
                }
                missionOverlay = new SequenceAnimator(0, backdrop.getScrollRange(), this);
                break;
            }
            case 2:
                towerTarget = 10;
                targetStackHeight = towerTarget;
                roundPenalty = 0;
                overlayLines[0] = new String[]{Display.getText(89)};
                overlayLines[0] = ListMenu.wrapText(overlayLines[0][0], GameState.messageFont, 2 * Display.getScreenWidth() / 3);
                overlayLines[1] = new String[]{Display.getText(90)};
                overlayLines[1] = ListMenu.wrapText(overlayLines[1][0], GameState.messageFont, 2 * Display.getScreenWidth() / 3);
                timeLeft = 60000;
                roundScore = 0;
                missionOverlay = new SequenceAnimator(1, backdrop.getScrollRange(), this);
                break;
            case 3:
                // The puzzle starts with at least 2 rows; with 13 slots it fills 13.
                startPuzzle(Math.max(2, cameraWindow), 0);
                livesLeft = 5;
                overlayLines[0] = new String[]{Display.getText(92)};
                overlayLines[0] = ListMenu.wrapText(overlayLines[0][0], GameState.messageFont, 2 * Display.getScreenWidth() / 3);
                overlayLines[1] = new String[]{Display.getText(90)};
                overlayLines[1] = ListMenu.wrapText(overlayLines[1][0], GameState.messageFont, 2 * Display.getScreenWidth() / 3);
                break;
            default:
                break;
        }
        scoreMultiplier = 1;
        pieces = null;
        if (pieces == null) {
            pieces = new ScoreRecord[maxStackSize];
            for (int i = 0; i < pieces.length; i++) {
                pieces[i] = new ScoreRecord();
            }
        }
        // Runs after pieces exists, because starting blocks write into it.
        applyShopItem();
        recordStacks = null;
        // The tower count starts at 0, so the title reads tower 1.
        ItemPool.activeCount = 0;
        overlayText = Display.getText(247) + " " + (ItemPool.activeCount + 1);
        // Outside puzzle mode the rope block is hooked and given its path before the first frame.
        if (!puzzleMode) {
            activeBlocks[0].setState(1);
            activeBlocks[0].setPathPosition(gameMode, difficulty, targetStackHeight, stackSize, dropLevel, counter.getLevel(), ComboCounter.isComboActive());
            camera.configure(gameMode, difficulty, stackSize, targetStackHeight, blockOffsets);
        }
        tick(0, 0);
        scoreRecordShown = false;
        heightRecordShown = false;
        towerRecordShown = false;
        hidePanel = false;
        showPanel = false;
        towerPromptDone = false;
        scorePromptDone = false;
        timePromptDone = false;
        overlayShown = false;
        timeRecordShown = false;
        recordSprite = ImageCache.getResource(65589);
        heightSprite = ImageCache.getResource(65753);
        titleBlinkTimer = 0;
        towerTitleTime = 0;
    }

    /**
     * Stacks count blocks at once, all in one colour and perfectly aligned, with a type-5 base and
     * type-0 blocks above. Height is added as 1 and then count - 1 because moveFocusY pins the
     * target to the ground view while the stack holds at most one block; the second call then
     * raises targetY by (count - 1) * 887, 3548 for five blocks.
     */
    private void addStartBlocks(int count, int color) {
        changeHeight(1);
        changeHeight(count - 1);
        focusIndex = Math.max(0, Math.min(4, stackSize - 1));
        for (int i = 0; i < stackSize; i++) {
            if (i == 0) {
                blockTypes[i] = 5;
            } else {
                blockTypes[i] = 0;
            }
            blockOffsets[i] = 0;
            blockColors[i] = color;
            pieces[i].setWidth(blockTypes[i]);
            pieces[i].setKind(blockColors[i]);
            pieces[i].setPosX(0);
            // Saved positions rise 802 world units per block above the ground.
            pieces[i].setPosY(backdrop.getScrollRange() + (i + 1) * 802);
        }
        // The camera follow is held back 2000 ms for 5 blocks, 4000 ms for 10 and 2500 ms
        // otherwise, by setting focusStartTick in the future.
        int delay = 2500;
        if (count == 5) {
            delay = 2000;
        }
        if (count == 10) {
            delay = 4000;
        }
        focusStartTick = gameTicks + delay;
    }

    /**
     * Clears every power-up and then applies the single selection from GameScene. Resetting the
     * selection to 0 at the end means an item applies to one session only.
     */
    private void applyShopItem() {
        perfectDropsLeft = 0;
        slowTimer = 0;
        freeDropsLeft = 0;
        scoreMultiplier = 1;
        bonusCoinDrops = 0;
        timeFreezeTimer = 0;
        autoBuild = false;
        showBonusHud = false;
        perfectBoost = false;
        switch (GameScene.selection) {
            case 1:
                perfectDropsLeft = 5;
                showBonusHud = true;
                particleFx.add(Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1, 0, 0, 1, 0);
                break;
            case 2:
                perfectDropsLeft = 10;
                showBonusHud = true;
                perfectBoost = true;
                particleFx.add(Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1, 0, 0, 1, 0);
                break;
            case 3:
                perfectDropsLeft = 14;
                showBonusHud = true;
                perfectBoost = true;
                particleFx.add(Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1, 0, 0, 1, 0);
                break;
            case 4:
                addStartBlocks(5, 2);
                break;
            case 5:
                addStartBlocks(7, 1);
                break;
            case 6:
                addStartBlocks(10, 0);
                break;
            case 7:
                bonusCoinDrops = 3;
                showBonusHud = true;
                break;
            case 8:
                bonusCoinDrops = 5;
                showBonusHud = true;
                break;
            case 9:
                freeDropsLeft = 6;
                showBonusHud = true;
                break;
            case 10:
                freeDropsLeft = 12;
                showBonusHud = true;
                break;
            case 11:
                heightScore += 100;
                break;
            case 12:
                heightScore += 250;
                break;
            case 13:
                heightScore += 500;
                break;
            case 14:
                heightScore += 1000;
                break;
            case 15:
            case 32:
                livesLeft++;
                break;
            case 16:
            case 33:
                livesLeft += 2;
                break;
            case 17:
                scoreMultiplier = 2;
                showBonusHud = true;
                break;
            case 18:
                scoreMultiplier = 4;
                showBonusHud = true;
                break;
            case 20:
                perfectDropsLeft = 6;
                showBonusHud = true;
                particleFx.add(Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1, 0, 0, 1, 0);
                break;
            case 21:
                perfectDropsLeft = 12;
                showBonusHud = true;
                perfectBoost = true;
                particleFx.add(Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1, 0, 0, 1, 0);
                break;
            case 22:
                bonusTime = 6000;
                bonusTimeEarned += 6000;
                showBonusHud = true;
                break;
            case 23:
                bonusTime = 12000;
                bonusTimeEarned += 12000;
                showBonusHud = true;
                break;
            case 24:
                bonusTime = 20000;
                bonusTimeEarned += 20000;
                showBonusHud = true;
                break;
            case 25:
                bonusTime = 30000;
                bonusTimeEarned += 30000;
                showBonusHud = true;
                break;
            case 26:
                addStartBlocks(6, 2);
                break;
            case 27:
                perfectDropsLeft = 10;
                showBonusHud = true;
                perfectBoost = true;
                break;
            case 28:
                autoBuild = true;
                showBonusHud = true;
                break;
            case 30:
                timeFreezeTimer = 6000;
                showBonusHud = true;
                break;
            case 31:
                timeFreezeTimer = 15000;
                showBonusHud = true;
                break;
            case 34:
                riseClearsLeft = 8;
                break;
            case 35:
                rowClearsLeft = 8;
                break;
            case 36:
                slowTimer = 10000;
                break;
            default:
                break;
        }
        GameScene.selection = 0;
    }

    /**
     * Handles the drop input. It is ignored while the time-record prompt is up, and in puzzle mode
     * it shifts the focus row instead. Otherwise the hooked block (state 1, or state 6 when
     * active) is released, unless a tower is stopped or settling; the first release of a session
     * starts play and resets the run counters.
     */
    public void drop() {
        if (timeRecordShown) {
            return;
        }
        dropsThisRound++;
        resetMessage();
        if (puzzleMode) {
            touchedIndex = focusRow;
            touchedBlock = stackBlocks[touchedIndex].extra;
            shiftSelected();
            return;
        }
        if (activeBlocks[0] != null
                && (activeBlocks[0].getState() == 1 || activeBlocks[0].getState() == 6 && activeBlocks[0].isActive())
                && phase != phaseStopped && phase != phaseSettling) {
            if (!isDropping) {
                assistant.setPending(assistant.getFloorLevel());
                missCount = 1;
                streak = 1;
            }
            isDropping = true;
            dropTick = gameTicks;
            activeBlocks[0].setState(2);
            // The release point is lowered by the swing. lift is the rope sprite's frame Y times
            // the sine of the swing, shifted down by 10, in pixels, then converted to world units.
            // Example: a frame Y of -20 and a sine value of 512 give 10 pixels, which is 170 world
            // units.
            int lift = -camera.topSprite.getFrame(0).getY() * NumberPrinter.lookupSine(camera.getSwing()) >> 10;
            int startY = camera.getEndY() - (lift << 8) / 15;
            activeBlocks[0].setRange(startY);
            activeBlocks[0].setAngleTargetFixed(0);
            hookReady = false;
            Tower.lastIndex = -1;
            ropeReleased = true;
            camera.rewind();
        }
    }

    /**
     * Best values are read from RaceScreen on every call, so records are compared against its
     * current leaders.
     */
    public int getBestScore() {
        return RaceScreen.getLeaderScore();
    }

    public int getBestHeight() {
        return RaceScreen.getLeaderWins();
    }

    public int getBestTowers() {
        return RaceScreen.getSecondLeaderScore();
    }

    public int getBestTime() {
        return GameState.timedBestTime;
    }

    /**
     * Moves each falling block by its state. The pass returns at the first block found in state 1
     * or 6 (hooked), 10 (auto placement) or 3 (miss in dropMode 1). States 2 and 5 follow an arc,
     * and state 7 waits for its delay and then becomes a falling 5. After the pass, a landed rope
     * block (state 4) is hooked again once settleDelay has passed and nothing is still falling.
     */
    private void updateFallingBlocks(int delta) {
        boolean falling = false;
        fellOff = false;
        for (int i = 0; i < 5; i++) {
            if (activeBlocks[i] != null) {
                Tower block = activeBlocks[i];
                int state = block.getState();
                if (state == 1 || state == 6) {
                    return;
                }
                if (state == 10) {
                    // Auto placement: the block is recorded as a perfect landing with its type and
                    // lane, an effect spawns, and the stack grows by one.
                    activeBlocks[i].setPosY(activeBlocks[i].getPosY() + (15 * (gameTicks - dropTick) >> 8));
                    blockOffsets[stackSize % maxStackSize] = 0;
                    blockTypes[stackSize % maxStackSize] = activeBlocks[0].getType();
                    blockColors[stackSize % maxStackSize] = activeBlocks[0].getLane();
                    blockFx.spawn(activeBlocks[i].getPosX(), activeBlocks[i].getPosY(), 1, focusIndex + 1, 0);
                    changeHeight(1);
                    dropTick = gameTicks;
                    activeBlocks[i].setState(4);
                    return;
                }
                // After a miss in dropMode 1, the block falls until it nears the rope top, then
                // returns to the rope (state 6) with zero rope length.
                if (state == 3) {
                    activeBlocks[i].setPosY(activeBlocks[i].getPosY() + (15 * (gameTicks - dropTick) >> 8));
                    if (activeBlocks[i].getPosY() >= camera.getTopY() - 512 && dropMode != 2) {
                        activeBlocks[0].setState(6);
                        camera.setRopeLength(0);
                        focusIndex = Math.min(4, stackSize - 1);
                        camera.setCycleIndex(1);
                    }
                    camera.setEnd(activeBlocks[0].getPosX(), activeBlocks[0].getPosY());
                    return;
                }
                if (state == 7) {
                    // A loosened block waits for its delay, then takes the top slot's pose, starts
                    // to fall, and leaves the stack.
                    if (dropTick + fallTimers[i] < gameTicks) {
                        Tower fallen = activeBlocks[i];
                        fallen.setPosition(stackBlocks[topVisible].getPosX(), stackBlocks[topVisible].getPosY());
                        fallen.setState(5);
                        fallen.setRange(fallen.getPosY());
                        fallen.setAngle(stackBlocks[topVisible].getAngle());
                        changeHeight(-1);
                        dropIndex--;
                        if (dropIndex < 0) {
                            dropIndex = 0;
                        }
                    }
                    falling = true;
                } else if (state == 2 || state == 5) {
                    int elapsed = gameTicks - dropTick;
                    int tilt = activeBlocks[i].getAngle();
                    int targetTilt = activeBlocks[i].getAngleTarget();
                    // A falling block turns 1000 per tick toward the sign of its target. A
                    // dropping block eases toward its target angle by elapsed * gap / 5000,
                    // clamped at the target.
                    if (state == 5) {
                        if (targetTilt > 0) {
                            activeBlocks[i].setAngle(tilt + 1000);
                        } else {
                            activeBlocks[i].setAngle(tilt - 1000);
                        }
                    } else if (tilt < targetTilt && tilt != 999) {
                        activeBlocks[i].setAngle(Math.min(targetTilt, tilt + elapsed * (targetTilt - tilt) / 5000));
                    } else if (tilt > targetTilt && tilt != 999) {
                        activeBlocks[i].setAngle(Math.max(targetTilt, tilt - elapsed * (tilt - targetTilt) / 5000));
                    }
                    int gravity = 100;
                    if (dropMode == 1) {
                        gravity = 100;
                    }
                    int previousY = block.getPosY();
                    // Arc height is range + offsetY * elapsed / 887 - elapsed² / 100. Example:
                    // offsetY 50 and 200 ms give 11 - 400, so the block is 389 below where it
                    // started. The fall per tick is capped at 665.
                    block.setPosY(block.getRange() + block.getOffsetY() * elapsed / 887 - elapsed * elapsed / gravity);
                    int maxStep = 665;
                    if (block.getPosY() < previousY - maxStep) {
                        block.setPosY(previousY - maxStep);
                    }
                    // X moves offsetX * delta / 256 per tick.
                    block.setPosX(block.getPosX() + block.getOffsetX() * delta / 256);
                    // More than 1.5 screen heights below the camera, the block is gone. A dropped
                    // block lost this way resets the counters and costs a life, plus 5000 ms in
                    // mode 2.
                    if (block.getPosY() < cameraY - toWorld(Display.getScreenHeight()) * 3 / 2) {
                        block.setState(4);
                        if (state == 2) {
                            counter.reset();
                            assistant.resetCounter2();
                            loseLife(1);
                            fellOff = true;
                            if (gameMode == 2 && timeLeft > 0 && !GameEngine.debugToggleA) {
                                timeLeft -= 5000;
                                blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 9995);
                            }
                        }
                    }
                    // The landing that brings the stack to one below the mode-2 target sets
                    // finishing. The next landing that reaches the target writes the top piece and
                    // closes the tower.
                    if (state == 2 && landBlock()) {
                        if (dropMode == 4) {
                            dropMode = 0;
                        } else if (stackSize == targetStackHeight - 1 && gameMode == 2 && timeLeft > 0 && dropMode != 1) {
                            finishing = true;
                        } else if (finishing && stackSize == targetStackHeight && timeLeft > 0) {
                            int last = stackSize - 1;
                            pieces[last].setWidth(blockTypes[last]);
                            pieces[last].setKind(blockColors[last]);
                            pieces[last].setPosX(activeBlocks[0].getPosX());
                            pieces[last].setPosY(activeBlocks[0].getPosY());
                            finishTower();
                        }
                    }
                    falling = true;
                }
            }
        }
        // The hooked block returns 200 ms after a landing in mode 2 and 400 ms otherwise.
        int settleDelay = gameMode == 2 ? 200 : 400;
        if (activeBlocks[0].getState() == 4 && dropTick < gameTicks - settleDelay && !falling) {
            ropeReleased = false;
            messageType = 0;
            camera.setRopeLength(2720);
            if (dropMode != 2) {
                activeBlocks[0].setState(1);
                activeBlocks[0].setPosX(camera.getEndX());
                activeBlocks[0].setPosY(camera.getEndY());
                activeBlocks[0].setAngleTargetFixed(camera.getSwing());
                activeBlocks[0].setOffset(0, 0);
                activeBlocks[0].setPathPosition(gameMode, difficulty, targetStackHeight, stackSize, dropLevel, counter.getLevel(), ComboCounter.isComboActive());
                dropCount++;
                // Mode 1 ends at the rehook once no lives are left.
                if (gameMode == 1 && livesLeft <= 0 && !gameOver) {
                    endGame(true);
                    result = 0;
                    gameOver = true;
                    saveTower();
                    if (gameMode == 1) {
                        StatsScreen2.setStatusText(Display.getText(72));
                    }
                }
                focusIndex = Math.max(0, Math.min(4, stackSize - 1));
            }
        }
    }

    /**
     * Closes a finished tower. It stops the clock through closing, moves to the stopped phase,
     * picks the final banner, and aims the camera glide at the ground view starting 4000 ms later.
     * Mode-2 towers are saved here.
     */
    private void finishTower() {
        resetMessage();
        closing = true;
        phase = phaseStopped;
        finishing = false;
        roundFinished = true;
        totalDrops += stackSize;
        GameEngine.doneFlags[12] = false;
        GameEngine.markDone(12);
        int run;
        // run reaches stackSize only if every neighbouring pair compared has matching colours.
        // That, or a streak equal to the tower size, requests message 9.
        for (run = 1; run < stackSize && blockColors[run - 1] == blockColors[run]; run++) {
        }
        // Without a full colour run or a streak as long as the target, a matching top pair gives
        // banner 6, and otherwise mode 2 gives 4.
        if (run != stackSize && streak != towerTarget) {
            if (blockColors[stackSize - 2] == blockColors[stackSize - 1]) {
                messageType = 6;
            } else if (gameMode == 2) {
                messageType = 4;
            }
        } else {
            messageType = 9;
        }
        focusStartTick = gameTicks + 4000;
        lastCameraY = cameraY;
        focusElapsed = 0;
        targetY = toWorld(Display.getScreenHeight()) + blockHeight / 2;
        if (gameMode == 2) {
            saveTower();
        }
    }

    /**
     * Copies pieces into the next ItemPool. The pool array is created lazily: mode 1 gets one pool
     * of maxStackSize, and mode 2 grows the array by one pool of towerTarget per tower. The stored
     * limit is the perfect percentage, 7 of 10 giving 70. activeCount advances in mode 1, and in
     * mode 2 unless a quit was requested.
     */
    public void saveTower() {
        if (recordStacks == null) {
            ItemPool.activeCount = 0;
            recordStacks = new ItemPool[1];
            if (gameMode == 1) {
                recordStacks[0] = new ItemPool(maxStackSize);
            } else if (gameMode == 2) {
                recordStacks[ItemPool.activeCount] = new ItemPool(towerTarget);
            }
        }
        if (recordStacks != null) {
            if (gameMode == 1 || gameMode == 2) {
                if (ItemPool.activeCount >= recordStacks.length && gameMode == 2) {
                    recordStacks = grow(recordStacks, 1);
                    recordStacks[ItemPool.activeCount] = new ItemPool(towerTarget);
                }
                for (int i = 0; i < stackSize; i++) {
                    ScoreRecord record = recordStacks[ItemPool.activeCount].getItems()[i];
                    record.setWidth(pieces[i].getWidth());
                    record.setKind(pieces[i].getKind());
                    record.setPosX(pieces[i].getPosX());
                    record.setPosY(pieces[i].getPosY());
                    record.setHeight(pieces[i].getHeight());
                }
                recordStacks[ItemPool.activeCount].setIndex(stackSize);
                if (stackSize > 0) {
                    recordStacks[ItemPool.activeCount].setLimit(towerPerfects * 100 / stackSize);
                }
            }
            if (gameMode == 2 && !GameState.quitRequested || gameMode == 1) {
                ItemPool.activeCount++;
            }
        }
        if (GameState.quitRequested) {
            // Toggling a set flag clears it, so a quit request is consumed here.
            GameState.quitRequested = !GameState.quitRequested;
        }
        towerPerfects = 0;
        perfectBoost = false;
    }

    /**
     * Releases all saved towers and the piece snapshot and zeroes the tower count; startLevel
     * rebuilds them.
     */
    public void clearRecords() {
        if (recordStacks != null) {
            for (int i = 0; i < recordStacks.length; i++) {
                if (recordStacks[i] != null) {
                    recordStacks[i].clear();
                    recordStacks[i] = null;
                }
            }
            recordStacks = null;
        }
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                pieces[i] = null;
            }
            pieces = null;
        }
        ItemPool.activeCount = 0;
    }

    /**
     * Returns a copy of pools with extra empty slots at the end; the caller fills the new slot.
     */
    public final ItemPool[] grow(ItemPool[] pools, int extra) {
        ItemPool[] grown = new ItemPool[pools.length + extra];
        System.arraycopy(pools, 0, grown, 0, pools.length);
        return grown;
    }

    /**
     * Starts the next mode-2 tower after the last one has slid off. Session totals such as time,
     * perfectCount and saved towers are kept, while the stack, camera and per-tower counters are
     * reset. The target grows with the saved towers: after 7 towers it is 10 + 7 + 1 = 18.
     */
    public void resetTower() {
        System.out.println("resetPresentTower ");
        timeLeft += 0 * 1000;
        phase = phaseReady;
        topX = 0;
        topY = 0;
        scrollX = 0;
        roundFinished = false;
        closing = false;
        // The first landing is never counted as perfect, so a tower of target - 1 perfects counts
        // as completed: 9 on a 10-block tower.
        if (currentPerfects == towerTarget - 1) {
            completedTowers++;
        }
        currentPerfects = 0;
        towerPerfects = 0;
        recordsFrozen = false;
        currentHeight = 0;
        wasPerfect = new boolean[maxStackSize];
        stepHits = 0;
        longestStreak = 0;
        resumeDelay = 300;
        messageType = 0;
        comboStep = 0;
        streak = 0;
        missCount = 0;
        noComboDrops = 0;
        // With the tower count at 5 the next target is 10 + 5 + 1 = 16.
        towerTarget = 10 + ItemPool.activeCount + ItemPool.activeCount / 5;
        targetStackHeight = towerTarget;
        overlayText = Display.getText(247) + " " + (ItemPool.activeCount + 1);
        dropAnimTicks = 0;
        coins = 0;
        centerX = Display.getScreenWidth() >> 1;
        centerY = 17;
        GameState.inGame = true;
        if (gameMode != 3) {
            GameEngine.queueReward(3);
        }
        resetExtras();
        for (int i = 0; i < 5; i++) {
            activeBlocks[i].setState(0);
        }
        for (int i = 0; i < visibleBlockCount; i++) {
            stackBlocks[i].setState(0);
        }
        livesLeft = 3;
        gameTicks = 0;
        lastDropTick = gameTicks - 100;
        stability = 0;
        comboScore = 0;
        result = -1;
        dropMode = 0;
        stackSize = 0;
        for (int i = 0; i <= dropIndex; i++) {
            dropHistory[i] = -1;
        }
        dropIndex = 0;
        stackOffsetSum = 0;
        swayShift = 0;
        swayPixel = 0;
        offsetTotal = 0;
        focusIndex = 1;
        dropCount = 0;
        stabilizeTimer = 0;
        dropLevel = 0;
        phase = phaseReady;
        topX = 0;
        topY = 0;
        scrollX = 0;
        specialCount = 0;
        perfectRun = 0;
        blockOffsets = new int[maxStackSize];
        blockTypes = new int[maxStackSize];
        blockColors = new int[maxStackSize];
        blockFx.clear();
        resetCamera();
        backdrop.setSpeedOffset(cameraY);
        followCamera(0);
        camera.setup(cameraY + blockHeight, difficulty);
        counter.init();
        assistant.reset();
        switch (gameMode) {
            case 2:
                roundPenalty = 0;
                roundScore = 0;
                break;
            default:
                break;
        }
        pieces = null;
        if (pieces == null) {
            // The snapshot has 500 entries here, whatever maxStackSize is.
            pieces = new ScoreRecord[500];
            for (int i = 0; i < pieces.length; i++) {
                pieces[i] = new ScoreRecord();
            }
        }
        activeBlocks[0].setState(1);
        activeBlocks[0].setPathPosition(gameMode, difficulty, targetStackHeight, stackSize, dropLevel, counter.getLevel(), ComboCounter.isComboActive());
        camera.configure(gameMode, difficulty, stackSize, targetStackHeight, blockOffsets);
        tick(0, 0);
        titleBlinkTimer = 0;
        towerTitleTime = 0;
        System.gc();
    }

    /** Resolves the landing of the dropped block; returns true when the drop has been handled. */
    private boolean landBlock() {
        // The tip is shown on the sixth drop of a mode-1 round when no combo is running.
        if (gameMode == 1 && dropsThisRound == 6 && !ComboCounter.isComboActive() && !GameEngine.doneFlags[7]) {
            GameEngine.doneFlags[7] = false;
            GameEngine.markDone(7);
        }
        int support;
        // The first block lands only once it is less than 887 above the ground; until then this
        // returns false and the block keeps falling.
        if (stackSize == 0) {
            messageType = 8;
            if (activeBlocks[0].getPosY() - 887 >= backdrop.getScrollRange()) {
                return false;
            }
            support = 1;
        } else {
            support = findSupport();
        }
        // In dropMode 1 the block must meet slot 4; anything else is a miss that costs a life and
        // sends the block back up (state 3).
        if (dropMode == 1 && focusIndex != 4 && support != 4) {
            waitingForBlock = 0;
            activeBlocks[0].setState(3);
            loseLife(1);
            return false;
        }
        if (support != -1) {
            dropTick = gameTicks;
            int offset = activeBlocks[0].getPosX() - stackBlocks[support].getPosX();
            // A forced perfect sets the offset to 0 and uses up one forced drop.
            if (cheatInvincible || perfectDropsLeft > 0) {
                offset = 0;
                perfectDropsLeft--;
                towerPerfects++;
                if (perfectDropsLeft == 0) {
                    showBonusHud = false;
                    particleFx.clear();
                }
            }
            int distance = Math.abs(offset);
            // The first block becomes the base. Its X sets stackOffsetSum and offsetTotal, the
            // screen shakes for 600 ms, and in mode 1 it is charged like any drop without a combo.
            if (stackSize == 0) {
                dropIndex++;
                if (gameMode == 1) {
                    promptActive = true;
                    if (!ComboCounter.isComboActive()) {
                        penaltyApplied = true;
                        if (freeDropsLeft > 0) {
                            freeDropsLeft--;
                            if (freeDropsLeft == 0) {
                                showBonusHud = false;
                            }
                        } else if (!GameEngine.debugToggleA) {
                            heightScore -= 25;
                        }
                    } else {
                        penaltyApplied = false;
                    }
                }
                assistant.onHit(gameMode, dropMode, activeBlocks[0].getLane(), activeBlocks[0].getType(), true);
                lastDropTick = gameTicks;
                setShake(600);
                int landedX = activeBlocks[0].getPosX();
                activeBlocks[0].setState(4);
                activeBlocks[0].setAngle(0);
                stackOffsetSum = landedX;
                offsetTotal = landedX;
                blockTypes[0] = activeBlocks[0].getType();
                blockColors[0] = activeBlocks[0].getLane();
                changeHeight(1);
                return true;
            }
            // Meeting a block below the top slot knocks off everything from that block up.
            // Example: top slot 4 and support 2 lose 3 blocks, thrown to the side opposite the
            // offset's sign.
            if (support != Math.min(4, stackSize - 1)) {
                perfectRun = 0;
                int side = 0;
                if (distance != 0) {
                    side = offset / distance;
                }
                int lost = Math.min(4, stackSize - 1) - support + 1;
                collapse(-side, lost);
                messageType = 7;
                if (noComboDrops < 2) {
                    noComboDrops = 0;
                }
                if (gameMode == 2) {
                    // Mode 2 counts at most 4 lost blocks per collapse.
                    if (lost > 4) {
                        collapsedBlocks += 4;
                    } else {
                        collapsedBlocks += lost;
                    }
                }
                if (gameMode == 2 && timeLeft > 0 && !GameEngine.debugToggleA) {
                    timeLeft -= 5000;
                    blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 9995);
                }
                // Slots above the new height are cleared, and their pieces marked empty with -1.
                for (int slot = stackSize; slot < maxStackSize; slot++) {
                    blockTypes[slot] = 0;
                    blockColors[slot] = 0;
                    if (pieces[slot] != null && slot < pieces.length) {
                        pieces[slot].setKind(-1);
                        pieces[slot].setWidth(-1);
                    }
                }
                counter.reset();
                assistant.resetCounter2();
                activeBlocks[0].setState(5);
                // The dropped block flies off 250 to the side and 50 upward, turning 45 degrees.
                activeBlocks[0].setOffset(side * 250, 50);
                activeBlocks[0].setRange(activeBlocks[0].getPosY());
                activeBlocks[0].setAngleTargetFixed(-side * 45);
                dropTick = gameTicks;
                return true;
            }
            nudgeSway(offset);
            assistant.index = offset;
            // Within ±443, half a block width, the drop counts as landing on top.
            if (offset <= 443 && offset >= -443) {
                // Perfect means closer than gridSizesA for the difficulty.
                boolean perfect = distance < GameConfig.gridSizesA[difficulty];
                wasPerfect[dropIndex] = perfect;
                switch (activeBlocks[0].iconType) {
                    case 7:
                        if (perfect) {
                            comboScore++;
                        }
                        break;
                    case 8:
                        if (perfect) {
                            comboScore += 3;
                        }
                        break;
                    default:
                        break;
                }
                boolean autoPlace = false;
                // Mode-1 scoring: without a combo each drop costs 25, unless free drops remain.
                // With a combo, a perfect landing earns 250 and any other 100, times
                // scoreMultiplier; 250 with a multiplier of 2 gives 500.
                if (gameMode == 1) {
                    promptActive = true;
                    if (!ComboCounter.isComboActive()) {
                        penaltyApplied = true;
                        if (freeDropsLeft > 0) {
                            freeDropsLeft--;
                            if (freeDropsLeft == 0) {
                                showBonusHud = false;
                            }
                        } else if (!GameEngine.debugToggleA) {
                            heightScore -= 25;
                        }
                    } else {
                        penaltyApplied = false;
                        if (perfect) {
                            heightScore += 250 * scoreMultiplier;
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10250);
                            // The perfect sprite is loaded on first use and rewound on every
                            // perfect landing.
                            if (perfectSprite == null) {
                                perfectAnimation = ImageLoader.loadImage(-1, true);
                                perfectSprite = new SpritePlayer(perfectAnimation);
                                perfectSprite.resetTo(0);
                            }
                            perfectSprite.resetTo(0);
                            autoPlace = true;
                        } else {
                            heightScore += 100 * scoreMultiplier;
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10100);
                        }
                    }
                }
                if (missionOverlay != null && missionOverlay.complete()) {
                    applyReward(missionOverlay.getCurrentNote());
                }
                assistant.onHit(gameMode, dropMode, activeBlocks[0].getLane(), activeBlocks[0].getType(), perfect);
                activeBlocks[0].setState(4);
                lastDropTick = gameTicks;
                // A perfect landing is stored with offset 0, snapping the block onto the one
                // below, so its real offset is taken back out of offsetTotal.
                offsetTotal += offset;
                DebugLog.log("ccccc " + (focusIndex + 1));
                if (perfect) {
                    perfectCount++;
                    currentPerfects++;
                    if (perfectDropsLeft == 0 && !perfectBoost) {
                        towerPerfects++;
                    }
                    offsetTotal -= offset;
                    if (stackSize > 0) {
                        if (ComboCounter.isComboActive() && assistant.getTimeLeft() < assistant.getMaxTime()) {
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY(), 3, focusIndex + 1, 0);
                        } else {
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY(), 1, focusIndex + 1, 0);
                        }
                    }
                    perfectRun++;
                    if (gameMode == 2 && timeLeft >= 0 && challenge != null && stackSize + 1 < GameConfig.levelThresholds[1][challenge.getStepIndex()]) {
                    }
                    blockOffsets[stackSize % maxStackSize] = 0;
                    blockTypes[stackSize % maxStackSize] = activeBlocks[0].getType();
                    blockColors[stackSize % maxStackSize] = activeBlocks[0].getLane();
                    if (difficulty == 2) {
                        comboScore += Tower.typeStats[activeBlocks[0].getType()][4];
                    } else {
                        addPoints(Tower.typeStats[activeBlocks[0].getType()][4], stackSize);
                        awardCoins(stackSize, activeBlocks[0].getType(), activeBlocks[0].getLane(), perfect);
                    }
                } else {
                    counter.registerMiss();
                    perfectRun = 0;
                    DebugLog.log("------ " + offset);
                    blockOffsets[stackSize % maxStackSize] = offset;
                    blockTypes[stackSize % maxStackSize] = activeBlocks[0].getType();
                    blockColors[stackSize % maxStackSize] = activeBlocks[0].getLane();
                    // The effect depends on whether the block matches the one below in colour and
                    // type and on whether the combo timer has begun running.
                    if (stackSize >= 1 && blockColors[stackSize] == blockColors[stackSize - 1]
                            && blockTypes[stackSize] == blockTypes[stackSize - 1]) {
                        if (ComboCounter.isComboActive() && assistant.getTimeLeft() < assistant.getMaxTime()) {
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY(), 1, focusIndex + 1, 0);
                        } else {
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY(), 2, focusIndex + 1, 0);
                        }
                    } else {
                        if (ComboCounter.isComboActive() && assistant.getTimeLeft() < assistant.getMaxTime()) {
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY(), 1, focusIndex + 1, 0);
                        } else {
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY(), 0, focusIndex + 1, 0);
                        }
                    }
                    // Quality of an imperfect drop is 3 inside gridSizesB, 2 inside gridSizesC, and
                    // 1 otherwise. Points are base + bonus * quality / 6; a bonus of 12 at quality
                    // 3 adds 6.
                    int quality = 1;
                    if (distance < GameConfig.gridSizesB[difficulty]) {
                        quality = 3;
                    } else if (distance < GameConfig.gridSizesC[difficulty]) {
                        quality = 2;
                    }
                    int baseValue = Tower.typeStats[activeBlocks[0].getType()][3];
                    int bonusValue = Tower.typeStats[activeBlocks[0].getType()][4];
                    if (difficulty == 2) {
                        comboScore += baseValue + bonusValue * quality / 6;
                    } else {
                        addPoints(baseValue + bonusValue * quality / 6, stackSize);
                        awardCoins(stackSize, activeBlocks[0].getType(), activeBlocks[0].getLane(), perfect);
                    }
                }
                // The stack grows only after the arrays hold the new block, so changeHeight sees
                // its offset.
                changeHeight(1);
                // Auto-build applies only while no tower is saved and the stack is more than two
                // short of the target; it switches off once a tower is saved.
                if (autoBuild) {
                    if (stackSize < targetStackHeight - 2 && ItemPool.activeCount < 1) {
                        autoPlace = true;
                    }
                    if (ItemPool.activeCount == 1) {
                        autoBuild = false;
                        showBonusHud = false;
                    }
                }
                // State 10 makes updateFallingBlocks place a further block on the next tick, and
                // the combo and streak step forward for it.
                if (autoPlace) {
                    activeBlocks[0].setState(10);
                    advanceCombo(1);
                    streak++;
                }
                // Mode-2 time bonuses. Two matching colours give 2000 ms if perfect and 1000
                // otherwise. Three in a row, when not locked, give 3000 ms for a perfect landing
                // after a perfect earlier entry and 2000 otherwise; after the first such bonus in
                // a run, 3000 for perfect and 2000 otherwise. A non-matching landing ends the run.
                if (gameMode == 2) {
                    if (stackSize - 1 >= 1 && blockColors[stackSize - 1] == blockColors[stackSize - 2]) {
                        if (stackSize - 1 >= 2 && blockColors[stackSize - 1] == blockColors[stackSize - 3] && !chainLocked) {
                            if (!chainBonus) {
                                if (perfect) {
                                    if (wasPerfect[stackSize - 2]) {
                                        timeLeft += 3000;
                                        bonusTimeEarned += 3000;
                                        blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10003);
                                        chainBonus = true;
                                    } else {
                                        timeLeft += 2000;
                                        bonusTimeEarned += 2000;
                                        blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10002);
                                        chainBonus = true;
                                    }
                                } else {
                                    timeLeft += 2000;
                                    bonusTimeEarned += 2000;
                                    blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10002);
                                    chainBonus = true;
                                }
                            } else if (perfect) {
                                timeLeft += 3000;
                                bonusTimeEarned += 3000;
                                blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10003);
                            } else {
                                timeLeft += 2000;
                                bonusTimeEarned += 2000;
                                blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10002);
                            }
                            stepHits++;
                        } else {
                            if (perfect) {
                                timeLeft += 2000;
                                bonusTimeEarned += 2000;
                                blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10002);
                            } else {
                                timeLeft += 1000;
                                bonusTimeEarned += 1000;
                                blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10001);
                            }
                            stepHits++;
                        }
                    } else {
                        if (perfect) {
                            timeLeft += 0;
                            bonusTimeEarned += 0;
                            blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10000);
                        }
                        if (chainBonus) {
                            chainBonus = false;
                        }
                        if (stepHits > bestStepHits) {
                            bestStepHits = stepHits;
                        }
                        stepHits = 0;
                    }
                    // Finishing the tower on a matching pair adds 10000 ms if perfect and 5000
                    // otherwise.
                    if (stackSize == targetStackHeight && blockColors[stackSize - 1] == blockColors[stackSize - 2]) {
                        if (perfect) {
                            timeLeft += 10000;
                            bonusTimeEarned += 10000;
                            blockFx.spawnFlagged(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10010, true);
                        } else {
                            timeLeft += 5000;
                            bonusTimeEarned += 5000;
                            blockFx.spawnFlagged(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 10005, true);
                        }
                    }
                }
                updateStreak(perfect);
                dropIndex++;
                // In dropMode 1 every landing stops the drop counter and the combo and marks the
                // block as waiting.
                if (dropMode == 1) {
                    counter.reset();
                    assistant.stopCombo();
                    waitingForBlock = 1;
                }
                return true;
            }
            // The block met the top block but more than 443 off centre, so it slides off. Its
            // offset is never 0 here, which makes the side division safe.
            counter.reset();
            assistant.resetCounter2();
            perfectRun = 0;
            messageType = 7;
            if (noComboDrops < 2) {
                noComboDrops = 0;
            }
            if (dropMode == 1) {
                waitingForBlock = 0;
                activeBlocks[0].setState(3);
                loseLife(1);
                return false;
            }
            activeBlocks[0].setState(5);
            // Only the dropped block falls (count -1), to the side of its offset.
            int side = offset / Math.abs(offset);
            collapse(side, -1);
            if (gameMode == 2) {
                collapsedBlocks++;
            }
            if (gameMode == 2 && timeLeft > 0 && !GameEngine.debugToggleA) {
                timeLeft -= 5000;
                blockFx.spawn(stackBlocks[focusIndex + 1].getPosX(), stackBlocks[focusIndex + 1].getPosY() + 443, 4, -1, 9995);
            }
            for (int slot = stackSize; slot < maxStackSize; slot++) {
                blockTypes[slot] = 0;
                blockColors[slot] = 0;
                if (pieces[slot] != null && slot < pieces.length) {
                    pieces[slot].setKind(-1);
                    pieces[slot].setWidth(-1);
                }
            }
            activeBlocks[0].setOffset(side * 250, 50);
            activeBlocks[0].setRange(activeBlocks[0].getPosY());
            activeBlocks[0].setAngleTargetFixed(side * 45);
            dropTick = gameTicks;
        }
        return false;
    }

    /** Returns the index of the lowest stack block the dropped block touches, or -1. */
    private int findSupport() {
        int found = -1;
        int x = activeBlocks[0].getPosX();
        int y = activeBlocks[0].getPosY();
        if (focusIndex == -1) {
            focusIndex = 0;
        }
        // The walk goes down from focusIndex. A slot's top is its Y minus 85, and the block
        // overlaps a slot when it is within 887 of it on both axes. If the block is already below
        // that top, the next slot down is tested instead.
        do {
            Tower block = stackBlocks[focusIndex];
            int top = block.getPosY() - 85;
            if (y < top) {
                focusIndex = Math.max(0, focusIndex - 1);
                block = stackBlocks[focusIndex];
                top = block.getPosY() - 85;
            }
            if (y >= top + 887 || y <= top - 887 || x >= block.getPosX() + 887 || x <= block.getPosX() - 887) {
                return found;
            }
            // The lowest overlapping slot is kept. focusIndex is left where the walk stopped, and
            // the rehook in updateFallingBlocks resets it later.
            found = focusIndex;
            focusIndex--;
        } while (focusIndex >= 0);
        return found;
    }

    /**
     * Grows or shrinks the stack by delta and keeps every value that depends on its size in step:
     * stackOffsetSum, offsetTotal, the visible window, stability, sway amplitude, tips, the rope
     * setup and the camera target.
     */
    private void changeHeight(int delta) {
        // A removed block's offset picks the amount passed to addPoints: -4 inside gridSizesA,
        // down to -1 beyond gridSizesC.
        if (delta < 0) {
            int distance = Math.abs(blockOffsets[(stackSize - 1) % maxStackSize]);
            if (distance < GameConfig.gridSizesA[difficulty]) {
                addPoints(-4, -1);
            } else if (distance < GameConfig.gridSizesB[difficulty]) {
                addPoints(-3, -1);
            } else if (distance < GameConfig.gridSizesC[difficulty]) {
                addPoints(-2, -1);
            } else {
                addPoints(-1, -1);
            }
        }
        // When the stack grows past four blocks, the lowest kept block moves up one, and its
        // offset (firstVisible still holds the old value) joins stackOffsetSum. When shrinking,
        // the offset of the block that re-enters the window is removed below, after firstVisible
        // has been recomputed.
        if (delta > 0 && stackSize > 4) {
            stackOffsetSum += blockOffsets[firstVisible % maxStackSize];
        } else if (delta < 0) {
            offsetTotal -= blockOffsets[(stackSize - 1) % maxStackSize];
        }
        stackSize += delta;
        currentHeight = stackSize;
        // Each tip is shown only while its doneFlags flag is false.
        if (currentHeight == 1 && gameMode == 1 && !GameEngine.doneFlags[4]) {
            GameEngine.doneFlags[4] = false;
            GameEngine.markDone(4);
        }
        if (gameMode == 2 && ItemPool.activeCount < 1 && currentHeight == 2 && !GameEngine.doneFlags[11]) {
            GameEngine.doneFlags[11] = false;
            GameEngine.markDone(11);
        }
        if (gameMode == 3 && !GameEngine.doneFlags[16]) {
            GameEngine.doneFlags[16] = false;
            GameEngine.markDone(16);
        }
        if (gameMode == 2 && ItemPool.activeCount < 1 && currentHeight == 3 && !GameEngine.doneFlags[20]) {
            GameEngine.doneFlags[20] = false;
            GameEngine.markDone(20);
        }
        if (gameMode == 1 && currentHeight == 2 && !GameEngine.doneFlags[6]) {
            GameEngine.doneFlags[6] = false;
            GameEngine.markDone(6);
        }
        if (gameMode == 2 && ItemPool.activeCount < 1 && currentHeight == 6 && !GameEngine.doneFlags[5]) {
            GameEngine.doneFlags[5] = false;
            GameEngine.markDone(5);
        }
        if (challenge != null && challenge.advance(gameMode, stackSize)) {
            if (gameMode == 1) {
                challenge.setParams(livesLeft, dropLevel, 0, swayFactor, stackOffsetSum, offsetTotal, blockOffsets);
            } else if (gameMode == 2) {
            }
        }
        firstVisible = Math.max(0, stackSize - visibleBlockCount);
        topVisible = Math.min(visibleBlockCount - 1, stackSize - 1);
        if (delta < 0) {
            stackOffsetSum -= blockOffsets[firstVisible % maxStackSize];
        }
        // Example: kept offsets 100, 0, 50, 0 and 0 sum to 150 and give 30. At 10 blocks this
        // becomes 10 * 30 / 20 = 15, capped at 100.
        stability = 0;
        for (int i = firstVisible; i < stackSize; i++) {
            stability += Math.abs(blockOffsets[i % maxStackSize]);
        }
        stability /= 5;
        stability = Math.min(stackSize * stability / 20, 100);
        // With a = stackSize / 2 + |offsetTotal| / 20, the amplitude is min(a, stackSize * a / 6).
        // Example: 10 blocks and an offsetTotal of 200 give a = 15 and min(15, 25) = 15, while 3
        // aligned blocks give a = 1 and min(1, 0) = 0.
        swayAmplitude = Math.min(stackSize / 2 + Math.abs(offsetTotal) / 20,
                stackSize * (stackSize / 2 + Math.abs(offsetTotal) / 20) / 6);
        camera.configure(gameMode, difficulty, stackSize, targetStackHeight, blockOffsets);
        // Each block moves the camera target by 887, except in dropMode 1 or 4, in puzzle mode,
        // and on the mode-2 block that completes the tower.
        if (dropMode != 1 && dropMode != 4 && !puzzleMode) {
            if (gameMode == 2) {
                if (stackSize != targetStackHeight) {
                    moveFocusY(delta * 887);
                }
            } else {
                moveFocusY(delta * 887);
            }
        }
    }

    /**
     * Places the top five blocks for the building modes. X is the previous X plus the block's
     * offset plus a lean shift; Y is the previous Y plus 802 plus a lift, starting from the ground
     * plus 887 per block below the window. The top block also wobbles after a landing.
     */
    private void layoutStack() {
        int slot = 0;
        int x = stackOffsetSum + swayShift;
        int first = Math.max(0, stackSize - 5);
        int y = first * 887 + backdrop.getScrollRange();
        if (stackSize == 0) {
            topY = backdrop.getScrollRange();
        }
        int bend = 0;
        for (int i = first; i < stackSize; i++) {
            int offset = blockOffsets[i % maxStackSize];
            stackBlocks[slot].select(blockTypes[i % maxStackSize], blockColors[i % maxStackSize]);
            int accumulated;
            // Each offset adds |stability * offset * swayFactor| to the bend, against the sign of
            // swayFactor, whatever the offset's own sign. Offsets of the sign opposite to
            // swayFactor count in full and the others half; with swayFactor 0 there is no bend.
            if (swayFactor > 0) {
                if (offset < 0) {
                    accumulated = bend + stability * offset * swayFactor;
                } else {
                    accumulated = bend + -(stability * offset * swayFactor) / 2;
                }
            } else if (offset > 0) {
                accumulated = bend + -(stability * offset * swayFactor);
            } else {
                accumulated = bend + stability * offset * swayFactor / 2;
            }
            // The running bend is halved at every level, so a push fades by half per block above
            // it; lean is the bend divided by 30500.
            int halved = accumulated / 2;
            bend = halved;
            int lean = halved / 30500;
            int wobble = 0;
            // The top block wobbles unless it completes a mode-2 tower. Example with offset 360:
            // the wobble is 10 at landing, 20 at 100 ms, 10 again at 500 ms, then eases to 5 at
            // 650 ms and 0 at 800.
            if (i == stackSize - 1 && i != targetStackHeight - 1) {
                int sinceDrop = gameTicks - lastDropTick;
                if (sinceDrop < 100) {
                    wobble = wobble / 8 + offset / 36 + sinceDrop * offset / 3600;
                } else if (sinceDrop < 500) {
                    wobble = wobble / 8 + offset / 36 + (400 - (sinceDrop - 100)) * offset / 14400;
                    lastSwing = wobble;
                } else if (sinceDrop < 800) {
                    wobble = lastSwing - (lastSwing - wobble) * (sinceDrop - 500) / 300;
                }
            }
            // The lean and wobble give a whole shift, which moves the block 11 units sideways per
            // step and lifts it 3 units per step in the direction set by swayFactor's sign.
            // Example: a shift of 2 gives 22 sideways and 6 of lift.
            int tilt = (wobble << 8) + lean;
            int shift = tilt >> 8;
            int lift;
            if (swayFactor > 0) {
                lift = shift * 300 / 100;
            } else {
                lift = -shift * 300 / 100;
            }
            stackBlocks[slot].setAngle(tilt);
            if (stabilizeTimer > 0) {
                stackBlocks[slot].setAngle(0);
            }
            x += offset + shift * 1100 / 100;
            // A frozen tower keeps its last positions; only topX and topY are still read back.
            if (!recordsFrozen) {
                stackBlocks[slot].setState(9);
                stackBlocks[slot].setHighlighted(counter.isActive() && i >= counter.getStartIndex());
                stackBlocks[slot].setPosX(x);
                stackBlocks[slot].setPosY(y + lift + 802);
            }
            topX = x;
            topY = stackBlocks[slot].getPosY();
            y = stackBlocks[slot].getPosY();
            slot++;
        }
    }

    /**
     * Outside puzzle mode this hands over to layoutStack. In puzzle mode it scans the rows against
     * the band, charges lives for misaligned rows that pass bottomLine, feeds in new rows, and
     * lays out the window with 802 spacing.
     */
    private void layoutBlocks() {
        if (!puzzleMode) {
            layoutStack();
            return;
        }
        if (gameOver) {
            return;
        }
        int slot = 0;
        swayShift = 0;
        int x = stackOffsetSum + swayShift;
        int lastPassed = 0;
        if (puzzleMode) {
            if (Tower.updating) {
                // Slots are scanned from the bottom. The first slot past bottomLine that is
                // misaligned and not yet charged costs a life and stops the scan, and the first
                // slot above topLine becomes the focus row.
                for (int i = 0; i < cameraWindow; i++) {
                    if (stackBlocks[i].screenY > bottomLine) {
                        lastPassed = i;
                        int row = stackSize - cameraWindow + i;
                        if (blockOffsets[stackBlocks[i].extra] != 0 && row > lastPenaltyRow) {
                            lastPenaltyRow = row;
                            if (livesLeft > 0 && !GameEngine.debugToggleA) {
                                livesLeft--;
                                if (!GameEngine.doneFlags[18]) {
                                    GameEngine.doneFlags[18] = false;
                                    GameEngine.markDone(18);
                                }
                                savedScrollSpeed = scrollSpeed;
                                // A lost life resets the scroll to GameConfig.initialTime and
                                // remembers the speed it had, so tick can climb back to it.
                                scrollSpeed = GameConfig.initialTime;
                            }
                            break;
                        }
                    } else if (stackBlocks[i].screenY < topLine) {
                        // The focus row is kept between slots 1 and 4.
                        focusRow = i;
                        if (i == 0) {
                            focusRow = 1;
                        }
                        if (i > 4) {
                            focusRow = 4;
                        }
                        break;
                    }
                }
                // While slot 1 is not flipped, a new row is made at the array index of the lowest
                // kept row. Its old offset is first folded into puzzleOffset, so the rows above
                // keep their X.
                if (!stackBlocks[1].flipped) {
                    int newRow = (stackSize - cameraWindow) % maxStackSize;
                    puzzleOffset += blockOffsets[newRow];
                    addPuzzleRow(newRow, 60, 0);
                    rowsCleared++;
                    if (rowsCleared > GameState.puzzleBestRows) {
                        promptActive = true;
                    }
                }
            }
            x = puzzleOffset;
        }
        int swayX = x;
        int first = Math.max(0, stackSize - cameraWindow);
        int y;
        if (puzzleMode) {
            y = first * 802 + backdrop.getScrollRange();
        } else {
            y = first * 887 + backdrop.getScrollRange();
        }
        int bend = 0;
        for (int i = first; i < stackSize; i++) {
            Tower block = stackBlocks[slot];
            int offset = blockOffsets[i % maxStackSize];
            // Blocks in state 11 keep their sprite, row link and state, and are only moved.
            if (block.getState() != 11) {
                if (puzzleMode) {
                    // Misaligned rows show their type and colour, with icon 2 up to the last slot
                    // that passed the band; aligned rows use type 2.
                    if (offset != 0) {
                        block.select(blockTypes[i % maxStackSize], blockColors[i % maxStackSize]);
                        if (slot <= lastPassed) {
                            block.iconType = 2;
                        } else {
                            block.iconType = 0;
                        }
                    } else {
                        block.select(2, blockColors[i % maxStackSize]);
                        block.iconType = 0;
                    }
                } else {
                    block.select(blockTypes[i % maxStackSize], blockColors[i % maxStackSize]);
                }
                block.extra = i % maxStackSize;
            }
            int accumulated;
            // Unlike layoutStack, both offset signs count in full here.
            if (swayFactor > 0) {
                if (offset < 0) {
                    accumulated = bend + stability * offset * swayFactor;
                } else {
                    accumulated = bend + -(stability * offset * swayFactor);
                }
            } else if (offset > 0) {
                accumulated = bend + -(stability * offset * swayFactor);
            } else {
                accumulated = bend + stability * offset * swayFactor;
            }
            int halved = accumulated / 2;
            bend = halved;
            int lean = halved / 30500;
            int wobble = 0;
            if (i == stackSize - 1 && i != targetStackHeight - 1) {
                int sinceDrop = gameTicks - lastDropTick;
                if (sinceDrop < 100) {
                    wobble = wobble / 8 + offset / 36 + sinceDrop * offset / 3600;
                } else if (sinceDrop < 500) {
                    wobble = wobble / 8 + offset / 36 + (400 - (sinceDrop - 100)) * offset / 14400;
                    lastSwing = wobble;
                } else if (sinceDrop < 800) {
                    wobble = lastSwing - (lastSwing - wobble) * (sinceDrop - 500) / 300;
                }
            }
            int tilt = (wobble << 8) + lean;
            int shift = tilt >> 8;
            int lift;
            if (swayFactor > 0) {
                lift = shift * 300 / 100;
            } else {
                lift = -shift * 300 / 100;
            }
            // Rows more than 15 below the top have their tilt and lift scaled by weight / span,
            // reaching 0 ten rows further down. Example: with 40 rows, row 20 gets 6 of 10, that
            // is 60 percent.
            int fadeStart = puzzleMode ? 15 : 15;
            int fadeRange = puzzleMode ? 10 : 10;
            int span = Math.min(stackSize - 1 - fadeStart, fadeRange);
            if (i > stackSize - 1 - fadeStart) {
                block.setAngle(tilt);
            } else {
                int weight = span + i - (stackSize - 1 - fadeStart);
                if (weight > 0) {
                    int scaled = tilt * weight / span;
                    lift = lift * weight / span;
                    block.setAngle(scaled);
                } else {
                    block.setAngle(0);
                    lift = 0;
                }
            }
            if (stabilizeTimer > 0) {
                block.setAngle(0);
            }
            // swayX adds up only the lean shifts, without the offsets, and is handed to setMode; x
            // adds both.
            int step = shift * 1100 / 100;
            if (i > stackSize - 1 - fadeStart) {
                swayX += step;
                block.setMode(swayX);
                x += offset + step;
                block.setPosX(x);
            } else {
                int weight = span + i - (stackSize - 1 - fadeStart);
                if (weight > 0) {
                    x += step * weight / span + offset;
                    swayX += step * weight / span;
                    block.setPosX(x);
                    block.setMode(swayX);
                } else {
                    x += offset;
                    block.setPosX(x);
                    block.setMode(swayX);
                }
            }
            if (block.getState() != 11) {
                block.setState(9);
            }
            block.setHighlighted(counter.isActive() && i >= counter.getStartIndex());
            block.setPosY(y + lift + 802);
            y = block.getPosY();
            slot++;
        }
    }

    /**
     * Advances the stack sway each tick. swayTime wraps at 2560, swayFactor is the sine of
     * swayTime / 10, and swayShift is -(swayFactor * swayAmplitude) / 100; example: 1000 and 15
     * give -150. In dropMode 2 swayOffset only steps toward 0, and a running stabilizeTimer leaves
     * everything unchanged.
     */
    private void updateSway(int delta) {
        if (stabilizeTimer > 0) {
            stabilizeTimer -= delta;
            return;
        }
        swayFactor = 0;
        if (dropMode == 2) {
            if (swayOffset > 0) {
                swayOffset--;
            } else if (swayOffset < 0) {
                swayOffset++;
            }
        } else {
            swayTime = (swayTime + delta) % 2560;
            swayFactor = NumberPrinter.lookupSine(swayTime / 10);
            swayOffset = swayAmplitude * swayFactor >> 16;
        }
        // Stacks of four or fewer blocks do not sway.
        if (stackSize <= 4) {
            swayFactor = 0;
        }
        swayShift = -(swayFactor * swayAmplitude) / 100;
        swayPixel = NumberPrinter.lookupSine(swayOffset) * 144 >> 15;
    }

    /**
     * Counts a collapse and shows its tip once. With a count, up to 4 top blocks move into falling
     * slots 1 to count and leave the stack one by one; a stack of one costs a life instead.
     * Afterwards, and also for count -1, mode 1 shakes off loose blocks and a life is lost, unless
     * the block already fell off.
     */
    private void collapse(int side, int count) {
        collapses++;
        if (gameMode == 1 && !GameEngine.doneFlags[9] && !ComboCounter.isComboActive()) {
            GameEngine.doneFlags[9] = false;
            GameEngine.markDone(9);
        }
        // In mode 2 the tip is marked on the second collapse.
        if (gameMode == 2 && (collapses == 1 || collapses == 2) && !GameEngine.doneFlags[14]) {
            GameEngine.doneFlags[14] = false;
            if (collapses == 2) {
                GameEngine.markDone(14);
            }
        }
        if (count != -1) {
            int top = topVisible;
            if (count > 4) {
                count = 4;
            }
            for (int i = 0; i < count; i++) {
                if (stackSize == 1) {
                    loseLife(1);
                    return;
                }
                Tower falling = activeBlocks[i + 1];
                falling.setAngleTargetFixed(-side * 45);
                // Throws are staggered by slot. For side 1, slot 1 gets 280 sideways and 170 up,
                // slot 4 gets 370 and 80.
                falling.setOffset(side * 400 - (4 - i) * 30, 50 + (4 - i) * 30);
                falling.setState(5);
                Tower source = stackBlocks[top];
                falling.setPosition(source.getPosX(), source.getPosY());
                falling.select(source.getType(), source.getLane());
                falling.setRange(source.getRange());
                falling.setAngle(source.getAngle());
                fallTimers[i + 1] = 0;
                changeHeight(-1);
                dropIndex--;
                if (dropIndex < 0) {
                    dropIndex = 0;
                }
                // The next block comes from one slot lower.
                top--;
            }
            if (!fellOff) {
                if (gameMode == 1) {
                    shakeOff(side);
                }
                loseLife(1);
            }
            return;
        }
        if (gameMode == 1) {
            shakeOff(side);
        }
        loseLife(1);
    }

    /** Knocks off top blocks whose offset to the block below exceeds a doubling threshold. */
    private void shakeOff(int side) {
        int threshold = 50;
        int slot = 1;
        // Works down from the top slot. A block falls when it is more than the threshold off the
        // block below, and the threshold doubles after each: 50, 100, 200, 400. Example: gaps of
        // 120 and then 80 loosen only the top block, because 80 is not above 100.
        for (int i = Math.min(visibleBlockCount - 1, stackSize - 1); i > 0; i--) {
            int gap = stackBlocks[i].getPosX() - stackBlocks[i - 1].getPosX();
            if (Math.abs(gap) <= threshold) {
                break;
            }
            int direction = gap / Math.abs(gap);
            Tower block = activeBlocks[slot];
            block.setAngleTargetFixed(-direction * 45);
            block.setOffset(direction * 400, 50);
            // State 7 keeps the block on the stack until its fallDelays time has passed in
            // updateFallingBlocks.
            block.setState(7);
            block.select(stackBlocks[i].getType(), stackBlocks[i].getLane());
            fallTimers[slot] = fallDelays[slot];
            slot++;
            threshold <<= 1;
        }
    }

    private void nudgeSway(int offset) {
        int push = 0;
        int side = 1;
        if (activeBlocks[0].getOffsetX() != 0) {
            side = activeBlocks[0].getOffsetX() / Math.abs(activeBlocks[0].getOffsetX());
        }
        int factor = 2;
        if (swayTime < 1800) {
            swayTime -= side * push * factor;
        } else {
            swayTime += side * push * factor;
        }
    }

    /**
     * Forwards points without the bonus flag.
     */
    private void addPoints(int points, int index) {
        applyPoints(points, index, false);
    }

    private void applyPoints(int points, int index, boolean bonus) {
    }

    /**
     * Mode-1 coins for a landing. Type 0 gives 1 (2 if perfect), type 3 gives 3 (6 if perfect),
     * other types nothing, and each bonus-coin drop adds 3. It runs before changeHeight(1), so
     * stackSize is still the new block's index when the total is stored in pieces.
     */
    private void awardCoins(int index, int type, int color, boolean perfect) {
        if (gameMode == 2) {
            return;
        }
        if (gameMode == 1) {
            int earned = 0;
            switch (type) {
                case 0:
                    earned = 1;
                    if (perfect) {
                        earned = 2;
                    }
                    break;
                case 3:
                    earned = 3;
                    if (perfect) {
                        earned = 6;
                    }
                    break;
                default:
                    break;
            }
            if (bonusCoinDrops > 0) {
                bonusCoinDrops--;
                earned += 3;
                if (bonusCoinDrops == 0) {
                    showBonusHud = false;
                }
            }
            coins += earned;
            if (type != 3) {
                for (int i = 0; i < earned; i++) {
                    spawnCoin(index, color);
                }
            } else {
                // Type-3 coins cycle through colours 0, 1 and 2.
                for (int i = 0; i < earned; i++) {
                    spawnCoin(index, i % 3);
                }
            }
            pieces[stackSize].setHeight(earned);
        }
    }

    private void spawnCoin(int index, int color) {
    }

    /**
     * Moves the camera toward targetY, arriving 500 ms after focusStartTick. For the last 500 ms
     * it closes the final 887 units: cameraY = targetY - 887 * (500 - elapsed) / 500, so 250 ms in
     * it is 443 short. A future focusStartTick keeps it further back. The rope top follows, except
     * in dropMode 1 or 4.
     */
    private void followCamera(int delta) {
        // The shake time runs down here, so it stops while the camera is gliding in the stopped or
        // settling phase.
        shakeAmount -= delta;
        if (cameraY < targetY) {
            if (focusStartTick == -1) {
                focusStartTick = gameTicks;
            }
            cameraY = Math.min(targetY, targetY + (gameTicks - focusStartTick - 500) * 887 / 500);
            if (dropMode != 1 && dropMode != 4) {
                camera.setTopY(cameraY + blockHeight);
            }
        } else if (cameraY > targetY) {
            if (focusStartTick == -1) {
                focusStartTick = gameTicks;
            }
            cameraY = Math.max(targetY, targetY - (gameTicks - focusStartTick - 500) * 887 / 500);
            if (dropMode != 1 && dropMode != 4) {
                camera.setTopY(cameraY + blockHeight);
            }
        }
    }

    /**
     * Linear glide from lastCameraY to targetY over focusDuration; halfway through, 1000 of 2000
     * ms, the camera is at the midpoint.
     */
    private void lerpFocus(int delta) {
        focusElapsed = Math.min(focusElapsed + delta, focusDuration);
        cameraY = lastCameraY + (targetY - lastCameraY) * focusElapsed / focusDuration;
        if (dropMode != 1 && dropMode != 4) {
            camera.setTopY(cameraY + blockHeight);
        }
    }

    /**
     * True while the camera has not yet reached its target.
     */
    public boolean isCameraMoving() {
        return cameraY != targetY;
    }

    /**
     * Ground view: the camera sits one screen height (in world units) up, plus half a block when
     * the stack is empty. Example: a 320-pixel screen gives 5461.
     */
    private void resetCamera() {
        cameraX = 0;
        cameraY = toWorld(Display.getScreenHeight());
        if (stackSize == 0) {
            cameraY += blockHeight / 2;
        }
        targetY = cameraY;
        shakeAmount = 0;
    }

    /**
     * Restarts the follow move from now and shifts the target by delta; changeHeight passes 887
     * per block added or removed.
     */
    public void moveFocusY(int delta) {
        DebugLog.log("-------moveFocusY(int)");
        focusStartTick = gameTicks;
        // With at most one block, the target is pinned to the ground view unless debugToggleC is
        // set.
        if (stackSize <= 1 && !GameEngine.debugToggleC) {
            targetY = toWorld(Display.getScreenHeight()) + blockHeight / 2;
        } else {
            targetY += delta;
        }
    }

    public void setShake(int shakeAmount) {
        this.shakeAmount = shakeAmount;
    }

    /**
     * Converts pixels to world units: 15 pixels become 256.
     */
    public int toWorld(int pixels) {
        return (pixels << 8) / 15;
    }

    /**
     * Modes 2 and 5 never lose lives here. Elsewhere the screen shakes for 900 ms, and a life and
     * banner 7 follow unless a combo is running; in dropMode 1 the session ends when lives run
     * out.
     */
    private void loseLife(int count) {
        if (gameMode != 5 && gameMode != 2) {
            setShake(900);
            if (gameMode != 2 && !ComboCounter.isComboActive() && !GameEngine.debugToggleA) {
                livesLeft -= count;
                messageType = 7;
            }
            if (dropMode == 1 && livesLeft <= 0) {
                endGame(true);
                result = 0;
                gameOver = true;
            }
        }
    }

    /**
     * Marks the session as ended for GameState.
     */
    public void endGame(boolean finished) {
        GameProgression.getInstance();
        if (getGameMode() == 1) {
        }
        GameState.gameEnded = true;
    }

    public int getStackSize() {
        return stackSize;
    }

    public int getGameMode() {
        return gameMode;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getLives() {
        return livesLeft;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    /**
     * Picks a random reward from the mode's first pattern list. Puzzle mode instead picks 5 row
     * clears, a 10 s slow-down or 7 rise clears.
     */
    public void grantRandomReward() {
        if (gameMode == 1) {
            int pick = NumberPrinter.nextRandom() % SequenceAnimator.patternsA[0].length;
            applyReward(SequenceAnimator.patternsA[0][pick]);
        } else if (gameMode == 2) {
            int pick = NumberPrinter.nextRandom() % SequenceAnimator.patternsB[0].length;
            applyReward(SequenceAnimator.patternsB[0][pick]);
        } else if (gameMode == 3) {
            int pick = NumberPrinter.nextRandom() % 3;
            if (pick == 0) {
                rowClearsLeft = 5;
            } else if (pick == 1) {
                slowTimer = 10000;
            } else {
                riseClearsLeft = 7;
            }
        }
    }

    /**
     * Applies a reward id: 0 to 2 add 500, 1000 or 1500 points; 3 to 5 add 5, 7 or 10 s; 6 gives 5
     * perfect drops; 7 steadies the stack for 7 s; 8 adds a life; 9 slows for 10 s; 10 freezes the
     * clock for 7 s. Popups start at the rope block's screen position.
     */
    public void applyReward(int reward) {
        int sx = centerX + (15 * (activeBlocks[0].getPosX() - cameraX) >> 8);
        int sy = centerY - (15 * (activeBlocks[0].getPosY() - cameraY) >> 8);
        switch (reward) {
            case 0:
                heightScore += 500;
                particleFx.add(sx, sy, 50, 5, 0, 10500);
                break;
            case 1:
                heightScore += 1000;
                particleFx.add(sx, sy, 50, 0, 0, 11000);
                break;
            case 2:
                heightScore += 1500;
                particleFx.add(sx, sy, 50, 0, 0, 11500);
                break;
            case 3:
                timeLeft += 5000;
                particleFx.add(sx, sy, Display.getScreenWidth(), -10, 0, 10005);
                break;
            case 4:
                timeLeft += 7000;
                particleFx.add(sx, sy, Display.getScreenWidth(), -10, 0, 10007);
                break;
            case 5:
                timeLeft += 10000;
                particleFx.add(sx, sy, Display.getScreenWidth(), -10, 0, 10010);
                break;
            case 6:
                perfectDropsLeft = 5;
                particleFx.add(Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1, 0, 0, 1, 0);
                break;
            case 7:
                stabilizeTimer = 7000;
                blockFx.spawn(0, 0, 5, -1, 0);
                break;
            case 8:
                livesLeft++;
                particleFx.add(sx, sy, Display.getScreenWidth(), -10, 0, 20001);
                break;
            case 9:
                slowTimer = 10000;
                blockFx.spawn(0, 0, 5, -1, 1);
                break;
            case 10:
                timeFreezeTimer = 7000;
                blockFx.spawn(0, 0, 5, -1, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the shared sprite tables, the backdrop and the block objects. The tick and paint
     * methods dereference these fields, so they must not run on this instance afterwards.
     */
    public void dispose() {
        Tower.sprites = null;
        Tower.shadow = null;
        Tower.badge = null;
        backdrop.release();
        backdrop = null;
        camera = null;
        for (int i = 0; i < 5; i++) {
            activeBlocks[i] = null;
        }
        activeBlocks = null;
        for (int i = 0; i < visibleBlockCount; i++) {
            stackBlocks[i] = null;
        }
        stackBlocks = null;
        counter = null;
        blockFx = null;
        System.gc();
    }

    private void resetExtras() {
    }

    private void paintBackground(Graphics graphics) {
    }

    private void updateExtras(int delta) {
    }

    /**
     * Turns the hooked block back to type 0, colour 0, and ends an active score multiplier.
     */
    public void cancelBonuses() {
        if (activeBlocks[0].getState() == 1) {
            activeBlocks[0].select(0, 0);
        }
        if (scoreMultiplier > 1) {
            scoreMultiplier = 1;
            showBonusHud = false;
        }
    }

    /** Generates one new puzzle row with a random offset that keeps the total drift within bounds. */
    private void addPuzzleRow(int row, int level, int color) {
        // A row's offset is the direction times nextRandomBelow(3) * 887 / 5; a draw of 2 gives
        // 354.
        offsetTotal = level * 1500 / 100;
        blockOffsets[row] = nextDirection * (NumberPrinter.nextRandomBelow(3) * 887 / 5);
        blockTypes[row] = 0;
        blockColors[row % maxStackSize] = NumberPrinter.nextRandomBelow(3);
        driftTotal += blockOffsets[row];
        // A zero total drift is broken with a small random nudge.
        if (driftTotal == 0) {
            int nudge = NumberPrinter.nextRandomBelow(88);
            blockOffsets[row] += nudge;
            driftTotal += nudge;
        }
        changeHeight(1);
        // A random direction is chosen next; two repeats force the following one the other way,
        // and a drift beyond ±665 forces it back toward the centre.
        if (NumberPrinter.nextRandomBelow(2) == 0) {
            if (nextDirection == 1) {
                sameDirectionRun++;
            } else {
                sameDirectionRun = 0;
            }
            nextDirection = 1;
        } else {
            if (nextDirection == -1) {
                sameDirectionRun++;
            } else {
                sameDirectionRun = 0;
            }
            nextDirection = -1;
        }
        if (sameDirectionRun == 2) {
            nextDirection = -nextDirection;
        }
        if (driftTotal > 665) {
            nextDirection = -1;
            sameDirectionRun = 0;
        }
        if (driftTotal < -665) {
            nextDirection = 1;
            sameDirectionRun = 0;
        }
    }

    /**
     * Generates the first rows with the same random walk as addPuzzleRow. It then aligns rows 0 to
     * 3 so the puzzle starts on a flat base, and puts the focus on the top row.
     */
    private void fillPuzzleRows(int rows, int level, int color) {
        offsetTotal = level * 1500 / 100;
        if (rows > 0) {
            for (int i = 0; i < rows; i++) {
                blockOffsets[i] = nextDirection * (NumberPrinter.nextRandomBelow(3) * 887 / 5);
                blockTypes[i] = 0;
                blockColors[i % maxStackSize] = NumberPrinter.nextRandomBelow(3);
                driftTotal += blockOffsets[i];
                changeHeight(1);
                if (NumberPrinter.nextRandomBelow(2) == 0) {
                    if (nextDirection == 1) {
                        sameDirectionRun++;
                    } else {
                        sameDirectionRun = 0;
                    }
                    nextDirection = 1;
                } else {
                    if (nextDirection == -1) {
                        sameDirectionRun++;
                    } else {
                        sameDirectionRun = 0;
                    }
                    nextDirection = -1;
                }
                if (sameDirectionRun == 2) {
                    nextDirection = -nextDirection;
                }
                if (driftTotal > 665) {
                    nextDirection = -1;
                    sameDirectionRun = 0;
                }
                if (driftTotal < -665) {
                    nextDirection = 1;
                    sameDirectionRun = 0;
                }
            }
            blockTypes[0] = 0;
            blockOffsets[0] = 0;
            blockOffsets[1] = 0;
            blockOffsets[2] = 0;
            blockOffsets[3] = 0;
            focusIndex = Math.max(0, Math.min(cameraWindow - 1, stackSize - 1));
        }
    }

    /**
     * Sets up puzzle mode: speeds from GameConfig, sprites loaded on first use, HUD labels,
     * counters, and the band. bottomLine is 130 pixels above the bottom and topLine 13 above that,
     * 190 and 177 on a 320-pixel screen. Rows are filled last so changeHeight sees puzzleMode set.
     */
    private void startPuzzle(int rows, int color) {
        baseScrollSpeed = GameConfig.startMode;
        maxScrollSpeed = GameConfig.maxTime;
        scrollStep = GameConfig.speed;
        savedScrollSpeed = 0;
        if (leftWallSprite == null) {
            leftWallSprite = ImageCache.getResource(65808);
        }
        if (rightWallSprite == null) {
            rightWallSprite = ImageCache.getResource(65807);
        }
        if (stripSprite == null) {
            stripSprite = ImageCache.getResource(65829);
        }
        if (bannerSprite == null) {
            bannerSprite = ImageCache.getResource(65812);
        }
        if (glowSprite == null) {
            glowSprite = ImageCache.getResource(65813);
        }
        if (leftFlashSprite == null) {
            leftFlashSprite = ImageCache.getResource(65832);
        }
        if (rightFlashSprite == null) {
            rightFlashSprite = ImageCache.getResource(65833);
        }
        hudLabels = new String[3];
        hudLabels[0] = Display.getText(275);
        hudLabels[1] = Display.getText(277);
        hudLabels[2] = Display.getText(279);
        matches = 0;
        rowsCleared = 5;
        puzzleTime = 0;
        combos = 0;
        riseClearsLeft = 0;
        rowClearsLeft = 0;
        scrollSpeed = baseScrollSpeed;
        lastChainRow = 0;
        lastPenaltyRow = 0;
        bottomLine = Display.getScreenHeight() - 104;
        bottomLine = Display.getScreenHeight() - 130;
        topLine = bottomLine - 13;
        touchId = -1;
        touchHeld = false;
        swiping = false;
        touchMoves = 0;
        selectedRow = 1;
        puzzleMode = true;
        fillPuzzleRows(rows, 60, color);
        roundScore = 0;
        stackOffsetSum = 0;
        challenge = null;
    }

    /**
     * Finds the topmost slot containing the point; slot 0 is never picked.
     */
    private boolean pickBlock(int x, int y) {
        for (int i = Math.min(stackSize, visibleBlockCount) - 1; i > 0; i--) {
            if (stackBlocks[i].contains(x, y)) {
                touchedIndex = i;
                touchedBlock = stackBlocks[i].extra;
                return true;
            }
        }
        return false;
    }

    /**
     * Applies every queued touch, three shorts each, then empties the queue.
     */
    private void flushTouches() {
        for (int i = 0; i < pendingTouches; i += 3) {
            short[] queue = pendingTouchQueue;
            handleTouch(queue[i + 0], queue[i + 1], queue[i + 2]);
        }
        pendingTouches = 0;
    }

    /** Shifts the touched puzzle row towards alignment and checks for a same-colour chain above it. */
    private void shiftSelected() {
        // Rows cannot be shifted while a row-clear or rise-clear effect is running.
        if (rowClearsLeft <= 0 && riseClearsLeft <= 0) {
            selectedRow = touchedBlock;
            // A tap moves the row by up to 177 toward 0: offsets beyond ±177 step 177 closer,
            // smaller ones snap to 0, and an aligned row is pushed out by ±177 at random. Example:
            // 300 becomes 123, and 100 becomes 0.
            int limit = 177;
            int shift;
            if (blockOffsets[selectedRow] > limit) {
                shift = limit - blockOffsets[selectedRow];
            } else if (blockOffsets[selectedRow] > 0) {
                shift = -blockOffsets[selectedRow];
            } else if (blockOffsets[selectedRow] < -limit) {
                shift = -limit - blockOffsets[selectedRow];
            } else if (blockOffsets[selectedRow] < 0) {
                shift = -blockOffsets[selectedRow];
            } else if (NumberPrinter.nextRandomBelow(2) == 0) {
                shift = 177;
            } else {
                shift = -177;
            }
            blockOffsets[selectedRow] += shift;
            int below = Math.max(0, touchedIndex - 2);
            int row = stackSize - maxStackSize + below;
            // A row aligned by this tap starts an edge flash on the side the shift came from.
            if (blockOffsets[selectedRow] == 0) {
                flashOffset = 1;
                if (shift < 0) {
                    flashOffset = -1;
                }
            }
            // A chain is counted once per row: lastChainRow holds the top row of the last chain.
            // Starting two slots below the tapped one, but not below slot 0, a chain
            // needs two successive aligned rows
            // matching the colour of the row before them. Colour 0 gives 5 row clears, colour 1 a
            // 10 s slow, and any other colour 7 rise clears.
            if (blockOffsets[selectedRow] == 0 && lastChainRow < row) {
                matches++;
                int firstSlot = stackBlocks[below].extra;
                int color = blockColors[firstSlot];
                int run = 0;
                chainBonus = false;
                for (int i = 1; i < 5; i++) {
                    int slot = stackBlocks[below + i].extra;
                    if (blockOffsets[slot] == 0 && blockColors[slot] == color) {
                        if (++run >= 2) {
                            lastChainRow = stackSize - maxStackSize + below + i;
                            chainBonus = true;
                            break;
                        }
                    } else {
                        color = blockColors[slot];
                        run = 0;
                    }
                }
                // A found chain counts as a combo, and its colour picks the reward.
                if (chainBonus) {
                    combos++;
                    if (gameMode == 3 && !GameEngine.doneFlags[19]) {
                        GameEngine.doneFlags[19] = false;
                        GameEngine.markDone(19);
                    }
                    if (color == 0) {
                        rowClearsLeft = 5;
                        return;
                    }
                    if (color == 1) {
                        slowTimer = 10000;
                        return;
                    }
                    riseClearsLeft = 7;
                }
            }
        }
    }

    /**
     * A press (type 0) starts play, is ignored outside the band, and otherwise shifts the row
     * under it. A move (type 2) records the position while swiping.
     */
    private void handleTouch(int x, int y, int type) {
        touchCenterX = Display.getScreenWidth() >> 1;
        if (type == 0) {
            isDropping = true;
            touchTime = System.currentTimeMillis();
            if (y > bottomLine || y < topLine) {
                return;
            }
            if (pickBlock(x, y)) {
                shiftSelected();
            }
        } else if (type == 2) {
            if (swiping) {
                touchX = x;
                touchY = y;
            }
        }
    }
}
