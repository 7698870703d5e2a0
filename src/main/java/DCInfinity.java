/*
 * Drives startup and the running game from one update callback. Until loading completes, each
 * update runs one stage of stepLoad: palettes, fonts, list-menu sprites, the GameState and its
 * ScriptPlayer, the sprite table, and the image cursor. paintProgress shows that work as the first
 * half of a progress bar. Once loaded, updates, painting, key and lifecycle events go to the
 * active ScriptPlayer. Its progress value fills the second half of the bar. The fonts and sprites
 * built here are handed to ListMenu, Display, GameState and GameEngine through their static
 * fields.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading screen that runs one resource step per update, then forwards update, paint and input to
 * the active ScriptPlayer.
 */
public class DCInfinity extends GameMidlet implements TickListener {

    //------------------------------------------------------------------------
    // Static Fields
    //------------------------------------------------------------------------
    private static boolean skipFonts = false;

    /**
     * Decides whether the image-based fonts are loaded; checkEnvironment can change it later from
     * the locale.
     */
    public static boolean validated = !skipFonts;
    private static boolean stringsReady = false;
    /**
     * Two-letter codes built once by checkEnvironment, then reused on later checks.
     */
    private static String[] keyTable = null;
    public static SpritePlayer menuSprite;
    private GameState gameState;
    private static int screenHeight;

    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------
    private ScriptPlayer renderer;
    /**
     * The ScriptPlayer that receives updates, paint and input. It is null until loading ends, so
     * every forwarding method checks it first.
     */
    private ScriptPlayer activeScreen;
    /**
     * Is copied into activeScreen at the start of the next update, so a screen change takes effect
     * between updates and not in the middle of one.
     */
    private ScriptPlayer nextScreen;
    private boolean loaded;
    private boolean initialized;
    private int stepCount;
    private int step;
    /**
     * Last progress value read from the active screen. It drives the second half of the progress
     * bar until it is -1.
     */
    private int selectedIndex;
    private boolean levelsLoaded;

    private BitmapFont labelNormal;
    private BitmapFont labelSmall;
    private BitmapFont titleLabel;
    private BitmapFont subtitleLabel;
    private BitmapFont footerLabel;

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    @Override
    public void onKey(int delta) {
        // Loading takes eight calls. The first sets up the counters, the next six run stages 0 to
        // 5, and the eighth marks loading done.
        if (!this.loaded) {
            this.stepLoad();
        } else {
            if (this.nextScreen != this.activeScreen) {
                this.activeScreen = this.nextScreen;
            }

            if (this.activeScreen != null) {
                this.activeScreen.update(delta);
                // While the value is -1 it is no longer refreshed, and paintProgress draws the
                // screen's overlay instead of the bar.
                if (this.selectedIndex != -1) {
                    this.selectedIndex = this.activeScreen.getProgress();
                }
            }

        }
    }

    // Runs one loading step per call until all steps are done
    private void stepLoad() {
        // stepCount must match the number of switch cases below; a larger value only adds empty
        // steps, while a smaller one skips the last stages.
        if (!this.initialized) {
            this.stepCount = 6;
            this.step = 0;
            this.initialized = true;
            // Cached for drawProgressBar, which uses this value instead of reading the height
            // again.
            screenHeight = Display.getScreenHeight();
        } else if (this.step >= this.stepCount) {
            this.loaded = true;
            // Clearing initialized ends the loading bar in paintProgress and lets onPointer and
            // onLifecycle forward events.
            this.initialized = false;
            this.nextScreen = this.renderer;
            this.resetFrameTiming();
        } else {
            switch (this.step) {
                case 0:
                    NumberPrinter.initSineTable();
                    this.initResources();
                    break;
                case 1:
                    this.loadFonts();
                    break;
                case 2:
                    this.initButtons();
                    break;
                case 3:
                    // Needs all five fonts from stage 1, so this stage must come after loadFonts.
                    this.gameState = new GameState(this, this.titleLabel, this.labelNormal, this.subtitleLabel, this.labelSmall, this.subtitleLabel, this.footerLabel);
                    this.renderer = new ScriptPlayer(65536, this.gameState);
                    break;
                case 4:
                    this.loadSprites();
                    break;
                case 5:
                    // Moves the loader's cursor once per image it reports.
                    for (int i = 0; i < ImageLoader.getCount(); i++) {
                        ImageLoader.advanceCursor();
                    }
                    break;
                default:
                    break;
            }

            this.step++;
        }
    }

