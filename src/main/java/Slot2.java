/**
 * Holds a position, level, sprite, label and tick count, with no behaviour.
 */
public class Slot2 {

    int posX;
    int posY;

    int level;

    SpritePlayer sprite;

    String label;

    int ticks;

}
