/*
 * Builds the dialogs for a paged list screen. setupList resolves text and images for each menu
 * entry, keeps only the entries whose label is non-null, and builds one Dialog per kept entry,
 * plus two soft-key dialogs. When there is more than one item, it narrows every item dialog to
 * leave room for two arrow icons. All results live in static fields, so a later setupList call
 * replaces the previous list. run separately opens the render state for title and marks failure in
 * state.
 */
import javax.microedition.lcdui.Image;

public final class ListSetup implements Runnable {
    static int[][] infos;

    /**
     * A failed open sets state to -1, and nothing else here resets it.
     */
    public final void run() {
        if (!RenderState.open(title)) {
            state = -1;
        }
    }
    static Dialog[] menus;
    static String[] labels;
    static int itemCount;
    static Dialog menu;
    static int rowHeight;
    static int selectedIndex;
    static int maxItems;
    static String title;
    public static int mode;
    static int state;
    static int pageIndex;
    static Dialog leftSoftKey;
    static Dialog rightSoftKey;
    static Image leftIcon;
    static Image rightIcon;

    /**
     * All four id arrays are indexed up to menuTexts.length, and the labels loop indexes texts by
     * label position, so labels must be no longer than menuTexts.
     */
    public static void setupList(int[] menuTexts, int[] iconIds, int[] mapIds, int[] renderIds, String[] labels, int recordId, int max) {
        int menuCount = menuTexts.length;
        String[] texts = new String[menuCount];
        Image[] images = new Image[menuCount];
        String[] texts2 = new String[menuCount];
        Image[] images2 = new Image[menuCount];
        for (int menuIndex = 0; menuIndex < menuCount; ++menuIndex) {
            texts[menuIndex] = DeviceInfo.getText(menuTexts[menuIndex]);
            images[menuIndex] = DeviceInfo.getImage(iconIds[menuIndex]);
            texts2[menuIndex] = DeviceInfo.getText(mapIds[menuIndex]);
            images2[menuIndex] = DeviceInfo.getImage(renderIds[menuIndex]);
        }
        ListSetup.labels = labels;
        itemCount = 0;
        int labelCount = labels.length;
        // Null labels are skipped, so itemCount counts only the entries that will appear.
        for (int i = 0; i < labelCount; ++i) {
            if (labels[i] != null) {
                ++itemCount;
            }
        }

        ListSetup.rowHeight = 34;
        int iconWidthSum = 0;
        // With a single item no arrows are shown, so the dialogs keep the full screen width.
        if (itemCount > 1) {
            leftIcon = DeviceInfo.getImage(0x10001);
            rightIcon = DeviceInfo.getImage(0x10002);
            iconWidthSum = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        // The static field is replaced by a compacted array, while the loop below still reads the
        // parameter: labels {"a", null, "b"} gives a static labels of {"a", "b"}, menus[0] built
        // from entry 0 and menus[1] built from entry 2.
        ListSetup.labels = new String[itemCount];
        menus = new Dialog[itemCount];
        int labelIndex = 0;
        for (int menuIndex = 0; menuIndex < labelCount; ++menuIndex) {
            if (labels[menuIndex] == null) {
                continue;
            }
            ListSetup.labels[labelIndex] = labels[menuIndex];
            String line0 = null;
            if (texts[menuIndex] != null) {
                line0 = texts[menuIndex];
            }
            String line2 = null;
            if (texts2[menuIndex] != null) {
                String text = texts2[menuIndex];
                // The second line is the mapped text with DeviceInfo suffix 2 appended, and it
                // stays null when that text is missing.
                line2 = new StringBuffer().append(text).append(DeviceInfo.getSuffix(2)).toString();
            }
            Dialog item;
            (item = new Dialog()).setLayout(1, 2, 3);
            item.setTitle(line0, (Image)null, 1);
            item.addText(0, 1, line2, (Image[])null, 0);
            item.setOption(rowHeight, 0);
            item.setOption(5, 1);
            // Example: with two 12-pixel icons on a 240-pixel screen, each item is 240 - (12 + 12
            // + 10) = 206 wide.
            item.setSize(DeviceInfo.getWidth() - iconWidthSum, DeviceInfo.getHeight());
            menus[labelIndex] = item;
            ++labelIndex;
        }
        // Both soft-key dialogs use this same title text and differ only in their body text.
        String RIGHT = DeviceInfo.getText(63);
        (rightSoftKey = new Dialog()).setLayout(1, 1, 3);
        rightSoftKey.setTitle(RIGHT, (Image)null, 1);
        rightSoftKey.addText(0, 1, DeviceInfo.getText(65669), (Image[])null, 0);
        rightSoftKey.setOption(1, 0);
        rightSoftKey.setSize(DeviceInfo.getWidth(), DeviceInfo.getHeight());
        (leftSoftKey = new Dialog()).setLayout(1, 1, 3);
        leftSoftKey.setTitle(RIGHT, (Image)null, 1);
        leftSoftKey.addText(0, 1, DeviceInfo.getText(65670), (Image[])null, 0);
        leftSoftKey.setOption(1, 0);
        leftSoftKey.setSize(DeviceInfo.getWidth(), DeviceInfo.getHeight());
    }

    public ListSetup() {
    }

}
