/*
 * Draws a horizontal banner of a left cap, a repeated tile and a right cap, with text centred over
 * it. The constructor places the bar from an anchor point and alignment bits and works out the
 * text's vertical position. render draws the pieces, clips the tiles to the bar width and, on menu
 * 44, picks one of three texts from Pager.scrollX. If the left cap sprite cannot be created, the
 * constructor returns early and leaves the other sprites unset.
 */
import javax.microedition.lcdui.Graphics;

public final class StatusBanner {

    Sprite leftCap = SpriteFactory.create(393218);
    private Sprite tile;
    private Sprite rightCap;

    private int startX;
    private int baseY;
    private int barWidth;

    int textX;
    String text;
    private static Clock font;

    public StatusBanner(String text, int anchorX, int y, int alignment, int width) {
        if (leftCap == null) {
            return;
        }
        tile = SpriteFactory.create(393219);
        rightCap = SpriteFactory.create(393220);
        startX = anchorX;
        baseY = y + 3;
        this.text = text;
        font = GameScreen.bannerFont;
        // The bar width depends only on the screen and the right cap width, whatever width is
        // passed: a 240-pixel screen with a 16-pixel cap gives 196, so centring moves startX left
        // by 98.
        barWidth = Device.getWidth() - 3 * rightCap.getWidth() + 4;
        if (width > 0) {
            barWidth = Device.getWidth() - 3 * rightCap.getWidth() + 4;
        }
        // Alignment bits: 1 centres the bar on anchorX and 8 ends it at anchorX. 2
        // centres it vertically on y, and 32 places it above y.
        if ((alignment & 1) != 0) {
            startX -= barWidth / 2;
        } else if ((alignment & 8) != 0) {
            startX -= barWidth;
        }
        if ((alignment & 2) != 0) {
            baseY -= leftCap.getHeight() / 2;
        } else if ((alignment & 32) != 0) {
            baseY -= leftCap.getHeight();
        }
        // textX is a vertical position: the tile's frame-0 y offset below baseY, raised by half
        // the font height.
        textX = baseY + tile.getFrame(0).offsetY - font.getHeight() / 2;
    }

    public final void render(Graphics graphics) {
        int tileIndex = startX;
        int clipHeight = Device.getHeight();
        leftCap.draw(graphics, tileIndex, baseY);
        int tileWidth = tile.getWidth();
        // The clip keeps the last tile from spilling past the end of the bar.
        graphics.setClip(tileIndex, 0, barWidth, clipHeight);
        while (tileIndex < startX + barWidth) {
            tile.draw(graphics, tileIndex, baseY);
            tileIndex += tileWidth;
        }
        graphics.setClip(0, 0, Device.getWidth(), clipHeight);
        rightCap.draw(graphics, startX + barWidth, baseY);
        // Menu 44 shows text 95, 96 or 97 for scroll offsets of zero, one and two screen widths to
        // the left; any other offset keeps the current text.
        if (GameScreen.menuId == 44) {
            if (Pager.scrollX == 0) {
                text = Device.getText(95);
            } else if (Pager.scrollX == -Device.getWidth()) {
                text = Device.getText(96);
            } else if (Pager.scrollX == -2 * Device.getWidth()) {
                text = Device.getText(97);
            }
        }
        // The text is drawn at y 8, centred on the middle of the bar.
        font.drawStringInWidth(graphics, text, startX + barWidth / 2, 8, 17, barWidth + leftCap.getWidth() / 2);
    }
}
