import javax.microedition.lcdui.Graphics;

/**
 * The app-wide holder (fonts, profile and records, flags, counters) and the host of the menu flow:
 * it creates and switches the game's screens when the menu flow selects them.
 */
public class GameState {

    /**
     * The entries of the menu script (resource 65536) that this host creates screens for, after
     * its two menus: the main menu (0) and the mode menu (1).
     */
    static final int MAIN_MENU = 0;
    static final int GAME_SCENE = 2;
    static final int GAME = 3;
    static final int STATS = 4;
    static final int RACE = 5;
    static final int MORE_GAMES = 6;
    static final int CONFIRM = 7;
    static final int TRIAL = 8;
    static final int RESULTS = 9;
    /** Script commands the host acts on: 4, 5 and 6 choose modes 1, 2 and 3; 10 quits. */
    static final int FIRST_MODE = 4;
    static final int EXIT = 10;
    /** The script command that leads to the trial entry, given when the trial time is over. */
    static final int TRIAL_OVER = 12;
    /** The soft-key command that leaves a menu or a screen, with its text id. */
    static final int BACK_KEY = 5;
    /** Text ids of the titles of modes 1, 2 and 3. */
    static final int[] modeTitleIds = {11, 12, 13};

    public static BitmapFont headerFont, titleFont, subtitleFont, bodyFont, footerFont;
    public static BitmapFont font, smallFont, labelFont, menuFont, textFont, rowFont, messageFont, bannerFont, alertFont;
    /** The font of the game's result panel (ComboPanel). */
    public static BitmapFont textBox;
    public static String[] modeTitles = new String[3];
    public static ScriptPlayer menu;
    /** The script entry shown, and the one that was shown before it (what MenuScreen asks about). */
    public static int id = -1, currentState = -1, idleState = -1;
    public static boolean paused, quitRequested, inputReceived, exitFlag, inGame, gameEnded, resultsClosed;
    public static boolean debugEnabled, debugMode, hasSave, resumeFlag;
    /** Per mode (index = mode): a game of that mode can be resumed. */
    public static boolean[] modeFlags = new boolean[4];

    private DCInfinity midlet;
    private GameEngine engine;
    private GameScene scene;
    private StatsScreen stats;
    private StatsScreen2 results;
    private MenuScreen confirm;
    private MenuController trial;
    /** Set by the back soft key on a screen that does not handle it itself. */
    private boolean backPressed;

    public GameState(DCInfinity midlet, BitmapFont header, BitmapFont title, BitmapFont subtitle, BitmapFont body, BitmapFont main, BitmapFont footer) {
        this.midlet = midlet;
        headerFont = bannerFont = alertFont = header;
        titleFont = menuFont = title;
        subtitleFont = labelFont = subtitle;
        bodyFont = smallFont = rowFont = body;
        font = textFont = messageFont = textBox = main;
        footerFont = footer;
        for (int i = 0; i < modeTitles.length; i++) {
            modeTitles[i] = Display.getText(modeTitleIds[i]);
        }
        ListMenu.setGameState(this);
        // One engine plays every mode; its fonts are the ones panels and banners use.
        engine = new GameEngine(headerFont, titleFont, subtitleFont, headerFont);
        engine.loadStrings();
        // The yes/no panel's button sprites are shared with the game's panels (MessageBox,
        // ComboPanel, RaceScreen), so it is set up before any of them shows.
        confirm = new MenuScreen();
        confirm.init(titleFont, bodyFont);
        profile = new RaceScreen();
        profile.loadRacers();
        profile.load();
    }

    /**
     * The profile is the ranking screen: it holds the goals (scoreCapRow1..3), the start score
     * (bonusPoints) and the player's rows; its save() writes them with the records below.
     */
    public static RaceScreen profile;

    /**
     * Records of each mode, set when a round ends (GameScreen) and shown by StatsScreen. A last
     * color of -1 means that no round was played yet.
     */
    public static int classicGames, classicFirstHeight, classicLastHeight, classicLastStreak, classicLastColor = -1,
            classicBestStreak, classicBestHeight, classicBestCoins, classicTotalCoins, classicLastScore,
            classicBestScore, classicBestRun;
    public static int timedGames, timedFirstTowers, timedLastTowers, timedBestTowers, timedLastColor = -1,
            timedBestBonusTime, timedBestPerfects, timedBestChain, timedBestCollapses, timedLastTime,
            timedBestTime, timedTotalTowers;
    public static int puzzleGames, puzzleFirstRows, puzzleLastRows, puzzleBestRows, puzzleFirstCombos,
            puzzleLastCombos, puzzleBestCombos, puzzleTotalCombos, puzzleFirstTime, puzzleLastTime, puzzleBestTime;
    /** How often the player took the lead in each mode's ranking (RaceScreen.checkBonus). */
    public static int leadCountMode1, leadCountMode2, leadCountMode3;
    public static boolean leadingInMode1, leadingInMode2, leadingInMode3;

