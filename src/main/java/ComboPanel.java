/*
 * Animates a centred panel that grows open, shows a ListMenu holding the description with an
 * optional scrolling title, and shrinks closed. update raises progress toward 300 while opening
 * and then switches to showing; close starts state 3, and update then lowers progress back to 0
 * and ends in state 0. drawBox scales the box by progress and records it in the static boxX to
 * boxH fields. While showing, keys go to the menu or close the panel, and every 2000 ms the panel
 * sets GameEngine.pendingKey.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ComboPanel {

    private int state;
    private int progress;
    private int elapsed;
    private int counter;
    private int mode;
    private boolean visible;
    private ListMenu menu;
    private static final int[] whiteColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    private int width;
    private int height;
    private TextBanner slider;
    private int y;
    private boolean active;
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    int maxTicks = 2000;
    int ticks;


    ComboPanel(int width, int height, int mode) {
        active = false;
        this.width = width;
        this.height = height;
        this.mode = mode;
        // Centres the panel vertically; state 1 means a new panel starts opening at once.
        this.y = (Display.getScreenHeight() >> 1) - (height >> 1);
        progress = 0;
        state = 1;
        menu = null;
        counter = 0;
        visible = false;
    }

    // The info panel
    ComboPanel(BitmapFont font, int w, int h, int mode, String label, String description, boolean flag) {
        this(w, h, mode);

        menu = new ListMenu();
        menu.drawSpan(1, 4, 3);

        if (font != null) {
            menu.setRowFonts(font, font, font);
        } else {
            // Without a font, the three rows use the engine's own fonts.
            menu.setRowFonts(GameEngine.display, GameEngine.input, GameEngine.timer);
        }

        menu.setStyle(2);
        byte idx = 0;

        if (description != null) {
            menu.addItem(idx++, 1, description, (Image[]) null, -1);
        }

        this.width = w;
        // layout must run before the banner is made, because the banner is placed at the y that
        // layout computes.
        layout();

        //Adds a scrolling strip if flag is set
        if (flag) {
            slider = new TextBanner(label, Display.getScreenWidth() >> 1, this.y, 3, w);
        }
    }

    public void layout() {
        // A height of -1 sizes the panel to its menu, at most 75% of the screen height, and
        // centres it on the screen height minus half the gradient.
        if (height == -1) {
            int w = menu.getPreferredHeight(width, (Display.getScreenHeight() * 75 / 100));
            menu.moveTo(width, w);
            height = w;
            y = ((Display.getScreenHeight() - Display.getGradient() / 2 >> 1) - (w >> 1));
        } else {
            menu.moveTo(width, height + 0);
        }
        menu.reset();
    }

    public int getProgress() {
        return progress;
    }

    public void draw(Graphics g) {
        int x = Display.getScreenWidth();
        int h = Display.getScreenHeight();

        // Nothing shows during the first quarter of opening or the last quarter of closing.
        if (progress < 75) {
            return;
        }

        drawBox(g);

        if (menu != null && getState() == 2) {

            int xs = 0;

            y += xs;
            int yy = GameEngine.resources.getLineHeight();

            // The menu text is offset by a quarter line height, except in mode 1 without a banner,
            // where it sits at the panel's top.
            if (mode == 1 && slider == null) {
                yy = 0;
            } else if (mode == 3) {
                yy >>= 2;
            } else {
                yy += 0;
                yy >>= 2;
            }

            menu.paintAt(g, x / 2 - (width / 2), y + yy);

            //Slide scrolling title
            if (slider != null) {
                GameState.bodyFont.drawScrollingString(g,
                        slider.text, Display.getScreenWidth() / 2, slider.textY + 15, 17, width + slider.headerImage.getBoundWidth());
            }
            y -= xs;
        }
    }

    public final void drawBox(Graphics g) {

        if (mode == 3) {
            return;
        }

        int screenWidth = Display.getScreenWidth();
        int screenHeight = Display.getScreenHeight();

        // Compute final panel dimensions based on the progress-driven expansion width * progress percentage
        int finalWidth = Math.min(width, width * Math.abs(progress) / 300);
        int finalHeight = Math.min(height, height * Math.abs(progress) / 300);
        int finalX = (screenWidth >> 1) - (finalWidth >> 1);
        int finalY = y + 0;

        boxX = finalX;
        boxY = finalY;
        boxW = finalWidth;
        boxH = finalHeight + 20;

        MenuScreen.drawPanel(g, finalX, finalY, finalWidth, finalHeight + 20);

        // Overlay border decorations;
        MenuScreen.buttonImages[0].paint(g, finalX, finalY);
        MenuScreen.buttonImages[1].paint(g, finalX + finalWidth, finalY);
        // The bottom corners sit 17 pixels above the box's lower edge.
        MenuScreen.buttonImages[2].paint(g, finalX, (finalY + finalHeight + 20) - 17);
        MenuScreen.buttonImages[3].paint(g, finalX + finalWidth, (finalY + finalHeight + 20) - 17);
    }

    public void onShow() {
    }

    //Returns true once closing has finished
    public boolean update(int delta) {

        switch (getState()) {
            case 1:
                // Opening adds delta to progress up to 300, so 50 ms frames take six frames;
                // reaching 300 switches to showing.
                progress = Math.min(progress + delta, 300);

                if (progress == 300) {
                    setState(2);
                }
                break;
            case 2:

                // ticks keeps counting while showing, so pendingKey is set again after each
                // further 2000 ms the panel stays open.
                ticks += delta;
                if (ticks > maxTicks) { // autoclose overlay
                    ticks = 0;
                    GameEngine.pendingKey = 1;
                }

                elapsed += delta;
                if (menu != null) {
                    menu.getRow(delta);
                }

                if (slider != null) {
                    slider.setLayout(delta);
                }
                break;
            case 3:
                // Closing runs progress back to 0, then returns to state 0 and reports true once.
                progress = Math.max(progress - delta, 0);

                if (progress == 0) {
                    setState(0);
                    return true;
                }
                break;
        }
        return false;
    }

    public void handleKey(int keyCode, int action) {

        if (getState() == 2) {

            // Only actions 0 and 1 reach the menu; action 3 closes the panel and any other action
            // is ignored.
            if (action == 0 || action == 1) {

                int key = Display.mapKey(keyCode);

                switch (key) {
                    case 53:
                        // Key 53 closes only on action 0; on action 1 it sets pendingKey below
                        // instead.
                        if (action != 0) {
                            break;
                        }
                        close();
                        break;
                    default:
                        if (menu != null) {
                            menu.setRow(keyCode, action);
                        }
                        break;
                }

                //Used to reset pending keys
                if (action == 1 && key == 53) {
                    GameEngine.pendingKey = 1;
                }

            } else if (action != 3) {
            } else {
                close();
            }
            
        } else {
            return;
        }
    }

    public void close() {
        active = false;
        Display.clearCommands();
        // Entering state 3 lets update shrink the box back to zero.
        setState(3);
        GameState.paused = true;
    }

    public void setState(int newState) {

        if (newState == 2) {
            // Jumping straight to showing also completes the opening, so the box draws at full
            // size.
            progress = 300;
        }

        state = newState;
    }

    /**
     * States: (0 - Waiting, 1 - Opening , 2 - Showing , 3 - Closing)
     */
    public int getState() {
        return state;
    }

    public void resetProgress() {
        progress = 0;
    }
}
