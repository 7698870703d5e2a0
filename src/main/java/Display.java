import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The platform: screen size, keys, soft-key commands, texts, resources, record store, config and
 * sound, and the one game Canvas that hands its events and paint to the MIDlet.
 */
public class Display extends Canvas {

    protected void paint(Graphics g) {
    }
}
