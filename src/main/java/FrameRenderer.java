/*
 * Shows a yes/no dialog whose panel grows from the screen centre over 600 ms of fadeTimer. init
 * loads sprites and fonts and must run before paint, update or drawPanel. paint resizes the panel
 * every frame according to GameScreen2.screenKind, and shows text and buttons only once fully
 * open. Pointer and key input arm one button's animation, and when it finishes update sets the
 * static won flag and returns a code for the caller. panelImage and cornerImages are static, so
 * drawPanel shares them.
 */
import javax.microedition.lcdui.Graphics;

// Two-button confirmation dialog that opens with a zoom animation
public final class FrameRenderer
{
	  private Sprite leftButton;
	  private Sprite rightButton;
	  private boolean leftHeld;
	  private boolean rightHeld;
	  private Sprite titleImage;
	  private static Sprite panelImage;
	  /**
	   * The four corner sprites, in the order top-left, top-right, bottom-left, bottom-right, as
	   * paint draws them.
	   */
	  public static Sprite[] cornerImages = new Sprite[4];
	  private int leftButtonX;
	  private int rightButtonX;
	  private int buttonY;
	  private int areaX;
	  private int areaY;
	  private int areaWidth;
	  private int areaHeight;
	  private int dialogHeightA;
	  private int dialogHeightB;
	  private int dialogHeightC;
	  private int dialogHeightD;
	  private int buttonWidth;
	  private int buttonHeight;
	  private int titleX;
	  private int titleY;
	  /**
	   * Milliseconds the dialog has been opening, capped at 600; it is static and reset only by
	   * init.
	   */
	  public static int fadeTimer;
	  public static boolean won;
	  /**
	   * Set to 0 when a button animation finishes and consumed by the next update.
	   */
	  private int pendingAction = -1;
	  private String titleText;
	  private BitmapFont menuFont;
	  private BitmapFont textFont;
	  private String[] menuItemsA;
	  private String[] menuItemsB;
	  private String[] menuItemsC;
	  private String[] menuItemsD;
	  private int lineHeight;
	  private int idleTicks;

  /**
   * The layout worked out here is provisional, since paint recomputes every area and button
   * position on each frame.
   */
  public final void init()
  {

    leftButton = new Sprite(ImageLoader.load(0x4006d, true), false);

    rightButton = new Sprite(ImageLoader.load(0x4006c, true), false);

    titleImage = new Sprite(ImageLoader.load(0x4005e, true), false);

    int[] frameSet = new int[] {
      0x40024, 0x4001e, 0x40031, 0x40032
    };
    for (int i = 0; i < cornerImages.length; i++)
    {
      cornerImages[i] = new Sprite(ImageLoader.load(frameSet[i], true));
    }

    panelImage = new Sprite(ImageLoader.load(0x40055, true), false);

    won = false;
    menuFont = GameScreen2.menuFont;
    textFont = GameScreen2.textFont;
    areaWidth = GameScreen.getScreenWidth() * 3 / 4;
    areaHeight = GameScreen.getScreenHeight() / 3 + 30;
    areaX = GameScreen.getScreenWidth() - areaWidth >> 1;
    areaY = GameScreen.getScreenHeight() - areaHeight >> 1;
    buttonY = areaY + areaHeight - leftButton.getBoundsBottom() - 5;
    leftButtonX = areaX + 1 + panelImage.getFrameOffsetX(3) / 2;
    rightButtonX = areaX + areaWidth - rightButton.getBoundsRight() - 1 - 
      panelImage.getFrameOffsetX(5) / 2;
    buttonHeight = leftButton.getBoundsBottom();
    buttonWidth = leftButton.getBoundsRight();
    titleX = (GameScreen.getScreenWidth() - titleImage.getBoundsRight()) / 2;
    titleY = areaY + (areaHeight - titleImage.getBoundsBottom()) / 2;
    // Text is wrapped to areaWidth as it stands at this point; paint later changes areaWidth but
    // does not rewrap.
    loadTexts();
    lineHeight = menuFont.lineHeight();
    fadeTimer = 0;
  }

