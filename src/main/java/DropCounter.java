/**
 * Counts the run of imperfect drops on the tower since the last reset, written from GameScreen's
 * calls: registerMiss grows the run, reset ends it, the blocks from getStartIndex up are
 * highlighted while it runs, and takeBonus hands the run's points to the score once.
 */
public class DropCounter {
    private int count;
    private int startIndex;
    private int bonus;
    private int level;

    public void init() {
        level = 0;
        reset();
    }

    public void reset() {
        count = 0;
        startIndex = -1;
        bonus = 0;
    }

    public void registerMiss() {
        if (count == 0) {
            startIndex = GameScreen.stackSize;
        }
        count++;
        bonus += count;
        if (count > level) {
            level = count;
        }
    }

    public int takeBonus() {
        int taken = bonus;
        bonus = 0;
        return taken;
    }

    public int getLevel() {
        return level;
    }

    public boolean isActive() {
        return count > 0;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
