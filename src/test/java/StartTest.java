/*
 * Starts DCInfinity as the emulator does and polls, with short sleeps, for the frame loop on the
 * event thread to make progress. The first test reads the private loaded flag by reflection and
 * waits up to 500 polls of 10 ms. The second test pauses and resumes from inside the third frame
 * callback, then counts the frames that follow. Each test calls destroyApp in finally and sleeps
 * so the loop thread stops before the next test starts.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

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

    @Test
    public void aPauseAndResumeWithinOneFrameKeepTheFramesComing() throws Exception {
        Emulator.setUp();
        final AtomicInteger framesAfterResume = new AtomicInteger(-1);
        // The emulator's pause and resume, both arriving while the third frame runs.
        DCInfinity midlet = new DCInfinity() {
            // Counts calls of onKey, which the frame loop makes once per frame.
            private int frames;

            public void onKey(int delta) {
                super.onKey(delta);
                if (++frames == 3) {
                    pauseApp();
                    startApp();
                }
                if (frames >= 3) {
                    // The counter starts at -1 and reaches 0 on the pausing frame itself, so it
                    // only gets to 1 once a frame has run after the resume.
                    framesAfterResume.incrementAndGet();
                }
            }
        };
        midlet.startApp();
        try {
            for (int i = 0; i < 200 && framesAfterResume.get() < 1; i++) {
                Thread.sleep(10);
            }
            assertTrue(framesAfterResume.get() >= 1);
        } finally {
            midlet.destroyApp(true);
            Thread.sleep(100);
        }
    }
}