  public final void loadTexts()
  {
    titleText = GameScreen.readLevelString(0x2e);

    menuItemsA = MenuList.wrapText(GameScreen.readLevelString(0x27), menuFont, 
      areaWidth);

    menuItemsB = MenuList.wrapText(GameScreen.readLevelString(22), menuFont, 
      areaWidth);

    menuItemsC = MenuList.wrapText(GameScreen.readLevelString(8), menuFont, 
      areaWidth);

    menuItemsD = MenuList.wrapText(GameScreen.readLevelString(0x30), menuFont, 
      areaWidth);
  }

  public final int update(int dt)
  {
    // Clamping makes fadeTimer == 600 an exact test for fully open, which update, pointerEvent and
    // paint all use.
    if ((fadeTimer += dt) > 600)
    {
      fadeTimer = 600;
    }
    if (fadeTimer == 600)
    {
      if ((leftHeld) || (rightHeld))
      {
        idleTicks += dt;
        if (idleTicks >= 900)
        {
          idleTicks = 0;
        }
      }
      // leftHeld animates the right button and ends with won = false; rightHeld animates the left
      // button and ends with won = true.
      if (leftHeld)
      {
        rightButton.advance(dt);
        if (rightButton.isFinished())
        {
          rightButton.setFrameIndex(0);
          pendingAction = 0;
          won = false;
          leftHeld = false;
          rightHeld = false;
        }
      }
      else if (rightHeld)
      {
        leftButton.advance(dt);
        if (leftButton.isFinished())
        {
          leftButton.setFrameIndex(0);
          pendingAction = 0;
          won = true;
          leftHeld = false;
          rightHeld = false;
        }
      }
      // Result codes: screenKind 9 returns 299 when loading and won, 199 when not loading and won,
      // else 799; kind 42 returns 299 or 399; kind 4 returns 599 or 699; kind 0 returns 899 or
      // 499; any other kind returns 99.
      if (pendingAction != -1)
      {
        pendingAction = -1;
        if (GameScreen2.screenKind == 9)
        {
          if (GameScreen2.pendingLoad)
          {
            if (won)
            {
              GameScreen2.showResult = true;
              return 299;
            }

          }
          else
          {
            if (won)
            {
              // Only this path clears the current mode's levelCleared entry; the 299 paths set
              // showResult instead.
              GameScreen2.levelCleared[Difficulty.getMode()] = false;
              return 199;
            }

          }
          return 799;
        }
        if (GameScreen2.screenKind == 42)
        {
          if (won)
          {
            GameScreen2.showResult = true;
            return 299;
          }

          return 399;
        }
        if (GameScreen2.screenKind == 4)
        {
          if (won)
          {
            return 599;
          }

          return 699;
        }
        if (GameScreen2.screenKind == 0)
        {
          if (won)
          {
            return 899;
          }

          return 499;
        }
        return 99;
      }
    }
    return -1;
  }

  /**
   * Only action 0 within the button row counts, and only once fully open. The left zone reaches
   * from the screen's left edge and the right zone to its right edge, so each is wider than its
   * button.
   */
  public final void pointerEvent(int x, int y, int action)
  {
    if ((fadeTimer == 600) && (action == 0))
    {
      if ((y >= buttonY) && (y <= buttonY + buttonHeight))
      {
        if ((x >= 0) && (x <= leftButtonX + buttonWidth))
        {
          leftHeld = false;
          rightHeld = true;
          leftButton.setFrameIndex(0);
        }
        else if ((x >= rightButtonX) && (x <= GameScreen.getScreenWidth()))
        {
          leftHeld = true;
          rightHeld = false;
          rightButton.setFrameIndex(0);
        }
      }
    }
  }

  /**
   * Key 53 works like tapping the left button and leads to won = true; it is accepted even while
   * the dialog is still opening.
   */
  public final void keyEvent(int keyCode, int action)
  {
    int key = GameScreen.translateKey(keyCode);
    if (action == 1)
    {
      if (key == 53)
      {
        leftHeld = false;
        rightHeld = true;
        leftButton.setFrameIndex(0);
      }
    }
  }