    /** Writes the records above in the order loadRecords reads them back. */
    static void saveRecords(java.io.DataOutputStream out) throws java.io.IOException {
        out.writeInt(classicGames);
        out.writeInt(classicFirstHeight);
        out.writeInt(classicLastHeight);
        out.writeInt(classicLastStreak);
        out.writeInt(classicLastColor);
        out.writeInt(classicBestStreak);
        out.writeInt(classicBestHeight);
        out.writeInt(classicBestCoins);
        out.writeInt(classicTotalCoins);
        out.writeInt(classicLastScore);
        out.writeInt(classicBestScore);
        out.writeInt(classicBestRun);
        out.writeInt(timedGames);
        out.writeInt(timedFirstTowers);
        out.writeInt(timedLastTowers);
        out.writeInt(timedBestTowers);
        out.writeInt(timedLastColor);
        out.writeInt(timedBestBonusTime);
        out.writeInt(timedBestPerfects);
        out.writeInt(timedBestChain);
        out.writeInt(timedBestCollapses);
        out.writeInt(timedLastTime);
        out.writeInt(timedBestTime);
        out.writeInt(timedTotalTowers);
        out.writeInt(puzzleGames);
        out.writeInt(puzzleFirstRows);
        out.writeInt(puzzleLastRows);
        out.writeInt(puzzleBestRows);
        out.writeInt(puzzleFirstCombos);
        out.writeInt(puzzleLastCombos);
        out.writeInt(puzzleBestCombos);
        out.writeInt(puzzleTotalCombos);
        out.writeInt(puzzleFirstTime);
        out.writeInt(puzzleLastTime);
        out.writeInt(puzzleBestTime);
        out.writeInt(leadCountMode1);
        out.writeInt(leadCountMode2);
        out.writeInt(leadCountMode3);
        out.writeBoolean(leadingInMode1);
        out.writeBoolean(leadingInMode2);
        out.writeBoolean(leadingInMode3);
    }

    static void loadRecords(java.io.DataInputStream in) throws java.io.IOException {
        classicGames = in.readInt();
        classicFirstHeight = in.readInt();
        classicLastHeight = in.readInt();
        classicLastStreak = in.readInt();
        classicLastColor = in.readInt();
        classicBestStreak = in.readInt();
        classicBestHeight = in.readInt();
        classicBestCoins = in.readInt();
        classicTotalCoins = in.readInt();
        classicLastScore = in.readInt();
        classicBestScore = in.readInt();
        classicBestRun = in.readInt();
        timedGames = in.readInt();
        timedFirstTowers = in.readInt();
        timedLastTowers = in.readInt();
        timedBestTowers = in.readInt();
        timedLastColor = in.readInt();
        timedBestBonusTime = in.readInt();
        timedBestPerfects = in.readInt();
        timedBestChain = in.readInt();
        timedBestCollapses = in.readInt();
        timedLastTime = in.readInt();
        timedBestTime = in.readInt();
        timedTotalTowers = in.readInt();
        puzzleGames = in.readInt();
        puzzleFirstRows = in.readInt();
        puzzleLastRows = in.readInt();
        puzzleBestRows = in.readInt();
        puzzleFirstCombos = in.readInt();
        puzzleLastCombos = in.readInt();
        puzzleBestCombos = in.readInt();
        puzzleTotalCombos = in.readInt();
        puzzleFirstTime = in.readInt();
        puzzleLastTime = in.readInt();
        puzzleBestTime = in.readInt();
        leadCountMode1 = in.readInt();
        leadCountMode2 = in.readInt();
        leadCountMode3 = in.readInt();
        leadingInMode1 = in.readBoolean();
        leadingInMode2 = in.readBoolean();
        leadingInMode3 = in.readBoolean();
    }

    //------------------------------------------------------------------------
    // The host of the menu flow (ScriptPlayer)
    //------------------------------------------------------------------------

    /** Groups 0 and 1 stay loaded (ImageCache never unloads them), so one needs no other loaded. */
    static boolean areLinked(int type, int other) {
        return type >= 0 && type <= 1 && other >= 0 && other <= 1;
    }

    /** A move stops the music; the screen it leads to starts its own. */
    static void setAudioEnabled(boolean on) {
        if (!on) {
            Display.stopAndClearMusic();
        }
    }

