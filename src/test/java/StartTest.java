import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * DCInfinity started as the emulator starts a MIDlet: constructed, then startApp, after which
 * GameMidlet's frame loop runs on the emulator's event thread.
 */
public class StartTest {

    @Test
    public void theFrameLoopRunsTheLoadingStepsToTheEnd() throws Exception {
        Emulator.setUp();
        DCInfinity midlet = new DCInfinity();
        Field loaded = DCInfinity.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        midlet.startApp();
        try {
            for (int i = 0; i < 500 && !loaded.getBoolean(midlet); i++) {
                Thread.sleep(10);
            }
            assertTrue(loaded.getBoolean(midlet));
            assertTrue(GameState.menu != null);
        } finally {
            midlet.destroyApp(true);
            Thread.sleep(100);
        }
    }
}
