import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play session: GameEngine loads a mode, takes the keys and drives GameScreen, after the
 * MIDlet's own loading has run.
 */
public class PlayTest {

    // The hook swings with a 2432 ms period (delaysA 1900 ms over 256 table steps), 152 ticks.
    private static final int TICK = 16;
    private static final int PERIOD = 152;
    private static final int FIRE = 53;
    private static final int OK_COMMAND = 15;

    private GameEngine engine;
    private GameScreen screen;
    private Graphics g;

    @BeforeClass
    public static void load() {
        Emulator.setUp();
        DCInfinity midlet = new DCInfinity();
        // Its first seven updates run the loading steps (fonts, GameState, sprites); the eighth
        // would only start the frame timing of the MIDlet's own loop.
        for (int i = 0; i < 7; i++) {
            midlet.onKey(TICK);
        }
    }

    /** Loads a mode as the menu flow does, starts it with fire and closes its intro message. */
    private void start(int mode) throws Exception {
        GameEngine.startMode(mode);
        ImageCache.loadChunk(1, 0, 0);
        ImageCache.loadChunk(4, 0, 0);
        engine = new GameEngine(GameState.headerFont, GameState.titleFont, GameState.subtitleFont, GameState.headerFont);
        for (int phase = 0; phase < engine.getPhase(); phase++) {
            engine.load(phase);
        }
        Field field = GameEngine.class.getDeclaredField("gameScreen");
        field.setAccessible(true);
        screen = (GameScreen) field.get(engine);
        g = Image.createImage(Display.getScreenWidth(), Display.getScreenHeight()).getGraphics();
        play(TICK);
        press(FIRE);
        play(1500);
        engine.onKey(OK_COMMAND, 3);
        play(1500);
    }

    private void press(int key) {
        engine.onKey(key, 0);
        play(TICK);
        engine.onKey(key, 1);
    }

    /** Runs frames until GameEngine hands its host a result (24: the round is over), else -1. */
    private int play(int ms) {
        for (int t = 0; t < ms; t += TICK) {
            int result = engine.update(TICK, null);
            engine.render(g);
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    /** Drops the hanging block at the right (1) or left (-1) end of the swing and lets it settle. */
    private void dropAtSwingEnd(int side) {
        int best = Integer.MIN_VALUE;
        int at = 0;
        for (int i = 0; i < PERIOD; i++) {
            play(TICK);
            if (side * screen.camera.getEndX() > best) {
                best = side * screen.camera.getEndX();
                at = i;
            }
        }
        play((at + 1) * TICK);
        press(FIRE);
        play(2000);
    }

    @Test
    public void aDropOverTheTowerLandsAndOneBesideItFallsAndCostsALife() throws Exception {
        start(1);
        dropAtSwingEnd(1);
        assertEquals(1, screen.getStackSize());
        dropAtSwingEnd(1);
        assertEquals(2, screen.getStackSize());
        assertEquals(1, screen.perfectCount);
        assertEquals(3, screen.getLives());

        dropAtSwingEnd(-1);
        assertEquals(2, screen.getStackSize());
        assertEquals(2, screen.getLives());
    }

    @Test
    public void theTimedRoundEndsWhenTheClockRunsOutAndGoesOnToItsResults() throws Exception {
        start(2);
        dropAtSwingEnd(1);
        assertTrue(GameScreen.timeLeft > 0);
        assertEquals(24, play(80000));
        assertTrue(GameScreen.timeLeft <= 0);
    }

    @Test
    public void thePuzzleRoundEndsWhenItsLivesAreGoneAndGoesOnToItsResults() throws Exception {
        start(3);
        assertEquals(5, screen.getLives());
        assertEquals(24, play(300000));
        assertEquals(0, screen.getLives());
    }
}
