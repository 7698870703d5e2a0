/*
 * Shows a centered panel that grows open over 600 units of dt, then draws message lines or a
 * title, adds two button sprites, and turns a key press into a next-state code. init must run
 * first because it loads every sprite and wraps the texts that paint later sizes the panel from.
 * onKey starts the play button animation. update advances the reveal and that animation, and once
 * the animation finishes it picks a return code from Fonts.dialogType and Fonts.started. paint
 * recomputes the whole layout every frame from the same dialog type. fadeProgress and done are
 * public statics, so other classes can read them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Confirmation panel whose text and result depend on Fonts.dialogType.
 */

public final class ResultScreen
{
   // ── animation state ───────────────────────────────────
   private int state = -1;       // -1 = no pending result

   // ── text ──────────────────────────────────────────────
   private String titleText;

   /**
    * Text 48 wrapped to the init panel width; for dialog type 9 before Fonts.started it sets the
    * panel height and is the text drawn.
    */
   private String[] gameLines;

   /**
    * The four messageH fields hold the panel heights paint computes: H1 for type 9 not started, H2
    * for type 4, H3 for type 9 started, H4 for type 37.
    */
   private int messageH1;

   private int messageH2;

   private int messageH3;

   private int messageH4;

   // ── buttons ───────────────────────────────────────────
   private Sprite playButton;
   private Sprite menuButton;
   /**
    * The button positions and title position set in init are overwritten on every paint with
    * different edge offsets, so the init values only last until the first frame.
    */
   private int buttonLeftX;
   private int buttonRightX;
   private int buttonY;

   /**
    * Set by a qualifying key press and cleared when the play button animation finishes; update
    * advances blinkTimer and playButton only while it is true.
    */
   private boolean fadingIn;

   // ── title image ───────────────────────────────────────
   private Sprite titleImage;
   private int titleX;
   private int titleY;

   // ── panel geometry ────────────────────────────────────
   private int panelX;
   private int panelY;
   private int panelW;
   private int panelH;
   /**
    * Static so the static drawFrame and drawFramePart can use it; frames come in rows of three
    * (left, fill, right), with 0 to 2 for the top row, 3 to 5 for middle rows and 6 to 8 for the
    * bottom row.
    */
   private static Sprite panelSkin;

   /**
    * Starts at 0 in init and rises by dt in update, capped at 600; paint scales the panel by
    * fadeProgress/600 and draws contents only at 600.
    */
   public static int fadeProgress;
   /**
    * Within this class only init sets it to false; update sets it to true when the play button
    * animation finishes, in the same step that makes a result pending.
    */
   public static boolean done;

   // ── corner sprites ─────────────────────────────────────
   public static Sprite[] cornerSprites = new Sprite[4];

   // ── fonts
   private Font font;
   private Font smallFont;

   /**
    * Font height captured once in init; drawn lines are spaced lineHeight + 4 apart.
    */
   private int lineHeight;
   /**
    * Counts up by dt while fadingIn is set at full reveal, wrapping to 0 once it reaches 900.
    */
   private int blinkTimer;

   // ── wrapped texts ─────────────────────────────────────

   private String[] pauseLines;
   /**
    * Text 22 wrapped; paint uses its line count for the type 37 panel height and draws it for
    * dialog type 0.
    */
   private String[] helpLines;
   private String[] menuLines;

   /* Loads the sprites, lays out the panel and wraps the texts. */