    /** The menus are kept on the way back; a screen is left for good. */
    static boolean allowsBack(int index) {
        return index < GAME_SCENE;
    }

    /** A group is loaded with the main menu and the menu the move goes to; others when shown. */
    static boolean isFullMenu(int index) {
        return index == MAIN_MENU || index == menu.pendingIndex;
    }

    /** The load steps of a group: its chunks in ImageCache. */
    int getOptionCount(int type) {
        return ImageCache.stepCount(type);
    }

    void loadGroup(int type, int step) {
        ImageCache.loadChunk(type, step, 0);
    }

    void unloadState(int type) {
        ImageCache.unloadGroup(type);
    }

    /** Creates the screen of an entry and answers its number of load phases (0 for a menu). */
    int getStateCost(int index) {
        switch (index) {
            case GAME:
                return engine.getPhase();
            case GAME_SCENE:
                scene = new GameScene();
                return scene.getType();
            case STATS:
                stats = new StatsScreen();
                return stats.getScreenId();
            case RESULTS:
                results = new StatsScreen2();
                return 1;
            case RACE:
            case MORE_GAMES:
            case CONFIRM:
            case TRIAL:
                return 1;
            default:
                return 0;
        }
    }

    /** One load phase of the screen of an entry. */
    void loadState(int index, int step) {
        switch (index) {
            case GAME:
                engine.load(step);
                break;
            case GAME_SCENE:
                scene.enterState(step);
                break;
            case STATS:
                stats.setState(step);
                break;
            case RACE:
                profile.enterRace();
                break;
            case MORE_GAMES:
                AdBanner.init();
                break;
            case CONFIRM:
                confirm = new MenuScreen();
                confirm.init(titleFont, bodyFont);
                break;
            case TRIAL:
                trial = Display.getSettings();
                break;
            case RESULTS:
                results.setup();
                break;
        }
    }

    void releaseState(int index) {
        switch (index) {
            case GAME:
                engine.releaseWorld();
                break;
            case GAME_SCENE:
                scene.release();
                scene = null;
                break;
            case STATS:
                stats = null;
                break;
            case CONFIRM:
                confirm = null;
                break;
            case TRIAL:
                trial = null;
                break;
            case RESULTS:
                results = null;
                break;
        }
        backPressed = false;
    }

