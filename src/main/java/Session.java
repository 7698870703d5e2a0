/*
 * Runs one in-game screen: loadStage builds it in steps, update advances it once per call, paint
 * draws it, and onKeyEvent records input between frames. Key events set the keysPressed and
 * keysReleased bit masks and pendingKey, and update reads and clears them. update collects elapsed
 * milliseconds into frames of at least 16 ms, capped at 333. In each frame it advances the
 * Progress world, the time-up countdown, the message bar timer, the popup and the SoundManager.
 * Static fields such as nextState, pendingAlert and gameMode let other classes queue a state
 * change or a hint, which update applies on its next call. paint reads the same world and HUD
 * sprites to draw the layout for the current mode.
 */
import javax.microedition.lcdui.Graphics;

public final class Session {
    /**
     * Packed RGB value that paint passes to setColor for the outline around the message bar.
     */
    private static final int COLOR_BORDER = 1138336;

    /**
     * Command key still waiting to be handled, or -1 for none. onKeyEvent stores it for events of
     * type 3, and checkSelectKey stores it from Platform.getCommand. update turns it into a return
     * code or a state change, and clearKeys resets it.
     */
    public static int pendingKey = -1;

    /**
     * Screen state read by update, paint and onKeyEvent. 0 shows the start prompt, 7 draws the
     * world with paintMatch, 4 counts down to the time-up popup, and 6 hands the screen to
     * GameScreen.overlay. update copies it from nextState, and resetState sets it back to 0.
     */
    public int state;

    /**
     * Queued state, where -1 means none. The default value is 0, so the first update call switches
     * to state 0. Applying a queued state uses up the whole update call, which returns -1 without
     * advancing time.
     */
    private static int nextState;
    /**
     * Milliseconds collected across update calls until at least 16 have built up; it is zeroed
     * whenever a frame runs.
     */
    private int frameAccumulator;
    /**
     * Bits of the game keys held down now: 16 select, 4, 1, 2 and 8. A press sets a bit and a
     * release clears it.
     */
    private int keysPressed;
    /**
     * Latched key bits. A press sets a bit here, but a release does not clear it. A tap shorter
     * than one frame therefore still reaches update, which clears the bit once it handles it.
     */
    private int keysReleased;
    /**
     * Set whenever a frame runs or the state changes. On the next update call, while no sound
     * overlay is active, state 1 stops any sound and starts sound 9.
     */
    private boolean needsRedraw;
    /**
     * Holds the board, scroller and mode rules. loadStage(0) creates a new one each time, and
     * release drops it, so update and paint need stage 0 loaded.
     */
    private Progress world;
    /**
     * Time-up dialog. While it is set, isBusy is true, isLoading is false and key events go to it.
     * update drops it once tick returns true.
     */
    private DialogPopup popup;
    /**
     * Set when the time-up popup is built. Command key 14 clears it while the state is 4.
     */
    private boolean timedOut;
    /**
     * Milliseconds left in state 4 before the time-up popup may appear; resetState sets it to
     * 1500.
     */
    private int countdown;
    /**
     * Created in loadStage(1). Its static timer decides whether update and paint handle the bar at
     * all.
     */
    private MessageBar messageBar;

    /**
     * Created only in loadStage(1). update, paint and onKeyEvent call it without checking for
     * null, so stage 1 must be loaded before any of them runs.
     */
    public static SoundManager sound;
    /**
     * The constructor fills these four static clocks, so each new Session replaces the clocks of
     * any earlier one.
     */
    public static Clock canvasA;
    public static Clock canvasB;
    public static Clock canvasC;
    public static Clock canvasD;
    /**
     * Length in milliseconds of the frame update last ran, from 16 to 333. The draw helpers use it
     * to step sprite animations during paint.
     */
    public static int frameDelta;

    /**
     * Vertical position in world units, shared by drawScoreSlide and drawScoreBar, which ease it
     * toward their target. drawCounter sets it directly instead.
     */
    private int barY;
    /**
     * Easing time in milliseconds, capped at 1000. It grows while barY is off target and resets to
     * 0 once barY lands exactly on it.
     */
    private int easeTimer;
    /**
     * Random pick that loadStage uses to choose one of three intro texts.
     */
    private static int menuChoice = 0;
    /**
     * Profile flag ids; triggerItem reads only index 3.
     */
    private static final int[] menuItems = { 7, 5, 8, 6 };
    /**
     * When true, command key 1 queues state 6 instead of making update return 24. resetState
     * clears it.
     */
    public static boolean alternateMode = false;
    private Sprite headerSprite;
    private Sprite pauseIcon;
    private Sprite warningIcon;
    /**
     * Digit font whose frames 0 to 9 are drawn by drawNumber as i % 10.
     */
    private static Sprite digitFont;
    /**
     * Time font. Besides digits 0 to 9, drawTime paints its frame 10 between minutes and seconds.
     */
    private static Sprite timeLabelFont;
    /**
     * Frame width of the font that drawNumber or drawTime last used; drawTime relies on drawNumber
     * having set it.
     */
    private int digitWidth;

    private static Sprite digitFontBold;
    /**
     * Cycles from 0 to 700 ms. paint shows blinking items only while it is below 500, so they are
     * on for about 500 ms out of every 700. Each wrap also clears Progress.highlight.
     */
    private int idleTicks = 0;

    /**
     * Gauge animation shown after gaugeSprite finishes. It is static so the static resetCharge can
     * reach the pair.
     */
    private static Sprite progressGauge;
    private static Sprite gaugeSprite;
    /**
     * Milliseconds progressGauge has been playing; drawScoreBar calls resetCharge once it passes
     * 4000.
     */
    public static int chargeTime;
    /**
     * One entry per hint index from 0 to 20. showHint queues each index only once, and nothing in
     * this class clears them.
     */
    public static boolean[] shownHints = {
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false
    };
    /**
     * Hint index waiting for the message bar, or -1 for none. update shows it only when there is
     * no popup and sound is idle.
     */
    private static int pendingAlert = -1;
    /**
     * Mode 1, 2 or 3. When the state is 6, update and paint use gameMode - 1 as an index into the
     * overlay tables, so it must be in that range there.
     */
    public static int gameMode;
    /**
     * Zeroed by setGameMode and resetModeTicks.
     */
    private static int modeTicks;
    private Sprite scoreBarSprite;
    private Sprite scoreLabel;
    private Sprite statusSprite;
    private Sprite timerFrame;
    private Sprite topBanner;
    private Sprite restartButton;

    private Sprite separator;
    private Sprite tickSprite;
    private Sprite tickEnd;
    private Sprite bonusBar;
    private Sprite bonusEnd;
    private Sprite counterIcon;
    private Sprite levelIcon;
    private Sprite levelMarker;
    /**
     * Counts paint calls.
     */
    private int paintCount;

