/**
 * The second argument of GameEngine.update, handed on to GameEngine.onLink; no caller reads a
 * member of it.
 */
public class Link {
}
