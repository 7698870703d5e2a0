/*
 * Declares what a ListMenu can ask of a list of indexed items: size and place per index, state
 * checks, reordering by move, swap and shift, clearing and refreshing, binding items to menu pages
 * and drawing them. Most methods take an item index as their first argument. The bind and page
 * methods also take the target ListMenu on each call, so one list can fill any menu it is handed.
 * No behaviour is defined here; all of it comes from the implementing class.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ItemList {

    int getItemWidth(int index, int columns);
    void setItemPage(int startIndex, int numItems, ListMenu menu);
    boolean isItemActive(int index);
    void setItemValue(int value, int index);
    void drawItem(int index, Graphics g);
    void drawItemWithPage(int index, Graphics g, ListMenu menu);
    void setItemRange(int start, int length, int maxIndex);
    String formatItemValue(int value, int increment, int index);
    boolean isItemLocked(int index, int rowOrigin);
    int getItemRow(int index);
    int getItemColumn(int index);
    int getItemIcon(int index);
    void setItemSelected(int index, boolean selected);
    void moveItem(int index, int newIndex);
    void swapItems(int index, int otherIndex);
    void resizeItem(int width, int height);
    void shiftItem(int startIndex, int endIndex);
    boolean isItemVisible(int index);
    void clearItems();
    void refreshItems();
    /**
     * The page to bind is passed in as currentPage rather than read from the menu.
     */
    void bindItemPage(int startIndex, ListMenu menu, int currentPage);
    boolean isItemFocused(int index);
    void layoutItemPage(int x, ListMenu menu, int scrollY, int margin, int currentIndex);
    void bindItemSprite(int value, ListMenu menu, String str, SpritePlayer sp, int offset);
    void bindItemImage(int value, ListMenu menu, String str, Image img, int itemOffset);
    void bindItemGrid(int value, ListMenu menu, int itemOffset, int heightOverride);
    /**
     * The fuller bind variants carry extra content for one item: sprites, image arrays, label
     * arrays and width or height overrides next to the value and text.
     */
    void bindItemFull(int itemOffset, ListMenu menu, int widthOverride, int value, String str, SpritePlayer sp, Image[] img, int heightOverride);
    void bindItemDetailed(int typeOfItem, ListMenu menu, int showLock, String info, SpritePlayer sp, Image[] img, String[] labels, SpritePlayer icon, Image[] extra, int valueHint);
    void bindItemTable(int columns, ListMenu menu, int page);
    void bindItem(int index, ListMenu menu);
    void drawItems(Graphics g, int x, int y, int margin);
}
