/*
 * Runs one round of play on a MIDP screen. load prepares the round in phases, update turns elapsed
 * milliseconds into steps of a small state machine, onKey records keypad input, and render draws
 * the scene, HUD, result panel and dialogs. State changes go through the static pendingState,
 * which the next update applies before doing anything else, so each switch costs one call that
 * returns -1. Keys arrive in onKey as the keyHeld and keyPressed bit masks or as pendingKey, and
 * update consumes them in consumePendingKey and handleSoftKeys. Many fields are static, so other
 * classes read and set mode, fonts, dialogs and reward flags directly.
 */
import javax.microedition.lcdui.Graphics;

public class GameEngine {
    /**
     * Bits for keys currently down: '4' is 1, '6' is 2, '2' is 4, '8' is 8 and '5' is 16. onKey
     * sets a bit on press and clears it on release.
     */
    private int keyHeld;
    /**
     * Same bits as keyHeld, but a release does not clear them, so a tap shorter than one step is
     * still seen by handleSoftKeys. Only the consumers and clearInput clear these bits.
     */
    private int keyPressed;
    /**
     * Raw key code waiting for consumePendingKey, or -1 for none. It is set by onKey for event
     * type 3 and by consumeKeyPress from Display.pollKey(1).
     */
    public static int pendingKey = -1;
    /**
     * 0 is the start prompt, 7 waits for the camera and then moves to 1, 4 follows the end of the
     * round, and 6 shows the ranking.
     */
    public int state;
    /**
     * Deferred target for state, with -1 meaning none. A static int starts at 0, so the first
     * update applies state 0 and returns -1.
     */
    public static int pendingState;

    /**
     * Milliseconds gathered across update calls until a step of at least 16 ms can run.
     */
    private int tickAccumulator;
    /**
     * When true, the next update calls onEnterState. Every step sets it again.
     */
    private boolean needsRefresh;

    private GameScreen gameScreen;
    /**
     * Result panel built by showDialog. While it is non-null it takes key input, and isIdle
     * returns false.
     */
    private ComboPanel popup;
    /**
     * Set when showDialog builds a panel. Keys 14 and 1 clear it, but only in state 4.
     */
    private boolean popupShown;

    /**
     * Delay in state 4 before the result panel appears. resetLevel sets it to 1500 ms.
     */
    private int countdownMs;

    /**
     * Reward banner, positioned at 80% of the screen height plus 4 px. Load phase 1 creates it.
     */
    private NoticeBanner overlay;

    /**
     * Message queue shared by the whole game. Load phase 1 creates it, and update, render and
     * onKey call it without a null check.
     */
    public static MessageBox dialogs;

    public static BitmapFont display;
    public static BitmapFont input;
    public static BitmapFont timer;
    public static BitmapFont resources;

    public static SpritePlayer background;

    private int savedState = -1;
    /**
     * Length of the last step in ms, from 16 to 333. The drawing helpers use it to advance sprite
     * animations.
     */
    public static int tickDelta;
    /**
     * Eased world position of the row marker. drawRowCount and drawTrophyBanner both move it, and
     * drawRoundNumber overwrites it.
     */
    private int roundNumberY;
    /**
     * Easing rate in thousandths per step. It grows by tickDelta up to 1000 and drops to 0 once
     * the marker reaches its target.
     */
    private int scrollSpeed;
    public static boolean debugFlag;

    /**
     * Index 0, 1 or 2 of the follow-up intro line that load picked last.
     */
    public static int lastChoice = 0;
    /**
     * Read once when the class loads. render and drawHud ask Display again each frame.
     */
    public static int screenHeight = Display.getScreenHeight();

    public static int screenWidth = Display.getScreenWidth();

    /**
     * When false, key 1 ends the race with result 24 instead of opening the ranking.
     */
    public static boolean canContinue = false;
    public static boolean newRecord;
    private SpritePlayer titleImage;
    private SpritePlayer subtitleImage;
    private SpritePlayer bannerBar;
    private SpritePlayer nameBar;
    private SpritePlayer hudPanel;
    private SpritePlayer lifeIcon;

    private SpritePlayer heartIcon;

    /**
     * Digit sprite. drawTiles shows digit d by selecting frame d.
     */
    public static SpritePlayer numberFont;

    /**
     * Timer digits. drawNumber also uses frame 10 as the separator between minutes and seconds.
     */
    public static SpritePlayer digitImages;
    public static SpritePlayer alertFont;
    private SpritePlayer headerBar;
    private SpritePlayer gauge;
    private SpritePlayer topBar;

    private SpritePlayer markSprite;
    private SpritePlayer digitSpacer;
    private SpritePlayer middleTile;
    private SpritePlayer rightCap;
    private SpritePlayer leftCap;
    private SpritePlayer tailCap;
    public static SpritePlayer bonusSprite;
    private SpritePlayer timerBar;
    private SpritePlayer bonusIcon;

    private SpritePlayer bonusBar;

    public static SpritePlayer flashEffect;
    public static SpritePlayer flashTimer;
    /**
     * Millisecond counter that update wraps to 0 after it exceeds 700. Text and digits that blink
     * draw only while it is under 500.
     */
    private int idleMs = 0;
    private StringBuffer textBuffer = new StringBuffer();
    public static int bonusTimerMs;

    private static String[] digitStrings = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Scratch value: the width of frame 0 of the sprite drawTiles or drawNumber used last.
     */
    int spriteWidth = 0;
    /**
     * GameProgression slot for each of the rewards 0 to 3, read by queueReward.
     */
    public static final int[] digitOffsets = new int[]{7, 5, 8, 6};

    /**
     * One flag per slot 0 to 20. markDone sets a flag so that a slot can queue its reward only
     * once.
     */
    public static boolean[] doneFlags = new boolean[21];
    /**
     * Reward waiting to be shown, or -1. update passes GameConfig.tileIds at this index to the
     * banner.
     */
    public static int pendingReward = -1;
    /**
     * 1, 2 or 3. It selects the intro lines in load and the ranking rows in state 6, and it goes
     * to startLevel together with subMode and rowCount.
     */
    public static int mode;
    public static int subMode;
    public static int rowCount;

    public static String labelText;
    public static String labelText2;
    public static String labelText3;
    public static String labelText4;
    private int unusedCounter;
    public static boolean introShown;
    public static boolean introShownII;
    /**
     * Debug switches toggled by the raw keys '1', '#', '*' and '0' when GameState.debugEnabled is
     * set.
     */
    public static boolean debugOverlayOn;
    public static boolean debugToggleA;
    public static boolean debugToggleB;
    public static boolean debugToggleC;

