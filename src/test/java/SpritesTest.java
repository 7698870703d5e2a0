/*
 * Tests sprite playback and bitmap fonts by painting onto a 24x24 off-screen image filled with a
 * background colour and reading single pixels back. setUp runs before each test and gives it a
 * fresh emulator and screen, so every pixel check sees only what that test drew. The animation
 * tests load resource 0x630001 through ImageLoader and paint it either directly or through the
 * display widget. The font tests build a BitmapFont from display image and label lookups, then
 * compare its measured widths and drawn pixels with the system font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Sprites and fonts. Resource 0x630001 (test resources) is a two-frame animation that draws the
 * 2x2 red image 0x630002 at x 0, then at x 4.
 */
public class SpritesTest {

    /**
     * Background colour; a pixel that still reads as this colour was not drawn over.
     */
    private static final int BACK = 0x0000ff;

    private Image screen;
    private Graphics g;

    @Before
    public void setUp() {
        Emulator.setUp();
        screen = Image.createImage(24, 24);
        g = screen.getGraphics();
        g.setColor(BACK);
        g.fillRect(0, 0, 24, 24);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking with 0xffffff drops the alpha byte, so the result compares directly with plain
        // RGB constants such as 0xff0000.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void playsAnAnimationLoadedByIdOverItsFrames() {
        // Queued as the loading steps queue it; the images exist once the cursor went through.
        SpritePlayer player = new SpritePlayer(ImageLoader.loadImage(0x630001, false), false);
        // Number of loading steps queued by loadImage; advancing the cursor that many times runs
        // each of them once.
        int queued = ImageLoader.getCount();
        for (int i = 0; i < queued; i++) {
            ImageLoader.advanceCursor();
        }
        player.paint(g, 10, 10);
        // Frame 0 draws the 2x2 square at x 0, so painted at (10, 10) it covers 10..11: (11, 11)
        // is red and (14, 10) is still background.
        assertEquals(0xff0000, pixel(11, 11));
        assertEquals(BACK, pixel(14, 10));
        player.advance(100);
        assertEquals(1, player.getFrameIndex());
        player.paint(g, 10, 10);
        // Frame 1 draws at x 4, so the square now covers x 14..15 and (15, 11) is red.
        assertEquals(0xff0000, pixel(15, 11));
        player.advance(100);
        // A second advance of 100 ends the animation, and it stays on its last frame, index 1,
        // instead of wrapping to 0.
        assertTrue(player.isFinished());
        assertEquals(1, player.getFrameIndex());
        assertEquals(2, player.getFrame(0).getWidth());
    }

    @Test
    public void turnsTheSpriteAboutWhereItIsPutAsTheCornersAre() {
        SpritePlayer player = new SpritePlayer(ImageLoader.loadImage(0x630001, true), false);
        Widget overlay = Display.getWidget();
        overlay.paint(g);
        overlay.setIndex(16384);
        player.paintAt(10, 10);
        // The widget is reset after the rotated paint, so the later paintAt at the end of the test
        // draws unturned.
        overlay.reset();
        // A quarter turn clockwise puts the square left of (10, 10) instead of right of it.
        assertEquals(0xff0000, pixel(8, 11));
        assertEquals(BACK, pixel(10, 11));
        // The turned square still spans only rows 10..11, so row 12 stays background.
        assertEquals(BACK, pixel(8, 12));
        player.paintAt(10, 10);
        assertEquals(0xff0000, pixel(11, 11));
    }

    @Test
    public void bitmapFontMeasuresAndDrawsGlyphsFromItsImage() throws Exception {
        BitmapFont font = new BitmapFont(Display.getImage(65537), Display.getLabel(65538), Font.getDefaultFont(), 0xffffff, -1);
        // The measured width must equal the sum of the single character widths, with no extra
        // spacing between glyphs.
        assertEquals(font.charWidth('#') + font.charWidth(' ') + font.charWidth('2'), font.measureWidth("# 2"));
        g.setClip(1, 1, 20, 20);
        font.drawString(g, "# 2", 1, 1, Graphics.TOP | Graphics.LEFT);
        assertTrue(pixel(2, 2) != BACK);
        // One pixel past the '#' glyph falls inside the space glyph, so it stays background.
        assertEquals(BACK, pixel(1 + font.charWidth('#') + 1, 2));
        // drawString must leave the caller's clip of width 20 in place.
        assertEquals(20, g.getClipWidth());
    }

    @Test
    public void bitmapFontFallsBackToItsSystemFontWithoutImage() throws Exception {
        Font system = Font.getDefaultFont();
        // Id -1 gives no image or label, so the font has to fall back to the system font for
        // measuring and drawing.
        BitmapFont font = new BitmapFont(Display.getImage(-1), Display.getLabel(-1), system, 0xff0000, -1);
        assertEquals(system.stringWidth("#213"), font.measureWidth("#213"));
        assertEquals(system.getHeight(), font.getLineHeight());
        g.setColor(0x123456);
        font.drawString(g, "#213", 0, 0, Graphics.TOP | Graphics.LEFT);
        boolean red = false;
        for (int x = 0; x < 24 && !red; x++) {
            for (int y = 0; y < system.getHeight() && y < 24; y++) {
                red |= pixel(x, y) == 0xff0000;
            }
        }
        assertTrue(red);
        // Drawing in the font's red must not change the colour the caller set on the graphics.
        assertEquals(0x123456, g.getColor());
    }
}
