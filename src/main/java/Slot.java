/**
 * Holds a grid position, depth, icon, label and cost; there is no behavior.
 */
public final class Slot {

    int col, row;
    int depth;
    Sprite icon;
    String label;
    int cost;

}
