/*
 * Shows a timed popup box that grows in, stays active and then shrinks out, driven by a progress
 * value from 0 to 300. update moves state 1 to 2 when progress reaches 300. In state 2 it ticks
 * the content and raises Game.pendingCommand each time the timeout passes. close starts state 3,
 * which shrinks progress to 0, sets state 0 and makes update return true once. paint draws the
 * frame scaled by progress and draws content only in state 2.
 */
import javax.microedition.lcdui.Graphics;

public final class PopupDialog {
    /**
     * Time spent in the active state since the last timeout; it wraps to 0 each time the timeout
     * passes.
     */
    int counter;
    private Painter renderer;
    private TitleBar label;

    private static final int TRANS_FADE_IN = 1;
    private static final int TRANS_FADE_OUT = 3;

    /**
     * Box width and height; a height of -1 tells the public constructor to size the box from its
     * content.
     */
    private int width;
    private int height;
    private int mode;
    /**
     * Animation amount from 0 to 300 that scales the drawn frame.
     */
    private int progress;
    private int state; // 1=entering, 2=active, 3=exiting, 0=dead
    /**
     * Y coordinate of the top of the box.
     */
    private int top;
    private int timeout = 2000;
    private int elapsed;

    /**
     * Sets height to -1, so the public constructor always measures the content.
     */
    private PopupDialog(int w, int h, int boxHeight) {
        width = w;
        height = -1;
        mode = TRANS_FADE_IN;
        top = (Screen.getHeight() >> 1) - (-1);
        progress = 0;
        state = TRANS_FADE_IN;
        renderer = null;
    }

    static {
        int[] numArray = { 16777215, 16777215, 16777215, 16777215 };
    }

    /**
     * The centerX argument is used as the box width, and as the title bar's width argument.
     */
    PopupDialog(BitmapFont font, int centerX, int centerY, String title, String body) {
        this(centerX, -1, TRANS_FADE_IN);

        renderer = new Painter();
        renderer.init(TRANS_FADE_IN, 4, 3);

        if (font != null) {
            renderer.setFonts(font, font, font);
        } else {
            renderer.setFonts(Game.primaryFont, Game.secondaryFont, Game.accentFont);
        }

        renderer.setAlignment(2);

        if (body != null) {
            renderer.addItem(0, 1, body, null, -1);
        }

        this.width = centerX;
        PopupDialog self = this;

        if (self.height == -1) {
            // size the box to its content, limited to 75% of the screen height
            int systemH = self.renderer.measureHeight(self.width, 75 * Screen.getHeight() / 100);
            self.renderer.setSize(self.width, systemH);
            self.height = systemH;
            // Centers the box in the screen height less half the soft key height; for a 320-pixel
            // screen, 40-pixel soft keys and a 100-pixel box, (300 >> 1) - 50 gives 100.
            self.top = (Screen.getHeight() - (Screen.getSoftKeyHeight() / 2) >> 1) - (systemH >> 1);
        } else {
            self.renderer.setSize(self.width, self.height);
        }

        // Layout runs after setSize so the painter works with the final box size.
        self.renderer.layout();
        this.label = new TitleBar(title, Screen.getWidth() >> 1, this.top, 3, centerX);
    }

    public final void paint(Graphics g) {
        int canvasW = Screen.getWidth();
        int canvasH = Screen.getHeight();
        int animProg = this.progress;

        // Below a quarter of full progress, nothing is drawn at all.
        if (animProg < 75) {
            return;
        }

        PopupDialog self = this;
        int animDir = self.mode;

        if (animDir != TRANS_FADE_OUT) {
            // The width grows with progress and is centered; a 200-wide box at progress 150 is 100
            // wide, starting 50 left of screen center. The height grows downward from top.
            int panelW = Math.min(self.width, (self.width * Math.abs(self.progress)) / 300);
            int panelH = Math.min(self.height, (self.height * Math.abs(self.progress)) / 300);
            int panelX = ((Screen.getWidth() >> 1) - (panelW >> 1));
            int panelY = self.top;

            ResultScreen.drawFrame(g, panelX, panelY, panelW, panelH);

            ResultScreen.cornerSprites[0].draw(g, panelX, panelY);
            ResultScreen.cornerSprites[1].draw(g, panelX + panelW, panelY);
            ResultScreen.cornerSprites[2].draw(g, panelX, panelY + panelH - 0x11);
            ResultScreen.cornerSprites[3].draw(g, panelX + panelW, (panelY + panelH) - 0x11);
        }

        int pad = 0;

        // During the fades, only the frame shows; content appears only while active.
        if (renderer != null && state == 2) {
            int contentY = top;

            // With a title, content starts a quarter of the caption height lower.
            if (mode != TRANS_FADE_IN || label != null) {
                int capHH = Game.captionImage.getHeight();
                contentY = top + (capHH >> 2);
            }

            renderer.paint(g, (canvasW / 2) - (width / 2), contentY);

            if (label != null) {
                // The title is wrapped 15 pixels below the label's text line, with the cap image
                // width added to the wrap width.
                Fonts.textFont.drawWrapped(g, label.text, Screen.getWidth() / 2,
                        label.textY + 0x0F, 17,
                        width + label.capStart.getWidth());
            }
        }
    }

    public final boolean update(int delta) {
        switch (state) {
            case TRANS_FADE_IN:
                // Clamped at 300 so the state switches exactly once.
                progress = Math.min(progress + delta, 300);
                if (progress == 300) {
                    setState(2);
                }
                break;

            case 2:
                counter += delta;
                // The check is strictly greater than, so with a timeout of 2000 the command fires
                // on the first update past 2000 and then repeats each further period.
                if (counter > timeout) {
                    counter = 0;
                    Game.pendingCommand = 1;
                }
                elapsed += delta;
                if (renderer != null) {
                    Painter p = renderer;
                    p.update(delta);
                }
                if (label != null) {
                    BitmapFont.tick(delta);
                }
                break;

            case TRANS_FADE_OUT:
                // From 300 with delta 100, fade-out ends after three updates, and only that call
                // returns true.
                progress = Math.max(progress - delta, 0);
                if (progress == 0) {
                    setState(0);
                    return true;
                }
                break;
        }
        return false;
    }

    public final void onKey(int keyCode, int event) {
        // Keys are ignored during the fades and after the popup ends.
        if (state == 2) {
            switch (event) {
                case 0:
                case 1: {
                    int gameKey = Screen.getGameKey(keyCode);
                    switch (gameKey) {
                        default:
                            if (renderer != null) {
                                Painter p = renderer;
                                p.keyEvent(keyCode, event);
                            }
                            break;
                        case 0x35: // numpad 5 / center action
                            if (event == 0) {
                                close();
                            }
                            break;
                    }
                    // A type-1 event of that key also raises the pending command.
                    if (event == 1 && gameKey == 0x35) {
                        Game.pendingCommand = 1;
                        return;
                    }
                    break;
                }
                case 3: {
                    close();
                    break;
                }
            }
        }
    }

    /**
     * Fade-out starts from the current progress, which is 300 when closing from the active state.
     */
    public final void close() {
        Screen.clearKeyStates();
        setState(TRANS_FADE_OUT);
        Fonts.needsRepaint = true;
    }

    private void setState(int newState) {
        // Pins progress at full, so paint and the later fade-out start from the complete size.
        if (newState == 2) {
            progress = 300;
        }
        state = newState;
    }

    /**
     * Leaves the state as it is; while active, this hides the popup, since paint skips progress
     * below 75.
     */
    public final void resetProgress() {
        progress = 0;
    }
}