   public final void init()
      {

      playButton = new Sprite(ImageLoader.load(196762, true), false);
      menuButton = new Sprite(ImageLoader.load(196761, true), false);

      titleImage = new Sprite(ImageLoader.load(196747, true), false);


      // Ids in the order paint places the corners: top-left, top-right, bottom-left, bottom-right.
      int[] cornerIds = {196689, 196683, 196702, 196703};

      for (int i = 0; i < cornerSprites.length; i++)
         {
         cornerSprites[i] = new Sprite(ImageLoader.load(cornerIds[i], true));
         }

      panelSkin = new Sprite(ImageLoader.load(196738, true), false);
      done = false;

      font = Fonts.mainFont;
      smallFont = Fonts.smallFont;

      // Example on a 240x320 screen: panel 180x106 at x 30, y 107, since 320/3 = 106 and (320 -
      // 106) >> 1 = 107.
      panelW = Screen.getWidth() * 3 / 4;
      panelH = Screen.getHeight() / 3;

      // the panel is centered on screen
      panelX = (Screen.getWidth() - panelW) >> 1;
      panelY = (Screen.getHeight() - panelH) >> 1;

      // Buttons sit with their bottom edge 5 pixels above the panel bottom.
      buttonY = panelY + panelH - playButton.getHeight() - 5;

      buttonLeftX = (panelX + 1) + panelSkin.getFrameWidth(3) / 2;
      buttonRightX = (panelX + panelW) - menuButton.getWidth() - 1 - panelSkin.getFrameWidth(5) / 2;

      titleX = (Screen.getWidth() - titleImage.getWidth()) / 2;
      titleY = panelY + (panelH - titleImage.getHeight()) / 2;


      // Every text is wrapped to the 3/4 screen width computed here, even though paint narrows the
      // panel to 2/3 for types 4 and 0.
      titleText = Screen.getText(46);

      menuLines = Painter.wrapText(Screen.getText(39), font, panelW);

      helpLines = Painter.wrapText(Screen.getText(22), font, panelW);

      pauseLines = Painter.wrapText(Screen.getText(8), font, panelW);

      gameLines = Painter.wrapText(Screen.getText(48), font, panelW);


      lineHeight = font.getHeight();
      // Resetting to 0 restarts the reveal each time init runs.
      fadeProgress = 0;
      }


   // ──────────────────────────────────────────────────────
   //  update
   // ──────────────────────────────────────────────────────

   /** advance animation;
    * @return next game state constant, or -1 */
   public final int update(int dt)
      {
      fadeProgress += dt;
      // Clamping makes the == 600 test below reachable even when dt steps past 600; before full
      // reveal update always returns -1.
      if (fadeProgress > 600) fadeProgress = 600;

      if (fadeProgress == 600)
         {
         if (fadingIn)
            {
            blinkTimer += dt;
            if (blinkTimer >= 900) blinkTimer = 0;
            }


         if (fadingIn)
            {
            playButton.update(dt);

            // On the last frame the animation is rewound so it can replay, and state 0 marks a
            // result to report in this same call.
            if (playButton.isFinished())
               {
               // animation finished: rewind it and report the choice
               playButton.setFrame(0);
               state = 0;
               done = true;
               fadingIn = false;
               }
            }

         // state is cleared right away, so each finished animation yields exactly one code and
         // later calls return -1.
         if (state != -1)
            {
            state = -1;

            // When done: type 9 not started clears the current level's flag and gives 199, type 9
            // started and type 42 set Fonts.pendingReset and give 299, type 4 gives 599, type 0
            // gives 899, and any other type gives 99. When done is false: 799, 399, 699 and 499
            // respectively.
            if (Fonts.dialogType == 9)
               {
               if (!Fonts.started)
                  {
                  if (done)
                     {
                     Fonts.levelFlags[Game.getLevel()] = false;
                     return 199;
                     }
                  return 799;
                  }

               if (done)
                  {
                  Fonts.pendingReset = true;
                  return 299;
                  }
               return 799;
               }

            if (Fonts.dialogType == 42)
               {
               if (done)
                  {
                  Fonts.pendingReset = true;
                  return 299;
                  }
               return 399;
               }

            if (Fonts.dialogType == 4)
               {
               if (done)
                  return 599;
               return 699;
               }

            if (Fonts.dialogType == 0)
               {
               if (done)
                  return 899;
               return 499;
               }
            return 99;
            }
         else
            return -1;
         }
      return -1;
      }

   // ── CONTROLS ─────────────────────────────────────────────

   /** key input for this screen */
   public final void onKey(int key, int type)
      {
      // translate the key code to a game action
      int button = Screen.getGameAction(key);
      // Only type 1 events with game action 53 act; any other input is ignored.
      if (type == 1 && button == 53)
      {
         fadingIn = true;
         // Rewinding ensures the animation that update waits on plays from its first frame.
         playButton.setFrame(0);
      }
      }

