/*
 * Draws a full-screen backdrop: a solid fill, then one sprite loaded from the image bank, shifted
 * vertically by a fixed-point amount derived from the stored scroll position and the scroll
 * argument. The constructor loads that sprite and also reads per-slot vertical offsets from the
 * frames of a second bank sprite. Callers set the position with setScrollPos before paint, and
 * paint must not run after release, because it reads frames[0].
 */
import javax.microedition.lcdui.Graphics;

public final class Backdrop {
    /**
     * Y coordinate of the backdrop sprite's first frame, read once in the constructor;
     * getScrollOffset and getScrollSteps are both derived from it.
     */
    private int offset;
    private int slotCount;
    private Sprite[] frames;
    private static int[] frameDurations;
    private static int[] resourceIds;
    private static final int[] colors;
    /**
     * One entry per slot: the negated y of that slot's frame in the second sprite, or -1 when the
     * sprite has no such frame.
     */
    private int[] slotOffsets;
    private int scrollPos;

    Backdrop() {
        this.slotCount = 6;
        Backdrop.resourceIds = new int[] { 131076 };
        final Sprite loadImage;
        this.frames = new Sprite[Backdrop.resourceIds.length];
        for (int i = 0; i < Backdrop.resourceIds.length; ++i) {
            if (i == 0 && this.frames[i] == null) {
                this.frames[i] = new Sprite(ImageBank.load(Backdrop.resourceIds[i]));
            }
        }
        // Only index 0 is ever loaded, so this frame must exist or construction fails here.
        this.offset = this.frames[0].getFrame(0).y;
        this.slotOffsets = new int[this.slotCount];
        loadImage = new Sprite(ImageBank.load(131072));
        for (int i = 0; i < this.slotCount; ++i) {
            final Rect rect;
            if ((rect = loadImage.getFrame(i)) == null) {
                this.slotOffsets[i] = -1;
            }
            else {
                this.slotOffsets[i] = -rect.y;
            }
        }

    }

    public final void release() {
        this.frames = null;
        this.slotOffsets = null;
    }

    public final void paint(final Graphics graphics, final int x, final int y, final int scroll) {
        graphics.setColor(Backdrop.colors[2]);
        graphics.fillRect(0, 0, DeviceInfo.getWidth(), DeviceInfo.getHeight());
        final long now = System.currentTimeMillis();
        final int width = DeviceInfo.getWidth();
        final int height = DeviceInfo.getHeight();
        //painting background bottom
        graphics.setColor(12116991);
        graphics.fillRect(0, 0, width, height);
        // Shift example with frameDurations[0] = 1000, so the factor is 950/1000: scrollPos 100
        // and scroll 60 give -100 + 40*950/1000 = -62, and 13*-62 >> 8 floors to -4, so the sprite
        // is drawn 4 pixels lower.
        if (this.frames[0] != null) {
            int shift;
            if (Scene.state == Scene.scrollingState) {
                shift = 13 * (-this.scrollPos + (this.scrollPos - scroll) * (Backdrop.frameDurations[0] - 50) / 1000) >> 8;
                this.frames[0].paint(graphics, x + Scene.displayOffset, y - shift);
                // While scrolling, a second copy is drawn one and a half screen widths across,
                // offset by Scene.displayOffset; the x argument is ignored for this copy.
                this.frames[0].paint(graphics, DeviceInfo.getWidth() + DeviceInfo.getWidth() / 2 + Scene.displayOffset, y - shift);
            }
            else {
                shift = 13 * (-this.scrollPos + (this.scrollPos - scroll) * (Backdrop.frameDurations[0] - 50) / 1000) >> 8;
                this.frames[0].paint(graphics, x, y - shift);
            }
        }
    }

    public final int getScrollOffset() {
        return -this.offset;
    }

    public final int getScrollSteps() {
        // Inverts the 13/256 factor used in paint: an offset of -26 gives (26 << 8) / 13 = 512,
        // and 13*512 >> 8 returns 26.
        return (-this.offset << 8) / 13;
    }

    public final void setScrollPos(final int scrollPos) {
        this.scrollPos = scrollPos;
    }


    static {
        Backdrop.frameDurations = new int[] { 1000, 400, 400, 400, 400, 400, 400 };
        colors = new int[] { 12116991, 5620223, 4548312, 1712458, 1249337, 12116991 };
    }
}
