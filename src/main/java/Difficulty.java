/*
 * Runs one play session of the tower game. loadStage builds the world, the HUD sprites, the status
 * line and the message box in stages. update advances a fixed-step state machine, render draws the
 * world and HUD in layers, and the key and pointer handlers only record intent (pendingAction, key
 * bitmasks, held flags) for update to consume. State changes go through the static requestedState.
 * update applies it at the start of its next call and returns at once, so each transition costs
 * one call. Much of the state is static and shared with other classes, and update dereferences
 * world and screenManager, so stages 0 and 1 must both have run before the first update.
 */
import javax.microedition.lcdui.Graphics;

public final class Difficulty {
    /**
     * Set by a pointer press while state is 1. The next update consumes it and clears it whether
     * or not it acted on it.
     */
    private boolean pointerPressed;
    /**
     * Bitmask of the direction and confirm keys currently held. Bits 0, 1, 2, 3 and 4 (0x10) come
     * from translated keys 52, 54, 50, 56 and 53. A key release clears only this mask.
     */
    private int keysDown;
    /**
     * Latched presses with the same bit layout as keysDown. A release leaves them set, so a press
     * and release between two updates is still seen. They stay set until update or clearInput
     * clears them.
     */
    private int keysPressed;
    /**
     * Action waiting for update: the raw key code of a type 3 key event, the left soft action, or
     * 9 from the pause button. -1 means none. It is static, so static helpers can post one too.
     */
    public static int pendingAction = -1;
    /**
     * Screen state. 0 waits for a start tap or the confirm key, 7 waits for the height animation
     * to end, 1 is play, 4 counts down to the end popup and 6 shows the player data list.
     */
    public int state;
    /**
     * State to switch to on the next update, with -1 meaning no change. Handlers and static
     * helpers all write here, so the last request made before an update wins.
     */
    private static int requestedState;
    /**
     * Milliseconds accumulated since the last simulated step. update only steps once this reaches
     * 16.
     */
    private int elapsed;
    /**
     * Set after each step and on every state change. The next update then stops the music when the
     * state is 1 and no message box is active, and clears the flag.
     */
    private boolean refresh;
    private TowerGame world;
    /**
     * Popup shown at game over. While it is non-null it takes key and pointer input and is drawn
     * instead of the pause button. update drops it once its own update returns true.
     */
    private PopupBox menu;
    /**
     * True once the game-over popup has been created. While true, the later pointer branch no
     * longer forwards presses to the popup. Action 14 in state 4 clears it.
     */
    private boolean gameOverShown;
    /**
     * Milliseconds left in state 4 before the popup may appear. resetLevel sets it to 1500.
     */
    private int gameOverDelay;
    /**
     * Status line drawn near the bottom of the screen. Its timing lives in the static
     * TextLine.lastStatus.
     */
    private TextLine timerBar;
    /**
     * Shared message box that queues tutorial and hint texts. While it is active, the world does
     * not update and most input is forwarded to it.
     */
    public static MessageBox screenManager;
    public static BitmapFont midlet;
    public static BitmapFont display;
    public static BitmapFont canvas;
    public static BitmapFont sound;
    /**
     * Length of the last simulated step, from 16 to 333 ms. The draw helpers use it to advance
     * sprite animations in step with the game.
     */
    public static int frameMillis;
    /**
     * Eased vertical position, in world units, shared by the block and height counters.
     * drawBarStatus sets it directly from world.groundLine, without easing.
     */
    private int counterY;
    /**
     * Easing progress from 0 to 1000 towards the counter target. It drops back to 0 once the
     * target is reached.
     */
    private int counterEase;
    /**
     * Pause button sprite. A press on it plays this animation, and update returns 1 when the
     * animation ends.
     */
    private static Sprite messageText;
    private static boolean messageShown;
    /**
     * Most recently chosen hint index. The branches in loadStage use only the values 0 to 2.
     */
    private static int hintIndex = 0;
    /**
     * Top-left corner of the pause button. It is recomputed on every render and on every pointer
     * press.
     */
    private int pauseX;
    private int pauseY;
    /**
     * Screen size read once when the class loads. The pause button placement uses these values,
     * while most other layout asks the platform again each time.
     */
    private static int screenHeight = Platform.getScreenHeight();
    public static int screenWidth = Platform.getScreenWidth();
    /**
     * Decides whether action 1 returns 23 to the caller or goes straight to state 6. resetLevel
     * puts it back to false.
     */
    public static boolean quitConfirmed = false;
    private Sprite panelSprite;
    private Sprite timePanelSprite;
    private Sprite labelBgSprite;
    private Sprite iconSprite;
    private Sprite pulseSprite;
    /**
     * Digit glyph sprites. drawNumber selects frame value % 10, so frames 0 to 9 must be the
     * digits. Sprites passed to drawTime also need frame 10, which is drawn between minutes and
     * seconds.
     */
    private static Sprite digitSprites;
    private static Sprite largeDigits;
    private static Sprite altDigits;
    private Sprite tileSprite;
    private Sprite sliderSprite;
    private Sprite timeLabelSprite;
    private Sprite bonusSprite;
    private Sprite spacerSprite;
    private Sprite tileRowSprite;
    private Sprite endCapSprite;
    private Sprite leftCapSprite;
    private Sprite rightCapSprite;
    public static Sprite scoreSprite;
    private Sprite fillSprite;
    private Sprite extraSprite;
    private Sprite endSprite;
    public static Sprite timeTickSprite;
    public static Sprite trailSprite;
    /**
     * Cycles from 0 to 700 ms in update. Blinking texts and the low bonus clock are drawn only
     * while it is below 500, so they show for 500 ms of every 700.
     */
    private int blinkTimer = 0;
    /**
     * Milliseconds the charge tick animation has run. Past 4000, drawHeightCounter calls
     * releaseState, which sets it back to 0.
     */
    public static int chargeMillis;
    /**
     * Glyph width of the sprite most recently passed to drawNumber or drawTime.
     */
    private int glyphWidth;
    /**
     * Progress flag ids for stored tips. Only entry 3 is read, by showStoredTip.
     */
    private static int[] tipFlagIds;
    /**
     * One entry per tip index, 21 in all. showTip sets an entry so that each tip is queued at most
     * once while its entry stays set.
     */
    public static boolean[] seenFlags;
    /**
     * Tip index waiting to be shown on the status line, or -1 for none. It is a single slot, so a
     * newer tip replaces one that has not been shown yet.
     */
    private static int pendingSound;
    /**
     * Game mode used to load the level and choose hints. In state 6 it indexes player lists as
     * puzzleMode - 1, so it must be at least 1 there.
     */
    public static int puzzleMode;
    private static int modeTicks;
    private int drawCount;
    /**
     * Per-session flags that let each mode's introduction text be queued once. Modes 2 and 3 both
     * test tutorial2Shown, so after either one shows its introduction, the other goes straight to
     * random hints.
     */
    private static boolean tutorialShown;
    private static boolean tutorial2Shown;
    /**
     * Debug switches toggled by cheat keys and hidden tap regions, only while
     * MainCanvas.cheatEnabled is set.
     */
    public static boolean showDebug;
    public static boolean showGrid;
    public static boolean freezeFrame;
    /**
     * With cheats on, turns taps at the top and bottom centre of the screen into height shifts and
     * disables the other tap toggles.
     */
    public static boolean touchControls;
    /**
     * Tap counters for the hidden regions. Taps elsewhere never reset them, so presses add up over
     * any length of time until a counter reaches its threshold.
     */
    private int debugTaps;
    private int gridTaps;
    private int freezeTaps;
    private int dropTaps;
    private int touchModeTaps;
    /**
     * Set by a touch-control tap and cleared by the next pointer release. While set, update shifts
     * the target height by 887 on every call, up for left and down for right.
     */
    private boolean leftHeld;
    private boolean rightHeld;