    /**
     * Sets up the list-menu sprites and menuSprite. The middle list-menu sprite is passed as null.
     */
    public static void initStatics() {
        SpritePlayer last = null;
        SpritePlayer first = new SpritePlayer(ImageLoader.loadImage(65733, false), false);
        if (last == null) {
            last = new SpritePlayer(ImageLoader.loadImage(65730, false), false);
        }
        ListMenu.setSpriteSet(first, null, last);
        menuSprite = new SpritePlayer(ImageLoader.loadImage(65772, false), false);
    }

    private void initResources() {
        ImageLoader.loadPalettes();
    }

    private void loadFonts() {
        try {
            Image normalImage = null;
            Image smallImage = null;
            Image titleImage = null;
            Image subtitleImage = null;
            Image footerImage = null;
            Font normalFont = Font.getFont(32, 0, 8);
            Font smallFont = Font.getFont(32, 1, 8);
            Font titleFont = Font.getFont(32, 1, 0);
            Font subtitleFont = Font.getFont(32, 1, 8);
            Font footerFont = Font.getFont(32, 1, 8);
            // When validated is false, every image and label stays null, and each BitmapFont gets
            // only its system Font.
            if (validated) {
                normalImage = Display.getImage(65537);
                smallImage = Display.getImage(-1);
                titleImage = Display.getImage(65539);
                subtitleImage = Display.getImage(65541);
                footerImage = Display.getImage(65543);
            }

            // Every font uses colour 16777215 (0xFFFFFF, white). Only the title font has a second
            // colour other than -1.
            this.labelNormal = new BitmapFont(normalImage, validated ? Display.getLabel(65538) : null, normalFont, 16777215, -1);
            this.labelSmall = new BitmapFont(smallImage, validated ? Display.getLabel(-1) : null, smallFont, 16777215, -1);
            this.titleLabel = new BitmapFont(titleImage, validated ? Display.getLabel(65540) : null, titleFont, 16777215, 308228);
            this.subtitleLabel = new BitmapFont(subtitleImage, validated ? Display.getLabel(65542) : null, subtitleFont, 16777215, -1);
            this.footerLabel = new BitmapFont(footerImage, validated ? Display.getLabel(65544) : null, footerFont, 16777215, -1);
            ListMenu.setFonts(this.titleLabel, this.labelNormal, this.subtitleLabel);
            Display.setDefaultFont(this.titleLabel);
            // Also points the GameState and GameEngine font slots at the fonts just built, so text
            // drawn elsewhere picks up the reloaded fonts.
            if (skipFonts) {
                System.out.println("DISABLE_GRAPHICAL_FONT_FROM_SPECIFIC_LANGS");
                GameState.headerFont = this.titleLabel;
                GameState.titleFont = this.subtitleLabel;
                GameState.subtitleFont = this.subtitleLabel;
                GameState.footerFont = this.footerLabel;
                GameEngine.display = GameState.headerFont;
                GameEngine.input = this.labelNormal;
                GameEngine.timer = GameState.titleFont;
                GameEngine.resources = this.titleLabel;
            }
        } catch (IOException e) {
        }

    }

    private void initButtons() {
        Animation[] firstFrames = ImageLoader.loadImageList(new int[]{65555, 65557, 65556});
        Animation[] secondFrames = ImageLoader.loadImageList(new int[]{65558, 65560, 65559});
        ListMenu.setSprites(new SpritePlayer(firstFrames, true), new SpritePlayer(secondFrames, true));
        Animation[] thirdFrames = ImageLoader.loadImageList(new int[]{65561, 65562});
        Animation[] fourthFrames = ImageLoader.loadImageList(new int[]{65563, 65564});
        ListMenu.loadArrows(new SpritePlayer(thirdFrames, true), new SpritePlayer(fourthFrames, true));
    }

    // Each entry: type byte, int id, loader flag byte, int image id, flags byte
    private void loadSprites() {
        // The flag stops repeat parsing. onTick clears it to force the table to be read again.
        if (!this.levelsLoaded) {
            byte[] data = Display.loadBytes(1376257);
            int length = data.length;
            int pos = 0;

            // Each entry takes 11 bytes: 1 + 4 + 1 + 4 + 1. A 33-byte table yields three entries.
            while (pos < length) {
                byte type = data[pos++];
                int id = ScriptPlayer.readInt(data, pos);
                pos += 4;
                boolean fromLoader = data[pos++] == 1;
                int imageId = ScriptPlayer.readInt(data, pos);
                pos += 4;
                byte flags = data[pos++];
                Image image = null;
                // An image id of -1 registers the entry with a null image. Otherwise the flag byte
                // picks ImageLoader when it is 1, and Display for any other value.
                if (imageId != -1) {
                    if (fromLoader) {
                        image = ImageLoader.getImage(imageId);
                    } else {
                        image = Display.getImage(imageId);
                    }
                }

                Display.addEntry(type, id, image, flags);
            }

            this.levelsLoaded = true;
        }

    }

