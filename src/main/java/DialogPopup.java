/*
 * Shows a centred popup box that holds a Background panel of body text, with a heading placed from
 * a StatusBanner's position, and moves it through a small state machine. The public constructor
 * builds and sizes the panel. The first tick moves state 1 (created) to 2 (shown); while shown,
 * tick counts time and sets GameState.nextStep once the timeout passes. handleKey and dismiss set
 * state 3, and the next tick sets 0 and returns true once, so the owner knows the popup is done.
 * render draws the panel and heading only in state 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPopup {
    private int width;
    private int height;
    private int y;
    private int state;
    private int elapsed;
    private int mode;
    private Background panel;
    private StatusBanner title;
    private int timeout = 2000;
    int ticks;

    static {
        int[] colors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    }

    private DialogPopup(int width, int initialHeight, int initialMode) {
        this.width = width;
        height = -1;
        mode = 1;
        // Default vertical position is half the screen height plus one, e.g. 161 on a 320-pixel
        // screen; the public constructor replaces it once it knows the panel height.
        y = (Device.getHeight() >> 1) - -1;
        state = 1;
        panel = null;
    }

    DialogPopup(Clock headingFont, int panelWidth, int panelTop, String headingText, String bodyText) {
        // 外周パネル初期化
        this(panelWidth, -1, 1);
        panel = new Background();
        panel.setLayout(1, 4, 3);
        if (headingFont != null) {
            panel.setFonts(headingFont, headingFont, headingFont);
        } else {
            panel.setFonts(GameState.mainFont, GameState.accentFont, GameState.captionFont);
        }
        panel.setAlignment(2);
        if (bodyText != null) {
            panel.addText(0, 1, bodyText, (Image[]) null, -1);
        }

        width = panelWidth;
        // Fit the height to the text and centre the panel above the soft key area
        if (height == -1) {
            int panelHeight = panel.measureHeight(width, Device.getHeight() * 100 / 100);
            panel.setSize(width, panelHeight);
            height = panelHeight;
            y = ((Device.getHeight() - Device.getSoftKeyHeight() / 2) >> 1) - (panelHeight >> 1);
        } else {
            panel.setSize(width, height);
        }
        panel.layout();
        // Alignment 3 sets StatusBanner's bits 1 and 2, which centre the banner horizontally on
        // the screen middle and vertically on y.
        title = new StatusBanner(headingText, Device.getWidth() >> 1, y, 3, panelWidth);
    }

    public final void render(Graphics graphics) {
        int screenWidth = Device.getWidth();
        Device.getHeight();
        // The filled box is skipped in mode 3. drawRect spans w + 1 by h + 1 from one pixel up and
        // left, so the dark border sits just outside the fill.
        if (mode != 3) {
            int panelScreenWidth = Device.getWidth();
            Device.getHeight();
            int w = width;
            int h = height;
            int left = (panelScreenWidth >> 1) - (w >> 1);
            int top = y;
            graphics.setColor(0x20424C);
            graphics.fillRect(left, top, w, h);
            graphics.setColor(0);
            graphics.drawRect(left - 1, top - 1, w + 1, h + 1);
        }
        Background bg = panel;
        if (bg != null) {
            if (state == 2) {
                int panelY;
                int margin = GameState.defaultFont.getHeight() >> 2;
                // With a default font height of 16 the margin is 4, so the panel sits at y in mode
                // 1 without a title, at y + 4 in mode 3 and at y + 9 otherwise.
                if (mode == 1 && title == null) {
                    panelY = y;
                } else if (mode == 3) {
                    panelY = y + margin;
                } else {
                    panelY = y + margin + 5;
                }
                bg.draw(graphics, screenWidth / 2 - width / 2, panelY);
                StatusBanner mt = title;
                if (mt != null) {
                    // title.textX holds a vertical coordinate computed by StatusBanner; the
                    // heading is centred on the screen and limited to the panel width plus the
                    // banner's left cap width.
                    GameScreen.textFont.drawStringInWidth(graphics, title.text, Device.getWidth() / 2, title.textX + 15, 17, width + title.leftCap.getWidth());
                }
            }
        }
    }

    public final boolean tick(int deltaTime) {
        switch (state) {
            // The first tick only reveals the popup, so nothing is drawn or counted until the
            // following frame.
            case 1:
                state = 2;
                break;
            case 2:
                ticks += deltaTime;
                // Once more than timeout (2000) ms have built up, nextStep is set and the counter
                // restarts, so the signal repeats about every two seconds until the popup is
                // dismissed.
                if (ticks > timeout) {
                    ticks = 0;
                    GameState.nextStep = 1;
                }
                elapsed += deltaTime;
                Background pg = panel;
                if (pg != null) {
                    pg.update(deltaTime);
                }
                StatusBanner mt = title;
                if (mt != null) {
                    Clock.advance(deltaTime);
                }
                break;
            case 3:
                // Returns true exactly once after dismiss; state 0 matches no case, so later ticks
                // return false.
                state = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    public final void handleKey(int keyCode, int keyType) {
        int key = 0;
        // Keys are ignored unless the popup is shown. For key types 0 and 1 the popup keeps game
        // action 53: type 0 dismisses and type 1 sets nextStep. Every other action goes to the
        // panel with the raw key code. Key type 3 dismisses whatever the key.
        if (state == 2) {
            if (keyType == 0 || keyType == 1) {
                key = Device.getGameAction(keyCode);
                switch (key) {
                    case 53:
                        if (keyType == 0) {
                            dismiss();
                        }
                        break;
                    default:
                        Background pg = panel;
                        if (pg != null) {
                            pg.handleKey(keyCode, keyType);
                        }
                        break;
                }
                if (keyType == 1) {
                    switch (key) {
                        case 53:
                            GameState.nextStep = 1;
                            break;
                    }
                }
            } else if (keyType == 3) {
                dismiss();
            }
        }
    }

    public final void dismiss() {
        // Pending key state is cleared and a repaint requested; state 3 makes the next tick return
        // true.
        Device.clearKeys();
        state = 3;
        GameScreen.repaintRequested = true;
    }
}