   /** render the result panel */
   public final void paint(Graphics g)
      {
      // Set on every paint so the stage redraws the whole screen rather than part of it.
      Stage.fullRepaint = true;

      // draw full black screen background
      g.setColor(0);
      g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());

      // ── panel size depends on the dialog type ──

      if (Fonts.dialogType == 9)
         {
         // Heights are an eighth of the screen plus one menuFont line per wrapped line, with type
         // 4 adding one extra line; e.g. 320 high, 3 lines, a 16 px font gives 40 + 48 = 88.
         panelW = Screen.getWidth() * 3 / 4;

         if (!Fonts.started)
            {
            messageH1 = (Screen.getHeight() >> 3) + gameLines.length * Game.menuFont.getHeight();
            panelH = messageH1;
            }

         else
            {
            messageH3 = (Screen.getHeight() >> 3) + pauseLines.length * Game.menuFont.getHeight();
            panelH = messageH3;
            }
         }
      else if (Fonts.dialogType == 42)
         {
         panelW = Screen.getWidth() * 3 / 4;
         panelH = Screen.getHeight() / 4;
         }
      else if (Fonts.dialogType == 4)
         {
         panelW = (Screen.getWidth() << 1) / 3;
         messageH2 = (Screen.getHeight() >> 3) + (menuLines.length + 1) * Game.menuFont.getHeight();
         panelH = messageH2;
         }
      else if (Fonts.dialogType == 0)
         {
         panelW = (Screen.getWidth() << 1) / 3;
         panelH = Screen.getHeight() / 4;

         }
      else if (Fonts.dialogType == 37)
         {
         panelW = Screen.getWidth() * 3 / 4;
         messageH4 = (Screen.getHeight() >> 3) + helpLines.length * Game.menuFont.getHeight();
         panelH = messageH4;
         }


      else
         {
         panelW = Screen.getWidth() * 3 / 4;
         panelH = Screen.getHeight() / 4;

         }

      // align the panel
      panelX = (Screen.getWidth() - panelW) >> 1;
      panelY = (Screen.getHeight() - panelH) >> 1;

      buttonY = panelY + panelH - playButton.getHeight() - 5;

      // Here the buttons reach outward past the panel edges by a quarter of the edge frame widths,
      // unlike the inward offset used in init.
      buttonLeftX = (panelX + 1) - panelSkin.getFrameWidth(3) / 4;

      buttonRightX = (panelX + panelW) - menuButton.getWidth() + panelSkin.getFrameWidth(5) / 4;

      titleX = (Screen.getWidth() - titleImage.getWidth()) / 2;
      titleY = panelY + (panelH - titleImage.getHeight()) / 2;

      // ── animate panel reveal ──
      int rw = (panelW + panelSkin.getFrameWidth(2)) * fadeProgress / 600;
      // Reveal size: panel plus one frame edge, scaled by progress; e.g. panelW 180, frame 2 width
      // 10, progress 300 gives rw = 190 * 300 / 600 = 95, centered by rx.
      int rh = (panelH + panelSkin.getFrameHeight(0)) * fadeProgress / 600;
      int rx = (Screen.getWidth() - rw) >> 1;
      int ry = (Screen.getHeight() - rh) >> 1;

      // draw panel frame
      drawFrame(g, rx, ry, rw, rh);

      cornerSprites[0].draw(g, rx, ry);
      cornerSprites[1].draw(g, rx + rw, ry);
      // Bottom corners are drawn 24 pixels above the revealed bottom edge.
      cornerSprites[2].draw(g, rx, ry + rh - 24);
      cornerSprites[3].draw(g, rx + rw, ry + rh - 24);

