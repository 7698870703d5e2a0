import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The records of a finished round and the profile, saved in the record store and read back. */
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
    public void aFinishedRoundUpdatesTheRecordsAndSavesThem() throws Exception {
        start();
        GameEngine.startMode(1);
        ImageCache.loadChunk(4, 0, 0);
        GameEngine engine = new GameEngine(GameState.headerFont, GameState.titleFont, GameState.subtitleFont, GameState.headerFont);
        for (int phase = 0; phase < engine.getPhase(); phase++) {
            engine.load(phase);
        }
        Field field = GameEngine.class.getDeclaredField("gameScreen");
        field.setAccessible(true);
        int games = GameState.classicGames;
        // A score above the best saved so far (by an earlier run of the game) and above the goal.
        int coins = GameState.profile.scoreCapRow1 / 10 + 1;
        GameScreen.coins = coins;
        GameState.quitRequested = true;
        int others = othersScore();
        NumberPrinter.setSeed(1);
        assertEquals(0, ((GameScreen) field.get(engine)).tick(16, 1));
        // The other racers move up towards the new goal after the round.
        assertTrue(othersScore() > others);

        int score = GameState.classicLastScore;
        assertEquals(games + 1, GameState.classicGames);
        assertEquals(GameScreen.heightScore + coins * 10, score);
        assertEquals(score, GameState.classicBestScore);
        assertEquals(score, RaceScreen.getLeaderScore());
        assertEquals(score, GameState.profile.getBonusPoints());
        GameState.classicGames = games;
        GameState.profile.load();
        assertEquals(games + 1, GameState.classicGames);
    }

    private static int othersScore() {
        int sum = -RaceScreen.getLeaderScore();
        for (int i = 0; i < GameState.profile.row1.length; i++) {
            sum += GameState.profile.row1[i].posY;
        }
        return sum;
    }

    @Test
    public void theProfileAndTheRecordsSurviveARestart() {
        start();
        RaceScreen profile = GameState.profile;
        RaceScreen.playerRacerA.posY = 99000;
        profile.scoreCapRow1 = 102000;
        GameState.classicBestScore = 99000;
        GameState.timedLastColor = 2;
        profile.save();
        GameState.classicBestScore = 0;
        GameState.timedLastColor = -1;

        start();
        assertNotSame(profile, GameState.profile);
        assertEquals(99000, RaceScreen.getLeaderScore());
        assertSame(RaceScreen.playerRacerA, GameState.profile.row1Copy[0]);
        assertEquals(102000, GameState.profile.scoreCapRow1);
        assertEquals(99000, GameState.classicBestScore);
        assertEquals(2, GameState.timedLastColor);
    }
}
