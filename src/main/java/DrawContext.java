import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The shared draw context behind Display.getWidget(): the Graphics that sprites draw into, the
 * translation, and the tint, rotation and scale that SpritePlayer and EffectManager set before a
 * blit. start() saves this state and stop() brings it back.
 */
public class DrawContext implements Widget {
    /** The neutral tint: full alpha and 0x80 (1.0) in each colour channel. */
    private static final int NEUTRAL_TINT = -8355712;
    /** Fills a buffer before it is drawn into; blits treat these pixels as transparent. */
    private static final int KEY_COLOR = 0xff00ff;
    /** Sprite transforms for the mirror flags: 1 mirrors each row, 2 flips rows, 3 turns 180. */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    private Graphics graphics;
    private int originX;
    private int originY;
    private int tint = NEUTRAL_TINT;
    /** Rotation, 65536 to a full clockwise turn. */
    private int angle;
    /** Scale in 1024ths, horizontal and vertical. */
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int options;
    private int activeOptions;
    /** How many buffers the current drawing is nested in. */
    private int bufferDepth;
    private Vector saved = new Vector();
    /** Buffers that hold a finished drawing. */
    private Vector models = new Vector();

    public void paint(Graphics g) {
        graphics = g;
    }

    public void setModel(ImageBuffer buffer) {
        if (!models.contains(buffer)) {
            models.addElement(buffer);
        }
    }