    static {
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        tipFlagIds = new int[]{7, 5, 8, 6};
        seenFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false};
        // -1 marks that no tip is queued at start.
        pendingSound = -1;
    }

    /**
     * Stores the four fonts in static fields, so every instance shares the fonts from the most
     * recent constructor call.
     */
    public Difficulty(BitmapFont fontMain, BitmapFont fontSmall, BitmapFont fontLarge, BitmapFont fontMenu) {
        StringBuffer stringBuffer = new StringBuffer();
        glyphWidth = 0;
        midlet = fontMain;
        display = fontSmall;
        canvas = fontLarge;
        sound = fontMenu;
    }

    /**
     * Stage 0 builds a fresh world, fetches all HUD sprites and resets the level. Stage 1 creates
     * the status line and the message box. Any other stage queues the current mode's introduction
     * the first time and a random hint after that. Every stage ends by requesting a garbage
     * collection.
     */
    public final void loadStage(int stage) {
        if (stage == 0) {
            System.out.println("GameEngine.load  ");
            // Created with new rather than fetched from ImageCache, so its frame index and
            // animation belong to this object alone.
            messageText = new Sprite(262266);
            world = null;
            if (world == null) {
                world = new TowerGame();
            }
            Difficulty gameEngine = this;
            ImageCache.getSprite(-1);
            ImageCache.getSprite(-1);
            KeyRepeatTracker meter;
            (meter = gameEngine.world.heightMeter).leftMenu = ImageCache.getSprite(262244);
            meter.downMenu = ImageCache.getSprite(262245);
            meter.upMenu = ImageCache.getSprite(262242);
            meter.rightMenu = ImageCache.getSprite(262243);
            meter.okMenu = ImageCache.getSprite(327745);
            meter.cancelMenu = ImageCache.getSprite(262246);
            meter.maxCombo = meter.leftMenu.getBoundsRight();
            meter.comboLength = meter.leftMenu.getBoundsBottom();
            KeyRepeatTracker.maxRepeat = meter.cancelMenu.getBoundsRight();
            KeyRepeatTracker.repeatInterval = meter.cancelMenu.getBoundsBottom();
            // Half the size difference centres the inner sprite within the outer one. For example,
            // right bounds of 100 and 60 give 20.
            meter.frameCount = meter.maxCombo - KeyRepeatTracker.maxRepeat >> 1;
            meter.step = meter.comboLength - KeyRepeatTracker.repeatInterval >> 1;
            meter.offset = meter.rightMenu.getFrameOffsetY(0);
            KeyRepeatTracker.baseLimit = meter.rightMenu.getFrameOffsetY(1);
            meter.spanCount = meter.rightMenu.getFrameOffsetY(2);
            KeyRepeatTracker.currentLimit = 0;
            meter.rating = 0;
            // Space left after the base limit and span. For example, repeatInterval 200, baseLimit
            // 40 and spanCount 60 give 100, and with offset 9 burst becomes 100 / 10 + 2 = 12.
            int freeHeight = KeyRepeatTracker.repeatInterval - KeyRepeatTracker.baseLimit - meter.spanCount;
            int start = 0;
            meter.burst = freeHeight / (meter.offset + 1) + 2;
            gameEngine.panelSprite = ImageCache.getSprite(262235);
            gameEngine.iconSprite = ImageCache.getSprite(262234);
            gameEngine.pulseSprite = ImageCache.getSprite(262289);
            largeDigits = ImageCache.getSprite(262257);
            digitSprites = ImageCache.getSprite(262290);
            altDigits = ImageCache.getSprite(262256);
            gameEngine.labelBgSprite = ImageCache.getSprite(262239);
            // Also built with new, so its frames are not shared through the cache.
            gameEngine.timePanelSprite = new Sprite(262237);
            gameEngine.tileSprite = ImageCache.getSprite(262240);
            gameEngine.sliderSprite = ImageCache.getSprite(262236);
            gameEngine.timeLabelSprite = ImageCache.getSprite(262294);
            gameEngine.bonusSprite = ImageCache.getSprite(327683);
            gameEngine.spacerSprite = ImageCache.getSprite(327691);
            gameEngine.tileRowSprite = ImageCache.getSprite(327689);
            gameEngine.endCapSprite = ImageCache.getSprite(327690);
            gameEngine.leftCapSprite = ImageCache.getSprite(327747);
            gameEngine.rightCapSprite = ImageCache.getSprite(327748);
            scoreSprite = ImageCache.getSprite(327706);
            gameEngine.fillSprite = ImageCache.getSprite(327686);
            gameEngine.extraSprite = ImageCache.getSprite(327717);
            gameEngine.endSprite = ImageCache.getSprite(327754);
            timeTickSprite = ImageCache.getSprite(327716);
            trailSprite = ImageCache.getSprite(327715);
            System.out.println("+++++++++++++++++++++++++++++++ GameEngine.java load()");
            // Needs world, assigned above, because it calls world.loadLevel for puzzleMode.
            resetLevel();
            if (menu != null) {
                menu.reset();
            }
        } else if (stage == 1) {
            ImageCache.getSprite(-1);
            // The status line sits at 80% of the screen height plus 4, so a 320-pixel screen puts
            // it at y 260.
            timerBar = new TextLine(Platform.getScreenHeight() * 80 / 100 + 4);
            (screenManager = new MessageBox()).initSlots();
        } else if (puzzleMode == 1 || puzzleMode == 2 || puzzleMode == 3) {
            if (puzzleMode == 2) {
                if (!tutorial2Shown) {
                    screenManager.enqueue(Platform.readLevelString(212), 0);
                    tutorial2Shown = true;
                } else if ((hintIndex = MathUtil.nextInt(3)) == 0) {
                    screenManager.enqueue(Platform.readLevelString(214), 0);
                } else if (hintIndex == 1) {
                    screenManager.enqueue(Platform.readLevelString(215), 0);
                } else if (hintIndex == 2) {
                    screenManager.enqueue(Platform.readLevelString(216), 0);
                }
            } else if (puzzleMode == 1 && ProgressStore.getInstance().getFlag(1) == 0) {
                if (!tutorialShown) {
                    screenManager.enqueue(Platform.readLevelString(207), 0);
                    tutorialShown = true;
                } else {
                    hintIndex = MathUtil.nextInt(3);
                    System.out.println("GameEngine.loadvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
                    if (hintIndex == 0) {
                        screenManager.enqueue(Platform.readLevelString(209), 0);
                    } else if (hintIndex == 1) {
                        screenManager.enqueue(Platform.readLevelString(210), 0);
                    } else if (hintIndex == 2) {
                        screenManager.enqueue(Platform.readLevelString(211), 0);
                    }
                }
            } else if (puzzleMode == 3) {
                System.out.println("GAME_MODE_RENOVATION");
                if (!tutorial2Shown) {
                    screenManager.enqueue(Platform.readLevelString(217), 0);
                    tutorial2Shown = true;
                } else if ((hintIndex = MathUtil.nextInt(3)) == 0) {
                    screenManager.enqueue(Platform.readLevelString(219), 0);
                } else if (hintIndex == 1) {
                    screenManager.enqueue(Platform.readLevelString(220), 0);
                } else if (hintIndex == 2) {
                    screenManager.enqueue(Platform.readLevelString(221), 0);
                }
            }
        }
        System.gc();
    }

    /**
     * Exact negation of isBusy: true only when there is no popup and no active message box.
     */
    public final boolean isIdle() {
        return menu == null && (screenManager == null || !screenManager.isActive());
    }

    /**
     * Puts the session back in state 0 with a fresh level in the current mode. It drops the popup,
     * restarts the game-over countdown at 1500 ms and clears the quit confirmation.
     */
    private void resetLevel() {
        state = 0;
        refresh = true;
        gameOverShown = false;
        if (timerBar != null) {
            // A value of -3 hides the status line in both update and render. It is only set once
            // stage 1 has created timerBar.
            TextLine.lastStatus = -3;
        }
        world.loadLevel(puzzleMode, 0);
        gameOverDelay = 1500;
        quitConfirmed = false;
        menu = null;
        System.gc();
    }

    /**
     * Clears progress flag 1, so loadStage queues mode 1 texts again, and raises the canvas reset
     * flag before reloading the level.
     */
    public final void resetQuitGame2() {
        ProgressStore.getInstance().clearFlag(1);
        MainCanvas.resetFlag = true;
        state = 0;
        System.out.println("+++++++++++++++++++++++++++++++ GameEngine.java resetQuitGame()");
        resetLevel();
    }

    public static void requestState(int state) {
        requestedState = state;
    }

    /**
     * Returns -1 when the caller has nothing to do. It returns 1 when the pause animation ends, 22
     * for action 13, and 23 for an unconfirmed action 1 or when the player list reports 23 in
     * state 6. Input is consumed first, then the step timer gates the simulation.
     */
    public final int update(int delta, KeyState keyState) {
        // A pending state change is applied on its own and the call returns. Nothing else in
        // update runs during that call.
        if (requestedState != -1) {
            Difficulty gameEngine = this;
            switch (requestedState) {
                // Entering state 6 resets the player data and closes any popup.
                case 6:
                    MainCanvas.playerData.reset();
                    gameEngine.menu = null;
                    break;
                default:
                    break;
            }
            gameEngine.state = requestedState;
            requestedState = -1;
            if (gameEngine.state != 0) {
                MainCanvas.pendingRedraw = true;
            }
            // Input gathered in the old state is discarded, so it cannot trigger anything in the
            // new one.
            gameEngine.clearInput();
            gameEngine.refresh = true;
            return -1;
        }
        if (this.refresh) {
            Difficulty gameEngine = this;
            if (!screenManager.isActive()) {
                switch (gameEngine.state) {
                    case 1:
                        Platform.stopMusic();
                        break;
                    default:
                        break;
                }
            }
            this.refresh = false;
        }
        Difficulty gameEngine = this;
        // pointerPressed is only set in state 1, so this handles a tap during play while
        // MessageBox.dirty is set and touch controls are off. If the confirmed world action raises
        // a bonus, combo or first message, releaseState rearms the trail animation.
        if (pointerPressed && pendingAction == -1 && MessageBox.dirty && !touchControls) {
            gameEngine.world.confirm();
            if (gameEngine.world.bonusPending || gameEngine.world.showComboMessage || gameEngine.world.showFirstMessage) {
                releaseState();
            }
        }
        if (gameEngine.leftHeld) {
            gameEngine.world.shiftTargetHeight(887);
        } else if (gameEngine.rightHeld) {
            gameEngine.world.shiftTargetHeight(-887);
        }
        Object unused = null;
        // The tap is consumed here even when the conditions above did not hold.
        gameEngine.pointerPressed = false;
        // Once the pause animation finishes, its frame goes back to 0 so it can play again, and 1
        // tells the caller the pause button was pressed.
        if (messageShown) {
            messageText.advance(delta);
            if (messageText.isFinished()) {
                messageShown = false;
                messageText.setFrameIndex(0);
                return 1;
            }
        }
        // While a message box is active, the action goes to it along with the held-key mask.
        // Otherwise the action is mapped to a result code, and any result other than -1 ends the
        // call.
        if (pendingAction != -1) {
            int result;
            Difficulty gameEngine2 = this;
            if (screenManager.isActive()) {
                screenManager.onKeyPressed(pendingAction, gameEngine2.keysDown);
                gameEngine2.clearInput();
                result = -1;
            } else {
                int action = pendingAction;
                gameEngine2.clearInput();
                if (action == 13) {
                    result = 22;
                } else if (action == 23) {
                    requestedState = 1;
                    gameEngine2.resetLevel();
                    result = -1;
                } else if (action != 1 && pendingAction != 1) {
                    if (action == 14) {
                        MainCanvas.pendingRedraw = true;
                        if (gameEngine2.state == 4 && gameEngine2.gameOverShown) {
                            gameEngine2.gameOverShown = false;
                        }
                    } else if (action == 1) {
                        MainCanvas.pendingRedraw = true;
                        if (gameEngine2.state == 4 && gameEngine2.gameOverShown) {
                            gameEngine2.gameOverShown = false;
                        }
                    }
                    result = -1;
                } else if (!quitConfirmed) {
                    result = 23;
                } else {
                    requestedState = 6;
                    result = -1;
                }
            }
            int code = result;
            if (result != -1) {
                return code;
            }
        }
        // Fixed-step timing: deltas accumulate until at least 16 ms, and a long gap is capped at
        // 333 ms. For example, two calls of 10 ms each give one step of 20 ms, and a 500 ms stall
        // gives 333.
        this.elapsed += delta;
        if (this.elapsed < 16) {
            return -1;
        }
        int delta2;
        if ((delta2 = this.elapsed) > 333) {
            delta2 = 333;
        }
        this.elapsed = 0;
        frameMillis = delta2;
        refresh = true;
        // break keys skips the rest of this block, including the cheat key handling below.
        keys:
        {
            if (state == 0) {
                // In state 0, the confirm key starts the game. Mode 3 goes directly to play, and
                // the other modes go through state 7 first.
                if ((gameEngine.keysDown & 0x10) != 0 || (gameEngine.keysPressed & 0x10) != 0) {
                    gameEngine.keysPressed = 0;
                    gameEngine.keysDown = 0;
                    gameEngine.keysPressed &= ~0x10;
                    if (puzzleMode == 3) {
                        int ignored = 0;
                        requestedState = 1;
                        break keys;
                    }
                    int ignored = 0;
                    requestedState = 7;
                    break keys;
                }
            } else if (((gameEngine.keysDown & 0x10) != 0
                    || (gameEngine.keysPressed & 0x10) != 0) && MessageBox.dirty && !touchControls) {
                gameEngine.keysPressed = 0;
                gameEngine.keysDown = 0;
                gameEngine.keysPressed &= ~0x10;
                gameEngine.world.confirm();
                if (gameEngine.world.bonusPending || gameEngine.world.showComboMessage || gameEngine.world.showFirstMessage) {
                    releaseState();
                }
            }
            // Only the latched bit is cleared, so holding key 56 or 50 keeps shifting the height
            // on every step.
            if (MainCanvas.cheatEnabled && touchControls) {
                if ((gameEngine.keysDown & 8) != 0 || (gameEngine.keysPressed & 8) != 0) {
                    gameEngine.keysPressed &= ~8;
                    gameEngine.world.shiftTargetHeight(-887);
                }
                if ((gameEngine.keysDown & 4) != 0 || (gameEngine.keysPressed & 4) != 0) {
                    gameEngine.keysPressed &= ~4;
                    gameEngine.world.shiftTargetHeight(887);
                }
            }
        }
        gameEngine.blinkTimer += delta2;
        if (gameEngine.blinkTimer > 700) {
            gameEngine.blinkTimer = 0;
            // awaitingHint is cleared once per blink cycle. hookPaintHUD uses it to choose the
            // alternate score glyphs.
            TowerGame.awaitingHint = false;
        }
        // State 0 only processes platform input. No world update, timers or popups run there.
        if (state == 0) {
            Platform.processInput();
            return -1;
        }
        // State 7 lasts until the world's height animation ends, then play begins on the next
        // call.
        if (state == 7 && !gameEngine.world.isHeightAnimating()) {
            int ignored = 0;
            requestedState = 1;
        }
        // The pulse sprite animates only in game mode 1 when exactly one action remains, matching
        // the icon drawn in hookPaintHUD.
        if (TowerGame.gameMode == 1 && gameEngine.world.getRemainingActions() == 1) {
            gameEngine.pulseSprite.advance(delta2);
        }
        if (TowerGame.phase == TowerGame.phaseFinished) {
            gameEngine.world.resetRound();
        }
        // A queued tip waits until there is no popup and the message box is empty. Tip 3 is
        // enqueued with mode 1, which lets a confirm key press or a tap dismiss it early.
        if (pendingSound != -1 && menu == null && screenManager.isEmpty()) {
            if (pendingSound == 3) {
                timerBar.enqueue(GameConstants.frameIds[pendingSound], 1);
            } else {
                timerBar.enqueue(GameConstants.frameIds[pendingSound], 0);
            }
            pendingSound = -1;
        }
        // Gameplay is paused while a message box is active. A world result of 0 ends the game and
        // leads to state 4.
        if (screenManager == null || !screenManager.isActive()) {
            int worldResult = gameEngine.world.update(delta2);
            int ignored = 0;
            if (worldResult == 0) {
                int ignoredState = 0;
                requestedState = 4;
                TowerGame.endGame();
            }
        }
        if (state == 4) {
            if (gameEngine.gameOverDelay <= 0) {
                Difficulty gameEngine3 = this;
                // After the delay, the popup waits for any message box to close. Modes 1 to 3
                // build the same popup, 75% of the screen wide. In any other mode gameOverShown is
                // set but no popup is created.
                if (gameEngine3.menu == null && !screenManager.isActive()) {
                    gameEngine3.gameOverShown = true;
                    if (TowerGame.currentMode() == 2) {
                        gameEngine3.menu = new PopupBox(MainCanvas.scoreDisplay, getBarWidth(), -1, Platform.readLevelString(80), ItemPool.getItems());
                        gameEngine3.menu.ticks = 0;
                    } else if (TowerGame.currentMode() == 1) {
                        gameEngine3.menu = new PopupBox(MainCanvas.scoreDisplay, getBarWidth(), -1, Platform.readLevelString(80), ItemPool.getItems());
                        gameEngine3.menu.ticks = 0;
                    } else if (TowerGame.currentMode() == 3) {
                        gameEngine3.menu = new PopupBox(MainCanvas.scoreDisplay, getBarWidth(), -1, Platform.readLevelString(80), ItemPool.getItems());
                        gameEngine3.menu.ticks = 0;
                    }
                }
            } else {
                gameEngine.gameOverDelay -= delta2;
            }
        }
        TextLine textLine = timerBar;
        int dt = delta2;
        // lastStatus encodes the status line: -3 hidden, -1 start showing, -2 dismissed (becomes
        // -3 here), and 0 or more is milliseconds shown. A line that fits on screen advances after
        // 4000 ms. Longer lines advance from render once they have scrolled away.
        if (TextLine.lastStatus != -3) {
            if (TextLine.lastStatus < 0) {
                if (TextLine.lastStatus == -1) {
                    TextLine.lastStatus = 0;
                } else {
                    TextLine.lastStatus = -3;
                }
            } else {
                TextLine.lastStatus += dt;
                if (textLine.fits && TextLine.lastStatus >= 4000) {
                    textLine.updateStatus();
                }
            }
        }
        screenManager.update(delta2);
        // menu.update returning true means the popup is finished, so the reference is dropped.
        if (menu != null && menu.update(delta2)) {
            menu = null;
        }
        int listResult;
        // The list index is puzzleMode - 1, so a mode of 0 would index -1 here.
        if (state == 6 && (listResult = MainCanvas.playerData.update(delta2, MainCanvas.playerData.lists[puzzleMode - 1], MainCanvas.playerData.reachable[puzzleMode - 1], -1)) == 23) {
            return listResult;
        }
        return -1;
    }

    /**
     * Draws in layers: world, HUD, overlay and effects, then the popup or pause button, the status
     * line, the message box, the player list and the hint text. Later calls cover earlier ones.
     */
    public final void render(Graphics graphics) {
        int viewWidth = Platform.getScreenWidth();
        int viewHeight = Platform.getScreenHeight();
        if (state == 0) {
            MainCanvas.paintBackground(graphics, 100);
            // The start prompt blinks with blinkTimer, shown for its first 500 ms of each 700.
            if (blinkTimer < 500) {
                MainCanvas.messageFont.drawString(graphics, Platform.readLevelString(183), Platform.getScreenWidth() >> 1, Platform.getScreenHeight() - 30, 17);
            }
        } else {
            // In state 7 the world is drawn with paintWorld during the height animation. Every
            // other non-zero state uses paintFrame.
            if (this.state == 7) {
                this.world.paintWorld(graphics);
            } else {
                this.world.paintFrame(graphics);
            }
            hookPaintHUD(graphics);
            world.paintOverlay(graphics);
            world.paintEffects(graphics);
        }
        if (menu != null) {
            menu.paint(graphics);
        } else if (state != 0 && state != 6) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            // Drawn 4 pixels right of and below the hit area used by onPointerEvent. For example,
            // a 240-pixel screen with a frame width of 30 draws the button at x 214, while presses
            // count from x 210.
            this.pauseX = screenWidth - messageText.getFrameOffsetX(0) + 4;
            pauseY = screenHeight - messageText.getFrameOffsetY(0) + 4;
            if (MessageBox.dirty) {
                messageText.render(graphics, this.pauseX, pauseY);
            }
        }
        // The status line is hidden while KeyRepeatTracker.active is set, which the freeze toggles
        // turn on.
        if (!KeyRepeatTracker.active) {
            TextLine textLine = timerBar;
            Graphics graphics2 = graphics;
            if (TextLine.lastStatus != -3) {
                int lineWidth = Platform.getScreenWidth();
                // A band one line high sits a quarter line below top. With line height 16 and y
                // 260, top is 248 and the band fills y 252 to 268, inside a one-pixel border that
                // runs past both screen edges.
                int top = textLine.y - (textLine.font.lineHeight() >> 1) - 4;
                graphics2.setColor(2114124);
                graphics2.fillRect(0, top + textLine.font.lineHeight() / 4, lineWidth, textLine.font.lineHeight());
                graphics2.setColor(1138336);
                graphics2.drawRect(-1, top - 1 + textLine.font.lineHeight() / 4, lineWidth + 1, textLine.font.lineHeight() + 1);
                if (TextLine.lastStatus >= 0) {
                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres text that fits.
                    // Anchor 20 is LEFT | TOP, used for scrolling text.
                    if (textLine.fits) {
                        textLine.font.drawString(graphics2, textLine.text, lineWidth / 2, textLine.y - (textLine.font.lineHeight() >> 1), 17);
                    } else {
                        // scrolls the text in from the right edge as time passes
                        int textX = lineWidth - TextLine.lastStatus * 45 / 1000;
                        textLine.font.drawString(graphics2, textLine.text, textX, textLine.y - (textLine.font.lineHeight() >> 1), 20);
                        // The text moves 45 pixels per second. On a 240-pixel screen, 300 pixels
                        // of text are fully off the left edge once 240 - t * 45 / 1000 + 300 < 0,
                        // that is after 12000 ms, and then the next status is taken.
                        if (textX + textLine.width < 0) {
                            textLine.updateStatus();
                        }
                    }
                }
            }
        }
        screenManager.paint(graphics);
        if (state == 6) {
            MainCanvas.playerData.paint(graphics, 0, 0, MainCanvas.playerData.lists[puzzleMode - 1], -1);
        }
        // The continue hint blinks under an active message box. In state 6 it waits until the
        // player list is ready.
        if (screenManager.isActive() && (state != 6 || MainCanvas.playerData.ready)) {
            String hint = Platform.readLevelString(206);
            if (blinkTimer < 500) {
                MainCanvas.hintFont.drawString(graphics, hint, Platform.getScreenWidth() >> 1, Platform.getScreenHeight() - 30, 17);
            }
        }
        drawCount++;
    }

    /**
     * Drops any pending input before handing the pause to the midlet, so no key held at pause time
     * acts after it.
     */
    public final void onPause() {
        clearInput();
        refresh = true;
        GameMidlet.instance.pause();
    }

    /**
     * Resuming always returns to state 0 on the next update, so the player has to start again with
     * a tap or the confirm key.
     */
    public final void onResume() {
        this.refresh = true;
        requestedState = 0;
    }

    private void clearInput() {
        pendingAction = -1;
        keysDown = 0;
        keysPressed = 0;
    }

    /**
     * Only a press (type 0) of translated key 53 counts. It posts the left soft action when one
     * exists and reports the key as consumed either way.
     */
    private static boolean handleSoftKey(int keyCode, int type) {
        if (type == 0 && Platform.translateKey(keyCode) == 53) {
            if (Platform.getLeftSoftAction() != -1) {
                pendingAction = Platform.getLeftSoftAction();
            }
            return true;
        }
        return false;
    }

    /**
     * Routes a key event. The player list and the status line see it first. Then an active message
     * box, state 7 or an open popup stop it before the play key handling.
     */
    public final void onKeyEvent(int keyCode, int event) {
        if (state == 0) {
            MainCanvas.pendingRedraw = true;
        }
        if (state == 6) {
            MainCanvas.playerData.onKeyEvent(keyCode, event);
        }
        // A status line enqueued in mode 1 is dismissed by key 53. The -2 becomes -3 on the next
        // update.
        if (TextLine.lastStatus >= 0) {
            TextLine gameTextLine = this.timerBar;
            Object unused = null;
            if (gameTextLine.mode == 1 && Platform.translateKey(keyCode) == 53) {
                TextLine.lastStatus = -2;
            }
        }
        // Type 3 events post the raw key code as the pending action. update maps that code.
        if (event == 3) {
            pendingAction = keyCode;
        }
        if (screenManager.isActive()) {
            handleSoftKey(keyCode, event);
            screenManager.onKeyEvent(keyCode, event);
            return;
        }
        if (state == 7) {
            return;
        }
        if (menu != null) {
            // A soft key press closes the popup only when it produced an action.
            if (handleSoftKey(keyCode, event)) {
                if (pendingAction != -1) {
                    menu.close();
                }
                return;
            }
            menu.onKey(keyCode, event);
            return;
        }
        // Events 0 and 1 are press and release. Untranslated keys give mask 0 and change nothing.
        if (event == 0 || event == 1) {
            int key = Platform.translateKey(keyCode);
            int mask = 0;
            switch (key) {
                case 50:
                    mask = 1 << 2;
                    break;
                case 52:
                    mask = 1 << 0;
                    break;
                case 53:
                    mask = 1 << 4;
                    break;
                case 54:
                    mask = 1 << 1;
                    break;
                case 56:
                    mask = 1 << 3;
                    break;
                default:
                    break;
            }
            // A press sets both held and latched bits. A release clears only the held bit, so
            // update still sees a brief tap.
            if (event == 0) {
                keysDown |= mask;
                keysPressed |= mask;
            } else {
                keysDown &= ~mask;
            }
            // Cheat keys match the raw key code, not the translated one.
            if (event == 0 && MainCanvas.cheatEnabled) {
                switch (keyCode) {
                    case 35:
                        showGrid = !showGrid;
                        return;
                    case 42:
                        // Only in mode 1: turning freeze on activates KeyRepeatTracker at its full
                        // repeat interval, and turning it off resets the height meter. In other
                        // modes the key toggles nothing.
                        if (puzzleMode == 1) {
                            if (freezeFrame = !freezeFrame) {
                                KeyRepeatTracker.active = true;
                                KeyRepeatTracker.currentLimit = KeyRepeatTracker.repeatInterval;
                                return;
                            }
                            world.heightMeter.reset();
                            return;
                        }
                        break;
                    case 48:
                        touchControls = !touchControls;
                        return;
                    case 49:
                        showDebug = !showDebug;
                        return;
                    case 51:
                        // Drops a block immediately, then leaves the switch.
                        world.dropBlock();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Routes a pointer event. Types 0 and 1 are used as press and release. Most branches return
     * early, and an event that passes them all is recorded by the world at the end.
     */
    public final void onPointerEvent(int x, int y, int type) {
        if (state == 6) {
            MainCanvas.playerData.onPointer(type);
        }
        // An open popup receives every event here, before any state check.
        if (menu != null) {
            menu.onPointer(x, y, type);
        }
        if (TextLine.lastStatus >= 0) {
            TextLine gameTextLine = this.timerBar;
            Object unused = null;
            if (gameTextLine.mode == 1 && type == 0) {
                TextLine.lastStatus = -2;
            }
        }
        // An active message box takes the event, except in state 6 where the player list is in
        // front.
        if (screenManager.isActive() && state != 6) {
            screenManager.onPointerEvent(x, y, type);
            return;
        }
        if (state == 7) {
            return;
        }
        // A press in state 0 starts the game, the same way the confirm key does in update.
        if (type == 0 && state == 0) {
            MainCanvas.pendingRedraw = true;
            if (puzzleMode == 3) {
                int ignored = 0;
                requestedState = 1;
                return;
            }
            int ignored = 0;
            requestedState = 7;
            return;
        }
        if (menu != null) {
            if (!gameOverShown) {
                menu.onPointer(x, y, type);
            }
            return;
        }
        int viewHeight = Platform.getScreenHeight();
        if (type == 0 && state != 7) {
            if (state == 1) {
                pointerPressed = true;
            }
            this.pauseX = screenWidth - messageText.getFrameOffsetX(0);
            pauseY = screenHeight - messageText.getFrameOffsetY(0);
            // Pressing the bottom-right corner posts action 9 and starts the pause animation.
            // update returns 1 once the animation finishes.
            if (menu == null && y >= pauseY && x >= this.pauseX) {
                pendingAction = 9;
                messageShown = true;
                return;
            }
        }
        if (type == 0) {
            // hidden debug toggles: repeated taps in fixed screen regions
            if (x > 0 && x < 100 && y > 0 && y < 100 && MainCanvas.cheatEnabled && !touchControls) {
                debugTaps++;
                if (debugTaps >= 3) {
                    showDebug = !showDebug;
                    debugTaps = 0;
                }
            }
            // A bottom-left strip, x 20 to 100, toggles touch controls after five presses and
            // always turns the debug display on.
            if (MainCanvas.cheatEnabled && x > 20 && x < 100 && y > viewHeight - 100 && y < viewHeight) {
                touchModeTaps++;
                if (touchModeTaps >= 5) {
                    touchControls = !touchControls;
                    touchModeTaps = 0;
                    showDebug = true;
                }
            }
            // A top-right region toggles freeze after three presses, in mode 1 only, with the same
            // effects as the cheat key.
            if (x > Platform.getScreenWidth() - 100 && x < Platform.getScreenWidth() && y > 0 && y < 100 && MainCanvas.cheatEnabled
                    && !touchControls && puzzleMode == 1) {
                freezeTaps++;
                if (freezeTaps >= 3) {
                    freezeFrame = !freezeFrame;
                    freezeTaps = 0;
                    if (freezeFrame) {
                        KeyRepeatTracker.active = true;
                        KeyRepeatTracker.currentLimit = KeyRepeatTracker.repeatInterval;
                    } else {
                        world.heightMeter.reset();
                    }
                }
            }
            // A region 200 pixels wide at the bottom centre toggles the grid after three presses.
            if (x > Platform.getScreenWidth() / 2 - 100 && x < Platform.getScreenWidth() / 2 + 100 && y > Platform.getScreenHeight() - 100
                    && y < Platform.getScreenHeight() && MainCanvas.cheatEnabled && !touchControls) {
                gridTaps++;
                if (gridTaps >= 3) {
                    showGrid = !showGrid;
                    gridTaps = 0;
                }
            }
            // The same width at the top centre drops a block after three presses.
            if (x > Platform.getScreenWidth() / 2 - 100 && x < Platform.getScreenWidth() / 2 + 100 && y > 0 && y < 100
                    && MainCanvas.cheatEnabled && !touchControls) {
                dropTaps++;
                if (dropTaps >= 3) {
                    world.dropBlock();
                    dropTaps = 0;
                }
            }
            // With touch controls on, the top centre starts a shift of +887 per update and the
            // bottom centre a shift of -887. Each press also applies one shift at once.
            if (MainCanvas.cheatEnabled && touchControls) {
                if (x > Platform.getScreenWidth() / 2 - 100 && x < Platform.getScreenWidth() / 2 + 100 && y > 0 && y < 100) {
                    leftHeld = !leftHeld;
                    world.shiftTargetHeight(887);
                } else if (x > Platform.getScreenWidth() / 2 - 100 && x < Platform.getScreenWidth() / 2 + 100 && y > viewHeight - 100 && y < viewHeight) {
                    rightHeld = !rightHeld;
                    world.shiftTargetHeight(-887);
                }
            }
        }
        // A release clears whichever hold is active, checking left first.
        if (MainCanvas.cheatEnabled && type == 1 && state != 7 && touchControls) {
            if (leftHeld) {
                leftHeld = !leftHeld;
            } else if (rightHeld) {
                rightHeld = !rightHeld;
            }
        }
        world.recordInput(x, y, type);
    }

    /**
     * Draws the mode-specific HUD. showLives starts on unless KeyRepeatTracker.active is set. Mode
     * 2 turns it off and mode 3 turns it on, and it controls the remaining-actions icon at the
     * end.
     */
    private void hookPaintHUD(Graphics graphics) {
        int width = Platform.getScreenWidth();
        Platform.getScreenHeight();
        int towerHeight = world.height();
        int total = TowerGame.blockTotal();
        int unused = 0;
        int showLives = !KeyRepeatTracker.active ? 1 : 0;
        if (TowerGame.currentMode() == 2) {
            int placed = total;
            int screenH = Platform.getScreenHeight();
            int screenW = Platform.getScreenWidth();
            // Blocks still to place. The gauge and counter below are drawn only when
            // world.height() is not -1.
            int remaining = TowerGame.targetBlockCount - placed;
            if (towerHeight != -1) {
                int digitCount = 0;
                // Counts digits by raising limit through 1, 10, 100 and so on, up to 7 digits. For
                // example, 345 passes 1, 10 and 100 and stops at 1000, giving 3. Zero is given one
                // digit so that a 0 is still drawn.
                for (int limit = 1; digitCount <= 6 && remaining >= limit; limit *= 10, digitCount++) {}
                if (digitCount == 0) {
                    digitCount = 1;
                }
                int numberWidth = digitCount * digitSprites.getFrameOffsetX(0);
                int numberX = 0 + panelSprite.getFrameOffsetX(0) / 2 - numberWidth / 2;
                int numberY = screenH * 3 / 5 + tileSprite.getBoundsBottom() / 2 + 12;
                int gaugeX = numberX + numberWidth / 2 - sliderSprite.getFrameOffsetX(0) / 2 + sliderSprite.getBoundsTop()
                        + spacerSprite.getFrameOffsetX(0) / 2;
                int gaugeY = screenH * 3 / 5;
                int percent;
                // Fill in tenths: 7 placed of 20 is 35%, which gives 3 steps. Anything placed
                // shows at least one step. targetBlockCount must not be 0.
                int fillSteps = (percent = placed * 100 / TowerGame.targetBlockCount) * 10 / 100;
                if (placed > 0 && fillSteps == 0) {
                    fillSteps = 1;
                }
                Frame frame = sliderSprite.getFrame(0);
                Object unusedRef = null;
                int fillHeight = fillSteps * frame.height;
                tileSprite.render(graphics, gaugeX, gaugeY);
                // The clip reveals only the bottom fillHeight pixels of the slider over the empty
                // tile. The full-screen clip is restored right after, so later drawing is not cut
                // off.
                graphics.setClip(0, gaugeY + sliderSprite.getBoundsHeight() - fillHeight, screenW, fillHeight);
                sliderSprite.render(graphics, gaugeX, gaugeY);
                graphics.setClip(0, 0, screenW, screenH);
                drawCounterFrame(graphics, numberX, numberY, numberWidth, false);
                drawNumber(graphics, digitSprites, remaining, digitCount, numberX + spacerSprite.getFrameOffsetX(0) / 2, numberY, false);
            }
            if (TowerGame.currentMode() == 2) {
                // The score display shows the remaining count in this mode.
                MainCanvas.scoreDisplay.setText("" + remaining);
            } else {
                MainCanvas.scoreDisplay.setText("" + placed);
            }
            showLives = 0;
            int bonusTime;
            // A negative bonus time is shown as 0.
            if ((bonusTime = TowerGame.getBonusTime()) < 0) {
                bonusTime = 0;
            }
            // The time panel is anchored to the right edge with a 2-pixel margin, under its label.
            int panelLeftX = width - timePanelSprite.getBoundsRight() - 2;
            timeLabelSprite.render(graphics, panelLeftX + timePanelSprite.getBoundsRight() / 2 - timeLabelSprite.getFrameOffsetX(0) / 2, 0);
            timePanelSprite.render(graphics, panelLeftX, 0 + timeLabelSprite.getBoundsBottom());
            // Half the width of three digit glyphs plus the separator glyph, used to centre the
            // clock in the panel.
            int bonusLabelOffset = (3 * largeDigits.getFrameOffsetX(0) + largeDigits.getFrameOffsetX(10)) / 2;
            // Under 10000 ms of bonus time, the clock switches to bonusSprite glyphs, blinks with
            // blinkTimer and sets the pulse step to 12.
            if (TowerGame.getBonusTime() < 10000) {
                TowerGame.pulseStep = 12;
                if (blinkTimer < 500) {
                    drawTime(graphics, bonusSprite, bonusTime, panelLeftX + timePanelSprite.getFrameOffsetX(0) / 2 - bonusLabelOffset - 2,
                            0 + timeLabelSprite.getBoundsBottom() + timePanelSprite.getFrameOffsetY(0) / 2 - 1, true);
                }
            } else {
                drawTime(graphics, largeDigits, bonusTime, panelLeftX + timePanelSprite.getFrameOffsetX(0) / 2 - bonusLabelOffset - 2,
                        0 + timeLabelSprite.getBoundsBottom() + timePanelSprite.getFrameOffsetY(0) / 2 - 1, true);
            }
            panelSprite.render(graphics, 0, 0);
            if (puzzleMode == 2) {
                int lives;
                // Outside phase 0 and the moving phase, the count shown is one more than
                // LevelCounter.current.
                if (TowerGame.phase != 0 && TowerGame.phase != TowerGame.phaseMoving) {
                    lives = LevelCounter.current + 1;
                } else {
                    lives = LevelCounter.current;
                }
                int digitCount = 0;
                for (int limit = 1; digitCount <= 6 && lives >= limit; limit *= 10, digitCount++) {}
                if (digitCount == 0) {
                    digitCount = 1;
                }
                int livesWidth = digitCount * digitSprites.getFrameOffsetX(0);
                int livesX = panelSprite.getFrameOffsetX(0) / 2 - livesWidth / 2 + 3;
                int livesY = timeLabelSprite.getBoundsBottom() + spacerSprite.getBoundsHeight() + 20;
                drawCounterFrame(graphics, livesX, livesY, livesWidth, false);
                if (digitCount > 1) {
                    drawNumber(graphics, digitSprites, lives, digitCount, livesX + spacerSprite.getFrameOffsetX(0) / 2, livesY, false);
                } else {
                    drawNumber(graphics, digitSprites, lives, digitCount, livesX + spacerSprite.getFrameOffsetX(0) / 2, livesY, false);
                }
            }
        } else if (TowerGame.currentMode() == 3) {
            // Mode 3 shows the bar value near the ground line and an elapsed-time clock at the
            // left.
            showLives = 1;
            drawBarStatus(graphics, TowerGame.bonusValue);
            int labelOffset = (3 * largeDigits.getFrameOffsetX(0) + largeDigits.getFrameOffsetX(10)) / 2;
            int unusedOffset = 0;
            timeLabelSprite.render(graphics, 0 + timePanelSprite.getBoundsRight() / 2 - timeLabelSprite.getFrameOffsetX(0) / 2, 0);
            timePanelSprite.render(graphics, 0, 0 + timeLabelSprite.getBoundsBottom());
            drawTime(graphics, largeDigits, TowerGame.elapsedTime, timePanelSprite.getFrameOffsetX(0) / 2 - labelOffset - 2,
                    timeLabelSprite.getBoundsBottom() + timePanelSprite.getFrameOffsetY(0) / 2, true);
        }
        if (TowerGame.currentMode() == 1) {
            // The block counter is hidden once the tower is complete. The height counter is always
            // drawn.
            if (!world.towerComplete) {
                drawBlockCounter(graphics, TowerGame.blockTotal());
            }
            drawHeightCounter(graphics);
            labelBgSprite.render(graphics, 10, 5);
            String scoreText = "" + TowerGame.score;
            Object unusedRef = null;
            int length = scoreText.length();
            int startX;
            // The score badge is tiled from the label's frame offset until it covers one more
            // glyph than the score has characters, then closed with an end cap.
            int tileX = startX = 10 + labelBgSprite.getFrame(0).offsetX;
            int tileY = 5 + labelBgSprite.getFrame(0).offsetY;
            int barWidth = (length + 1) * digitSprites.getFrameOffsetX(0);
            int tileWidth = tileRowSprite.getBoundsRight();
            for (; tileX < startX + barWidth; tileX += tileWidth) {
                tileRowSprite.render(graphics, tileX, tileY);
            }
            endCapSprite.render(graphics, tileX, tileY);
            // The clamp happens after length was taken, so a negative score keeps the badge width
            // of its text, including the sign.
            if (TowerGame.score < 0) {
                TowerGame.score = 0;
            }
            // While awaitingHint is set, the score uses the alternate digit glyphs.
            if (TowerGame.awaitingHint) {
                drawNumber(graphics, altDigits, TowerGame.score, length, startX + digitSprites.getFrameOffsetX(0), 5 + labelBgSprite.getFrame(0).offsetY, true);
            } else {
                drawNumber(graphics, digitSprites, TowerGame.score, length, startX + digitSprites.getFrameOffsetX(0), 5 + labelBgSprite.getFrame(0).offsetY, true);
            }
        }
        if (showLives != 0) {
            // The icon sits 10 pixels from the right edge: at y 5 in mode 1, otherwise level with
            // the time label's frame offset.
            int iconX = width - 10 - iconSprite.getBoundsRight();
            int iconY;
            if (puzzleMode == 1) {
                iconY = 5;
            } else {
                iconY = timeLabelSprite.getFrameOffsetY(0);
            }
            // With more than one action left, the plain icon and count are shown. With one or
            // none, the pulse sprite and alternate glyphs are used. Only the last digit of the
            // count is drawn.
            if (world.getRemainingActions() > 1) {
                iconSprite.render(graphics, iconX, iconY);
                drawNumber(graphics, digitSprites, world.getRemainingActions(), 1, iconX + iconSprite.getFrame(0).offsetX - 3, iconY + iconSprite.getFrame(0).offsetY, true);
            } else {
                if (world.getRemainingActions() == 0) {
                    // At zero the pulse sprite is held on frame 0 on every frame.
                    pulseSprite.setFrameIndex(0);
                }
                pulseSprite.render(graphics, iconX, iconY);
                drawNumber(graphics, altDigits, world.getRemainingActions(), 1, iconX + iconSprite.getFrame(0).offsetX - 3, iconY + iconSprite.getFrame(0).offsetY, true);
            }
        }
    }

    /**
     * Draws the mode 3 value counter at the right edge, at world.groundLine. Nothing is drawn
     * while TowerGame.blockCount is 0. The fill sprite is advanced and positioned here but not
     * rendered.
     */
    private void drawBarStatus(Graphics graphics, int value) {
        int unused = 0;
        int level;
        if (TowerGame.blockCount >= 5) {
            level = 4;
        } else {
            level = TowerGame.blockCount - 1;
        }
        if (level != -1) {
            this.counterY = world.groundLine;
            fillSprite.advance(frameMillis);
            int digitCount = 0;
            for (int limit = 1; digitCount <= 6 && value >= limit; limit *= 10, digitCount++) {}
            if (digitCount == 0) {
                digitCount = 1;
            }
            int numberWidth = digitCount * digitSprites.getFrameOffsetX(0);
            int iconWidth = fillSprite.getFrameOffsetX(0);
            // Right-aligned: the screen width minus the number, the icon and twice the spacer
            // offset.
            int iconX = Platform.getScreenWidth() - numberWidth - iconWidth - (spacerSprite.getFrameOffsetX(0) << 1);
            int y = this.counterY;
            fillSprite.setPosition(iconX, y);
            drawCounterFrame(graphics, iconX + iconWidth, y, numberWidth, false);
            drawNumber(graphics, digitSprites, value, digitCount, iconX + iconWidth + spacerSprite.getFrameOffsetX(0), y, false);
        }
    }

    /**
     * Draws the placed-block counter on the right, easing towards the height of the top block. It
     * is hidden while TowerGame.blockCount is 0.
     */
    private void drawBlockCounter(Graphics graphics, int value) {
        int unused = 0;
        int level;
        if (TowerGame.blockCount >= 5) {
            level = 4;
        } else {
            level = TowerGame.blockCount - 1;
        }
        if (level != -1) {
            // The target is the camera offset plus value * 887, minus 443.
            int target = world.camera.getOffset() + value * 887 - 443;
            // eases the counter towards its target position
            if (counterY != target) {
                // Each call covers counterEase / 1000 of the remaining distance, with counterEase
                // growing by the step length. From 0 towards 1000 with 50 ms steps, the counter
                // moves to 50, then 145. Once counterEase reaches 1000, it lands exactly on the
                // target.
                counterEase = Math.min(counterEase + frameMillis, 1000);
                counterY += (target - counterY) * counterEase / 1000;
            } else {
                counterEase = 0;
            }
            fillSprite.advance(frameMillis);
            int digitCount = 0;
            for (int limit = 1; digitCount <= 6 && value >= limit; limit *= 10, digitCount++) {}
            int numberWidth = digitCount * digitSprites.getFrameOffsetX(0) + 3;
            int iconWidth = fillSprite.getFrameOffsetX(0);
            int iconX = Platform.getScreenWidth() - numberWidth - iconWidth - (leftCapSprite.getFrameOffsetX(0) << 1);
            // World units map to pixels at 15/256. A counter 2560 units above scrollY is drawn 150
            // pixels above baseY.
            int y = world.baseY - (15 * (counterY - world.scrollY) >> 8);
            fillSprite.setPosition(iconX, y);
            drawCounterFrame(graphics, iconX + iconWidth, y, numberWidth, false);
            drawNumber(graphics, digitSprites, value, digitCount, iconX + iconWidth + leftCapSprite.getFrameOffsetX(0), y, false);
        }
    }

    /**
     * Draws the best-height counter and runs the charge sequence shown after a tower is complete.
     * It shares counterY and counterEase with drawBlockCounter, so both ease the same position.
     */
    private void drawHeightCounter(Graphics graphics) {
        int unused = 0;
        int level;
        if (TowerGame.blockCount >= 5) {
            level = 4;
        } else {
            level = TowerGame.blockCount - 1;
        }
        if (level != -1) {
            int best = Math.max(TowerGame.blockTotal(), TowerGame.bestTotal());
            int target = world.camera.getOffset() + best * 887 - 443;
            if (counterY != target) {
                counterEase = Math.min(counterEase + frameMillis, 1000);
                counterY += (target - counterY) * counterEase / 1000;
            } else {
                counterEase = 0;
            }
            if (extraSprite != null) {
                extraSprite.advance(frameMillis);
            }
            endSprite.advance(frameMillis);
            int digitCount = 0;
            for (int limit = 1; digitCount <= 6 && best >= limit; limit *= 10, digitCount++) {}
            int numberWidth = digitCount * digitSprites.getFrameOffsetX(0) + 3;
            int iconWidth = extraSprite.getFrameOffsetX(0);
            int iconX = Platform.getScreenWidth() - numberWidth - iconWidth - (leftCapSprite.getFrameOffsetX(0) << 1);
            int y = world.baseY - (15 * (counterY - world.scrollY) >> 8);
            // The charge sequence runs while the combo message shows and chargeDone is not yet
            // set. When the charge is ready, the trail plays, then the tick animation counts
            // chargeMillis, and past 4000 ms releaseState rearms everything. When the charge is
            // not ready, the trail plays once and then sets chargeDone.
            if (world.towerComplete && world.showComboMessage && !world.chargeDone) {
                if (TowerGame.chargeReady) {
                    trailSprite.advance(frameMillis);
                    if (trailSprite.isFinished()) {
                        timeTickSprite.advance(frameMillis);
                        if ((chargeMillis += frameMillis) > 4000) {
                            releaseState();
                        }
                    } else {
                        timeTickSprite.setFrameIndex(0);
                        chargeMillis = 0;
                    }
                } else {
                    trailSprite.advance(frameMillis);
                    if (trailSprite.isFinished()) {
                        trailSprite.setActive(false);
                        world.chargeDone = true;
                    }
                }
            }
            // Once the tower is complete and no higher best total is above the current block
            // count, the counter is drawn with animated caps. The tick or trail animation is drawn
            // at the screen centre over it.
            if (world.towerComplete && (TowerGame.bestTotal() <= TowerGame.blockCount || TowerGame.bestTotal() < 1)) {
                if (extraSprite != null) {
                    extraSprite.setPosition(iconX, y);
                }
                drawCounterFrame(graphics, iconX + iconWidth, y, numberWidth, true);
                drawNumber(graphics, digitSprites, best, digitCount, iconX + iconWidth + leftCapSprite.getFrameOffsetX(0), y, false);
                if (!world.chargeDone && world.showComboMessage) {
                    if (chargeMillis > 0) {
                        timeTickSprite.render(graphics, Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
                        return;
                    }
                    if (!trailSprite.isFinished()) {
                        trailSprite.render(graphics, Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1);
                        return;
                    }
                }
            } else if (world.showTarget) {
                // Otherwise, when the target is shown, the marker sits 52 pixels below the higher
                // of two candidates: just above the eased counter, or just above world.targetY.
                int markerY = 52 + Math.min(y - timeTickSprite.getBoundsBottom() - 3 * extraSprite.getBoundsRight() / 4,
                        world.targetY - timeTickSprite.getBoundsBottom() - extraSprite.getBoundsRight() / 2);
                endSprite.setPosition(iconX - endSprite.getBoundsRight(), markerY - endSprite.getBoundsBottom() / 2);
                if (extraSprite != null) {
                    extraSprite.setPosition(iconX, markerY);
                }
                drawCounterFrame(graphics, iconX + iconWidth, markerY, numberWidth, false);
                drawNumber(graphics, digitSprites, TowerGame.bestTotal(), digitCount, iconX + iconWidth + leftCapSprite.getFrameOffsetX(0), markerY, false);
            }
        }
    }

    /**
     * Rearms the trail animation at frame 0 and clears the charge state. It is called after a
     * confirm that raises a message and when the charge tick passes 4000 ms.
     */
    public static void releaseState() {
        trailSprite.setActive(true);
        trailSprite.setFrameIndex(0);
        TowerGame.chargeReady = false;
        chargeMillis = 0;
    }

    /**
     * Draws a number background: a left cap, tiles until width is covered, then a right cap.
     * Animated caps advance by frameMillis. Static ones use the spacer and end cap.
     */
    private void drawCounterFrame(Graphics graphics, int x, int y, int width, boolean animated) {
        int startX = x;
        if (animated) {
            leftCapSprite.advance(frameMillis);
            leftCapSprite.render(graphics, x, y);
        } else {
            spacerSprite.render(graphics, x, y);
        }
        int tileWidth = tileRowSprite.getBoundsRight();
        // The first tile starts at the same x as the left cap. Width 30 with 8-pixel tiles draws
        // tiles at x, x+8, x+16 and x+24, then the cap at x+32. A width of 0 draws no tiles and
        // puts the cap at x.
        for (; x < startX + width; x += tileWidth) {
            tileRowSprite.render(graphics, x, y);
        }
        if (animated) {
            rightCapSprite.advance(frameMillis);
            rightCapSprite.render(graphics, x, y);
            return;
        }
        endCapSprite.render(graphics, x, y);
    }

    /**
     * Draws value right to left, one glyph frame per decimal digit, starting glyphWidth * digits
     * to the right of x.
     */
    private void drawNumber(Graphics graphics, Sprite sprite, int value, int digits, int x, int y, boolean flag) {
        glyphWidth = sprite.getFrameOffsetX(0);
        int drawn = 0;
        boolean done = false;
        // For 305 with 3 digits, 8-pixel glyphs and x 100, the digits land at 116 ('5'), 108 ('0')
        // and 100 ('3'). Extra digits print as leading zeros, because the value has already
        // reached 0.
        int drawX = x + glyphWidth * digits;
        int unused = 0;
        int maxDigits = digits;
        // draws digits right to left; digits == -1 means until the value runs out
        while (!done) {
            drawX -= glyphWidth;
            if (maxDigits > drawn) {
                sprite.setFrameIndex(value % 10);
                sprite.render(graphics, drawX, y);
            }
            value /= 10;
            drawn++;
            if (digits == -1) {
                done = value == 0;
                continue;
            }
            done = digits == drawn;
        }
    }

    /**
     * Draws millis as a two-digit minutes field, the separator glyph in frame 10, and a two-digit
     * seconds field.
     */
    private void drawTime(Graphics graphics, Sprite sprite, int millis, int x, int y, boolean flag) {
        // The cap keeps minutes to two digits: 5999900 ms is 5999 s, which shows as 99:59.
        if (millis > 5999900) {
            millis = 5999900;
        }
        int seconds;
        // For example, 75400 ms gives 75 s, which splits into 1 minute and 15 seconds and shows as
        // 01:15.
        int minutes = (seconds = millis / 1000) / 60;
        int secondsPart = seconds % 60;
        glyphWidth = sprite.getFrameOffsetX(0);
        int colonWidth = sprite.getFrameOffsetX(10);
        drawNumber(graphics, sprite, minutes, 2, x, y, true);
        // The separator sits two glyphs right of x, and the seconds start two separator widths
        // after it.
        int colonX = x + (glyphWidth << 1);
        sprite.setFrameIndex(10);
        sprite.render(graphics, colonX, y);
        drawNumber(graphics, sprite, secondsPart, 2, colonX + (colonWidth << 1), y, true);
    }

    /**
     * When the stored flag at tipFlagIds[3] is set, the flag is cleared and tip 3 is queued, so
     * each stored setting produces the tip once.
     */
    public static void showStoredTip(int idx) {
        if (ProgressStore.getInstance().getFlag(tipFlagIds[3]) == 1) {
            ProgressStore.getInstance().clearFlag(tipFlagIds[3]);
            pendingSound = 3;
        }
    }

    /**
     * Queues a tip only the first time its index is seen. idx must be from 0 to 20 to fit
     * seenFlags.
     */
    public static void showTip(int idx) {
        if (!seenFlags[idx]) {
            pendingSound = idx;
            seenFlags[idx] = true;
        }
    }

    public static void setMode(int mode) {
        puzzleMode = mode;
        modeTicks = 0;
    }

    public static int getMode() {
        return puzzleMode;
    }

    public static void resetModeTicks() {
        modeTicks = 0;
    }

    /**
     * Reads four level strings ahead of use. The returned text is not kept in this class.
     */
    public static void preloadStrings() {
        Platform.readLevelString(190);
        Platform.readLevelString(201);
        Platform.readLevelString(205);
        Platform.readLevelString(9);
    }

    /**
     * Releases the world and drops the popup. After this, loadStage(0) must run again before
     * update or render, because both dereference world.
     */
    public final void release() {
        world.releaseResources();
        menu = null;
        world = null;
    }

    /**
     * 75% of the screen width, for example 180 on a 240-pixel screen.
     */
    private static int getBarWidth() {
        return Platform.getScreenWidth() * 75 / 100;
    }

    public final boolean isBusy() {
        return menu != null || (screenManager != null && screenManager.isActive());
    }
}
