/*
 * Draws text in one font and colour, with an optional one-pixel outline made of four offset copies
 * in a shadow colour. Width and height measurements include the two extra pixels the outline adds.
 * drawScrollingText fits text into a fixed-width box, and when the text is too wide it clips the
 * text and slides it back and forth. The slide is driven by the shared animTick, which tick
 * advances.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextStyle {
    private int shadowColor;
    Font font;
    boolean hasShadow;
    private int color;
    static int animTick;

    public TextStyle(Image image, DataInputStream in, Font f, int fontStyle, int shadowColor) {
        this.font = f;
        this.color = fontStyle;
        this.shadowColor = shadowColor;
        // A shadow colour of -1 turns the outline off, and the fourth constructor argument is used
        // as the text colour.
        this.hasShadow = shadowColor != -1;
    }

    public final int getStringWidth(String text) {
        // The outline extends one pixel on each side, hence the extra 2.
        return this.font.stringWidth(text) + (this.hasShadow ? 2 : 0);
    }

    public final int getLineHeight() {
        return this.font.getHeight() + (this.hasShadow ? 2 : 0);
    }

    public final void drawText(Graphics g, String text, int x, int y, int style) {
        g.setFont(this.font);
        int oldColour = g.getColor();
        if (this.hasShadow) {
            // Bits 4, 8, 16 and 32 are the MIDP LEFT, RIGHT, TOP and BOTTOM anchors; the text
            // moves one pixel inward so the outline starts at the requested edge.
            if ((style & 4) != 0) {
                ++x;
            } else if ((style & 8) != 0) {
                --x;
            }
            if ((style & 16) != 0) {
                ++y;
            } else if ((style & 32) != 0) {
                --y;
            }
            // Four copies, above, left, right and below, form the outline before the main text is
            // drawn over them; the caller's colour is restored at the end.
            g.setColor(this.shadowColor);
            g.drawString(text, x, y - 1, style);
            g.drawString(text, x - 1, y, style);
            g.drawString(text, x + 1, y, style);
            g.drawString(text, x, y + 1, style);
        }
        g.setColor(this.color);
        g.drawString(text, x, y, style);
        g.setColor(oldColour);
    }

    public final void drawText(Graphics g, StringBuffer text, int x, int y, int style) {
        String str = text.toString();
        g.setFont(this.font);
        int oldColour = g.getColor();
        if (this.hasShadow) {
            if ((style & 4) != 0) {
                ++x;
            } else if ((style & 8) != 0) {
                --x;
            }
            if ((style & 16) != 0) {
                ++y;
            } else if ((style & 32) != 0) {
                --y;
            }
            g.setColor(this.shadowColor);
            g.drawString(str, x, y - 1, style);
            g.drawString(str, x - 1, y, style);
            g.drawString(str, x + 1, y, style);
            g.drawString(str, x, y + 1, style);
        }
        g.setColor(this.color);
        g.drawString(str, x, y, style);
        g.setColor(oldColour);
    }

    public final int getStringWidth(StringBuffer text) {
        return this.font.stringWidth(text.toString()) + (this.hasShadow ? 2 : 0);
    }

    public static void tick(int deltaTime) {
        TextStyle.animTick += deltaTime;
        // Resetting before the counter can overflow keeps animTick non-negative, so the modulo in
        // drawScrollingText stays within 0 to total.
        if (TextStyle.animTick > 0x3fffffff) {
            TextStyle.animTick = 0;
        }
    }

    public final void drawScrollingText(Graphics g, String text, int x, int y, int style, int width) {
        int stringWidth;
        // Text that fits is drawn in place and never clipped.
        if ((stringWidth = this.getStringWidth(text)) <= width) {
            this.drawText(g, text, x, y, 17);
            return;
        }
        // Here x is the centre of the box, so it is moved to the left edge; the StringBuffer
        // overload takes x as the left edge already.
        x -= width >> 1;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(x, oldClipY, width, oldClipH);
        int diff = stringWidth - width;
        // Example: width 100 and text 130 wide give diff 30 and total 2400; since 60 < 100, total
        // becomes 8000*(25+30)/100 = 4400. Small overflows fall back to 2000, wide ones get at
        // least 10000, and every cycle is capped at 12000.
        int total = diff * 8000 / width;
        if (total < 600) {
            total = 2000;
        } else if (diff << 1 < width) {
            total = 8000 * (width / 4 + diff) / width;
        } else if (total < 10000) {
            total = 10000;
        }
        if (total > 12000) {
            total = 12000;
        }
        // The cycle is split into quarters: hold at the start, slide left by diff, hold, then
        // slide back. With total 4400 and t = 1650, dx = 30*550/1100 = 15.
        int t = TextStyle.animTick % total;
        int dx = 0;
        if (t > total >> 2 && t <= total >> 1) {
            dx = diff * (t - (total >> 2)) / (total >> 2);
        } else if (t > total >> 1 && t <= total * 3 / 4) {
            dx = diff;
        } else if (t > total * 3 / 4) {
            dx = diff - diff * (t - total * 3 / 4) / (total >> 2);
        }
        this.drawText(g, text, x - dx, y, 20);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public final void drawScrollingText(Graphics g, StringBuffer text, int x, int y, int style, int width) {
        int stringWidth;
        if ((stringWidth = this.getStringWidth(text)) <= width) {
            // With anchor 0 the fitting text is drawn from the box's left edge, not centred.
            this.drawText(g, text, x, y, 0);
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Only the horizontal clip is narrowed; the caller's vertical clip is kept and the whole
        // clip is restored after drawing.
        g.setClip(x, oldClipY, width, oldClipH);
        int diff = stringWidth - width;
        int total = diff * 8000 / width;
        if (total < 600) {
            total = 2000;
        } else if (diff << 1 < width) {
            total = 8000 * (width / 4 + diff) / width;
        } else if (total < 10000) {
            total = 10000;
        }
        if (total > 12000) {
            total = 12000;
        }
        int t = TextStyle.animTick % total;
        int dx = 0;
        if (t > total >> 2 && t <= total >> 1) {
            dx = diff * (t - (total >> 2)) / (total >> 2);
        } else if (t > total >> 1 && t <= total * 3 / 4) {
            dx = diff;
        } else if (t > total * 3 / 4) {
            dx = diff - diff * (t - total * 3 / 4) / (total >> 2);
        }
        this.drawText(g, text, x - dx, y, 20);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
