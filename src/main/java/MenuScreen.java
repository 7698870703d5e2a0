/*
 * Shows a confirmation panel that grows from the centre of the screen, then presents text and two
 * buttons, and returns a result code once a button's animation ends. update advances the shared
 * slideOffset up to 600 and runs the chosen button's animation. It then maps
 * GameState.currentState and the chosen side to a code. paint recomputes the panel size for the
 * current state each frame and draws it at a size scaled by slideOffset. drawPanel and
 * drawPanelStrip are static: they tile the frames of the shared tileImage, moving its current
 * frame as they go.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

    //------------------------------------------------------------------------
    // Static Fields
    //------------------------------------------------------------------------
    public static SpritePlayer tileImage;
    public static SpritePlayer[] buttonImages = new SpritePlayer[4];
    public static int[] buttonCodes = new int[4];
    /**
     * Opening progress from 0 to 600, shared by every instance and reset to 0 by init. Text and
     * buttons appear only at 600.
     */
    public static int slideOffset = 0;
    /**
     * Records which button finished last; update reads it to pick the result code.
     */
    public static boolean selectedRight = false;
    public static boolean selectionOn = false;
    int lineHeight;

    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------
    private SpritePlayer titleBar;
    private SpritePlayer infoBar;
    private SpritePlayer cursor;
    private boolean leftActive;
    private boolean rightActive;
    private int titleX;
    private int infoX;
    private int topY;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int exitListY;
    private int optionsListHeight;
    private int helpListY;
    private int creditsHeight;
    private int titleWidth;
    private int titleHeight;
    private int hintX;
    private int hintY;
    /**
     * Set to 0 when a button animation finishes. update consumes it the same call and resets it to
     * -1.
     */
    private int pendingAction;

    private String titleText;
    private String[] optionLines;
    private String[] creditsLines;
    private String[] helpLines;
    private String[] exitLines;
    /**
     * Counts time while a button is animating and wraps to 0 at 900.
     */
    private int idleTimer;
    private final int cycleLength;
    private final int holdLength;
    BitmapFont titleFont;

    BitmapFont bodyFont;

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    public MenuScreen() {
        this.pendingAction = -1;
        this.cycleLength = 900;
        this.holdLength = 500;
    }

    public void init(BitmapFont primary, BitmapFont secondary) {
        this.titleBar = new SpritePlayer(ImageLoader.loadImage(65705, true), false);
        this.infoBar = new SpritePlayer(ImageLoader.loadImage(65704, true), false);
        this.cursor = new SpritePlayer(ImageLoader.loadImage(-1, true), false);
        int[] ids = new int[]{65633, 65627, 65646, 65647};

        for (int i = 0; i < buttonImages.length; i++) {
            buttonImages[i] = new SpritePlayer(ImageLoader.loadImage(ids[i], true));
        }

        tileImage = new SpritePlayer(ImageLoader.loadImage(65682, true), false);
        selectedRight = false;
        this.titleFont = GameState.titleFont;
        this.bodyFont = GameState.bodyFont;
        // This layout is provisional; paint recomputes the panel size and position for the current
        // state.
        this.panelWidth = Display.getScreenWidth() * 3 / 4 + 0;
        this.panelHeight = Display.getScreenHeight() / 3 + 0;
        // Subtraction binds tighter than the shift, so this centres the panel. On a 240-pixel
        // screen the panel is 180 wide and panelX = 30.
        this.panelX = Display.getScreenWidth() - this.panelWidth >> 1;
        this.panelY = Display.getScreenHeight() - this.panelHeight >> 1;
        // The buttons sit getBoundHeight() of the title bar plus 5 pixels above the panel bottom.
        this.topY = this.panelY + this.panelHeight - this.titleBar.getBoundHeight() - 5;
        // The title button is inset by half the width of tile frame 3 (the middle-left piece). The
        // info button on the right is inset by half of frame 5.
        this.titleX = this.panelX + 1 + tileImage.getFrameWidth(3) / 2;
        this.infoX = this.panelX + this.panelWidth - this.infoBar.getBoundWidth() - 1 - tileImage.getFrameWidth(5) / 2;
        this.titleHeight = this.titleBar.getBoundHeight();
        this.titleWidth = this.titleBar.getBoundWidth();
        this.hintX = (Display.getScreenWidth() - this.cursor.getBoundWidth()) / 2;
        this.hintY = this.panelY + (this.panelHeight - this.cursor.getBoundHeight()) / 2;
        this.loadText();
        // Line height must be read after the fonts are taken from GameState above.
        this.lineHeight = this.titleFont.getLineHeight();
        slideOffset = 0;
    }

    public void loadText() {
        this.titleText = Display.getText(47);
        this.optionLines = ListMenu.wrapText(Display.getText(40), this.titleFont, this.panelWidth);
        this.creditsLines = ListMenu.wrapText(Display.getText(23), this.titleFont, this.panelWidth);
        this.helpLines = ListMenu.wrapText(Display.getText(8), this.titleFont, this.panelWidth);
        this.exitLines = ListMenu.wrapText(Display.getText(49), this.titleFont, this.panelWidth);
    }

    // Returns the result code for the finished selection, or -1 while nothing is chosen
    public int update(int delta) {
        // With a delta of 100 per call, the panel is fully open after six calls.
        slideOffset += delta;
        if (slideOffset > 600) {
            slideOffset = 600;
        }

        // Button input only takes effect once the panel is fully open.
        if (slideOffset == 600) {
            if (this.leftActive || this.rightActive) {
                this.idleTimer += delta;
                if (this.idleTimer >= 900) {
                    this.idleTimer = 0;
                }
            }

            // The left button runs infoBar, and the right button runs titleBar. Only one animates
            // at a time, and when it finishes its sprite returns to frame 0 and the choice is
            // recorded.
            if (this.leftActive) {
                this.infoBar.advance(delta);
                if (this.infoBar.isFinished()) {
                    this.infoBar.resetTo(0);
                    this.pendingAction = 0;
                    selectedRight = false;
                    this.leftActive = false;
                    this.rightActive = false;
                }
            } else if (this.rightActive) {
                this.titleBar.advance(delta);
                if (this.titleBar.isFinished()) {
                    this.titleBar.resetTo(0);
                    this.pendingAction = 0;
                    selectedRight = true;
                    this.leftActive = false;
                    this.rightActive = false;
                }
            }

            // Codes by state. State 9 without a save: right gives 199 and clears the current
            // mode's flag, left gives 799. State 9 with a save: right gives 299 and sets
            // resumeFlag, left gives 799. State 43: 299 or 399. State 4: 599 or 699. State 0: 899
            // or 499. Any other state gives 99 whatever the side.
            if (this.pendingAction != -1) {
                this.pendingAction = -1;
                if (GameState.currentState == 9) {
                    if (!GameState.hasSave) {
                        if (selectedRight) {
                            GameState.modeFlags[GameEngine.getMode()] = false;
                            return 199;
                        }

                        return 799;
                    }

                    if (selectedRight) {
                        GameState.resumeFlag = true;
                        return 299;
                    }

                    return 799;
                }

                if (GameState.currentState == 43) {
                    if (selectedRight) {
                        GameState.resumeFlag = true;
                        return 299;
                    }

                    return 399;
                }

                if (GameState.currentState == 4) {
                    if (selectedRight) {
                        return 599;
                    }

                    return 699;
                }

                if (GameState.currentState == 0) {
                    if (selectedRight) {
                        return 899;
                    }

                    return 499;
                }

                selectionOn = false;
                return 99;
            }
        }

        return -1;
    }

    public void onKey(int key, int state) {
        int code = Display.mapKey(key);
        if (state == 1) {
            // Only a release of the key that maps to 53 is handled. It selects the right button
            // and restarts its animation from frame 0.
            if (code == 53) {
                this.leftActive = false;
                this.rightActive = true;
                this.titleBar.resetTo(0);
            }
        }
    }

    public void paint(Graphics g) {
        GameMidlet.clearBackground();
        g.setColor(0);
        g.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        // States 9, 4 and 38 size the panel from their wrapped text: one eighth of the screen
        // height plus one font line per text line. On a 320-pixel screen with 3 lines of 16
        // pixels, that is 40 + 48 = 88. Other states use a fixed fraction of the screen.
        if (GameState.currentState == 9) {
            this.panelWidth = Display.getScreenWidth() * 3 / 4 + 0;
            if (!GameState.hasSave) {
                this.exitListY = (Display.getScreenHeight() >> 3) + this.exitLines.length * GameEngine.resources.getLineHeight();
                this.panelHeight = this.exitListY;
            } else {
                this.optionsListHeight = (Display.getScreenHeight() >> 3) + this.helpLines.length * GameEngine.resources.getLineHeight();
                this.panelHeight = this.optionsListHeight;
            }
        } else if (GameState.currentState == 43) {
            this.panelWidth = Display.getScreenWidth() * 3 / 4 + 0;
            this.panelHeight = Display.getScreenHeight() / 4;
        } else if (GameState.currentState == 4) {
            this.panelWidth = Display.getScreenWidth() * 2 / 3 + 0;
            this.helpListY = (Display.getScreenHeight() >> 3) + (this.optionLines.length + 1) * GameEngine.resources.getLineHeight();
            this.panelHeight = this.helpListY;
        } else if (GameState.currentState == 0) {
            this.panelWidth = Display.getScreenWidth() * 2 / 3 + 0;
            this.panelHeight = Display.getScreenHeight() / 4;
        } else if (GameState.currentState == 38) {
            this.panelWidth = Display.getScreenWidth() * 3 / 4 + 0;
            this.creditsHeight = (Display.getScreenHeight() >> 3) + this.creditsLines.length * GameEngine.resources.getLineHeight();
            this.panelHeight = this.creditsHeight;
        } else {
            this.panelWidth = Display.getScreenWidth() * 3 / 4 + 0;
            this.panelHeight = Display.getScreenHeight() / 4 + 0;
        }

        this.panelX = Display.getScreenWidth() - this.panelWidth >> 1;
        this.panelY = Display.getScreenHeight() - this.panelHeight >> 1;
        this.topY = this.panelY + this.panelHeight - this.titleBar.getBoundHeight() - 5;
        // This layout places the buttons a quarter-frame outside the panel edges, unlike the
        // inward offsets in init.
        this.titleX = this.panelX + 1 - tileImage.getFrameWidth(3) / 4;
        this.infoX = this.panelX + this.panelWidth - this.infoBar.getBoundWidth() + tileImage.getFrameWidth(5) / 4;
        this.titleHeight = this.titleBar.getBoundHeight();
        this.titleWidth = this.titleBar.getBoundWidth();
        this.hintX = (Display.getScreenWidth() - this.cursor.getBoundWidth()) / 2;
        this.hintY = this.panelY + (this.panelHeight - this.cursor.getBoundHeight()) / 2;
        // The drawn size grows linearly with slideOffset, one border frame larger than the panel.
        // With a 180-pixel panel, a 12-pixel frame and offset 300, the width is 96.
        int width = (this.panelWidth + tileImage.getFrameWidth(2)) * slideOffset / 600;
        int height = (this.panelHeight + tileImage.getFrameHeight(0)) * slideOffset / 600;
        int x = Display.getScreenWidth() - width >> 1;
        int y = Display.getScreenHeight() - height >> 1;
        drawPanel(g, x, y, width, height);
        // The four corner sprites follow the growing panel; the bottom pair sit 24 pixels above
        // its lower edge.
        buttonImages[0].paint(g, x, y);
        buttonImages[1].paint(g, x + width, y);
        buttonImages[2].paint(g, x, y + height - 24);
        buttonImages[3].paint(g, x + width, y + height - 24);
        if (slideOffset == 600) {
            int firstLineY = this.panelY + this.titleFont.getLineHeight();
            // Text starts 20 pixels above one line below the panel top, and each line advances by
            // the line height plus 4.
            int offset = -20;
            if (GameState.currentState == 9) {
                int lineY = this.panelY + this.lineHeight + offset;
                if (!GameState.hasSave) {
                    for (int i = 0; i < this.exitLines.length; i++) {
                        this.titleFont.drawString(g, this.exitLines[i], Display.getScreenWidth() >> 1, lineY, 17);
                        lineY += this.lineHeight + 4;
                    }
                } else {
                    for (int i = 0; i < this.helpLines.length; i++) {
                        this.titleFont.drawString(g, this.helpLines[i], Display.getScreenWidth() >> 1, lineY, 17);
                        lineY += this.lineHeight + 4;
                    }
                }
            } else if (GameState.currentState == 4) {
                int lineY = this.panelY + this.lineHeight + offset;

                for (int i = 0; i < this.optionLines.length; i++) {
                    this.titleFont.drawString(g, this.optionLines[i], Display.getScreenWidth() >> 1, lineY, 17);
                    lineY += this.lineHeight + 4;
                }
            } else if (GameState.currentState == 0) {
                int lineY = this.panelY + offset + this.lineHeight;

                for (int i = 0; i < this.creditsLines.length; i++) {
                    this.titleFont.drawString(g, this.creditsLines[i], Display.getScreenWidth() >> 1, lineY, 17);
                    lineY += this.lineHeight + 4;
                }
            } else {
                this.bodyFont.drawString(g, this.titleText, Display.getScreenWidth() >> 1, this.panelY + this.titleFont.getLineHeight(), 1);
                this.cursor.paint(g, this.hintX, this.hintY);
            }

            this.paintInfo(g);
        }
    }

    public void paintInfo(Graphics g) {
        // Both buttons share topY, so they sit on one row near the bottom of the panel.
        this.titleBar.paint(g, this.titleX, this.topY + 0);
        this.infoBar.paint(g, this.infoX, this.topY + 0);
    }

    // Draws the tiled panel frame; returns false when the area is too small for it
    public static boolean drawPanel(Graphics g, int x, int y, int width, int height) {
        GameMidlet.clearBackground();
        // With no tileImage loaded, nothing is drawn and true is returned.
        if (tileImage != null) {
            tileImage.resetTo(6);
            int bottomHeight = tileImage.getCurrentHeight();
            tileImage.resetTo(0);
            int topHeight = tileImage.getCurrentHeight();
            // The panel must be at least two left-edge widths wide and two top-row heights tall.
            if (width < tileImage.getCurrentWidth() << 1 || height < topHeight << 1) {
                return false;
            }

            // Frames 0 to 2 form the top row, 3 to 5 the repeated middle rows, and 6 to 8 the
            // bottom row. Each row is a left piece, a repeated centre piece and a right piece.
            drawPanelStrip(g, 0, x, y + 3, width, tileImage.getCurrentHeight());
            int middleHeight = height - topHeight - bottomHeight;
            int middleY = y + topHeight;
            tileImage.resetTo(3);
            int rowHeight = tileImage.getCurrentHeight();

            // Middle rows repeat every frame-3 height until the middle area is covered; the final
            // row's height is cut to what remains.
            for (int row = 0; row < middleHeight; row += rowHeight) {
                drawPanelStrip(g, 3, x, middleY + row + 3, width, row + rowHeight > middleHeight ? middleHeight - row : rowHeight);
            }

            drawPanelStrip(g, 6, x, y + (middleHeight + topHeight), width, bottomHeight);
            // Restores the full-screen clip, and leaves tileImage on a bottom-row frame.
            g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        }

        return true;
    }

    public static void drawPanelStrip(Graphics g, int frame, int x, int y, int width, int rowHeight) {
        tileImage.resetTo(frame);
        int leftWidth = tileImage.getCurrentWidth();
        // Assumes the right piece is as wide as the left one.
        int innerWidth = width - (tileImage.getCurrentWidth() << 1);
        tileImage.paint(g, x, y);
        int innerX = x + leftWidth;
        tileImage.resetTo(frame + 1);
        int tileWidth = tileImage.getCurrentWidth();

        // Whole tiles are drawn while any inner width remains, so the last may run under the right
        // piece. With 84 pixels inside and 10-pixel tiles, nine tiles are drawn.
        for (int offset = 0; offset < innerWidth; offset += tileWidth) {
            tileImage.paint(g, innerX + offset, y);
        }

        tileImage.resetTo(frame + 2);
        // The right piece is placed by the width of frame 0, the top-left piece, whatever row is
        // drawn.
        tileImage.paint(g, innerX + width - tileImage.getFrameWidth(0), y);
    }
}
