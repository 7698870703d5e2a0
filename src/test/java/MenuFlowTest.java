import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu flow of resource 65536 driven through DCInfinity: frames, paints and key events as the
 * canvas hands them on (raw emulator keys: down -2, fire -5; type 3 is a soft-key command).
 */
public class MenuFlowTest {

    private static final int DOWN = -2;
    private static final int FIRE = -5;

    private DCInfinity midlet;
    private Graphics g;

    @BeforeClass
    public static void emulator() {
        Emulator.setUp();
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            midlet.onKey(40);
            midlet.paintProgress(g);
        }
    }

    /** A key pressed, held while the frames run, then released. */
    private void press(int key) {
        midlet.onPointer(key, 0);
        frames(20);
        midlet.onPointer(key, 1);
        frames(40);
    }

    private void startInMainMenu() {
        midlet = new DCInfinity();
        // The MIDlet's own start (run) with its loop paused, so that the test runs the frames.
        midlet.pauseApp();
        midlet.run();
        g = Image.createImage(Display.getScreenWidth(), Display.getScreenHeight()).getGraphics();
        frames(60);
        assertEquals(GameState.MAIN_MENU, GameState.id);
    }

    @Test
    public void fireOpensTheSelectedScreenAndBackReturnsToIt() {
        startInMainMenu();
        press(DOWN);
        assertEquals(1, GameState.menu.activeMenu.getRow());
        press(FIRE);
        assertEquals(GameState.STATS, GameState.id);
        midlet.onPointer(GameState.BACK_KEY, 3);
        frames(40);
        assertEquals(GameState.MAIN_MENU, GameState.id);
        assertEquals(1, GameState.menu.activeMenu.getRow());
    }

    @Test
    public void aPauseInAGameTakesItBackToItsStartPromptOnResume() throws Exception {
        startInMainMenu();
        // Play, the first mode, then the pick until the game shows; fire starts it.
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < 10 && GameState.id != GameState.GAME; i++) {
            press(FIRE);
        }
        Field field = GameState.class.getDeclaredField("engine");
        field.setAccessible(true);
        GameEngine engine = (GameEngine) field.get(ScriptPlayer.host);
        press(FIRE);
        assertTrue(engine.state != 0);
        midlet.onLifecycle(0);
        midlet.onLifecycle(1);
        frames(1);
        assertEquals(0, engine.state);
    }

    @Test
    public void exitAsksAndQuitsOnlyOnYes() {
        startInMainMenu();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(GameState.CONFIRM, GameState.id);
        midlet.onPointer(GameState.BACK_KEY, 3);
        frames(40);
        assertEquals(GameState.MAIN_MENU, GameState.id);
        assertFalse(midlet.quitting);
        press(FIRE);
        assertEquals(GameState.CONFIRM, GameState.id);
        press(FIRE);
        assertTrue(midlet.quitting);
    }
}