    /** Phase 2 lays a menu out on the screen; phase 3, after its reset, gives it the back key. */
    void setupMenu(int index, ListMenu menu, int phase) {
        if (phase == 2) {
            menu.setScrollPos(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        } else if (phase == 3 && index != MAIN_MENU) {
            menu.resize(BACK_KEY, 1);
        }
    }

    /** The script moved from entry previous to entry current; current's screen starts. */
    void setState(int previous, int current, ListMenu menu) {
        currentState = previous;
        setState(current);
        if (current == GAME_SCENE) {
            scene.reset();
        }
        if (current == CONFIRM || menu != null && current != MAIN_MENU) {
            Display.registerCommand(BACK_KEY, BACK_KEY, null, 2);
            Display.showCommand(BACK_KEY, 0);
        }
    }

    /** Makes state the one the screens read, and the one ComboCounter returns to. */
    static void setState(int state) {
        id = state;
        idleState = state;
    }

    /** A conditional entry of the script follows its first command when its screen can be shown. */
    boolean isEnabled(int index) {
        switch (index) {
            case MORE_GAMES:
                // AdBanner reads its links from property 5
                return Display.getProperty(5) != null;
            case TRIAL:
                // MenuController shows something only when property 10 is set
                return Display.getProperty(10) != null;
            default:
                return true;
        }
    }

    void onCommand(int command) {
        if (command >= FIRST_MODE && command < FIRST_MODE + 3) {
            GameEngine.startMode(command - FIRST_MODE + 1);
        } else if (command == EXIT) {
            midlet.destroyApp(false);
        }
    }

    /**
     * Runs the screen shown and routes what it returns: -2 when it is done (the script's next
     * command for it), -3 to go back, -1 to stay.
     */
    int update(int dt) {
        int result = -1;
        switch (id) {
            case GAME:
                // 24 ends the round (on to its results); 1 is the play soft key (command 9), back
                result = engine.update(dt, null);
                return result == 24 ? -2 : result == 1 ? -3 : -1;
            case GAME_SCENE:
                // 2 is a confirmed pick; 1 and 3 leave the screen
                result = scene.update(dt);
                return result == 2 ? -2 : result == 0 ? -1 : -3;
            case STATS:
                result = stats.update(dt);
                return result == -1 ? -1 : -3;
            case RACE:
                int mode = GameEngine.getMode();
                result = profile.tick(dt, mode == 1 ? profile.row1 : mode == 2 ? profile.row2 : profile.row3,
                        mode == 1 ? profile.row1Copy : mode == 2 ? profile.row2Copy : profile.row3Copy, -1);
                if (result == 0) {
                    result = -1;
                }
                break;
            case MORE_GAMES:
                // 1 (a link opened) and 2 both drop AdBanner's menus: the screen is left
                result = AdBanner.tick(dt);
                return result == 0 ? -1 : -3;
            case CONFIRM:
                // Only the yes button answers; no is the back key.
                result = confirm.update(dt);
                if (result == -1 && backPressed) {
                    return -3;
                }
                break;
            case TRIAL:
                result = trial.update(dt);
                return result == 0 ? -1 : -2;
            case RESULTS:
                // 39 and 41 go on (to the ranking), 40 leaves
                result = results.update(dt);
                return result == 39 || result == 41 ? -2 : result == 40 ? -3 : -1;
        }
        return result == -1 ? -1 : -2;
    }

    /** Paints the menu over the backdrop, or the screen shown. */
    void paint(Graphics g, ListMenu menu) {
        if (menu != null) {
            drawBackdrop(g, 100, 2);
            menu.paint(g);
            return;
        }
        switch (id) {
            case GAME:
                engine.render(g);
                break;
            case GAME_SCENE:
                scene.render(g);
                break;
            case STATS:
                stats.paint(g);
                break;
            case RACE:
                int mode = GameEngine.getMode();
                profile.paintResults(g, 0, 0, mode, 0, mode == 1 ? profile.row1 : mode == 2 ? profile.row2 : profile.row3, -1);
                break;
            case MORE_GAMES:
                AdBanner.paint(g);
                break;
            case CONFIRM:
                confirm.paint(g);
                break;
            case TRIAL:
                trial.paint(g);
                break;
            case RESULTS:
                results.paint(g);
                break;
        }
    }

    void onKey(int key, int action) {
        switch (id) {
            case GAME:
                engine.onKey(key, action);
                break;
            case GAME_SCENE:
                scene.handleKey(key, action);
                break;
            case STATS:
                stats.onKey(key, action);
                break;
            case RACE:
                profile.handleKey(key, action);
                break;
            case MORE_GAMES:
                AdBanner.keyEvent(key, action);
                break;
            case CONFIRM:
                confirm.onKey(key, action);
                if (action == 3 && key == BACK_KEY) {
                    backPressed = true;
                }
                break;
            case TRIAL:
                trial.forwardKey(key, action);
                break;
            case RESULTS:
                results.onKeyEvent(key, action);
                break;
        }
    }

    /** The MIDlet pauses: a game shown drops its keys and its sound. */
    void pause() {
        if (id == GAME) {
            engine.onPause();
        }
    }

    /** The MIDlet resumes: a game shown waits at its start prompt. */
    void resume() {
        if (id == GAME) {
            engine.returnToTitle();
        }
    }

    /** Starts a new run: the flags of the last game are cleared. */
    public void reset() {
        paused = false;
        quitRequested = false;
        inputReceived = false;
        exitFlag = false;
        inGame = false;
        gameEnded = false;
        resultsClosed = false;
    }

    //------------------------------------------------------------------------
    // Drawing helpers of the screens
    //------------------------------------------------------------------------

    /** The menu backdrop at percent brightness; frame 2 adds the panel frame round the screen. */
    public static void drawBackdrop(Graphics g, int percent, int frame) {
        g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        g.setColor(ImageLoader.blendColor(0, 2114124, percent, 100));
        g.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        if (frame == 2) {
            ListMenu.drawFrameBox(g, 0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        }
    }

    /** The backdrop at (value - from) / range of full brightness. */
    public static void drawBackground(int from, int value, int range, Graphics g) {
        drawBackdrop(g, (value - from) * 100 / range, 0);
    }

    /** Darkens the picture behind a panel: (value - from) / range of its lines turn black. */
    public static void drawPanel(int from, int value, int range, Graphics g) {
        int h = Display.getScreenHeight();
        int lines = h * (value - from) / range;
        g.setClip(0, 0, Display.getScreenWidth(), h);
        g.setColor(0);
        for (int i = 0; i < lines; i++) {
            g.fillRect(0, i * h / lines, Display.getScreenWidth(), 1);
        }
    }

    /** The carousel caption: the text textId centred at x, y. */
    public void drawTrophy(Graphics g, int x, int y, int textId) {
        menuFont.drawString(g, Display.getText(textId), x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
