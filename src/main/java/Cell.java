/**
 * Holds a rectangle's position and size, plus a selection index starting at -1.
 */
public final class Cell {
	int x;
	int y;
	int width;
	int height;
	int selected = -1;
}
