/*
 * Draws a horizontal banner made of a left cap, repeated middle pieces and a right cap, with a
 * line of scrolling text centred on it. The constructor turns an anchor point into a top-left
 * position. paint draws the pieces, and on the result screen replaces the text with the string for
 * the page ResultScreen.scrollX shows.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLine2
{

  Sprite leftCap;
  private Sprite middleSeg;
  private Sprite rightCap;
  private int posX;
  private int posY;
  private int width;
  int displayY;
  String text;
  private static BitmapFont scoreFont;

  public TextLine2(String label, int x, int y, int anchor, int mode)
  {
    leftCap = ImageCache.getSprite(0x40097);
    if (leftCap == null)
    {
      // If the first sprite is missing the constructor stops here, leaving the other sprites null,
      // so paint would fail on this line.
      return;
    }
    middleSeg = ImageCache.getSprite(0x40098);
    rightCap = ImageCache.getSprite(0x40099);

    posX = x;
    // y is moved down 6 pixels before any anchor adjustment.
    posY = y += 6;
    text = label;

    scoreFont = Difficulty.sound;
    width = GameScreen.getScreenWidth() - 3 * rightCap.getBoundsRight() + 4;
    if (mode > 0)
    {
      width = GameScreen.getScreenWidth() - 3 * rightCap.getBoundsRight() + 4;
    }
    // Anchor bit 1 centres horizontally on x and bit 8 shifts right by the width; bit 2 centres
    // vertically on y, and bit 32 places the bottom edge at y.
    if ((anchor & 1) != 0)
    {
      posX -= width / 2;
    }
    else if ((anchor & 8) != 0)
    {
      posX += width;
    }
    if ((anchor & 2) != 0)
    {
      posY -= leftCap.getBoundsBottom() / 2;
    }
    else if ((anchor & 32) != 0)
    {
      posY -= leftCap.getBoundsBottom();
    }
    displayY = posY + middleSeg.getFrameData(0).y - scoreFont.lineHeight() / 2;
  }

  public final void paint(Graphics g)
  {
    int drawX = posX;
    int drawY = posY;
    int screenHeight = GameScreen.getScreenHeight();

    leftCap.render(g, drawX, drawY);

    int segmentWidth = middleSeg.getBoundsRight();
    // The clip stops the last middle piece from drawing past the banner width, and the full-screen
    // clip is restored afterwards.
    g.setClip(drawX, 0, width, screenHeight);
    while (drawX < posX + width)
    {
      middleSeg.render(g, drawX, drawY);
      drawX += segmentWidth;
    }
    g.setClip(0, 0, GameScreen.getScreenWidth(), screenHeight);

    rightCap.render(g, posX + width, drawY);

    if (GameScreen2.currentState == 44)
    {
      // Each page scrolls one screen width left, so scrollX values of 0, -width and -2 * width
      // select the first, second and third page titles; other values keep the previous text.
      if (ResultScreen.scrollX == 0)
      {
        text = GameScreen.readLevelString(0x5d);
      }
      else if (ResultScreen.scrollX == -GameScreen.getScreenWidth())
      {
        text = GameScreen.readLevelString(0x5e);
      }
      else if (ResultScreen.scrollX == -2 * GameScreen.getScreenWidth())
      {
        text = GameScreen.readLevelString(0x5f);
      }
    }

    scoreFont.drawScrollingString(g, text, posX + width / 2, 12, 17, 
      width + leftCap.getBoundsRight() / 2);
  }
}
