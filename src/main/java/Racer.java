/**
 * Holds a position, width, icon, text and flags, with no behaviour.
 */
public final class Racer
{

    int posX;
    int posY;
    int width;
    Sprite icon;
    String text;
    int flags;

}
