import javax.microedition.lcdui.*;
import org.junit.Test;
public class ScratchRoundTest {
    DCInfinity midlet; Graphics g;
    void frames(int n) { for (int i = 0; i < n; i++) { midlet.onKey(40); midlet.paintProgress(g); } }
    void press(int key) { midlet.onPointer(key, 0); frames(20); midlet.onPointer(key, 1); frames(40); }
    @Test
    public void race() {
        Emulator.setUp();
        midlet = new DCInfinity(); midlet.pauseApp(); midlet.run();
        g = Image.createImage(Display.getScreenWidth(), Display.getScreenHeight()).getGraphics();
        frames(60);
        System.out.println("id " + GameState.id);
        press(-2); press(-2); press(-5);
        System.out.println("id " + GameState.id);
        frames(200);
        System.out.println("id " + GameState.id + " state " + GameState.profile.getState());
    }
}