      // Text and buttons appear only once the reveal is complete.
      if (fadeProgress == 600)
         {
         font.getHeight();
         if (Fonts.dialogType == 9)
            {
            // Text starts lineHeight - 20 below the panel top, each line centered on the screen
            // middle.
            int ty = panelY + lineHeight - 20;

            if (!Fonts.started)
               {
               for (int i = 0; i < gameLines.length; i++)
                  {
                  font.drawString(g, gameLines[i], Screen.getWidth() >> 1, ty, 1 | 16);
                  ty += lineHeight + 4;
                  }
               }
            else
               {
               for (int i = 0; i < pauseLines.length; i++)
                  {
                  font.drawString(g, pauseLines[i], Screen.getWidth() >> 1, ty, 1 | 16);
                  ty += lineHeight + 4;
                  }
               }
            }


         else if (Fonts.dialogType == 4)
            {
            int ty = panelY + lineHeight - 20;
            for (int i = 0; i < menuLines.length; i++)
               {
               font.drawString(g, menuLines[i], Screen.getWidth() >> 1, ty, 1 | 16);
               ty += lineHeight + 4;
               }
            }
         else if (Fonts.dialogType == 0)
            {
            int ty = panelY - 20 + lineHeight;
            for (int i = 0; i < helpLines.length; i++)
               {
               font.drawString(g, helpLines[i], Screen.getWidth() >> 1, ty, 1 | 16);
               ty += lineHeight + 4;
               }
            }
         else
            {
            // Types other than 9, 4 and 0 show the title text and title image instead of wrapped
            // lines.
            smallFont.drawString(g, titleText, Screen.getWidth() >> 1, panelY + font.getHeight(), 1);
            titleImage.draw(g, titleX, titleY);
            }

         // Both buttons are drawn for every dialog type once fully revealed.
         playButton.draw(g,buttonLeftX, buttonY);
         menuButton.draw(g,buttonRightX, buttonY);
         }
      }

   /** draws the panel skin; returns false if the area is too small */
   public static boolean drawFrame(Graphics g, int x, int y, int w, int h)
      {
      // Returns true without drawing when there is no skin; returns false and draws nothing when w
      // is below twice the frame 0 width or h below twice its height, which happens early in the
      // reveal while the corners are still drawn.
      Stage.fullRepaint = true;

      if (panelSkin != null)
         {

         panelSkin.setFrame(6);
         int borderH = panelSkin.getCurrentHeight();

         panelSkin.setFrame(0);
         int topH = panelSkin.getCurrentHeight();

         if (w >= panelSkin.getCurrentWidth() << 1 && h >= (topH << 1))
            {
            drawFramePart(g, 0, x, y + 3, w);

            // Middle rows are tiled every frame 3 height until fillH is covered, so the last row
            // may overrun; e.g. h 100, top and bottom 10, middle 16 gives fillH 80, five rows, and
            // the bottom row at y + 90.
            int fillH = h - borderH - topH;
            int fillY = y + topH;

            panelSkin.setFrame(3);
            int topH2 = panelSkin.getCurrentHeight();

            for (int row = 0; row < fillH; row += topH2)
               {
               drawFramePart(g, 3, x, fillY + row + 3, w);
               }

            drawFramePart(g, 6, x, y + fillH + topH, w);
            // Leaves a full-screen clip for whatever draws next.
            g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());

            return true;
            }
         return false;
         }
      return true;
      }

   /** draw one horizontal row of tiles: {left edge, fill, right edge} */
   private static void drawFramePart(Graphics g, int startIndex, int x, int y, int w)
      {
      panelSkin.setFrame(startIndex);
      int leftW = panelSkin.getCurrentWidth();

      // Fill width excludes both edge pieces; tiling stops once col reaches fillW, so the last
      // tile may extend past it.
      int fillW = w - (panelSkin.getCurrentWidth() << 1);
      panelSkin.draw(g, x, y);

      int fillX = x + leftW;
      panelSkin.setFrame(startIndex + 1);

      int midW = panelSkin.getCurrentWidth();

      for (int col = 0; col < fillW; col += midW)
         panelSkin.draw(g, fillX + col, y);
      panelSkin.setFrame(startIndex + 2);

      // Example: x 30, left width 8, w 180, frame 0 width 8 puts the right piece at 38 + 180 - 8 =
      // 210.
      panelSkin.draw(g, fillX + w - (panelSkin.getFrameWidth(0)), y);
      }
   }
