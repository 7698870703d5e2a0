import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {

    @BeforeClass
    public static void emulator() {
        Emulator.setUp();
    }

    /** The MIDlet's own loading steps, GameState and the profile it reads back among them. */
    private static void start() {
        DCInfinity midlet = new DCInfinity();
        for (int i = 0; i < 7; i++) {
            midlet.onKey(16);
        }
    }

    @Test
    public void theProfileAndTheRecordsSurviveARestart() {
        start();
        RaceScreen profile = GameState.profile;
        RaceScreen.playerRacerA.posY = 9000;
        profile.scoreCapRow1 = 12000;
        GameState.classicBestScore = 9000;
        GameState.timedLastColor = 2;
        profile.save();
        GameState.classicBestScore = 0;
        GameState.timedLastColor = -1;

        start();
        assertNotSame(profile, GameState.profile);
        assertEquals(9000, RaceScreen.getLeaderScore());
        assertSame(RaceScreen.playerRacerA, GameState.profile.row1Copy[0]);
        assertEquals(12000, GameState.profile.scoreCapRow1);
        assertEquals(9000, GameState.classicBestScore);
        assertEquals(2, GameState.timedLastColor);
    }
}
