import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play session as the MIDlet runs it: the menu flow starts a mode, GameEngine takes the keys
 * and drives GameScreen, and the round goes on to its results and ranking (raw emulator keys:
 * down -2, fire -5; type 3 is a soft-key command).
 */
public class PlayTest {

    // The hook swings with a 2432 ms period (delaysA 1900 ms over 256 table steps), 152 ticks.
    private static final int TICK = 16;
    private static final int PERIOD = 152;
    private static final int DOWN = -2;
    private static final int FIRE = -5;
    private static final int OK_COMMAND = 15;

    private DCInfinity midlet;
    private GameScreen screen;
    private Graphics g;

    @BeforeClass
    public static void emulator() {
        Emulator.setUp();
    }

    /**
     * Starts the MIDlet, chooses the mode in the mode menu and the pick until the game shows,
     * starts it with fire and closes its intro message.
     */
    private void start(int mode) throws Exception {
        midlet = new DCInfinity();
        // The MIDlet's own start (run) with its loop paused, so that the test runs the frames.
        midlet.pauseApp();
        midlet.run();
        g = Image.createImage(Display.getScreenWidth(), Display.getScreenHeight()).getGraphics();
        play(1000);
        // The pick draws its items from the random numbers, and some (start blocks, lives, time)
        // change the round: a fixed seed makes it the same in every run.
        NumberPrinter.setSeed(2);
        press(FIRE);
        for (int row = 1; row < mode; row++) {
            press(DOWN);
        }
        for (int i = 0; i < 10 && GameState.id != GameState.GAME; i++) {
            press(FIRE);
        }
        Field field = GameState.class.getDeclaredField("engine");
        field.setAccessible(true);
        GameEngine engine = (GameEngine) field.get(ScriptPlayer.host);
        field = GameEngine.class.getDeclaredField("gameScreen");
        field.setAccessible(true);
        screen = (GameScreen) field.get(engine);
        press(FIRE);
        play(1500);
        midlet.onPointer(OK_COMMAND, 3);
        play(1500);
    }

    /** A key pressed for one frame, then released and 500 ms of frames. */
    private void press(int key) {
        midlet.onPointer(key, 0);
        play(TICK);
        midlet.onPointer(key, 1);
        play(500);
    }

    /** Runs frames for ms; answers the entry of the menu flow shown then. */
    private int play(int ms) {
        for (int t = 0; t < ms; t += TICK) {
            midlet.onKey(TICK);
            midlet.paintProgress(g);
        }
        return GameState.id;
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
        play(1500);
    }

    /**
     * Fire on the results goes on to the ranking, and fire there, once its rows have moved into
     * place (at most four moves of 2 s after a 4.5 s intro), back to the main menu.
     */
    private void leaveResultsAndRanking() {
        play(3000);
        press(FIRE);
        assertEquals(GameState.RACE, play(1000));
        play(15000);
        press(FIRE);
        assertEquals(GameState.MAIN_MENU, play(1000));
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
    public void theTimedRoundEndsWhenTheClockRunsOutAndGoesOnThroughItsResultsAndRanking() throws Exception {
        start(2);
        dropAtSwingEnd(1);
        assertTrue(GameScreen.timeLeft > 0);
        assertEquals(GameState.RESULTS, play(80000));
        assertTrue(GameScreen.timeLeft <= 0);
        leaveResultsAndRanking();
    }

    @Test
    public void aTimedRoundWithANewBestTimeEndsWhenTheClockLandsOnZero() throws Exception {
        start(2);
        GameState.timedBestTime = 1000;
        GameState.timedGames = 2;
        dropAtSwingEnd(1);
        play(80000);
        assertEquals(0, GameScreen.timeLeft);
        // Fire skips the record prompt's wait.
        press(FIRE);
        assertEquals(GameState.RESULTS, play(20000));
    }

    @Test
    public void moreThanTwoHundredLandingsWithoutAComboKeepTheHitHistoryGoing() throws Exception {
        start(1);
        for (int landing = 0; landing < 201; landing++) {
            screen.assistant.onHit(1, 1, landing % 2, 0, true);
        }
    }

    @Test
    public void thePuzzleRoundEndsWhenItsLivesAreGoneAndGoesOnThroughItsResultsAndRanking() throws Exception {
        start(3);
        assertEquals(5, screen.getLives());
        assertEquals(GameState.RESULTS, play(300000));
        assertEquals(0, screen.getLives());
        leaveResultsAndRanking();
    }
}
