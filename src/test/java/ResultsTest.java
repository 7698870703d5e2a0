import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResultsTest {

    @BeforeClass
    public static void emulator() {
        Emulator.setUp();
        GameEngine.mode = 1;
        GameScreen.gameMode = 1;
    }

    @Test
    public void confirmEndsTheCountUpThenLeavesTheResults() throws Exception {
        GameState.font = GameState.smallFont = new BitmapFont(null, null, Font.getDefaultFont(), 0, -1);
        GameScreen.recordStacks = new ItemPool[] {new ItemPool(10)};
        ItemPool.activeCount = 1;
        GameScreen.heightScore = 1000;
        GameScreen.coins = 5;
        GameScreen.stackSize = 8;
        StatsScreen2 results = new StatsScreen2();
        results.setup();
        results.onKeyEvent(23, 3);
        assertEquals(-1, results.update(16));
        assertEquals(1050, GameScreen.heightScore);
        results.onKeyEvent(23, 3);
        assertEquals(39, results.update(16));
        assertTrue(GameState.modeFlags[1]);
    }

    @Test
    public void rankingMovesANewBestToTheTop() {
        RaceScreen race = new RaceScreen();
        race.loadRacers();
        RaceScreen.playerRacerA.posY = 9000;
        race.sortRowByScore(race.row1Copy);
        race.restartRace();
        for (int i = 0; i < 50 && !race.raceDone; i++) {
            race.tick(500, race.row1, race.row1Copy, -1);
        }
        assertSame(RaceScreen.playerRacerA, race.row1[0]);
        race.handleKey(5, 3);
        assertEquals(43, race.tick(16, race.row1, race.row1Copy, -1));
    }
}
