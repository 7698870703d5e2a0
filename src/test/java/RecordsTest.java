import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {

    @BeforeClass
    public static void emulator() {
        Emulator.setUp();
    }

    @Test
    public void profileAndRecordsSurviveARestart() {
        RaceScreen profile = new RaceScreen();
        profile.loadRacers();
        RaceScreen.playerRacerA.posY = 9000;
        profile.scoreCapRow1 = 12000;
        GameState.classicBestScore = 9000;
        GameState.timedLastColor = 2;
        profile.save();
        GameState.classicBestScore = 0;
        GameState.timedLastColor = -1;

        // As at start: a new profile reads the saved one back, and the ranking puts the new best first.
        RaceScreen restarted = new RaceScreen();
        restarted.loadRacers();
        restarted.load();
        assertEquals(9000, RaceScreen.getLeaderScore());
        assertSame(RaceScreen.playerRacerA, restarted.row1Copy[0]);
        assertEquals(12000, restarted.scoreCapRow1);
        assertEquals(9000, GameState.classicBestScore);
        assertEquals(2, GameState.timedLastColor);
    }
}
