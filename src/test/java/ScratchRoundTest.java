import org.junit.Test;
import static org.junit.Assert.*;
public class ScratchRoundTest {
    @Test
    public void round() throws Exception {
        Emulator.setUp();
        DCInfinity midlet = new DCInfinity();
        for (int i = 0; i < 7; i++) midlet.onKey(16);
        GameEngine.startMode(1);
        ImageCache.loadChunk(4, 0, 0);
        GameScreen.gameMode = 1;
        GameScreen screen = new GameScreen();
        screen.startLevel(1, 1, 0);
        GameState.quitRequested = true;
        System.out.println("tick=" + screen.tick(16, 1));
        System.out.println("games=" + GameState.classicGames + " last=" + GameState.classicLastScore + " best=" + GameState.classicBestScore + " leader=" + RaceScreen.getLeaderScore() + " start=" + GameState.profile.getBonusPoints());
    }
}