  public final void paint(Graphics g)
  {
    GameMidlet.skipTick = true;
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    // Kinds 9, 4 and 37 size the height from their wrapped line count, using the line height of
    // Difficulty.sound; the other kinds use a fraction of the screen height.
    if (GameScreen2.screenKind == 9)
    {
      areaWidth = GameScreen.getScreenWidth() * 3 / 4;
      if (!GameScreen2.pendingLoad)
      {
        dialogHeightA = (GameScreen.getScreenHeight() >> 3) + menuItemsD.length * 
          Difficulty.sound.lineHeight();
        areaHeight = dialogHeightA;
      }
      else
      {
        dialogHeightC = (GameScreen.getScreenHeight() >> 3) + menuItemsC.length * 
          Difficulty.sound.lineHeight();
        areaHeight = dialogHeightC;
      }
    }
    else if (GameScreen2.screenKind == 42)
    {
      areaWidth = GameScreen.getScreenWidth() * 3 / 4;
      areaHeight = GameScreen.getScreenHeight() / 4;
    }
    else if (GameScreen2.screenKind == 4)
    {
      areaWidth = GameScreen.getScreenWidth() * 2 / 3;
      dialogHeightB = (GameScreen.getScreenHeight() >> 3) + (menuItemsA.length + 1) * 
        Difficulty.sound.lineHeight();
      areaHeight = dialogHeightB;
    }
    else if (GameScreen2.screenKind == 0)
    {
      areaWidth = GameScreen.getScreenWidth() * 2 / 3;
      areaHeight = GameScreen.getScreenHeight() / 4;
    }
    else if (GameScreen2.screenKind == 37)
    {
      areaWidth = GameScreen.getScreenWidth() * 3 / 4;
      dialogHeightD = (GameScreen.getScreenHeight() >> 3) + menuItemsB.length * 
        Difficulty.sound.lineHeight();
      areaHeight = dialogHeightD;
    }
    else
    {
      areaWidth = GameScreen.getScreenWidth() * 3 / 4;
      areaHeight = GameScreen.getScreenHeight() / 4 + 30;
    }
    areaX = GameScreen.getScreenWidth() - areaWidth >> 1;
    areaY = GameScreen.getScreenHeight() - areaHeight >> 1;
    buttonY = areaY + areaHeight - leftButton.getBoundsBottom() - 5;
    leftButtonX = areaX + 1 - panelImage.getFrameOffsetX(3) / 4;
    rightButtonX = areaX + areaWidth - rightButton.getBoundsRight() + 
      panelImage.getFrameOffsetX(5) / 4;
    buttonHeight = leftButton.getBoundsBottom();
    buttonWidth = leftButton.getBoundsRight();
    titleX = (GameScreen.getScreenWidth() - titleImage.getBoundsRight()) / 2;
    titleY = areaY + (areaHeight - titleImage.getBoundsBottom()) / 2;
    // The panel scales linearly with fadeTimer: at 300 ms it is half the full width and height,
    // kept centred by the next two lines.
    int panelWidth = (areaWidth + panelImage.getFrameOffsetX(2)) * fadeTimer / 600;
    int panelHeight = (areaHeight + panelImage.getFrameOffsetY(0)) * fadeTimer / 600;
    int panelX = GameScreen.getScreenWidth() - panelWidth >> 1;
    int panelY = GameScreen.getScreenHeight() - panelHeight >> 1;
    drawPanel(g, panelX, panelY, panelWidth, panelHeight);
    cornerImages[0].render(g, panelX, panelY);
    cornerImages[1].render(g, panelX + panelWidth, panelY);
    // Bottom corners are drawn 16 pixels above the bottom edge.
    cornerImages[2].render(g, panelX, panelY + panelHeight - 16);
    cornerImages[3].render(g, panelX + panelWidth, panelY + panelHeight - 16);
    if (fadeTimer == 600)
    {
      menuFont.lineHeight();
      if (GameScreen2.screenKind == 9)
      {
        int textY = areaY + lineHeight - 20;
        if (!GameScreen2.pendingLoad)
        {
          for (int line = 0; line < menuItemsD.length; line++)
          {
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring each line on the screen.
            menuFont.drawString(g, menuItemsD[line], 
              GameScreen.getScreenWidth() >> 1, textY, 17);
            textY += lineHeight + 4;
          }

        }
        else
        {
          for (int line = 0; line < menuItemsC.length; line++)
          {
            menuFont.drawString(g, menuItemsC[line], 
              GameScreen.getScreenWidth() >> 1, textY, 17);
            textY += lineHeight + 4;
          }

        }
      }
      else if (GameScreen2.screenKind == 4)
      {
        int textY = areaY + lineHeight - 20;
        for (int line = 0; line < menuItemsA.length; line++)
        {
          menuFont.drawString(g, menuItemsA[line], GameScreen.getScreenWidth() >> 1, 
            textY, 17);
          textY += lineHeight + 4;
        }

      }
      else if (GameScreen2.screenKind == 0)
      {
        int textY = areaY - 20 + lineHeight;
        for (int line = 0; line < menuItemsB.length; line++)
        {
          menuFont.drawString(g, menuItemsB[line], GameScreen.getScreenWidth() >> 1, 
            textY, 17);
          textY += lineHeight + 4;
        }

      }
      else
      {
        textFont.drawString(g, titleText, GameScreen.getScreenWidth() >> 1, areaY + 
          menuFont.lineHeight(), 1);
        titleImage.render(g, titleX, titleY);
      }
      leftButton.render(g, leftButtonX, buttonY + 10);
      rightButton.render(g, rightButtonX, buttonY + 10);
    }
  }

