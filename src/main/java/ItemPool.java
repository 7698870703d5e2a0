/**
 * Holds a fixed array of ScoreRecord objects, all created by the constructor, plus an index and a
 * limit set from outside. clear drops every record and then the array, after which getItems
 * returns null and further clear calls do nothing. activeCount is static and shared by all pools.
 */
public class ItemPool {
    private ScoreRecord[] entries;
    private int limit;
    private int index;
    public static int activeCount = 0;

    public ItemPool(int size) {
        entries = new ScoreRecord[size];
        for (int i = 0; i < entries.length; ++i) {
            entries[i] = new ScoreRecord();

        }
    }

    public ScoreRecord[] getItems() {
        return entries;
    }
    
    public int getIndex(){
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
    
    public void setLimit(int limit){
        this.limit = limit;
    }

    public void clear() {
        if (entries == null) {
            return;
        }

        for (int i = 0; i < entries.length; ++i) {
            entries[i] = null;
        }

        entries = null;
    }
}
