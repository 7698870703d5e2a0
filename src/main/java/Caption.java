import javax.microedition.lcdui.Graphics;

/**
 * The caption drawn last over the play screen (GameEngine.render): the continue hint, text 206
 * that GameEngine.loadStrings keeps in labelText3, under an open message panel, where the first
 * version's play screen draws the same hint.
 */
public class Caption {
    public static void paint(Graphics g) {
        if (GameEngine.dialogs.isPanelActive()) {
            GameState.font.drawString(g, GameEngine.labelText3, Display.getScreenWidth() >> 1, Display.getScreenHeight() - 30, 17);
        }
    }
}
