/*
 * Draws a title bar from a start cap, a fill tiled under a clip to the bar width, and an end cap,
 * with centered text over it. The constructor fixes position and width from the alignment flags.
 * paint redraws the bar and, when Fonts.currentScreen is 44, first picks the text from the
 * StatsScreen.scrollOffset page.
 */
import javax.microedition.lcdui.Graphics;

// ─── TitleBar ───────────────────────────
public final class TitleBar {
    private Sprite fill;
    private Sprite capEnd;
    private int x;
    private int y;
    private int width;
    String text;
    int textY;
    /**
     * Loaded at field initialization; if it is null the constructor returns with every other field
     * left unset.
     */
    Sprite capStart = ImageBank.get(262169);

    private static Font font;

    public TitleBar(String text, int x, int y, int alignment, int width) {
        if (capStart == null)
            return;
        this.fill = ImageBank.get(262170);
        this.capEnd = ImageBank.get(262171);
        this.x = x;
        this.y = y + 6;
        this.text = text;
        this.font = Game.menuFont;
        // Both paths give the screen width minus three end-cap widths plus 4, e.g. 240 - 60 + 4 =
        // 184 for a 20-pixel cap.
        this.width = Screen.getWidth() - (capEnd.getWidth() * 3) + 4;
        if (width > 0){
          this.width = Screen.getWidth() - (this.capEnd.getWidth() * 3) + 4;
          }
        // Alignment bit 1 centers on x and 8 right-aligns; bit 2 centers vertically, while bit 32
        // sets y to the cap height outright.
        if ((alignment & 1) != 0){
            this.x -= this.width / 2;
        }

        else if ((alignment & 8) != 0){
            this.x -= this.width;
        }
        if ((alignment & 2) != 0){
            this.y -= this.capStart.getHeight() / 2;
        }

        else if ((alignment & 32) != 0){
            this.y = this.capStart.getHeight();
        }
        this.textY = this.y + this.fill.getFrame(0).height - (this.font.getHeight() / 2);
    }

    public final void paint(Graphics g) {
      int x = this.x;
      int h = Screen.getHeight();
      this.capStart.draw(g, x, this.y);
      int cellWidth = this.fill.getWidth();
      g.setClip(x, 0, this.width, h);
      while (x < this.x + this.width){
        this.fill.draw(g, x, this.y);
          x += cellWidth;
      }
      g.setClip(0, 0, Screen.getWidth(), h);
      this.capEnd.draw(g, this.x + this.width, this.y);
      // Scroll offsets of 0, minus one screen width and minus two screen widths select texts 93,
      // 94 and 95; any other offset keeps the previous text.
      if (Fonts.currentScreen == 44) {
         if (StatsScreen.scrollOffset == 0){
             this.text = Screen.getText(93);
         }

         else if (StatsScreen.scrollOffset == -Screen.getWidth()){
             this.text = Screen.getText(94);
         }

         else if (StatsScreen.scrollOffset == -(Screen.getWidth() * 2)){
             this.text = Screen.getText(95);
         }
     }
        font.drawStringInWidth(g, this.text, (this.x + (this.width / 2)), 12, Graphics.HCENTER | Graphics.TOP, (this.width + (this.capStart.getWidth() / 2)));
    }
}
