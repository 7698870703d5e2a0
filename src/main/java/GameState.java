/**
 * The app-wide holder (fonts, profile and records, flags, counters) and the host of the menu flow:
 * it creates and switches the game's screens when the menu flow selects them.
 */
public class GameState {

    public GameState(DCInfinity midlet, BitmapFont header, BitmapFont title, BitmapFont subtitle, BitmapFont body, BitmapFont main, BitmapFont footer) {
    }
}
