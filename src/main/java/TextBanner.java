/*
 * Draws a horizontal banner: a header sprite, a repeated ticker strip clipped to the banner width,
 * and an end icon, with scrolling text across it. The constructor fetches the sprites from
 * ImageCache, sizes the banner from the screen and icon widths, and applies the alignment bits to
 * its origin. paint then draws at that origin. On the stats screen it first swaps the text by the
 * page being shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextBanner {

    //------------------------------------------------------------------------
    // Static Fields
    //------------------------------------------------------------------------
    public static BitmapFont textFont;

    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------
    SpritePlayer headerImage;
    SpritePlayer tickerImage;
    SpritePlayer iconImage;
    int originX;
    int originY;
    int bannerWidth;
    int textY;
    String text;
    Image background = null;

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    public TextBanner(String text, int x, int y, int align, int widthHint) {
        // If the header is not cached, the constructor stops here and the other sprites and layout
        // fields stay unset.
        this.headerImage = ImageCache.getResource(65748);
        if (this.headerImage == null) {
            return;
        }

        this.tickerImage = ImageCache.getResource(65749);
        this.iconImage = ImageCache.getResource(65750);
        this.originX = x;
        this.originY = y + 6;
        this.text = text;
        textFont = GameEngine.resources;
        // The width is the screen width minus three icon widths plus 4. With a 240-pixel screen
        // and a 20-pixel icon, that is 184.
        this.bannerWidth = Display.getScreenWidth() - 3 * this.iconImage.getBoundWidth() + 4;
        if (widthHint > 0) {
            this.bannerWidth = Display.getScreenWidth() - 3 * this.iconImage.getBoundWidth() + 4;
        }

        // Align bit 1 centres horizontally and bit 8 ends the banner at x. Bit 2 centres
        // vertically, and bit 32 ends the header at y.
        if ((align & 1) != 0) {
            this.originX -= this.bannerWidth / 2;
        } else if ((align & 8) != 0) {
            this.originX -= this.bannerWidth;
        }

        if ((align & 2) != 0) {
            this.originY -= this.headerImage.getBoundHeight() / 2;
        } else if ((align & 32) != 0) {
            this.originY -= this.headerImage.getBoundHeight();
        }

        // The text baseline is centred on the vertical offset of the ticker's first frame.
        this.textY = this.originY + this.tickerImage.getFrame(0).getY() - textFont.getLineHeight() / 2;
    }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    public void paint(Graphics g) {
        int x = this.originX;
        int screenHeight = Display.getScreenHeight();
        this.headerImage.paint(g, x, this.originY);
        int tileWidth = this.tickerImage.getBoundWidth();
        // The clip keeps the last ticker tile from drawing past the banner's right end.
        g.setClip(x, 0, this.bannerWidth, screenHeight);

        while (x < this.originX + this.bannerWidth) {
            this.tickerImage.paint(g, x, this.originY);
            x += tileWidth;
        }

        g.setClip(0, 0, Display.getScreenWidth(), screenHeight);
        this.iconImage.paint(g, this.originX + this.bannerWidth, this.originY);
        // On screen 45 the text follows StatsScreen's scroll: offsets 0, minus one screen width
        // and minus two screen widths choose texts 94, 95 and 96. Other offsets keep the previous
        // text.
        if (GameState.id == 45) {
            if (StatsScreen.scrollOffset == 0) {
                this.text = Display.getText(94);
            } else if (StatsScreen.scrollOffset == -Display.getScreenWidth()) {
                this.text = Display.getText(95);
            } else if (StatsScreen.scrollOffset == -2 * Display.getScreenWidth()) {
                this.text = Display.getText(96);
            }
        }

        // The text is centred on the banner at a fixed y of 12, scrolling within the banner width
        // plus half the header width.
        textFont.drawScrollingString(g, this.text, this.originX + this.bannerWidth / 2, 12, 17, this.bannerWidth + this.headerImage.getBoundWidth() / 2);
    }

    public void setLayout(int tick) {
        // Advances a tick shared by all BitmapFont instances, not just this banner's font.
        BitmapFont.advanceTick(tick);
    }
}