    /**
     * The first load of a mode shows its tutorial text, and later loads pick a random text
     * instead. Modes 2 and 3 share tutorialShownTwo, so whichever of them loads first uses it up.
     */
    private static boolean tutorialShownOne = false;
    private static boolean tutorialShownTwo = false;

    /**
     * Toggles that onKeyEvent flips on key presses when GameScreen.cheatUnlocked is set. godMode
     * also changes how update handles select and scrolling.
     */
    public static boolean showFps = false;
    public static boolean showBounds = false;
    public static boolean autoMode = false;
    public static boolean godMode = false;

    static {
        Platform.getHeight();
        Platform.getWidth();
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    }

    /**
     * Only stores the clocks. loadStage must then run stage 1 and stage 0 before the session can
     * update or paint.
     */
    public Session(Clock canvasA2, Clock canvasB2, Clock canvasC2, Clock canvasD2) {
        new StringBuffer();
        digitWidth = 0;
        canvasA = canvasA2;
        canvasB = canvasB2;
        canvasC = canvasC2;
        canvasD = canvasD2;
    }

    /**
     * Builds the session in steps. Stage 0 creates a new world, loads the board and HUD sprites,
     * then calls resetState. Stage 1 creates the message bar and the SoundManager. Any other value
     * shows a mode intro text through sound.show, so stage 1 must come before it. Every step ends
     * by asking for garbage collection.
     */
    public final void loadStage(int state2) {
        if (state2 == 0) {
            Session gameEngine;
            // The world is always rebuilt, so loading stage 0 again throws away all board
            // progress.
            world = null;
            if (world == null) {
                world = new Progress();
            }
            gameEngine = this;
            SpriteFactory.load(-1);
            SpriteFactory.load(-1);
            BoardView board = gameEngine.world.board;
            board.boardSprite = SpriteFactory.load(327729);
            board.highlightSprite = SpriteFactory.load(327730);
            board.shadowSprite = SpriteFactory.load(327727);
            board.rowSprite = SpriteFactory.load(327728);
            board.markerSprite = SpriteFactory.load(393276);
            board.innerSprite = SpriteFactory.load(327731);
            board.boardWidth = board.boardSprite.getWidth();
            board.boardHeight = board.boardSprite.getHeight();
            BoardView.innerWidth = board.innerSprite.getWidth();
            BoardView.innerHeight = board.innerSprite.getHeight();
            // Centres the inner area in the board. For example, a board 200 wide with an inner
            // area 180 wide gives innerX = 20 >> 1 = 10.
            board.innerX = (board.boardWidth - BoardView.innerWidth) >> 1;
            board.innerY = (board.boardHeight - BoardView.innerHeight) >> 1;
            // Frames 0, 1 and 2 of the row sprite set the row height, top margin and bottom
            // margin.
            board.rowHeight = board.rowSprite.getFrameHeight(0);
            BoardView.topMargin = board.rowSprite.getFrameHeight(1);
            board.bottomMargin = board.rowSprite.getFrameHeight(2);
            BoardView.scrollOffset = 0;
            board.scrollPos = 0;
            // Counts the rows of rowHeight plus a one-pixel gap that fit between the margins, then
            // adds two. For example, innerHeight 200, margins 10 and 10 and rowHeight 19 give 180
            // / 20 + 2 = 11.
            int i = BoardView.innerHeight - BoardView.topMargin - board.bottomMargin;
            board.visibleRows = i / (board.rowHeight + 1) + 2;
            Session gameEngine2 = this;
            gameEngine2.headerSprite = SpriteFactory.load(327720);
            gameEngine2.pauseIcon = SpriteFactory.load(327719);
            gameEngine2.warningIcon = SpriteFactory.load(327762);
            timeLabelFont = SpriteFactory.load(327742);
            digitFont = SpriteFactory.load(327763);
            digitFontBold = SpriteFactory.load(327741);
            gameEngine2.statusSprite = SpriteFactory.load(327724);
            gameEngine2.timerFrame = new Sprite(327722);
            gameEngine2.scoreBarSprite = SpriteFactory.load(327725);
            gameEngine2.scoreLabel = SpriteFactory.load(327721);
            gameEngine2.topBanner = SpriteFactory.load(393217);
            gameEngine2.restartButton = SpriteFactory.load(393224);
            gameEngine2.separator = SpriteFactory.load(393231);
            gameEngine2.tickSprite = SpriteFactory.load(393229);
            gameEngine2.tickEnd = SpriteFactory.load(393230);
            gameEngine2.bonusBar = SpriteFactory.load(393278);
            gameEngine2.bonusEnd = SpriteFactory.load(393279);
            SpriteFactory.load(-1);
            gameEngine2.counterIcon = SpriteFactory.load(393226);
            gameEngine2.levelIcon = SpriteFactory.load(393256);
            gameEngine2.levelMarker = SpriteFactory.load(393285);
            progressGauge = SpriteFactory.load(393255);
            gaugeSprite = SpriteFactory.load(393254);

            System.out.println("+++++++++++++++++++++++++++++++ GameEngine.java load()");
            // This must come after the sprites and the world exist, because resetState calls
            // world.start.
            resetState();

            if (popup != null) {
            }
        } else if (state2 == 1) {
            SpriteFactory.load(-1);
            // Places the bar 12 px below 80% of the screen height; a 320-pixel screen gives 256 +
            // 12 = 268.
            messageBar = new MessageBar(((Platform.getHeight() * 80) / 100) + 12);
            sound = new SoundManager();
            sound.init();
        } else if (gameMode == 1 || gameMode == 2 || gameMode == 3) {
            if (gameMode == 2) {
                if (!tutorialShownTwo) {
                    sound.show(Platform.getText(214), 0);
                    tutorialShownTwo = true;
                } else {

                    // Results 0, 1 and 2 each pick one text; any other value shows none.
                    menuChoice = Rng.nextInt(3);
                    if (menuChoice == 0) {
                        sound.show(Platform.getText(216), 0);
                    } else if (menuChoice == 1) {
                        sound.show(Platform.getText(217), 0);
                    } else if (menuChoice == 2) {
                        sound.show(Platform.getText(218), 0);
                    }
                }
            } else if (gameMode == 1 && Profile.getInstance().getFlag(1) == 0) {
                if (!tutorialShownOne) {
                    sound.show(Platform.getText(209), 0);
                    tutorialShownOne = true;
                } else {

                    menuChoice = Rng.nextInt(3);
                    System.out.println("GameEngine.loadvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
                    if (menuChoice == 0) {
                        sound.show(Platform.getText(211), 0);
                    } else if (menuChoice == 1) {
                        sound.show(Platform.getText(212), 0);
                    } else if (menuChoice == 2) {
                        sound.show(Platform.getText(213), 0);
                    }
                }
            } else if (gameMode == 3) {
                System.out.println("GAME_MODE_RENOVATION");
                if (!tutorialShownTwo) {
                    sound.show(Platform.getText(219), 0);
                    tutorialShownTwo = true;
                } else {

                    menuChoice = Rng.nextInt(3);
                    if (menuChoice == 0) {
                        sound.show(Platform.getText(221), 0);
                    } else if (menuChoice == 1) {
                        sound.show(Platform.getText(222), 0);
                    } else if (menuChoice == 2) {
                        sound.show(Platform.getText(223), 0);
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * True exactly when isBusy is false: there is no popup and no active sound overlay.
     */
    public final boolean isLoading() {
        if (popup == null && (sound == null || !sound.isActive())) {
            return true;
        }
        return false;
    }

    /**
     * Returns to the start prompt. It restarts the world at 0 in the current gameMode, refills the
     * 1500 ms countdown, hides the message bar and drops the popup.
     */
    private void resetState() {
        state = 0;
        needsRedraw = true;
        timedOut = false;
        if (messageBar != null) {
            // A timer of -3 means hidden; update and paint both skip the bar in that case.
            MessageBar.timer = -3;
        }
        this.world.start(gameMode, 0);
        this.countdown = 1500;
        alternateMode = false;
        this.popup = null;
        System.gc();
    }

    /**
     * Clearing Profile flag 1 makes loadStage show the mode 1 intro text again. The session then
     * goes back to the start prompt.
     */
    public final void restartGame() {
        Profile.getInstance().clearFlag(1);
        GameScreen.pendingSave = true;
        state = 0;
        System.out.println("+++++++++++++++++++++++++++++++ GameEngine.java resetQuitGame()");
        resetState();
    }

    /**
     * Queues state 1 whatever its argument; the change happens on the next update call.
     */
    public static void requestMenu(int i) {
        nextState = 1;
    }

    /**
     * Takes elapsed milliseconds in i. It returns -1 normally, 1, 23 or 24 for command keys, or 24
     * from the state 6 overlay. Its order matters: a queued state change ends the call first, then
     * command keys, then the frame timing, then held keys and world updates.
     */
    public final int update(int i, Input eventq) {
        if (nextState != -1) {
            switch (nextState) {
                case 6:
                    // Entering state 6 resets the overlay and drops any popup so that only the
                    // overlay remains.
                    GameScreen.overlay.reset();
                    this.popup = null;
                    break;
            }
            state = nextState;
            nextState = -1;
            if (state != 0) {
                GameScreen.pendingMenuRefresh = true;
            }
            // Clearing keys here stops input from the old state from acting in the new one.
            clearKeys();
            needsRedraw = true;
            return -1;
        }
        if (needsRedraw) {
            if (!sound.isActive()) {
                switch (state) {
                    case 1:
                        Platform.stopSound();
                        Platform.playSound(9, 0);
                        break;
                }
            }
            needsRedraw = false;
        }
        int i2 = -1;
        if (pendingKey != -1) {
            // While the sound overlay is active, it gets the command key together with the held
            // bits. Otherwise 9 returns 1, 13 returns 23, and 23 queues state 1 and resets. Key 1
            // queues state 6 in alternateMode and returns 24 otherwise.
            if (sound.isActive()) {
                sound.commandKey(pendingKey, keysPressed);
                clearKeys();
            } else {
                int iKeyToUse = pendingKey;
                clearKeys();
                if (iKeyToUse == 9) {
                    i2 = 1;
                } else if (iKeyToUse == 13) {
                    i2 = 23;
                } else if (iKeyToUse == 23) {
                    nextState = 1;
                    resetState();
                    i2 = -1;
                } else if (iKeyToUse == 1 || pendingKey == 1) {
                    if (alternateMode) {
                        nextState = 6;
                    } else {
                        i2 = 24;
                    }
                } else {
                    // Key 14 only asks for a menu refresh, and in state 4 it also clears timedOut;
                    // the call then goes on to frame timing.
                    if (iKeyToUse == 14) {
                        GameScreen.pendingMenuRefresh = true;
                        if (state == 4 && timedOut) {
                            timedOut = false;
                        }
                    } else if (iKeyToUse == 1) {
                        GameScreen.pendingMenuRefresh = true;
                        if (state == 4 && timedOut) {
                            timedOut = false;
                        }
                    }
                    i2 = -1;
                }
            }
        }
        if (i2 != -1) {
            return i2;
        }
        // Frames run only once 16 ms have built up. Two calls of 10 ms return -1 and then run one
        // 20 ms frame. A 500 ms stall runs as a single 333 ms frame.
        this.frameAccumulator = i + this.frameAccumulator;
        if (this.frameAccumulator < 16) {
            return -1;
        }
        int i5 = this.frameAccumulator;
        if (i5 > 333) {
            i5 = 333;
        }
        this.frameAccumulator = 0;
        frameDelta = i5;
        needsRedraw = true;
        Session gameEngine = this;
        // Key bits: 16 select, 8 and 4 scroll
        keyCheck:
        {
            // On the start prompt, select goes to state 1 in mode 3 and to state 7 otherwise, and
            // clears both masks. The break also skips the scrolling keys.
            if (state == 0) {
                if ((gameEngine.keysPressed & 16) != 0 || (gameEngine.keysReleased & 16) != 0) {
                    gameEngine.keysReleased = 0;
                    gameEngine.keysPressed = 0;
                    gameEngine.keysReleased &= -17;
                    if (gameMode == 3) {
                        i2 = 0;
                        nextState = 1;
                        break keyCheck;
                    }
                    i2 = 0;
                    nextState = 7;
                    break keyCheck;
                }
            } else if (((gameEngine.keysPressed & 16) != 0 || (gameEngine.keysReleased & 16) != 0) && SoundManager.enabled && !godMode) {
                gameEngine.keysReleased = 0;
                gameEngine.keysPressed = 0;
                gameEngine.keysReleased &= -17;
                gameEngine.world.select();
                if (gameEngine.world.moveDone || gameEngine.world.charged || gameEngine.world.cleared) {
                    resetCharge();
                }
            }
            // Each run frame scrolls the world 708 units for each scroll key. For a tap, the
            // latched bit is cleared here, so it scrolls only once.
            if (GameScreen.cheatUnlocked && godMode) {
                if ((gameEngine.keysPressed & 8) != 0 || (gameEngine.keysReleased & 8) != 0) {
                    gameEngine.keysReleased &= -9;
                    gameEngine.world.scroll(-708);
                }
                if ((gameEngine.keysPressed & 4) != 0 || (gameEngine.keysReleased & 4) != 0) {
                    gameEngine.keysReleased &= -5;
                    gameEngine.world.scroll(708);
                }
            }
        }
        // Wraps every 700 ms and clears the score highlight, so a highlight lasts at most that
        // long.
        this.idleTicks += i5;
        if (this.idleTicks > 700) {
            this.idleTicks = 0;
            Progress.highlight = false;
        }
        // On the start prompt, only Platform.update runs and the world stays frozen.
        if (state == 0) {
            Platform.update();
            return -1;
        }
        // Once the match in state 7 stops running, the session goes back to state 1 on the next
        // call.
        if (state == 7 && !this.world.isRunning()) {
            i2 = 0;
            nextState = 1;
        }
        if (Progress.phase == 1 && this.world.getLives() == 1) {
            this.warningIcon.update(i5);
        }
        // Moves the world to its next step as soon as the step counter reaches its goal.
        if (Progress.step == Progress.stepGoal) {
            this.world.nextStep();
        }
        // Hint 3 is passed mode 1 and the others mode 0. In mode 1, onKeyEvent lets the select key
        // dismiss the bar.
        if (pendingAlert != -1 && this.popup == null && sound.isIdle()) {
            if (pendingAlert == 3) {
                this.messageBar.show(Hints.texts[pendingAlert], 1);
            } else {
                this.messageBar.show(Hints.texts[pendingAlert], 0);
            }
            pendingAlert = -1;
        }
        // The world only advances while no sound overlay is active. A result of 0 queues state 4
        // and reports time up.
        if (sound == null || !sound.isActive()) {
            int a2 = this.world.update(i5);
            if (a2 == 0) {
                nextState = 4;
                Progress.onTimeUp();
            }
        }
        if (state == 4) {
            // After the 1500 ms countdown, the popup is built once there is neither a popup nor an
            // active sound overlay. Modes 1 to 3 build the same dialog at 60% of the screen width.
            if (this.countdown <= 0) {
                Session gameEngine2 = this;
                if (gameEngine2.popup == null && !sound.isActive()) {
                    gameEngine2.timedOut = true;
                    if (Progress.getMode() == 2) {
                        gameEngine2.popup = new DialogPopup(GameScreen.label, menuWidth(), -1, Platform.getText(82), GameScreen2.getStatus());
                        gameEngine2.popup.ticks = 0;
                    } else if (Progress.getMode() == 1) {
                        gameEngine2.popup = new DialogPopup(GameScreen.label, menuWidth(), -1, Platform.getText(82), GameScreen2.getStatus());
                        gameEngine2.popup.ticks = 0;
                    } else if (Progress.getMode() == 3) {
                        gameEngine2.popup = new DialogPopup(GameScreen.label, menuWidth(), -1, Platform.getText(82), GameScreen2.getStatus());
                        gameEngine2.popup.ticks = 0;
                    }
                }
            } else {
                this.countdown -= i5;
            }
        }
        MessageBar bar = this.messageBar;
        int i7 = i5;

        // Timer values: -3 is hidden, -1 starts showing at 0 next frame, and any other negative
        // value such as the -2 set by select hides it. Values of 0 or more count milliseconds, and
        // a centred bar hides at 4000.
        switch (MessageBar.timer) {
            case -3:
                break;
            default:
                if (MessageBar.timer < 0) {
                    if (MessageBar.timer == -1) {
                        MessageBar.timer = 0;
                        break;
                    } else {
                        MessageBar.timer = -3;
                        break;
                    }
                } else {
                    MessageBar.timer += i7;
                    if (bar.centered && MessageBar.timer >= 4000) {
                        bar.hide();
                        break;
                    }
                }
                break;
        }
        // The sound manager advances on every run frame, even while the world is held still.
        sound.update(i5);
        if (this.popup != null && this.popup.tick(i5)) {
            this.popup = null;
        }
        if (state != 6) {
            return -1;
        }
        // Only result 24 from the overlay is passed back; every other result becomes -1.
        int result = GameScreen.overlay.update(i5, GameScreen.overlay.styles[gameMode - 1], GameScreen.overlay.limits[gameMode - 1], -1);
        if (result == 24) {
            return 24;
        }
        return -1;
    }

    /**
     * State 0 draws the start prompt. Other states draw the world, the HUD for the current mode,
     * and the lives icon. After that come the popup, the message bar, the sound overlay and, in
     * state 6, the overlay on top.
     */
    public final void paint(Graphics graphics) {
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        if (state == 0) {
            GameScreen.paintBackground(graphics, 100);
            // Anchor 17 is HCENTER | TOP. The prompt blinks with idleTicks, 35 px above the bottom
            // edge.
            if (this.idleTicks < 500) {
                GameScreen.font.drawString(graphics, Platform.getText(208), Platform.getWidth() >> 1, Platform.getHeight() - 35, 17);
            }
        } else {
            if (state == 7) {
                this.world.paintMatch(graphics);
            } else {
                this.world.paint(graphics);
            }

            Graphics gfx = graphics;
            Session gameEngine = this;
            int width = Platform.getWidth();
            Platform.getHeight();
            int value = gameEngine.world.getStatus();
            int bonus = Progress.getCollected();
            // Lives are shown unless auto play is on; mode 2 hides them and mode 3 forces them on.
            boolean showLives = !BoardView.autoPlay;

            if (Progress.getMode() == 2) {
                int bonusVal = bonus;
                int valueVal = value;
                Graphics gfx2 = gfx;
                Session self = gameEngine;
                int screenH = Platform.getHeight();
                int screenW = Platform.getWidth();
                // Mode 2 shows how many items are still needed.
                int remainder = Progress.target - bonusVal;
                if (valueVal != -1) {
                    int digits = 0;
                    int place = 1;
                    // Counts decimal digits, up to seven. For a remainder of 345, place goes 1,
                    // 10, 100, 1000 and digits ends at 3. A remainder of 0 or less is still given
                    // one digit.
                    while (digits <= 6 && remainder >= place) {
                        place *= 10;
                        digits++;
                    }
                    if (digits == 0) {
                        digits = 1;
                    }
                    int numWidth = digits * digitFont.getFrameWidth(0);
                    int xStart = 3 + (self.headerSprite.getFrameWidth(0) / 2) - (numWidth / 2);
                    int yNum = ((screenH * 3) / 5) + (self.scoreBarSprite.getHeight() / 2) + 10;
                    int labelX = xStart + (numWidth / 2) - (self.scoreLabel.getFrameWidth(0) / 2) + self.scoreLabel.getOffsetX() + (self.separator.getFrameWidth(0) / 2);
                    int labelY = (screenH * 3) / 5;
                    // Fill is progress in tenths of the target. Collecting 37 of 120 gives pct 30
                    // and fill 3, and any progress above zero shows at least one tenth.
                    int pct = (bonusVal * 100) / Progress.target;
                    int fill = (pct * 10) / 100;
                    if (bonusVal > 0 && fill == 0) {
                        fill = 1;
                    }
                    SpriteFrame frame = self.scoreLabel.getFrame(0);
                    Object none = null;
                    int clipH = fill * frame.height;
                    self.scoreBarSprite.paint(gfx2, labelX, labelY);
                    // The clip shows only the bottom fill * frame-height pixels of the label, so
                    // the label seems to fill from below. The next line restores the full-screen
                    // clip.
                    gfx2.setClip(0, labelY + self.scoreLabel.getBottom() - clipH, screenW, clipH);
                    self.scoreLabel.paint(gfx2, labelX, labelY);
                    gfx2.setClip(0, 0, screenW, screenH);
                    self.drawNumberStrip(gfx2, xStart, yNum, numWidth, false);
                    self.drawNumber(gfx2, digitFont, remainder, digits, xStart + (self.separator.getFrameWidth(0) / 2), yNum, false);
                }
                if (Progress.getMode() == 2) {
                    GameScreen.label.setText(new StringBuffer().append("").append(remainder).toString());
                } else {
                    GameScreen.label.setText(new StringBuffer().append("").append(bonusVal).toString());
                }
                showLives = false;
                int score;
                if ((score = Progress.getTime()) < 0) {
                    score = 0;
                }
                // The timer box sits 2 px from the right edge, with the banner centred above it.
                // scoreW is half the width of three digits plus the separator, used to centre the
                // text.
                int rightX = (width - gameEngine.timerFrame.getWidth()) - 2;
                gameEngine.topBanner.paint(gfx, ((rightX + (gameEngine.timerFrame.getWidth() / 2)) - (gameEngine.topBanner.getFrameWidth(0) / 2)), 0);
                gameEngine.timerFrame.paint(gfx, rightX, 0 + gameEngine.topBanner.getHeight());
                int scoreW = ((3 * timeLabelFont.getFrameWidth(0)) + timeLabelFont.getFrameWidth(10)) / 2;
                // Under 10 seconds left, the time is drawn with the restartButton sprite as its
                // font. It is shown only while idleTicks is below 500, so it flashes.
                if (Progress.getTime() < 10000) {
                    Progress.timerStyle = 12;
                    if (gameEngine.idleTicks < 500) {
                        gameEngine.drawTime(gfx, gameEngine.restartButton, score, ((rightX + (gameEngine.timerFrame.getFrameWidth(0) / 2)) - scoreW) - 4, (0 + gameEngine.topBanner.getHeight()) + (gameEngine.timerFrame.getFrameHeight(0) / 2) - 3, true);
                    }
                } else {
                    gameEngine.drawTime(gfx, timeLabelFont, score, ((rightX + (gameEngine.timerFrame.getFrameWidth(0) / 2)) - scoreW) - 4, (0 + gameEngine.topBanner.getHeight()) + (gameEngine.timerFrame.getFrameHeight(0) / 2) - 3, true);
                }
                gameEngine.headerSprite.paint(gfx, 3, 0);
                if (gameMode == 2) {
                    int rank;
                    // The rank is shown one higher while the run is between its first and last
                    // step.
                    if (Progress.step == 0 || Progress.step == Progress.stepTotal) {
                        rank = RankingSource.rank;
                    } else {
                        rank = RankingSource.rank + 1;
                    }
                    int rdigits = 0;
                    int place2 = 1;
                    while (rdigits <= 6 && rank >= place2) {
                        place2 *= 10;
                        rdigits++;
                    }
                    int rankWidth = rdigits * digitFont.getFrameWidth(0);
                    int rankX = ((gameEngine.headerSprite.getFrameWidth(0) / 2) - (rankWidth / 2)) + 3;
                    int rankY = (gameEngine.topBanner.getHeight() + gameEngine.separator.getBottom()) + 20;
                    gameEngine.drawNumberStrip(gfx, rankX, rankY, rankWidth, false);
                    if (rdigits > 1) {
                        gameEngine.drawNumber(gfx, digitFont, rank, rdigits, rankX + (gameEngine.separator.getFrameWidth(0) / 2), rankY, false);
                    } else {
                        gameEngine.drawNumber(gfx, digitFont, rank, rdigits, rankX + (gameEngine.separator.getFrameWidth(0) / 2), rankY, false);
                    }
                }
            } else if (Progress.getMode() == 3) {
                // Mode 3 always shows lives and a counter. Its timer box at the top left always
                // reads 00:00.
                showLives = true;
                gameEngine.drawCounter(gfx, Progress.counter);
                int scoreW = ((3 * timeLabelFont.getFrameWidth(0)) + timeLabelFont.getFrameWidth(10)) / 2;
                gameEngine.topBanner.paint(gfx, (3 + (gameEngine.timerFrame.getWidth() / 2)) - (gameEngine.topBanner.getFrameWidth(0) / 2), 0);
                gameEngine.timerFrame.paint(gfx, 3, 0 + gameEngine.topBanner.getHeight());
                gameEngine.drawTime(gfx, timeLabelFont, 0, (gameEngine.timerFrame.getFrameWidth(0) / 2) - scoreW - 4, gameEngine.topBanner.getHeight() + (gameEngine.timerFrame.getFrameHeight(0) / 2) - 2, true);
            }
            if (Progress.getMode() == 1) {
                // The sliding score is drawn only until the target is reached; the score bar is
                // drawn in both cases.
                if (!gameEngine.world.targetReached) {
                    gameEngine.drawScoreSlide(gfx, Progress.getCollected());
                }
                gameEngine.drawScoreBar(gfx);
                gameEngine.statusSprite.paint(gfx, 10, 5);
                String text = new StringBuffer().append("").append(Progress.points).toString();
                Object none = null;
                int length = text.length();
                int baseX = 10 + gameEngine.statusSprite.getFrame(0).x;
                int curX = baseX;
                int curY = 5 + gameEngine.statusSprite.getFrame(0).y;
                // The tick strip is one digit wider than the points text, and the digits start one
                // digit width in.
                int totalW = (length + 1) * digitFont.getFrameWidth(0);
                int step = gameEngine.tickSprite.getWidth();
                while (true) {
                    if (curX >= baseX + totalW) {
                        break;
                    }
                    gameEngine.tickSprite.paint(gfx, curX, curY);
                    curX += step;
                }
                gameEngine.tickEnd.paint(gfx, curX, curY);
                if (Progress.points < 0) {
                    Progress.points = 0;
                }
                // Bold digits are used while Progress.highlight is set; update clears it within
                // 700 ms.
                if (Progress.highlight) {
                    gameEngine.drawNumber(gfx, digitFontBold, Progress.points, length, baseX + digitFont.getFrameWidth(0), 5 + gameEngine.statusSprite.getFrame(0).y, true);
                } else {
                    gameEngine.drawNumber(gfx, digitFont, Progress.points, length, baseX + digitFont.getFrameWidth(0), 5 + gameEngine.statusSprite.getFrame(0).y, true);
                }
            }
            if (showLives) {
                // Placed 10 px from the right edge. In mode 1 it sits at y 5; in other modes it
                // sits below the banner.
                int pauseX = (width - 10) - gameEngine.pauseIcon.getWidth();
                int pauseY;
                if (gameMode == 1) {
                    pauseY = 5;
                } else {
                    pauseY = gameEngine.topBanner.getFrameHeight(0);
                }
                // With more than one life the count sits next to pauseIcon. With one or none it
                // sits next to the warning icon in bold, and at zero that icon is held on frame 0.
                if (gameEngine.world.getLives() > 1) {
                    gameEngine.pauseIcon.paint(gfx, pauseX, pauseY);
                    gameEngine.drawNumber(gfx, digitFont, gameEngine.world.getLives(), 1, (pauseX + gameEngine.pauseIcon.getFrame(0).x) - 3, pauseY + gameEngine.pauseIcon.getFrame(0).y, true);
                } else {
                    if (gameEngine.world.getLives() == 0) {
                        gameEngine.warningIcon.setFrame(0);
                    }
                    gameEngine.warningIcon.paint(gfx, pauseX, pauseY);
                    gameEngine.drawNumber(gfx, digitFontBold, gameEngine.world.getLives(), 1, (pauseX + gameEngine.pauseIcon.getFrame(0).x) - 3, pauseY + gameEngine.pauseIcon.getFrame(0).y, true);
                }
            }
            gameEngine.world.paintOverlay(graphics);
            gameEngine.world.paintEffects(graphics);
        }
        // Without a popup, the clip is reset to the full screen for the message bar and the sound
        // overlay.
        if (this.popup != null) {
            this.popup.render(graphics);
        } else if (state != 0 && state != 6) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // The bar is a filled band one font height tall with an outline. It is hidden during auto
        // play and drawn only while timer is not -3.
        if (!BoardView.autoPlay) {
            MessageBar bar = this.messageBar;
            Graphics gfx = graphics;

            switch (MessageBar.timer) {
                case -3:
                    break;
                default:
                    int barWidth = Platform.getWidth();
                    int barTop = bar.y - (bar.font.getHeight() >> 1) - 2;
                    gfx.setColor(2114124);
                    gfx.fillRect(0, barTop + bar.font.getHeight() / 4, barWidth, bar.font.getHeight());
                    gfx.setColor(COLOR_BORDER);
                    gfx.drawRect(-1, barTop - 1 + bar.font.getHeight() / 4, barWidth + 1, bar.font.getHeight() + 1);
                    if (MessageBar.timer >= 0) {
                        if (bar.centered) {
                            bar.font.drawString(gfx, bar.text, barWidth / 2, bar.y - (bar.font.getHeight() >> 1), 17);
                        } else {
                            // Scrolls the text leftwards over time
                            int textX = barWidth - MessageBar.timer * 45 / 1000;
                            bar.font.drawString(gfx, bar.text, textX, bar.y - (bar.font.getHeight() >> 1), 20);
                            if (textX + bar.textWidth < 0) {
                                bar.hide();
                            }
                        }
                    }
                    break;
            }
        }
        sound.paint(graphics);
        // The overlay is drawn last so that it covers everything else in state 6.
        if (state == 6) {
            GameScreen.overlay.paint(graphics, 0, 0, GameScreen.overlay.styles[gameMode - 1], -1);
        }
        paintCount++;
    }

    /**
     * Stops the music and drops held keys, but leaves the state as it is.
     */
    public final void pauseGame() {
        clearKeys();
        this.needsRedraw = true;
        Music.player.stop();
    }

    public final void resumeGame() {
        this.needsRedraw = true;
        // Queues state 0, so resuming lands on the start prompt and needs select to carry on.
        nextState = 0;
    }

    private void clearKeys() {
        pendingKey = -1;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * True only for a press (type 0) of game key 53. It also copies any current Platform command
     * into pendingKey.
     */
    private static boolean checkSelectKey(int i, int i2) {
        if (i2 != 0) {
            return false;
        }
        if (Platform.getGameKey(i) != 53) {
            return false;
        }
        if (Platform.getCommand() != -1) {
            pendingKey = Platform.getCommand();
        }
        return true;
    }

    /**
     * Takes the key code in i and the event type in i2: 0 press, 1 release, 3 command. In state 6
     * the overlay sees every event and routing then goes on. After that, the sound overlay takes
     * priority, state 7 ignores input, then the popup, and only then the key bit masks.
     */
    public final void onKeyEvent(int i, int i2) {
        int i3;
        if (state == 0) {
            GameScreen.pendingMenuRefresh = true;
        }
        if (state == 6) {
            GameScreen.overlay.keyEvent(i, i2);
        }

        if (MessageBar.timer >= 0) {
            MessageBar bar = this.messageBar;
            Object none = null;
            // A message bar in mode 1 is dismissed by key 53; timer -2 hides it on the next frame.
            if (bar.mode == 1 && Platform.getGameKey(i) == 53) {
                MessageBar.timer = -2;
            }
        }

        if (i2 == 3) {
            pendingKey = i;
        }

        if (sound.isActive()) {
            checkSelectKey(i, i2);
            sound.keyEvent(i, i2);
        } else if (state == 7) {

        } else if (this.popup != null) {
            // Select with a pending command dismisses the popup, and any other key goes to it.
            // Select with no pending command does nothing.
            if (checkSelectKey(i, i2)) {
                if (pendingKey != -1) {
                    this.popup.dismiss();
                }
            } else {
                this.popup.handleKey(i, i2);
            }
        } else if (i2 == 0 || i2 == 1) {
            // Game keys 50, 52, 53, 54 and 56 map to bits 4, 1, 16, 2 and 8. Any other key maps to
            // 0 and changes nothing.
            int gameKey = Platform.getGameKey(i);
            if (gameKey != 50) {
                i3 = 16;
                if (gameKey != 52) {
                    if (gameKey != 53) {
                        if (gameKey != 54) {
                            i3 = gameKey == 56 ? 8 : 0;
                        } else {
                            i3 = 2;
                        }
                    }
                } else {
                    i3 = 1;
                }
            } else {
                i3 = 4;
            }
            // A press sets both masks. A release clears only keysPressed, so a tap stays latched
            // until update handles it.
            if (i2 == 0) {
                this.keysPressed |= i3;
                this.keysReleased |= i3;
            } else {
                this.keysPressed &= ~i3;
            }
            // Keys are matched on the raw key code i, not the game key. Key 42 toggles auto play
            // only in mode 1. Turning it on scrolls the board by a full inner height, and turning
            // it off calls stopAutoPlay.
            if (i2 == 0 && GameScreen.cheatUnlocked) {
                switch (i) {
                    case 35:
                        showBounds = !showBounds;
                        break;
                    case 42:
                        if (gameMode == 1) {
                            autoMode = !autoMode;
                            if (autoMode) {
                                BoardView.autoPlay = true;
                                BoardView.scrollOffset = BoardView.innerHeight;
                                break;
                            } else {
                                this.world.board.stopAutoPlay();
                                break;
                            }
                        }
                        break;
                    case 48:
                        godMode = !godMode;
                        break;
                    case 49:
                        showFps = !showFps;
                        break;
                    case 51:
                        this.world.skip();
                        break;
                }
            }
        }
    }

    private void drawCounter(Graphics graphics, int i) {
        // Tier 0 draws nothing, and any other tier draws the counter. The counter sits at
        // world.counterY, right-aligned with two separator widths of space, and has no easing.
        int tierIndex;
        if (Progress.tier >= 5) {
            tierIndex = 4;
        } else {
            tierIndex = Progress.tier - 1;
        }
        if (tierIndex == -1) {
            return;
        }
        this.barY = this.world.counterY;
        this.counterIcon.update(frameDelta);
        int digits = 0;
        int i2 = 1;
        while (digits <= 6 && i >= i2) {
            i2 *= 10;
            digits++;
        }
        int numW = digits * digitFont.getFrameWidth(0);
        int tW = this.counterIcon.getFrameWidth(0);
        int x = ((Platform.getWidth() - numW) - tW) - (this.separator.getFrameWidth(0) << 1) + 3;
        int rowY = this.barY;
        this.counterIcon.setPosition(x, rowY);
        drawNumberStrip(graphics, x + tW, rowY, numW, false);
        drawNumber(graphics, digitFont, i, digits, (x + tW) + this.separator.getFrameWidth(0), rowY, false);
    }

    private void drawScoreSlide(Graphics graphics, int i) {
        int tierIndex;
        if (Progress.tier >= 5) {
            tierIndex = 4;
        } else {
            tierIndex = Progress.tier - 1;
        }
        if (tierIndex == -1) {
            return;
        }
        // The target is the scroller position plus 708 per item, less half a unit. barY moves
        // easeTimer/1000 of the remaining gap each frame. With a gap of 708 and a 50 ms first
        // frame it moves 35, and from 1000 ms on it lands exactly.
        int targetK = this.world.scroller.getPosition() + (i * 708) - 354;
        if (this.barY != targetK) {
            this.easeTimer = Math.min(this.easeTimer + frameDelta, 1000);
            this.barY += ((targetK - this.barY) * this.easeTimer) / 1000;
        } else {
            this.easeTimer = 0;
        }
        this.counterIcon.update(frameDelta);
        int digits = 0;
        int i2 = 1;
        while (digits <= 6 && i >= i2) {
            i2 *= 10;
            digits++;
        }
        int numW = (digits * digitFont.getFrameWidth(0)) + 6;
        int tW = this.counterIcon.getFrameWidth(0);
        int x = ((Platform.getWidth() - numW) - tW) - (this.bonusBar.getFrameWidth(0) << 1);
        // Converts world units to pixels at 13/256 scale. For example, barY 708 above viewOrigin
        // draws 9204 >> 8 = 35 px above viewY.
        int y = this.world.viewY - (((13 * (this.barY - this.world.viewOrigin)) >> 8));
        this.counterIcon.setPosition(x, y);
        drawNumberStrip(graphics, x + tW, y, numW, false);
        drawNumber(graphics, digitFont, i, digits, (x + tW) + this.bonusBar.getFrameWidth(0), y, false);
    }

    private void drawScoreBar(Graphics graphics) {
        int tierIndex;
        if (Progress.tier >= 5) {
            tierIndex = 4;
        } else {
            tierIndex = Progress.tier - 1;
        }
        if (tierIndex == -1) {
            return;
        }
        // Uses whichever of collected and required is larger, so the bar never shows less than the
        // requirement.
        int iMax = Math.max(Progress.getCollected(), Progress.getRequired());
        int targetK = this.world.scroller.getPosition() + (iMax * 708) - 354;
        if (this.barY != targetK) {
            this.easeTimer = Math.min(this.easeTimer + frameDelta, 1000);
            this.barY += ((targetK - this.barY) * this.easeTimer) / 1000;
        } else {
            this.easeTimer = 0;
        }
        if (this.levelIcon != null) {
            this.levelIcon.update(frameDelta);
        }
        this.levelMarker.update(frameDelta);
        int digits = 0;
        int i = 1;
        while (digits <= 6 && iMax >= i) {
            i *= 10;
            digits++;
        }
        int numW = (digits * digitFont.getFrameWidth(0)) + 6;
        int tW = this.levelIcon.getFrameWidth(0);
        int x = ((Platform.getWidth() - numW) - tW) - (this.bonusBar.getFrameWidth(0) << 1);
        int y = this.world.viewY - (((13 * (this.barY - this.world.viewOrigin)) >> 8));
        // Runs once the target is reached with a charge, until the gauge has been shown. If
        // chargeReady is set, gaugeSprite plays, then progressGauge plays and resets after 4000
        // ms. Otherwise gaugeSprite plays once and marks gaugeShown.
        if (this.world.targetReached && this.world.charged && !this.world.gaugeShown) {
            if (Progress.chargeReady) {
                gaugeSprite.update(frameDelta);
                if (gaugeSprite.isFinished()) {
                    progressGauge.update(frameDelta);
                    int i2 = chargeTime + frameDelta;
                    chargeTime = i2;
                    if (i2 > 4000) {
                        resetCharge();
                    }
                } else {
                    progressGauge.setFrame(0);
                    chargeTime = 0;
                }
            } else {
                gaugeSprite.update(frameDelta);
                if (gaugeSprite.isFinished()) {
                    gaugeSprite.setActive(false);
                    this.world.gaugeShown = true;
                }
            }
        }
        // Once the target is reached and the requirement fits the tier, the animated bonus strip
        // follows barY. While a gauge is still showing, it is drawn at the screen centre and the
        // method returns.
        if (this.world.targetReached && (Progress.getRequired() <= Progress.tier || Progress.getRequired() < 1)) {
            if (this.levelIcon != null) {
                this.levelIcon.setPosition(x, y);
            }
            drawNumberStrip(graphics, x + tW, y, numW, true);
            drawNumber(graphics, digitFont, iMax, digits, (x + tW) + this.bonusBar.getFrameWidth(0), y, false);
            if (!this.world.gaugeShown && this.world.charged) {
                if (chargeTime > 0) {
                    progressGauge.paint(graphics, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                    return;
                } else if (!gaugeSprite.isFinished()) {
                    gaugeSprite.paint(graphics, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                    return;
                }
            }
        } else if (this.world.showRequired) {
            // Otherwise the requirement is pinned 36 px below the lower of two limits. One comes
            // from the eased y, the other from the world's bottom edge, each less the gauge
            // height.
            int i3 = 36 + Math.min(y - progressGauge.getHeight() - ((3 * this.levelIcon.getWidth()) / 4), (this.world.bottomY - progressGauge.getHeight()) - (this.levelIcon.getWidth() / 2));
            this.levelMarker.setPosition(x - this.levelMarker.getWidth(), i3 - (this.levelMarker.getHeight() / 2));
            if (this.levelIcon != null) {
                this.levelIcon.setPosition(x, i3);
            }
            drawNumberStrip(graphics, x + tW, i3, numW, false);
            drawNumber(graphics, digitFont, Progress.getRequired(), digits, (x + tW) + this.bonusBar.getFrameWidth(0), i3, false);
        }
    }

    /**
     * Rewinds the gauge intro and clears the charge state, so drawScoreBar starts the sequence
     * from the beginning.
     */
    public static void resetCharge() {
        gaugeSprite.setActive(true);
        gaugeSprite.setFrame(0);
        Progress.chargeReady = false;
        chargeTime = 0;
    }

    /**
     * Draws a start cap, then tick sprites every tick width while x is below start + i3, then an
     * end cap at the first x past that. For a width of 30 with 8 px ticks, ticks go at +0, 8, 16
     * and 24, and the cap at +32. status swaps in the animated bonus caps.
     */
    private void drawNumberStrip(Graphics graphics, int i, int i2, int i3, boolean status) {
        int start = i;
        if (status) {
            this.bonusBar.update(frameDelta);
            this.bonusBar.paint(graphics, i, i2);
        } else {
            this.separator.paint(graphics, i, i2);
        }
        int step = this.tickSprite.getWidth();
        for (; i < start + i3; i += step) {
            this.tickSprite.paint(graphics, i, i2);
        }
        if (status) {
            this.bonusEnd.update(frameDelta);
            this.bonusEnd.paint(graphics, i, i2);
            return;
        }
        this.tickEnd.paint(graphics, i, i2);
    }

    // Draws the number right to left; a digit count of -1 stops once the value runs out
    private void drawNumber(Graphics graphics, Sprite font, int i, int i2, int i3, int i4, boolean status) {
        // x starts one digit past the last slot and steps left before each paint, so the lowest
        // digit lands at i3 + (i2 - 1) * width. Each digit is painted, including leading zeros, so
        // 7 over two digits gives 07. i2 is expected to be -1 or at least 1.
        this.digitWidth = font.getFrameWidth(0);
        int drawn = 0;
        boolean done = false;
        int x = i3 + (this.digitWidth * i2);
        int n = i2;
        while (!done) {
            x -= this.digitWidth;
            if (n > drawn) {
                font.setFrame(i % 10);
                font.paint(graphics, x, i4);
            }
            i /= 10;
            drawn++;
            if (i2 == -1) {
                done = i == 0;
                continue;
            }
            done = i2 == drawn;
        }
    }

    private void drawTime(Graphics graphics, Sprite font, int i, int i2, int i3, boolean status) {
        // Takes milliseconds and clamps them to 5999900, which shows as 99:59. For example, 125400
        // ms gives 125 s, which shows as 02:05.
        int clamped = i > 5999900 ? 5999900 : i;
        int i4 = clamped / 1000;
        int i5 = i4 / 60;
        int i6 = i4 % 60;
        this.digitWidth = font.getFrameWidth(0);
        int colonWidth = font.getFrameWidth(10);
        drawNumber(graphics, font, i5, 2, i2, i3, true);
        // The separator goes two digit widths after the start, and the seconds start two separator
        // widths after it.
        int colonX = i2 + (this.digitWidth << 1);
        font.setFrame(10);
        font.paint(graphics, colonX, i3);
        drawNumber(graphics, font, i6, 2, colonX + (colonWidth << 1), i3, true);
    }

    /**
     * itemType is not read. If Profile flag menuItems[3] is set, it is cleared and hint 3 is
     * queued, so each setting of the flag gives one hint.
     */
    public static void triggerItem(int itemType) {
        if (Profile.getInstance().getFlag(menuItems[3]) == 1) {
            Profile.getInstance().clearFlag(menuItems[3]);
            pendingAlert = 3;
        }
    }

    /**
     * Queues each hint only the first time. A newer hint replaces one that is still waiting.
     */
    public static void showHint(int alertIndex) {
        if (!shownHints[alertIndex]) {
            pendingAlert = alertIndex;
            shownHints[alertIndex] = true;
        }
    }

    /**
     * Changing mode also zeroes the mode tick counter.
     */
    public static void setGameMode(int mode) {
        gameMode = mode;
        modeTicks = 0;
    }

    public static int getGameMode() {
        return gameMode;
    }

    public static void resetModeTicks() {
        modeTicks = 0;
    }

    /**
     * Requests texts 192, 203, 207 and 10 from Platform without keeping them.
     */
    public static void preloadAssets() {
        Platform.getText(192);
        Platform.getText(203);
        Platform.getText(207);
        Platform.getText(10);
    }

    /**
     * After this, update and paint need loadStage(0) again because world is null.
     */
    public final void release() {
        this.world.release();
        this.popup = null;
        this.world = null;
    }

    private static int menuWidth() {
        // Sixty percent of the screen width; 240 gives 144.
        return (Platform.getWidth() * 60) / 100;
    }

    public final boolean isBusy() {
        // True while a popup or an active sound overlay is present; it is always the opposite of
        // isLoading.
        if (this.popup == null && (sound == null || !sound.isActive())) {
            return false;
        }
        return true;
    }
}
