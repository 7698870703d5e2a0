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
        GameEngine engine = new GameEngine(GameState.headerFont, GameState.titleFont, GameState.subtitleFont, GameState.headerFont);
        for (int phase = 0; phase < engine.getPhase(); phase++) engine.load(phase);
        engine.onKey(53, 0); engine.update(16, null); engine.onKey(53, 1);
        for (int i = 0; i < 100; i++) engine.update(16, null);
        engine.onKey(15, 3);
        for (int i = 0; i < 100; i++) engine.update(16, null);
        System.out.println("state " + engine.state);
        GameState.quitRequested = true;
        for (int i = 0; i < 100 && GameEngine.pendingState != 4; i++) engine.update(16, null);
        System.out.println("games=" + GameState.classicGames + " last=" + GameState.classicLastScore + " best=" + GameState.classicBestScore + " leader=" + RaceScreen.getLeaderScore() + " start=" + GameState.profile.getBonusPoints()+" rec="+Display.readRecord("profile"));
    }
}