  /**
   * Draws a panel scaled from nine frames: 0 to 2 for the top row, 3 to 5 for repeated middle rows
   * and 6 to 8 for the bottom row. It returns false without drawing when the size is under twice
   * the frame-0 edge, and true when panelImage is null even though nothing is drawn.
   */
  public static boolean drawPanel(Graphics g, int x, int y, int width, int height)
  {
    GameMidlet.skipTick = true;
    if (panelImage != null)
    {
      panelImage.setFrameIndex(6);
      int bottomHeight = panelImage.getCurrentOffsetY();
      panelImage.setFrameIndex(0);
      int topHeight = panelImage.getCurrentOffsetY();
      if ((width < panelImage.getCurrentOffsetX() << 1) || 
        (height < topHeight << 1))
      {
        return false;
      }
      drawPanelRow(g, 0, x, y + 3, width);
      int middleHeight = height - topHeight - bottomHeight;
      int middleY = y + topHeight;
      panelImage.setFrameIndex(3);
      int rowHeight = panelImage.getCurrentOffsetY();
      // The middle rows are tiled in steps of frame 3's height, so the last one can overlap the
      // bottom row when the height is not an exact multiple.
      for (int offset = 0; offset < middleHeight; offset += rowHeight)
      {
        drawPanelRow(g, 3, x, middleY + offset + 3, width);
      }

      drawPanelRow(g, 6, x, y + (middleHeight + topHeight), width);
      g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
    return true;
  }

  /**
   * Draws the left piece at x, then repeats frame row + 1 across width minus twice the left
   * piece's width. With width 100, left piece 10 and segment 8 that is 10 pieces at x + 10 through
   * x + 82, and then the right piece.
   */
  private static void drawPanelRow(Graphics g, int row, int x, int y, int width)
  {
    panelImage.setFrameIndex(row);
    int leftWidth = panelImage.getCurrentOffsetX();
    int innerWidth = width - (panelImage.getCurrentOffsetX() << 1);
    panelImage.render(g, x, y);
    int middleX = x + leftWidth;
    panelImage.setFrameIndex(row + 1);
    int segmentWidth = panelImage.getCurrentOffsetX();
    for (int offset = 0; offset < innerWidth; offset += segmentWidth)
    {
      panelImage.render(g, middleX + offset, y);
    }

    panelImage.setFrameIndex(row + 2);
    panelImage.render(g, middleX + width - panelImage.getFrameOffsetX(0), y);
  }
}