    /**
     * Stores the four fonts in static fields, so every reader sees the fonts of the engine
     * constructed last.
     */
    public GameEngine(BitmapFont displayFont, BitmapFont inputFont, BitmapFont timerFont, BitmapFont resourcesFont) {
        display = displayFont;
        input = inputFont;
        timer = timerFont;
        resources = resourcesFont;
    }

    /**
     * Always 3. load handles phase 0, phase 1, and any other value as the intro-message step.
     */
    public int getPhase() {
        return 3;
    }

    /**
     * Phases must run in order. Phase 0 needs nothing loaded, phase 1 creates overlay and dialogs,
     * and the later step queues text into dialogs.
     */
    public void load(int phase) {
        if (phase == 0) {
            // Clearing the field first means phase 0 always builds a new GameScreen, and
            // loadImages needs that screen for gameScreen.assistant.
            gameScreen = null;
            if (gameScreen == null)
                gameScreen = new GameScreen();
            loadImages();
            System.out.println("+++++++++++++++++++++++++++++++ GameEngine.java load()");
            resetLevel();
            if (popup != null)
                popup.resetProgress();
        } else if (phase == 1) {
            background = ImageCache.getResource(-1);
            overlay = new NoticeBanner(Display.getScreenHeight() * 80 / 100 + 4);
            dialogs = new MessageBox();
            dialogs.clearQueue();
        } else if (getMode() == 1 || getMode() == 2 || getMode() == 3) {
            if (getMode() == 2) {
                // Modes 2 and 3 share introShownII, so after either mode has shown its intro, both
                // modes go straight to the random lines.
                if (!introShownII) {
                    dialogs.enqueue((new StringBuffer()).append(Display.getText(213)).append(Display.getText(207)).toString(), 0);
                    introShownII = true;
                } else {
                    // lastChoice 0, 1 or 2 selects text 215, 216 or 217.
                    lastChoice = NumberPrinter.nextRandomBelow(3);
                    if (lastChoice == 0)
                        dialogs.enqueue((new StringBuffer()).append(Display.getText(215)).append(Display.getText(207)).toString(), 0);
                    else if (lastChoice == 1)
                        dialogs.enqueue((new StringBuffer()).append(Display.getText(216)).append(Display.getText(207)).toString(), 0);
                    else if (lastChoice == 2)
                        dialogs.enqueue((new StringBuffer()).append(Display.getText(217)).append(Display.getText(207)).toString(), 0);
                }
            } else if (getMode() == 1) {
                // In mode 1 the intro lines appear only while GameProgression slot 1 reads 0.
                // restartGame clears that slot.
                if (getMode() == 1 && GameProgression.getInstance().valueAt(1) == 0) {
                    if (!introShown) {
                        dialogs.enqueue((new StringBuffer()).append(Display.getText(208)).append(Display.getText(207)).toString(), 0);
                        introShown = true;
                    } else {
                        lastChoice = NumberPrinter.nextRandomBelow(3);
                        System.out.println("GameEngine.loadvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
                        if (lastChoice == 0)
                            dialogs.enqueue((new StringBuffer()).append(Display.getText(210)).append(Display.getText(207)).toString(), 0);
                        else if (lastChoice == 1)
                            dialogs.enqueue((new StringBuffer()).append(Display.getText(211)).append(Display.getText(207)).toString(), 0);
                        else if (lastChoice == 2)
                            dialogs.enqueue((new StringBuffer()).append(Display.getText(212)).append(Display.getText(207)).toString(), 0);
                    }
                }
            } else if (getMode() == 3) {
                System.out.println("GAME_MODE_RENOVATION");
                if (!introShownII) {
                    dialogs.enqueue((new StringBuffer()).append(Display.getText(218)).append(Display.getText(207)).toString(), 0);
                    introShownII = true;
                } else {
                    lastChoice = NumberPrinter.nextRandomBelow(3);
                    if (lastChoice == 0)
                        dialogs.enqueue((new StringBuffer()).append(Display.getText(220)).append(Display.getText(207)).toString(), 0);
                    else if (lastChoice == 1)
                        dialogs.enqueue((new StringBuffer()).append(Display.getText(221)).append(Display.getText(207)).toString(), 0);
                    else if (lastChoice == 2)
                        dialogs.enqueue((new StringBuffer()).append(Display.getText(222)).append(Display.getText(207)).toString(), 0);

                }

            }
        }
        // Asks the VM to collect after each phase, since each phase allocates sprites and strings.
        System.gc();
    }

    /**
     * Exact negation of isBusy: false while a result panel exists or a dialog panel is active.
     */
    public boolean isIdle() {
        if (popup != null || dialogs != null && dialogs.isPanelActive())
            return false;
        return true;
    }

    /**
     * Puts the round back in state 0 with a new level from gameScreen.startLevel. gameScreen must
     * already exist.
     */
    public void resetLevel() {
        state = 0;
        needsRefresh = true;
        popupShown = false;
        // overlay is still null during the first phase 0, because load phase 1 creates it.
        if (overlay != null)
            NoticeBanner.disable();

        gameScreen.startLevel(mode, subMode, rowCount);
        // Gives state 4 its 1500 ms pause before the result panel.
        countdownMs = 1500;
        canContinue = false;
        popup = null;
        clearTemp();
        onStart();
        System.gc();
    }

    /**
     * Clears progression slot 1 (which gates the mode 1 intro), flags a quit for GameState, and
     * starts a fresh level in state 0.
     */
    public void restartGame() {
        GameProgression.getInstance().clearSlot(1);
        GameState.quitRequested = true;
        state = 0;
        System.out.println("+++++++++++++++++++++++++++++++ GameEngine.java resetQuitGame()");
        resetLevel();
    }

    public static void setPendingState(int i) {
        pendingState = i;
    }

    /**
     * pendingState -1 means nothing is pending. Entering state 6 starts the ranking (the profile) and drops any
     * result panel. Input is cleared so keys pressed before the switch do not carry over.
     */
    private void applyPendingState() {
        switch (pendingState) {

            case 6:
                GameState.profile.enterRace();
                popup = null;
                break;
        }
        state = pendingState;
        pendingState = -1;
        // Any state other than 0 marks input as received for GameState.
        if (state != 0)
            GameState.inputReceived = true;
        clearInput();
        needsRefresh = true;
    }

    /**
     * i is the elapsed milliseconds, and link goes to onLink when the round ends. The result is -1
     * in normal play. Keys 9 and 13 give 1 and 23, key 1 without canContinue gives 24, and in
     * state 6 the ranking can also return 24.
     */
    public int update(int i, Link link) {
        beforeUpdate(i);
        // A pending switch uses up the whole call, so nothing else runs until the next update.
        if (pendingState != -1) {
            applyPendingState();
            return -1;
        }
        if (needsRefresh) {
            onEnterState();
            needsRefresh = false;
        }
        if (debugFlag) {
        }
        // Pending keys are handled before any time is counted, so they act even on calls that add
        // less than 16 ms.
        if (pendingKey != -1) {
            int j = consumePendingKey();
            if (j != -1)
                return j;
        }

        // Example: two calls of 10 ms each. The first stores 10 and returns -1, and the second
        // reaches 20 and runs one 20 ms step. A 500 ms stall is capped at 333, so no single step
        // moves the game further than that.
        tickAccumulator += i;
        if (tickAccumulator < 16)
            return -1;
        if (tickAccumulator > 333)
            tickAccumulator = 333;

        tickDelta = tickAccumulator;
        tickAccumulator = 0;
        needsRefresh = true;
        handleSoftKeys();

        // Each wrap of idleMs also clears GameScreen.penaltyApplied, so the alert font shows a
        // penalty for at most about 700 ms.
        idleMs += tickDelta;
        if (idleMs > 700) {
            idleMs = 0;
            GameScreen.penaltyApplied = false;
        }
        // The start prompt only passes input to Display. handleSoftKeys has already run by this
        // point, so '5' can start the round.
        if (state == 0) {
            Display.processInput();
            return -1;
        }
        // State 7 holds until the camera stops, then moves to state 1 on the next call.
        if (state == 7 && !gameScreen.isCameraMoving())
            setPendingState(1);

        // The heart animates only in game mode 1 with exactly one life left.
        if (GameScreen.gameMode == 1 && gameScreen.getLives() == 1)
            heartIcon.advance(tickDelta);


        if (GameScreen.phase == GameScreen.phaseLanded)
            gameScreen.resetTower();

        // A reward banner waits until no result panel is open and the dialog queue is empty.
        // Reward 3 uses banner style 1, and all others use style 0.
        if (pendingReward != -1 && popup == null && dialogs.isQueueEmpty()) {
            if (pendingReward == 3)
                overlay.show(GameConfig.tileIds[pendingReward], 1);
            else
                overlay.show(GameConfig.tileIds[pendingReward], 0);

            pendingReward = -1;
        }
        // The playfield runs only while no dialog panel is active, so dialogs pause play. A tick
        // result of 0 ends the round: state 4 is queued, then onLink and endGame run.
        if ((dialogs == null || !dialogs.isPanelActive()) && gameScreen.tick(tickDelta, state) == 0) {
            setPendingState(4);
            onLink(link);
            gameScreen.endGame(true);
        }
        // Example with 333 ms steps: countdownMs goes 1167, 834, 501, 168, -165, and the sixth
        // step shows the panel. showDialog returns early once the panel exists, so calling it
        // every step creates only one.
        if (state == 4) {
            if (countdownMs <= 0)
                showDialog();
            else
                countdownMs -= tickDelta;
        }
        updateCountdown(tickDelta);
        overlay.tick(tickDelta);
        dialogs.update(tickDelta);
        // The panel closes itself when its update returns true.
        if (popup != null && popup.update(tickDelta)) {
            popup = null;
        }
        // The ranking reads the row arrays at getMode() - 1, so mode must be 1 to 3 in state 6.
        if (state == 6) {
            int k = GameState.profile.tick(tickDelta, GameState.profile.gridRows[getMode() - 1], GameState.profile.rowCopies[getMode() - 1], -1);
            if (k == 24)
                return k;
        }
        return -1;
    }

    public void render(Graphics g) {

        int screenW = Display.getScreenWidth();

        int screenH = Display.getScreenHeight();
        // The start prompt shows the backdrop and text 207, centred 30 px above the bottom edge.
        // Because of the idleMs test it blinks, visible about 500 of every 700 ms.
        if (state == 0) {
            GameState.drawBackdrop(g, 100, 2);
            if (idleMs < 500) {
                GameState.font.drawString(g, Display.getText(207), Display.getScreenWidth() >> 1, Display.getScreenHeight() - 30, 1 | 0x10);
            }
        } else {
            if (state == 7)
                gameScreen.paintScene(g);
            else
                gameScreen.paintOverlay(g);
            drawHud(g);
            gameScreen.paintHud(g);
            gameScreen.paintBanner(g);
        }

        // The panel is drawn over a dimmed backdrop that follows its progress. Without a panel,
        // the full clip is restored because the gauge drawing narrows it.
        if (popup != null) {
            GameState.drawPanel(0, popup.getProgress(), 900, g);
            popup.draw(g);
        } else if (state != 0 && state != 6)
            g.setClip(0, 0, screenW, screenH);

        // The reward banner is hidden while a combo item is active. Dialogs, the ranking and captions
        // are drawn later so they stay on top.
        if (!ComboCounter.isComboActive())
            overlay.paint(g);
        // Dialogs, the ranking and captions are drawn last in that order, so captions sit on top
        // of everything.
        dialogs.paint(g, true);
        if (state == 6)
            GameState.profile.paintResults(g, 0, 0, 0, 0, GameState.profile.gridRows[getMode() - 1], -1);
        unusedCounter++;
        postRender(g);
        Caption.paint(g);
    }

    /**
     * Clears input and refreshes before closing, so keys held at the moment of the pause do not
     * stay set.
     */
    public void onPause() {
        clearInput();
        needsRefresh = true;
        GameMidlet.getCurrent().close();
    }

    /**
     * Deferred, like every other state change: the next update switches to the start prompt.
     */
    public void returnToTitle() {


        needsRefresh = true;
        setPendingState(0);
    }

    private void clearInput() {
        pendingKey = -1;
        keyHeld = 0;
        keyPressed = 0;
    }

    /**
     * Skipped while a dialog panel is active, so the dialog keeps its own commands. In state 1,
     * command 9 is set again on each refresh.
     */
    private void onEnterState() {
        if (dialogs.isPanelActive())
            return;
        switch (state) {
            case 1:
                Display.clearCommands();
                Display.showCommand(9, 0);
                break;


        }
    }

    /**
     * Acts on the bit masks once per step. In state 0, '5' starts the round: mode 3 goes straight
     * to state 1, and other modes go to state 7 and wait for the camera first.
     */
    private void handleSoftKeys() {
        if (state == 0) {
            if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                // Both masks are cleared, so holding '5' does not start the round again on the
                // next step.
                keyPressed = 0;
                keyHeld = 0;
                keyPressed &= -17;
                if (mode == 3)
                    setPendingState(1);
                else
                    setPendingState(7);
                return;
            }
        } else if (((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) && MessageBox.dirty && !debugToggleC) {
            keyPressed = 0;
            keyHeld = 0;
            keyPressed &= -17;
            gameScreen.drop();
            if (gameScreen.timeRecordShown || gameScreen.heightRecordShown || gameScreen.towerRecordShown)
                resetBonus();
        }
        // Debug free camera: '8' moves the focus by -887 and '2' by +887. Only keyPressed is
        // cleared, so a held key keeps moving the focus every step.
        if (GameState.debugEnabled && debugToggleC) {
            if ((keyHeld & 8) != 0 || (keyPressed & 8) != 0) {
                keyPressed &= -9;
                gameScreen.moveFocusY(-887);
            }
            if ((keyHeld & 4) != 0 || (keyPressed & 4) != 0) {
                keyPressed &= -5;
                gameScreen.moveFocusY(887);
            }
        }
    }

    /**
     * Returns true for any press that maps to '5' (key code 53), and false for every other key and
     * for releases. If Display.pollKey(1) gives a key, that key becomes pendingKey.
     */
    private boolean consumeKeyPress(int i, int j) {
        if (j == 0 && Display.mapKey(i) == 53) {
            if (Display.pollKey(1) != -1) {
                pendingKey = Display.pollKey(1);
            }
            return true;
        }
        return false;
    }

    /**
     * i is the raw key code and j the event: 0 is a press, 1 a release, and 3 stores the key in
     * pendingKey. Active dialogs, state 7 and an open panel each stop the key before it reaches
     * the direction masks.
     */
    public void onKey(int i, int j) {
        if (state == 0)
            GameState.inputReceived = true;
        if (state == 6)
            GameState.profile.handleKey(i, j);
        // '5' closes the reward banner once its phase has started and its after flag is 1.
        if (overlay.getPhase() >= 0 && overlay.getAfterFlag() == 1 && Display.mapKey(i) == 53) {
            overlay.hide();

        }
        if (j == 3)
            pendingKey = i;
        if (dialogs.isPanelActive()) {
            consumeKeyPress(i, j);
            dialogs.handleKey(i, j);
            return;
        }
        if (state == 7)
            return;

        if (popup != null) {

            // While the panel is open, '5' closes it only if pollKey produced a key. Every other
            // key goes to the panel.
            if (consumeKeyPress(i, j)) {
                if (pendingKey != -1) {
                    popup.close();
                }
                return;
            }
            popup.handleKey(i, j);
            return;
        }
        // mapKey returns the character codes '2', '6', '8', '4' and '5'. Any other key leaves l at
        // 0, so the masks do not change.
        if (j == 0 || j == 1) {
            int k = Display.mapKey(i);
            int l = 0;
            switch (k) {
                case 50: // '2'
                    l = 4;
                    break;
                case 54: // '6'
                    l = 2;
                    break;
                case 56: // '8'
                    l = 8;
                    break;
                case 52: // '4'
                    l = 1;
                    break;
                case 53: // '5'
                    l = 16;
                    break;
            }
            if (j == 0) {
                keyHeld |= l;
                keyPressed |= l;
            } else {
                keyHeld &= ~l;
            }
            // The debug keys use the raw code i rather than the mapped key.
            if (j == 0 && GameState.debugEnabled)
                switch (i) {
                    case 49: // '1'
                        debugOverlayOn = !debugOverlayOn;
                        break;

                    case 35: // '#'
                        debugToggleA = !debugToggleA;
                        break;

                    case 48: // '0'
                        debugToggleC = !debugToggleC;
                        break;

                    // Mode 1 only. Switching on fills the combo meter to gaugeH and marks the
                    // combo active, and switching off stops it through the assistant.
                    case 42: // '*'
                        if (getMode() == 1) {
                            debugToggleB = !debugToggleB;
                            if (debugToggleB) {
                                ComboCounter.comboActive = true;
                                ComboCounter.meter = ComboCounter.gaugeH;
                            } else {
                                gameScreen.assistant.stopCombo();
                            }
                        }
                        break;

                    case 51: // '3'
                        gameScreen.grantRandomReward();
                        break;
                }
        }
    }

    /**
     * Runs before any time is counted. With a dialog panel active, the key goes to the dialog
     * together with keyHeld and nothing else happens.
     */
    private int consumePendingKey() {

        if (dialogs.isPanelActive()) {
            dialogs.onKeyPressed(pendingKey, keyHeld);
            clearInput();
            return -1;
        }
        int i = pendingKey;
        clearInput();

        if (i == 9)
            return 1;
        if (i == 13)
            return 23;

        // Queues state 1 and resets the level. resetLevel sets state 0 at once, and the queued 1
        // replaces it on the next update.
        if (i == 23) {
            setPendingState(1);
            resetLevel();
        } else if (i == 1 || pendingKey == 1) {
            if (GameScreen.gameMode == 1) {
            }
            if (!canContinue) {
                RaceScreen.raceActive = false;
                return 24;
            }
            RaceScreen.raceActive = true;
            setPendingState(6);
        } else if (i == 14) {
            {
                GameState.inputReceived = true;
            }
            if (state == 4 && popupShown) {
                popupShown = false;
            }
        } else if (i == 1) {
            {
                GameState.inputReceived = true;
            }
            if (state == 4 && popupShown) {
                popupShown = false;
            }
        }
        return -1;
    }

    /**
     * Fetches each sprite by resource id from ImageCache. nameBar is built as its own SpritePlayer
     * instead of being fetched. gameScreen must already exist because assistant.init is called on
     * it.
     */
    private void loadImages() {
        { subtitleImage = ImageCache.getResource(-1); }
        { titleImage = ImageCache.getResource(-1); }
        gameScreen.assistant.init();
        { bannerBar = ImageCache.getResource(0x10018); }
        { lifeIcon = ImageCache.getResource(65687); }
        { heartIcon = ImageCache.getResource(65742); }
        { digitImages = ImageCache.getResource(65709); }
        { numberFont = ImageCache.getResource(65743); }

        { alertFont = ImageCache.getResource(65708); }
        { hudPanel = ImageCache.getResource(65691); }
        { nameBar = new SpritePlayer(65690); }
        { headerBar = ImageCache.getResource(65692); }
        { gauge = ImageCache.getResource(65689); }
        { topBar = ImageCache.getResource(65747); }
        { markSprite = ImageCache.getResource(65756); }

        { digitSpacer = ImageCache.getResource(65764); }
        { middleTile = ImageCache.getResource(65762); }
        { rightCap = ImageCache.getResource(65763); }
        { leftCap = ImageCache.getResource(65820); }
        { tailCap = ImageCache.getResource(65821); }
        { bonusSprite = ImageCache.getResource(65779); }
        { timerBar = ImageCache.getResource(65759); }
        { bonusIcon = ImageCache.getResource(65790); }
        { bonusBar = ImageCache.getResource(65827); }
        { flashEffect = ImageCache.getResource(65789); }
        { flashTimer = ImageCache.getResource(65788); }
    }

    /**
     * Draws the HUD by game mode. Mode 2 shows the tower gauge, a timer and a count, mode 3 shows
     * the round number and puzzle time, and mode 1 shows the row marker and height score. The
     * lives counter is drawn last.
     */
    private void drawHud(Graphics g) {
        int screenW = Display.getScreenWidth();

        int k = Display.getScreenHeight();

        int level = gameScreen.getDifficulty();
        int rows = gameScreen.getStackSize();

        boolean showScore = true;

        // The lives counter starts hidden during a combo. Game mode 2 always hides it and game
        // mode 3 always shows it.
        showScore = !ComboCounter.isComboActive();

        if (gameScreen.getGameMode() == 2) {
            drawProgressBar(g, level, rows, 0);
            showScore = false;
            int time = gameScreen.getTimeLeft();
            // A negative time left shows as 00:00.
            if (time < 0)
                time = 0;

            int boxX = screenW - nameBar.getBoundWidth() - 2,
                boxY = 0;
            topBar.paint(g, (boxX) + (nameBar.getBoundWidth() / 2) - topBar.getFrameWidth(0) / 2, boxY);
            nameBar.paint(g, boxX, (boxY) + topBar.getBoundHeight());
            // Half the width of three digit frames plus the separator frame, used to centre the
            // time in the name bar.
            int timeOffset = (3 * digitImages.getFrameWidth(0) + digitImages.getFrameWidth(10)) / 2;
            // Under 10 seconds left, the time uses markSprite and blinks with idleMs.
            if (gameScreen.getTimeLeft() < 10000) {
                GameScreen.messageType = 12;
                if (idleMs < 500)
                    drawNumber(g, markSprite, time, (boxX + nameBar.getFrameWidth(0) / 2) - timeOffset - 2,
                            (boxY + topBar.getBoundHeight()) + (nameBar.getFrameHeight(0) / 2) - 1, true);
            } else
                drawNumber(g, digitImages, time, (boxX + nameBar.getFrameWidth(0) / 2) - timeOffset - 2, ((boxY + topBar.getBoundHeight()) + (nameBar.getFrameHeight(0) / 2)) - 1,
                        true);

            bannerBar.paint(g, 0, 0);
            if (mode == 2) {
                int shownLevel;
                // While the stack is stopped or settling, the count of active items is shown as
                // is. Otherwise it is shown plus one.
                if (GameScreen.phase == GameScreen.phaseStopped || GameScreen.phase == GameScreen.phaseSettling)
                    shownLevel = ItemPool.activeCount;
                else
                    shownLevel = ItemPool.activeCount + 1;
                int l = 0;
                // Counts decimal digits, up to 7. Examples: 0 gives 0 digits and so draws nothing,
                // 7 gives 1, 42 gives 2 and 100 gives 3.
                for (int i1 = 1; l <= 6 && shownLevel >= i1; i1 *= 10)
                    l++;

                int barW = l * numberFont.getFrameWidth(0);
                int barX = bannerBar.getFrameWidth(0) / 2 - barW / 2 + 3;
                int barY = topBar.getBoundHeight() + digitSpacer.getBoundWidth() + 20;
                drawProgressBar(g, barX, barY, barW, false);
                if (l > 1) {
                    drawTiles(g, numberFont, shownLevel, l, barX + digitSpacer.getFrameWidth(0) / 2, barY, false);
                } else
                    drawTiles(g, numberFont, shownLevel, l, barX + digitSpacer.getFrameWidth(0) / 2, barY, false);
            }

        } else if (gameScreen.getGameMode() == 3) {
            showScore = true;
            drawRoundNumber(g, GameScreen.rowsCleared);
            int timeOffset = (3 * digitImages.getFrameWidth(0) + digitImages.getFrameWidth(10)) / 2;
            int boxX = 0, boxY = 0;
            topBar.paint(g, (boxX) + (nameBar.getBoundWidth() / 2) - topBar.getFrameWidth(0) / 2, boxY);
            nameBar.paint(g, boxX, (boxY) + topBar.getBoundHeight());
            drawNumber(g, digitImages, GameScreen.puzzleTime, (nameBar.getFrameWidth(0) / 2) - timeOffset - 2, (topBar.getBoundHeight() + (nameBar.getFrameHeight(0) / 2) + 0),
                    true);
        }

        if (gameScreen.getGameMode() == 1) {
            if (!gameScreen.hidePanel)
                drawRowCount(g, gameScreen.getStackSize());
            drawTrophyBanner(g);

            int x = 10,
                    y = 5;
            hudPanel.paint(g, x, y);
            // Digit count from the decimal text of the score, taken before the clamp below.
            int l = (new StringBuffer()).append("").append(GameScreen.heightScore).toString().length();

            int boxX = x + hudPanel.getFrame(0).getWidth();
            int boxY = y + hudPanel.getFrame(0).getHeight();
            int tileX = boxX,
                    barW = (l + 1) * numberFont.getFrameWidth(0),
                    tileWidth = middleTile.getBoundWidth();
            // Middle tiles repeat until they cover l + 1 digit widths. The right cap goes where
            // the loop stopped.
            for (; tileX < boxX + barW; tileX += tileWidth)
                middleTile.paint(g, tileX, boxY);

            rightCap.paint(g, tileX, boxY);

            if (GameScreen.heightScore < 0)
                GameScreen.heightScore = 0;
            // While a penalty is flagged, the score uses alertFont until update clears the flag on
            // the next idleMs wrap.
            if (GameScreen.penaltyApplied)
                drawTiles(g, alertFont, GameScreen.heightScore, l, (boxX + numberFont.getFrameWidth(0)),
                        y + hudPanel.getFrame(0).getHeight(), true);
            else
                drawTiles(g, numberFont, GameScreen.heightScore, l, (boxX + numberFont.getFrameWidth(0)),
                        y + hudPanel.getFrame(0).getHeight(), true);
        }

        if (showScore) {
            int x = 1;

            // Despite its name, y is the horizontal position: 10 px plus the icon width in from
            // the right edge.
            int y = screenW - 10 - lifeIcon.getBoundWidth(),
                    y1 = 0;
            if (mode == 1)
                y1 = 5;
            else
                y1 = topBar.getFrameHeight(0);

            // More than one life shows lifeIcon with normal digits. One or zero lives shows the
            // heart with alert digits, and at zero the heart stays on frame 0.
            if (gameScreen.getLives() > 1) {
                lifeIcon.paint(g, y, y1);
                drawTiles(g, numberFont, gameScreen.getLives(), 1, (y + lifeIcon.getFrame(0).getWidth()) - 3,
                        y1 + lifeIcon.getFrame(0).getHeight(), true);

            } else {
                if (gameScreen.getLives() == 0) {
                    heartIcon.resetTo(0);
                }
                heartIcon.paint(g, y, y1);
                drawTiles(g, alertFont, gameScreen.getLives(), 1, (y + lifeIcon.getFrame(0).getWidth()) - 3,
                        y1 + lifeIcon.getFrame(0).getHeight(), true);
            }
        }
    }

    /**
     * Draws slot right-aligned at gameScreen.bottomLine, using numberFont digits after the
     * timerBar logo. A stackSize of 0 gives -1 and skips drawing.
     */
    public void drawRoundNumber(Graphics g, int slot) {
        int k = 0;
        int l = GameScreen.stackSize >= 5 ? 4 : GameScreen.stackSize - 1;
        if (l != -1) {
            roundNumberY = gameScreen.bottomLine;
            timerBar.advance(tickDelta);

            int maxDigits = 0;
            for (int value = 1; maxDigits <= 6 && slot >= value; value *= 10) {
                maxDigits++;
            }
            int barWidth = maxDigits * numberFont.getFrameWidth(0);
            int logoWidth = timerBar.getFrameWidth(0);
            int posx = Display.getScreenWidth() - barWidth - logoWidth - digitSpacer.getFrameWidth(0) * 2 + 0 - 0,
                    posy = roundNumberY;
            timerBar.paintAt(posx, posy);
            drawProgressBar(g, posx + logoWidth, posy, barWidth, false);
            drawTiles(g, numberFont, slot, maxDigits, (posx + logoWidth) + digitSpacer.getFrameWidth(0), posy, false);
        }
    }

    /**
     * Draws the row count beside its row on the tower, easing between rows. It shares roundNumberY
     * and scrollSpeed with drawTrophyBanner.
     */
    public void drawRowCount(Graphics g, int slot) {
        int k = 0;
        int l = GameScreen.stackSize >= 5 ? 4 : GameScreen.stackSize - 1;
        if (l != -1) {
            // The target is slot * 887 plus the scroll range, less 443 (half of 887 rounded down).
            // 887 is the same step that moveFocusY uses in the debug keys.
            int posy = gameScreen.backdrop.getScrollRange() + 887 * slot - 443;
            // ease the marker towards its target row
            if (roundNumberY != posy) {
                // Example: start 0, target 8870 and tickDelta 50. The rate becomes 50, so the
                // marker moves 443 to 443. Next the rate is 100 and it moves 842 to 1285. After 20
                // such steps the rate is 1000 and the marker lands on the target.
                scrollSpeed = Math.min(scrollSpeed + tickDelta, 1000);
                roundNumberY += (posy - roundNumberY) * scrollSpeed / 1000;
            } else {
                scrollSpeed = 0;
            }
            timerBar.advance(tickDelta);

            int maxDigits = 0;
            for (int value = 1; maxDigits <= 6 && slot >= value; value *= 10) {
                maxDigits++;
            }
            int barWidth = maxDigits * numberFont.getFrameWidth(0) + 3;
            int logoWidth = timerBar.getFrameWidth(0);
            int posx = Display.getScreenWidth() - barWidth - logoWidth - leftCap.getFrameWidth(0) * 2;
            // Converts world units to screen pixels at 15/256, measured up from centerY. Example:
            // 887 units above the camera is 13305 >> 8, which puts the marker 51 px above centre.
            posy = gameScreen.centerY - (15 * (roundNumberY - gameScreen.cameraY) >> 8);
            timerBar.paintAt(posx, posy);
            drawProgressBar(g, posx + logoWidth, posy, barWidth, false);
            drawTiles(g, numberFont, slot, maxDigits, (posx + logoWidth) + leftCap.getFrameWidth(0), posy, false);

        }
    }

    /**
     * Draws the better of the current and best heights as a marker on the tower and runs the
     * record flash sequence. The flash takes over the drawing until it finishes.
     */
    public void drawTrophyBanner(Graphics g) {
        int m = 0;

        int i1 = GameScreen.stackSize >= 5 ? 4 : GameScreen.stackSize - 1;
        if (i1 != -1) {
            int slot = Math.max(gameScreen.getStackSize(), gameScreen.getBestHeight());

            int posy = gameScreen.backdrop.getScrollRange() + 887 * slot - 443;
            if (roundNumberY != posy) {
                scrollSpeed = Math.min(scrollSpeed + tickDelta, 1000);
                roundNumberY += (posy - roundNumberY) * scrollSpeed / 1000;
            } else {
                scrollSpeed = 0;
            }
            if (bonusIcon != null)
                bonusIcon.advance(tickDelta);
            bonusBar.advance(tickDelta);

            int maxDigits = 0;
            for (int value = 1; maxDigits <= 6 && slot >= value; value *= 10)
                maxDigits++;

            int barWidth = maxDigits * numberFont.getFrameWidth(0) + 3;
            int logoWidth = bonusIcon.getFrameWidth(0);
            int posx = Display.getScreenWidth() - barWidth - logoWidth - leftCap.getFrameWidth(0) * 2;
            posy = gameScreen.centerY - (15 * (roundNumberY - gameScreen.cameraY) >> 8);

            // Record flash. With the prompt active, flashTimer plays, then flashEffect runs, and
            // 4000 ms later resetBonus ends it. Without the prompt, flashTimer plays through once
            // and then marks the tower prompt done.
            if (gameScreen.hidePanel && gameScreen.heightRecordShown && !gameScreen.towerPromptDone) {
                if (GameScreen.promptActive) {
                    flashTimer.advance(tickDelta);
                    if (flashTimer.isFinished()) {
                        flashEffect.advance(tickDelta);
                        bonusTimerMs += tickDelta;
                        if (bonusTimerMs > 4000)
                            resetBonus();
                    } else {
                        flashEffect.resetTo(0);
                        bonusTimerMs = 0;
                    }
                } else {
                    flashTimer.advance(tickDelta);
                    if (flashTimer.isFinished()) {
                        flashTimer.setReversed(false);
                        gameScreen.towerPromptDone = true;
                    }
                }
            }
            if (gameScreen.hidePanel) {
                int coins = gameScreen.getBestHeight();
                // While the panel is hidden and the best height does not exceed the stack, the
                // marker uses the animated caps, and any flash is drawn at screen centre. The
                // method then returns without drawing the best-height banner.
                if (coins <= GameScreen.stackSize || gameScreen.getBestHeight() < 1) {
                    if (bonusIcon != null)
                        bonusIcon.paintAt(posx, posy);

                    drawProgressBar(g, posx + logoWidth, posy, barWidth, true);
                    drawTiles(g, numberFont, slot, maxDigits, (posx + logoWidth) + leftCap.getFrameWidth(0), posy, false);
                    if (!gameScreen.towerPromptDone && gameScreen.heightRecordShown) {
                        if (bonusTimerMs > 0) {
                            flashEffect.paint(g, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
                            return;
                        }
                        if (!flashTimer.isFinished()) {
                            flashTimer.paint(g, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
                            return;
                        }
                    }
                    return;
                }
            }
            if (gameScreen.showPanel) {
                // The banner sits 52 px below the higher of two points: one above the marker, one
                // above the overlay line. Both subtract the flash effect's height.
                int barY = 52 + Math.min(posy - flashEffect.getBoundHeight() - 3 * bonusIcon.getBoundWidth() / 4,
                        gameScreen.overlayY - flashEffect.getBoundHeight() - bonusIcon.getBoundWidth() / 2);
                bonusBar.paintAt(posx - bonusBar.getBoundWidth(), barY - bonusBar.getBoundHeight() / 2);
                if (bonusIcon != null)
                    bonusIcon.paintAt(posx, barY);
                drawProgressBar(g, posx + logoWidth, barY, barWidth, false);
                drawTiles(g, numberFont, gameScreen.getBestHeight(), maxDigits, (posx + logoWidth) + leftCap.getFrameWidth(0), barY, false);
            }

        }
    }

    /**
     * Reverses flashTimer and rewinds it to frame 0, so drawTrophyBanner plays it back until
     * finished and then sets towerPromptDone. The prompt and its timer are cleared.
     */
    public static void resetBonus() {
        flashTimer.setReversed(true);
        flashTimer.resetTo(0);
        GameScreen.promptActive = false;
        bonusTimerMs = 0;
    }


    /**
     * Draws a frame made of a left cap, middle tiles and a right cap. disabled true uses the
     * animated leftCap and tailCap, which advance by tickDelta on each call. Example: width 30 and
     * tile 8 put tiles at 0, 8, 16 and 24 and the end cap at 32.
     */
    public void drawProgressBar(Graphics g, int posx, int posy, int width, boolean disabled) {
        int startX = posx;
        if (disabled) {
            leftCap.advance(tickDelta);
            leftCap.paint(g, posx, posy);
        } else
            digitSpacer.paint(g, posx, posy);
        {
            int tileWidth = middleTile.getBoundWidth();
            for (; posx < startX + width; posx += tileWidth)
                middleTile.paint(g, posx, posy);

            if (disabled) {
                tailCap.advance(tickDelta);
                tailCap.paint(g, posx, posy);

            } else {
                rightCap.paint(g, posx, posy);
            }
        }
    }

    /**
     * endingX is the left edge. Digits are drawn right to left, and leading zeros pad the number
     * to maxDigits. Example: value 42, maxDigits 3, x 100 and frame width 10 put 2 at 120, 4 at
     * 110 and 0 at 100. Digits beyond maxDigits are dropped, so 1234 with 2 shows 34.
     */
    public void drawTiles(Graphics g, SpritePlayer sprite, int value, int maxDigits, int endingX, int y, boolean disabled) {
        spriteWidth = sprite.getFrameWidth(0);

        int done = 0;
        int startingX = endingX + spriteWidth * maxDigits;
        int drawn = 0;
        int limit = maxDigits;
        // digits are drawn right to left, least significant first
        while (done == 0) {
            if (disabled) {
                startingX -= spriteWidth;
            } else
                startingX -= spriteWidth;

            if (limit > drawn) {
                sprite.resetTo(value % 10);
                sprite.paint(g, startingX, y);
            }
            value /= 10;
            drawn++;
            if (maxDigits == -1)
                done = value == 0 ? 1 : 0;
            else
                done = maxDigits <= drawn ? 1 : 0;
        }
    }

    /**
     * value is in milliseconds and is capped at 5999900, which shows 99:59. Example: 83450 gives
     * 83 seconds, so minutes 01 and seconds 23. Minutes go at startingX, the separator two digit
     * widths later, and seconds two separator widths after that.
     */
    public void drawNumber(Graphics g, SpritePlayer sprite, int value, int startingX, int y, boolean disabled) {
        if (value > 5999900)
            value = 5999900;
        int value1 = value / 1000;
        int value2 = (value - value1 * 1000) / 10;
        int value3 = value1 / 60;
        value1 %= 60;
        spriteWidth = sprite.getFrameWidth(0);
        int separatorWidth = sprite.getFrameWidth(10);
        drawTiles(g, sprite, value3, 2, startingX, y, disabled);
        int startingX2 = startingX + spriteWidth * 2;
        // frame 10 is the minutes/seconds separator
        sprite.resetTo(10);
        sprite.paint(g, startingX2, y);
        drawTiles(g, sprite, value1, 2, startingX2 + separatorWidth * 2, y, disabled);
    }

    /**
     * x is the level and y the row count, as drawHud passes them; x -1 skips the gauge.
     * GameScreen.towerTarget must be nonzero for the percentage below.
     */
    private void drawProgressBar(Graphics g, int x, int y, int maxWidth) {
        int screenH = Display.getScreenHeight() + 55;
        int screenW = Display.getScreenWidth();
        // Rows still missing from the tower target. This value is drawn as the count under the
        // gauge.
        int reduce = GameScreen.towerTarget - y;
        if (x != -1) {
            headerBar.getFrame(0);
            int digits = 0;
            for (int value = 1; digits <= 6 && reduce >= value; value *= 10)
                digits++;
            // A count of 0 still gets one digit, so it shows 0.
            if (digits == 0)
                digits = 1;

            int barWidth = digits * numberFont.getFrameWidth(0);
            int x2 = 0 + bannerBar.getFrameWidth(0) / 2 - barWidth / 2;
            int y2 = screenH * 3 / 5 + headerBar.getBoundHeight() / 2 + 12 - 0;
            int gaugeX = x2 + barWidth / 2 - gauge.getFrameWidth(0) / 2 + gauge.getBoundX() + digitSpacer.getFrameWidth(0) / 2;
            int gaugeY = screenH * 3 / 5 - 0;
            // The fill is in tenths. Example: towerTarget 40, y 9 gives 22%, so 2 segments. Any y
            // above 0 shows at least one segment.
            int total = (y * 100) / GameScreen.towerTarget;
            int height = 10;
            height *= total;
            height /= 100;
            int h = height;
            if (y > 0 && h == 0)
                h = 1;
            // h is the number of tenths filled, times the frame height. y above towerTarget fills
            // more than ten tenths.
            h *= gauge.getFrame(0).getHeight();
            headerBar.paint(g, gaugeX, gaugeY);
            // only the filled part of the gauge is visible
            g.setClip(0, (gaugeY + gauge.getBoundWidth()) - h, screenW, h);
            gauge.paint(g, gaugeX, gaugeY);
            g.setClip(0, 0, screenW, screenH);
            drawProgressBar(g, x2, y2, barWidth, false);
            if (digits > 1) {
                drawTiles(g, numberFont, reduce, digits, x2 + digitSpacer.getFrameWidth(0) / 2, y2, false);
            } else
                drawTiles(g, numberFont, reduce, digits, x2 + digitSpacer.getFrameWidth(0) / 2, y2, false);
        }
        int digits = 0;
        if (maxWidth > 0) {
            // Measures the count text in the result panel's font (GameState.textBox); the width is unused.
            GameState.textBox.measureWidth((new StringBuffer()).append(" ").append(maxWidth).append("/").append(maxWidth).toString());
        } else if (gameScreen.getGameMode() == 2)
            GameState.textBox.measureWidth((new StringBuffer()).append("").append(reduce).toString());
        else
            GameState.textBox.measureWidth((new StringBuffer()).append("").append(y).toString());
        if (maxWidth > 0 || gameScreen.getGameMode() == 1)
            ;
    }

    private void updateCountdown(int i) {
        if (state != 4)
            return;
        else
            return;
    }

    private void clearTemp() {
    }

    /**
     * Rewards 0..3 are one-shot: the GameProgression value at digitOffsets[slot] must be 1 and is cleared
     * when the reward is queued.
     */
    public static void queueReward(int slot) {
        if (GameProgression.getInstance().valueAt(digitOffsets[slot]) == 1) {
            GameProgression.getInstance().clearSlot(digitOffsets[slot]);
            pendingReward = slot;
        }
    }

    /**
     * Slot must be 0 to 20. Only the first call for a slot queues its reward, and update later
     * shows it as GameConfig.tileIds at that index.
     */
    public static void markDone(int slot) {
        if (!doneFlags[slot]) {
            pendingReward = slot;
            doneFlags[slot] = true;
        }
    }

    private void clearFlags() {
    }

    /**
     * Must run before load phase 0, because resetLevel passes mode and subMode to startLevel.
     */
    public static void startMode(int i) {

        GameState.exitFlag = false;
        mode = i;
        subMode = 0;
    }

    public static int getMode() {
        return mode;
    }

    public static void setSubMode(int slot) {
        subMode = slot;
    }

    public static int getSubMode() {
        return subMode;
    }

    /**
     * All three game modes build the same panel from text 81 and the status text, at 75% of the
     * screen width. Any other game mode gets no panel.
     */
    public void showDialog() {
        if (popup != null)
            return;
        if (dialogs.isPanelActive()) {
            return;
        } else {
            clearFlags();
            popupShown = true;
            if (gameScreen.getGameMode() == 2) {
                popup = new ComboPanel(GameState.textBox, getDialogWidth(), -1, 1,
                        Display.getText(81), StatsScreen2.getStatusText(), true);
                popup.ticks = 0;
                popup.onShow();
                return;
            }
            if (gameScreen.getGameMode() == 1) {
                popup = new ComboPanel(GameState.textBox, getDialogWidth(), -1, 1,
                        Display.getText(81), StatsScreen2.getStatusText(), true);
                popup.ticks = 0;
                popup.onShow();
                return;
            }
            if (gameScreen.getGameMode() == 3) {
                popup = new ComboPanel(GameState.textBox, getDialogWidth(), -1, 1,
                        Display.getText(81), StatsScreen2.getStatusText(), true);
                popup.ticks = 0;
                popup.onShow();
                return;
            }
        }
    }

    public void onLink(Link link) {
    }

    /**
     * Caches four texts and forwards to gameScreen.onInit once a screen exists.
     */
    public void loadStrings() {
        labelText = Display.getText(191);
        labelText2 = Display.getText(202);
        labelText3 = Display.getText(206);
        labelText4 = Display.getText(9);
        if (gameScreen != null)
            gameScreen.onInit();
    }

    /**
     * Leaves gameScreen null. Load phase 0 must run again before update or render.
     */
    public void releaseWorld() {
        gameScreen.dispose();
        popup = null;
        gameScreen = null;
    }

    /**
     * Called at the end of each resetLevel. It does nothing here.
     */
    public void onStart() {
    }

    /**
     * Called first in every update, before any pending state is applied.
     */
    public void beforeUpdate(int i) {
    }

    /**
     * Called after the ranking and before captions, so anything drawn here stays under the
     * captions.
     */
    public void postRender(Graphics g) {
    }

    /**
     * 75% of the screen width, so a 240 px screen gives 180.
     */
    public int getDialogWidth() {
        return (Display.getScreenWidth() * 75) / 100;
    }

    public boolean isBusy() {
        if (popup == null && (dialogs == null || !dialogs.isPanelActive()))
            return false;
        else
            return true;
    }
}