    /**
     * Draws the buffer with its top-left at (x, y) from the translation, mirrored by flags, then
     * tinted, scaled and turned about the translation point.
     */
    public void setModelArea(ImageBuffer buffer, int x, int y, int flags, int anchor) {
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        if (tint == NEUTRAL_TINT && angle == 0 && scaleX == 1024 && scaleY == 1024 && !buffer.isMutable()) {
            graphics.drawRegion(buffer.getImage(), buffer.getClipX(), buffer.getClipY(), w, h, TRANSFORMS[flags & 3], originX + x, originY + y, anchor);
            return;
        }
        if (scaleX == 0 || scaleY == 0) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) x -= w / 2; else if ((anchor & Graphics.RIGHT) != 0) x -= w;
        if ((anchor & Graphics.VCENTER) != 0) y -= h / 2; else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
        int[] source = new int[w * h];
        buffer.readRgb(source, 0, w, 0, 0, w, h);
        long sin = SineTable.sin(angle);
        long cos = SineTable.cos(angle);
        // Bounding box of the turned and scaled corners, in pixels from the translation point.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            long cx = (long) (x + ((corner & 1) != 0 ? w : 0)) * scaleX;
            long cy = (long) (y + ((corner & 2) != 0 ? h : 0)) * scaleY;
            int tx = (int) ((cx * cos - cy * sin) >> 25);
            int ty = (int) ((cx * sin + cy * cos) >> 25);
            minX = Math.min(minX, tx - 1);
            minY = Math.min(minY, ty - 1);
            maxX = Math.max(maxX, tx + 1);
            maxY = Math.max(maxY, ty + 1);
        }
        int left = Math.max(minX, graphics.getClipX() - originX);
        int top = Math.max(minY, graphics.getClipY() - originY);
        int right = Math.min(maxX, graphics.getClipX() + graphics.getClipWidth() - originX);
        int bottom = Math.min(maxY, graphics.getClipY() + graphics.getClipHeight() - originY);
        if (right <= left || bottom <= top) {
            return;
        }
        int outW = right - left;
        int[] out = new int[outW * (bottom - top)];
        int index = 0;
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++, index++) {
                // Pixel centres in half pixels, turned back and unscaled into the source.
                long dx = 2 * px + 1;
                long dy = 2 * py + 1;
                int u = (int) (((dx * cos + dy * sin) << 10) / scaleX >> 16) - x;
                int v = (int) (((dy * cos - dx * sin) << 10) / scaleY >> 16) - y;
                if (u < 0 || v < 0 || u >= w || v >= h) {
                    continue;
                }
                if ((flags & 3) == 3) {
                    u = w - 1 - u;
                    v = h - 1 - v;
                } else if ((flags & 1) != 0) {
                    u = w - 1 - u;
                } else if (flags != 0) {
                    v = h - 1 - v;
                }
                int pixel = source[v * w + u];
                if (buffer.isMutable() && (pixel & 0xffffff) == KEY_COLOR) {
                    continue;
                }
                out[index] = tint(pixel);
            }
        }
        graphics.drawImage(Image.createRGBImage(out, outW, bottom - top, true), originX + left, originY + top, Graphics.TOP | Graphics.LEFT);
    }

    /** Alpha is scaled by the tint's alpha, each colour by the tint's channel over 0x80. */
    private int tint(int pixel) {
        if (tint == NEUTRAL_TINT) {
            return pixel;
        }
        int alpha = (pixel >>> 24) * (tint >>> 24) / 255;
        int red = Math.min(255, ((pixel >> 16) & 0xff) * ((tint >> 16) & 0xff) >> 7);
        int green = Math.min(255, ((pixel >> 8) & 0xff) * ((tint >> 8) & 0xff) >> 7);
        int blue = Math.min(255, (pixel & 0xff) * (tint & 0xff) >> 7);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    public void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    /** The translation's x. */
    public int getWidth() {
        return originX;
    }

    /** The translation's y. */
    public int getHeight() {
        return originY;
    }

    public void setScroll(int scroll) {
        tint = scroll;
    }

    public void setIndex(int index) {
        angle = index;
    }

    public void setSize(int width, int height) {
        scaleX = width;
        scaleY = height;
    }

    public void reset() {
        tint = NEUTRAL_TINT;
        angle = 0;
        scaleX = 1024;
        scaleY = 1024;
        activeOptions = 0;
    }

    public void setBounds(int x, int y, int width, int height) {
        setClip(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public void setState(int state) {
        graphics.setColor(state);
    }

    /** The vertical scale; SpritePlayer reads it paired with getOffsetY. */
    public int getOffsetX() {
        return scaleY;
    }

    /** The horizontal scale, the first value of setSize. */
    public int getOffsetY() {
        return scaleX;
    }

    public int getCount() {
        return tint;
    }

    public int getIndex() {
        return angle;
    }

    public boolean contains(ImageBuffer buffer) {
        return models.contains(buffer);
    }

    public int getFrame() {
        return activeOptions;
    }

    /** Switches option bits on or off; setFrame(getMode()) puts them into effect. */
    public void setVisible(int index, boolean visible) {
        if (visible) {
            options |= index;
        } else {
            options &= ~index;
        }
    }

    public int getMode() {
        return options;
    }

    public void setFrame(int frame) {
        activeOptions = frame;
    }

    public void start() {
        saved.addElement(new Object[] {graphics, new int[] {originX, originY, tint, angle, scaleX, scaleY, activeOptions, bufferDepth}});
    }

    public void stop() {
        Object[] state = (Object[]) saved.lastElement();
        saved.removeElementAt(saved.size() - 1);
        graphics = (Graphics) state[0];
        int[] values = (int[]) state[1];
        originX = values[0];
        originY = values[1];
        tint = values[2];
        angle = values[3];
        scaleX = values[4];
        scaleY = values[5];
        activeOptions = values[6];
        bufferDepth = values[7];
    }

    public void fillRegion(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /** Draws a line from (x1, y1) to (x2, y2). */
    public void drawRegion(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public int getLeft() {
        return graphics.getClipX();
    }

    public int getTop() {
        return graphics.getClipY();
    }

    public int getRight() {
        return graphics.getClipX() + graphics.getClipWidth();
    }

    public int getBottom() {
        return graphics.getClipY() + graphics.getClipHeight();
    }

    /** How many start() calls are open. */
    public int getLength() {
        return saved.size();
    }

    /** Makes the buffer the drawing target, cleared to the key colour over width x height. */
    public void attach(ImageBuffer buffer, int width, int height) {
        graphics = buffer.getGraphics();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(KEY_COLOR);
        graphics.fillRect(0, 0, width, height);
        bufferDepth++;
    }

    /** How many buffers the current drawing is nested in. */
    public int getThickness() {
        return bufferDepth;
    }
}
