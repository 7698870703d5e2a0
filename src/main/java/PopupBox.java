/*
 * Shows a centered popup that opens by growing a framed box, then shows a MenuList body with a
 * scrolling caption, and closes by shrinking the frame again. A state field drives this: 1
 * opening, 2 shown, 3 closing, 0 finished. update moves slide between 0 and 300 in milliseconds,
 * and paint sizes the frame from that value. Input is handled only in state 2, and an elapsed
 * timeout, a key or a pointer event can set Difficulty.nextScreen to 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupBox {
    private int width;
    private int height;
    private int top;
    private int state;
    private int slide;
    private int elapsed;
    private int mode;
    private MenuList body;
    private TextLine2 caption;
    private int timeout = 2000;
    int ticks;

    static {
        int[] colors = new int[]{16777215, 16777215, 16777215, 16777215};
    }

    /**
     * With height -1, (-1 >> 1) is -1, so top starts at half the screen height plus one; the
     * public constructor recalculates it.
     */
    private PopupBox(int width, int unused1, int unused2) {
        this.width = width;
        this.height = -1;
        this.mode = 1;
        this.top = (GameScreen.getScreenHeight() >> 1) - (this.height >> 1);
        this.slide = 0;
        this.state = 1;
        this.body = null;
    }

    PopupBox(BitmapFont font, int width, int unused, String title, String message) {
        this(width, -1, 1);
        this.body = new MenuList();
        this.body.init(1, 4, 3);
        if (font != null) {
            this.body.applyFonts(font, font, font);
        } else {
            this.body.applyFonts(Difficulty.fontLarge, Difficulty.fontMedium, Difficulty.fontSmall);
        }
        this.body.setMode(2);
        if (message != null) {
            this.body.setItem(0, 1, message, (Image[]) null, -1);
        }
        this.width = width;
        // The private constructor always sets height to -1, so this branch always runs here.
        if (this.height == -1) {
            // The body gets at most 75% of the screen height, e.g. at most 240 pixels on a
            // 320-pixel screen.
            int h = this.body.preferredHeight(this.width, (GameScreen.getScreenHeight() * 75) / 100);
            this.body.layout(this.width, h);
            this.height = h;
            // Centers the box above half the bottom bar: screen 320, bar 40, h 100 gives (300 >>
            // 1) - 50 = 100.
            this.top = ((GameScreen.getScreenHeight() - (GameScreen.getBottomBarHeight() / 2)) >> 1) - (h >> 1);
        } else {
            this.body.layout(this.width, this.height);
        }
        this.body.reset();
        this.caption = new TextLine2(title, GameScreen.getScreenWidth() >> 1, this.top, 3, width);
    }

    public final void paint(Graphics g) {
        int sw = GameScreen.getScreenWidth();
        int sh = GameScreen.getScreenHeight();
        // Nothing is drawn until the opening animation passes a quarter of its 300 range.
        if (this.slide < 75) {
            return;
        }
        Graphics g2 = g;
        if (this.mode != 3) {
            GameScreen.getScreenHeight();
            // The frame grows in step with slide: width 200 at slide 150 gives 150*200/300 = 100,
            // and it reaches full size at 300.
            int w = Math.min(this.width, Math.abs(this.slide) * this.width / 300);
            int h = Math.min(this.height, Math.abs(this.slide) * this.height / 300);
            int x = (GameScreen.getScreenWidth() >> 1) - (w >> 1);
            int y = this.top + 10;
            FrameRenderer.drawFrame(g2, x, y, w, h);
            FrameRenderer.cornerSprites[0].paint(g2, x, y);
            FrameRenderer.cornerSprites[1].paint(g2, x + w, y);
            // The lower corner sprites sit 17 pixels above the frame's bottom edge.
            FrameRenderer.cornerSprites[2].paint(g2, x, (y + h) - 17);
            FrameRenderer.cornerSprites[3].paint(g2, x + w, (y + h) - 17);
        }
        int x2 = 0;
        if (this.body != null) {
            Object y2 = null;
            // The body and caption are drawn only while fully open, never during the grow or
            // shrink animation.
            if (this.state == 2) {
                int h2 = 0;
                int margin = Difficulty.font.lineHeight() >> 2;
                if (this.mode == 1 && this.caption == null) {
                    h2 = this.top;
                } else if (this.mode == 3) {
                    h2 = this.top + margin;
                } else {
                    h2 = (this.top + margin) + 10;
                }
                this.body.paintAt(g, (sw / 2) - (this.width / 2), h2);
                if (this.caption != null) {
                    GameUi.captionFont.drawScrollingString(g, this.caption.text, GameScreen.getScreenWidth() / 2, this.caption.top + 25, 17, this.width + this.caption.font.getHeight());
                }
            }
        }
    }

    public final boolean update(int dt) {
        switch (this.state) {
            case 1:
                this.slide = Math.min(this.slide + dt, 300);
                if (this.slide == 300) {
                    setState(2);
                    break;
                }
                break;
            case 2:
                this.ticks += dt;
                // ticks resets after each timeout, so nextScreen is set again every 2000 ms while
                // the popup stays open.
                if (this.ticks > this.timeout) {
                    this.ticks = 0;
                    Difficulty.nextScreen = 1;
                }
                this.elapsed += dt;
                if (this.body != null) {
                    this.body.update(dt);
                }
                if (this.caption != null) {
                    BitmapFont.advanceTick(dt);
                    break;
                }
                break;
            case 3:
                // Once slide reaches 0, the popup moves to state 0 and update returns true exactly
                // once; in state 0 later calls return false.
                this.slide = Math.max(this.slide - dt, 0);
                if (this.slide == 0) {
                    setState(0);
                    return true;
                }
                break;
        }
        return false;
    }

    public final void onKey(int keyCode, int eventType) {
        Object locStrings = null;
        if (this.state == 2) {
            if (eventType == 0 || eventType == 1) {
                int act = GameScreen.translateKey(keyCode);
                switch (act) {
                    // Translated key 53 closes on event type 0, and on event type 1 it only sets
                    // nextScreen; other keys go to the body.
                    case 53:
                        if (eventType == 0) {
                            close();
                        }
                        break;
                    default:
                        if (this.body != null) {
                            this.body.keyPressed(keyCode, eventType);
                            break;
                        }
                        break;
                }
                if (eventType == 1 && act == 53) {
                    Difficulty.nextScreen = 1;
                    return;
                }
                return;
            }
            if (eventType == 3) {
                close();
            }
        }
    }

    public final void onPointer(int x, int y, int eventType) {
        int sh = GameScreen.getScreenHeight();
        if (this.state == 2) {
            // Only event type 0 gets past this check, so the type test below always passes and the
            // body receives every pointer event handled here.
            if (eventType != 0) {
                return;
            }
            System.out.println("entering pointer of mytext box");
            Difficulty.nextScreen = 1;
            if (eventType == 0 || eventType == 1) {
                this.body.pointerEvent(x, y, eventType);
            }
        }
    }

    /**
     * Starts the shrink animation from the current slide and raises the shared popupClosed flag.
     */
    public final void close() {
        GameScreen.clearSelection();
        setState(3);
        GameUi.popupClosed = true;
    }

    private void setState(int newState) {
        if (newState == 2) {
            // Entering the shown state forces the frame to full size even if slide was set from
            // elsewhere.
            this.slide = 300;
        }
        this.state = newState;
    }

    /**
     * Rewinds the grow animation without changing state; in the opening state the box grows again
     * from zero.
     */
    public final void reset() {
        this.slide = 0;
    }
}