    @Override
    public void paint(Graphics g) {
        if (this.activeScreen != null) {
            this.activeScreen.paint(g);
        }

    }

    @Override
    public void paintProgress(Graphics g) {
        if (this.initialized) {
            // Loading fills 0 to 50 percent. With stepCount 6 and step 3, the bar is at 25.
            drawProgressBar(g, this.step * 50 / this.stepCount);
        } else if (this.activeScreen != null) {
            if (this.selectedIndex != -1) {
                // Maps screen progress 0 to 100 onto 50 to 100 percent. A progress of 60 draws 80.
                drawProgressBar(g, 50 + (this.selectedIndex >> 1));
            } else {
                this.activeScreen.paintOverlay(g);
            }
        }

        this.paint(g);
    }

    @Override
    public void onPointer(int keyCode, int state) {
        // Input is dropped while loading is in progress.
        if (!this.initialized) {
            if (this.activeScreen != null) {
                this.activeScreen.onKey(keyCode, state);
            }

        }
    }

    @Override
    public void onLifecycle(int action) {
        if (!this.initialized) {
            if (this.activeScreen != null) {
                // Action 0 pauses, 1 resumes and goes back, 5 goes forward and 3 resets the game
                // state. Other values are ignored.
                if (action == 0) {
                    this.gameState.pause();
                } else if (action == 1) {
                    this.gameState.resume();
                    this.activeScreen.previous();
                } else if (action == 5) {
                    this.activeScreen.next();
                } else if (action == 3) {
                    this.gameState.reset();
                }
            }

        }
    }

    @Override
    public void onTick(int rate) {
        // renderer is only guaranteed to exist once loaded is set, so the release is skipped
        // during loading.
        if (this.loaded) {
            this.renderer.release();
        }

        Display.setTickRate(rate);
        if (skipFonts) {
            boolean previous = validated;
            checkEnvironment();
            // Fonts are rebuilt only when the locale check flips validated.
            if (previous != validated) {
                this.loadFonts();
            }
        }

        // Clearing the flag makes the next call reread the sprite table from Display.
        this.levelsLoaded = false;
        this.loadSprites();
    }

    // Splits the code list into two-letter entries and clears the flag when the locale matches one
    private static void checkEnvironment() {
        if (!stringsReady && "null" != null) {
            String codes = "null";
            int pos = 0;
            int index = 0;
            // Entries are two characters followed by one separator, so (length + 1) / 3 counts
            // them. For example, "ab,cd" has length 5 and gives 2 entries, "ab" and "cd".
            keyTable = new String[(codes.length() + 1) / 3];

            while (pos < codes.length()) {
                keyTable[index] = codes.substring(pos, pos + 2);
                pos += 3;
                index++;
            }

            stringsReady = true;
        }

        // A match sets validated to false and stops. Reaching the last entry without a match sets
        // it to true. An empty table leaves it unchanged.
        for (int i = 0; i < keyTable.length; i++) {
            if (keyTable[i].equals(Display.getLocale())) {
                validated = false;
                break;
            }

            if (i == keyTable.length - 1) {
                validated = true;
            }
        }

    }

    public static void drawProgressBar(Graphics g, int percent) {
        g.setColor(16777215);
        g.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        // The bar is always half the screen width.
        int barWidth = Display.getScreenWidth() * 88 / 176;
        // The height scales as 8 pixels per 208 pixels of screen height, with a minimum of 5. A
        // 320-pixel screen gives 2560 / 208 = 12.
        int barHeight = (screenHeight << 3) / 208;
        if (barHeight < 5) {
            barHeight = 5;
        }

        // Subtraction binds tighter than the shift, so this centres the bar. A 240-pixel width and
        // a 120-pixel bar give x = 60.
        int barX = Display.getScreenWidth() - barWidth >> 1;
        int barY = screenHeight - barHeight >> 1;
        // Leaves a 2-pixel margin on each side inside the border. A 120-pixel bar at 50 percent
        // fills 116 * 50 / 100 = 58 pixels.
        int fillWidth = (barWidth - 4) * percent / 100;
        g.setColor(0);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }
}
