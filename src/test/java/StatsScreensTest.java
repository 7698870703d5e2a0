/*
 * Drives the results, ranking and item-pick screens after a one-time setup. That setup feeds a
 * fresh DCInfinity seven onKey(16) calls, then loads every chunk of image groups 0 to 4 through
 * ImageCache. Each test starts a mode with GameEngine.startMode and sets the static GameScreen and
 * GameState fields it needs directly. It then checks the values returned by update or tick and the
 * static state those calls leave behind. Because this state is static, values one test writes are
 * still there for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The results, ranking and pick screens, after the MIDlet's loading and with its images loaded. */
public class StatsScreensTest {

    @BeforeClass
    public static void load() {
        Emulator.setUp();
        DCInfinity midlet = new DCInfinity();
        for (int i = 0; i < 7; i++) {
            midlet.onKey(16);
        }
        for (int group = 0; group < 5; group++) {
            for (int step = 0; step < ImageCache.stepCount(group); step++) {
                ImageCache.loadChunk(group, step, 0);
            }
        }
    }

    @Test
    public void confirmEndsTheCountUpThenLeavesTheResults() throws Exception {
        GameEngine.startMode(1);
        GameScreen.gameMode = 1;
        GameScreen.recordStacks = new ItemPool[] {new ItemPool(10)};
        ItemPool.activeCount = 1;
        GameScreen.heightScore = 1000;
        GameScreen.coins = 5;
        GameScreen.stackSize = 8;
        StatsScreen2 results = new StatsScreen2();
        results.setup();
        // The first confirm, key 23 of type 3, ends the count-up. update then returns -1, the
        // screen stays open, and the height score has gone from 1000 to 1050.
        results.onKeyEvent(23, 3);
        assertEquals(-1, results.update(16));
        assertEquals(1050, GameScreen.heightScore);
        Field labels = StatsScreen2.class.getDeclaredField("labels");
        labels.setAccessible(true);
        // Label 10 shows the final total with a dollar sign.
        assertEquals("$1050", ((String[]) labels.get(results))[10]);
        results.onKeyEvent(23, 3);
        // A second confirm leaves the screen. update returns 39 and mode 1 is marked in modeFlags.
        assertEquals(39, results.update(16));
        assertTrue(GameState.modeFlags[1]);
    }

    @Test
    public void theRankingMovesANewBestToTheTop() {
        GameEngine.startMode(1);
        RaceScreen race = GameState.profile;
        // One past the row's best score, so the player must become the new best.
        RaceScreen.playerRacerA.posY = race.maxRowScore(race.row1) + 1;
        race.sortRowByScore(race.row1Copy);
        race.restartRace();
        // The ranking as the host shows it after a round, which slides the rows of the mode.
        GameState.setState(GameState.RACE);
        // Up to 50 host updates of 500 each, stopping as soon as the race reports done.
        for (int i = 0; i < 50 && !race.raceDone; i++) {
            ScriptPlayer.host.update(500);
        }
        assertSame(RaceScreen.playerRacerA, race.row1[0]);
        // The player's ticks equal the first target x, so its row has slid fully into the top
        // slot.
        assertEquals(race.targetX[0], RaceScreen.playerRacerA.ticks);
        race.handleKey(5, 3);
        assertEquals(43, race.tick(16, race.row1, race.row1Copy, -1));
    }

    @Test
    public void aConfirmedPickChoosesAnItemOfTheMode() throws Exception {
        GameEngine.startMode(2);
        GameScene scene = new GameScene();
        // This seed draws one item on a weight boundary.
        NumberPrinter.setSeed(26);
        // Enters each phase below getType in order, which fills itemChoices.
        for (int phase = 0; phase < scene.getType(); phase++) {
            scene.enterState(phase);
        }
        Field field = GameScene.class.getDeclaredField("itemChoices");
        field.setAccessible(true);
        for (int item : (int[]) field.get(scene)) {
            // Every choice for mode 2 lies in 20..31.
            assertTrue(item >= 20 && item <= 31);
        }
        scene.reset();
        int result = 0;
        // One hundred updates of 50 before any key.
        for (int i = 0; i < 100; i++) {
            scene.update(50);
        }
        // Two rounds, each sending key 53 with types 0 then 1 and then updating up to 100 times
        // until update returns 2.
        for (int press = 0; press < 2; press++) {
            scene.handleKey(53, 0);
            scene.handleKey(53, 1);
            for (int i = 0; i < 100 && result != 2; i++) {
                result = scene.update(50);
            }
        }
        assertEquals(2, result);
        assertTrue(GameScene.selection >= 20 && GameScene.selection <= 31);
    }
}
