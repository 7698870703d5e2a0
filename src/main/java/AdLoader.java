/*
 * Builds a row of ad panels from a packed id resource and a delimited link string, and opens a
 * chosen link on a separate thread. loadLayout reads four parallel id tables, loadLinks splits and
 * completes the link list, and buildPanels keeps only entries whose link is non-null, making one
 * MenuList per kept link plus a shared pair of next and previous panels. The results live in
 * static fields shared with other code. run reads url, so url must be set before the thread
 * starts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AdLoader
        implements Runnable {
    static MenuList mainPanel;
    static MenuList[] panels;
    static int count;
    static int state;
    static int status;
    static int pending;
    public static int selectedIndex;
    static int ribbonY;
    static String url;
    static String[] adLinks;
    static Image leftIcon;
    static Image rightIcon;
    static MenuList nextPanel;
    static MenuList prevPanel;
    static int linkCount;
    private static int[][] imageIds;

    public final void run() {
        // When openUrl reports failure, status becomes -1; on success status is left as it was.
        if (!GameMidlet.openUrl(AdLoader.url)) {
            AdLoader.status = -1;
        }
    }

    /**
     * Splits config value 5 on "!.!" into one entry per segment; null marks a link to drop and
     * "nolink" marks a kept panel with no target.
     */
    private static String[] loadLinks() {
        String raw;
        String link;
        if ((raw = GameScreen.getConfigValue(5)) == null) {
            // The fallback is the string "none", not null, so buildPanels still counts it as one
            // link.
            return new String[]{"none"};
        }
        int count = 0;
        int pos = 0;
        // Counts segments before allocating: "a!.!b" gives 2, "a!.!" gives 1 because a trailing
        // delimiter leaves pos at the end, and an empty string gives 0.
        while (pos < raw.length()) {
            ++count;
            if ((pos = raw.indexOf("!.!", pos)) == -1) break;
            pos = pos + "!.!".length();
        }
        String[] links = new String[count];
        pos = 0;
        int i = 0;
        String language = GameScreen.readLevelString(379);
        while (i < count) {
            int end;
            if ((end = raw.indexOf("!.!", pos)) == -1) {
                end = raw.length();
            }
            // An empty segment, such as the first one in "!.!a", becomes "nolink".
            if (pos < end) {
                link = raw.substring(pos, end);
                if ("none".equals(link)) {
                    links[i] = null;
                } else if ("nolink".equals(link)) {
                    links[i] = "nolink";
                } else {
                    // Each query parameter is appended only when absent; the language test looks
                    // for "lng" without "=", so any occurrence suppresses it.
                    if (link.indexOf("aid=") == -1) {
                        link = link + "&aid=APP_ID";
                    }
                    if (link.indexOf("clk=") == -1) {
                        link = link + "&clk=0";
                    }
                    if (link.indexOf("car=") == -1) {
                        link = link + "&car=" + GameScreen.getConfigValue(2);
                    }
                    if (link.indexOf("lng") == -1) {
                        link = link + "&lng=" + language;
                    }
                    links[i] = link;
                }
            } else {
                links[i] = "nolink";
            }
            String override;
            // An app property "DCHOC-GMG-" plus the index replaces the parsed link unless it is
            // empty; "none" or a value equal to config value 25 turns it into null, which removes
            // that panel.
            if ((override = GameScreen.getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(i).toString())) != null) {
                if (!override.equals("")) {
                    String trimmed;
                    if ((trimmed = override.trim()).equals("none")) {
                        trimmed = null;
                    } else if (trimmed.equals(GameScreen.getConfigValue(25))) {
                        trimmed = null;
                    }
                    links[i] = trimmed;
                }
            }
            // On the last segment end is the string length, so pos passes the end but is not read
            // again.
            pos = end + "!.!".length();
            ++i;
        }
        return links;
    }

    /**
     * The resource holds one signed byte entry count, then four ints per entry, stored as
     * imageIds[column][entry]; two entries mean eight ints.
     */
    public static void loadLayout() {
        byte[] bytes = GameScreen.loadResource(196611);
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        DataInputStream dataStream = new DataInputStream(stream);
        try {
            byte entryCount = dataStream.readByte();
            AdLoader.imageIds = new int[4][entryCount];
            int j = 0;
            while (j < entryCount) {
                int k = 0;
                while (k < 4) {
                    AdLoader.imageIds[k][j] = dataStream.readInt();
                    ++k;
                }
                ++j;
            }
            dataStream.close();
            stream.close();
        } catch (IOException ex) {
        }
        GameScreen.registerItem(34, 378, null, 0);
        String[] links = AdLoader.loadLinks();
        // Column 1 supplies title text ids, 3 icon ids, 0 subtitle text ids and 2 subtitle icon
        // ids.
        AdLoader.buildPanels(AdLoader.imageIds[1], AdLoader.imageIds[3], AdLoader.imageIds[0], AdLoader.imageIds[2], links, 34, 5);
    }

    private static void buildPanels(int[] textIds, int[] iconIds, int[] subIds, int[] subIconIds, String[] links, int extraId, int extraCount) {
        int length;
        String[] texts = new String[length = textIds.length];
        Image[] icons = new Image[length];
        String[] subTexts = new String[length];
        Image[] subIcons = new Image[length];
        int i = 0;
        while (i < length) {
            texts[i] = GameScreen.readLevelString(textIds[i]);
            icons[i] = GameScreen.loadImage(iconIds[i]);
            subTexts[i] = GameScreen.readLevelString(subIds[i]);
            subIcons[i] = GameScreen.loadImage(subIconIds[i]);
            ++i;
        }
        String[] linkArray = links;
        String[] subArray = subTexts;
        String[] textArray = texts;
        AdLoader.adLinks = linkArray;
        AdLoader.linkCount = 0;
        int k = 0;
        // linkCount counts non-null links and sizes both compacted arrays below.
        while (k < linkArray.length) {
            if (linkArray[k] != null) {
                ++AdLoader.linkCount;
            }
            ++k;
        }
        AdLoader.ribbonY = 34;
        int iconsWidth = 0;
        // Arrow images are loaded only when there is more than one link, and their combined width
        // plus 10 is taken off each panel's layout width.
        if (AdLoader.linkCount > 1) {
            AdLoader.leftIcon = GameScreen.loadImage(131076);
            AdLoader.rightIcon = GameScreen.loadImage(131077);
            iconsWidth = AdLoader.leftIcon.getWidth() + AdLoader.rightIcon.getWidth() + 10;
        }
        // adLinks is replaced by a compacted array so adLinks[n] pairs with panels[n]; links {a,
        // null, b} map entries 0 and 2 to panels 0 and 1.
        AdLoader.adLinks = new String[AdLoader.linkCount];
        AdLoader.panels = new MenuList[AdLoader.linkCount];
        int panelIndex = 0;
        int j = 0;
        while (j < linkArray.length) {
            if (linkArray[j] != null) {
                AdLoader.adLinks[panelIndex] = linkArray[j];
                String text = null;
                if (textArray[j] != null) {
                    text = textArray[j];
                }
                String subText = null;
                if (subArray[j] != null) {
                    String sub = subArray[j];
                    // The subtitle gets localized string 2 appended.
                    subText = new StringBuffer().append(sub).append(GameScreen.getLocalizedString(2)).toString();
                }
                MenuList panel;
                (panel = new MenuList()).init(1, 2, 3);
                panel.setTitle(text, (Image) null, 1);
                panel.setItem(0, 1, subText, (Image[]) null, 0);
                panel.setKeyAction(34, 0);
                panel.setKeyAction(5, 1);
                panel.layout(GameScreen.getScreenWidth() - iconsWidth, GameScreen.getScreenHeight());
                AdLoader.panels[panelIndex] = panel;
                ++panelIndex;
            }
            ++j;
        }
        // Both navigation panels share one title and lay out at full screen width.
        String title = GameScreen.readLevelString(63);
        (AdLoader.nextPanel = new MenuList()).init(1, 1, 3);
        AdLoader.nextPanel.setTitle(title, (Image) null, 1);
        AdLoader.nextPanel.setItem(0, 1, GameScreen.readLevelString(65536), (Image[]) null, 0);
        AdLoader.nextPanel.setKeyAction(1, 0);
        AdLoader.nextPanel.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        (AdLoader.prevPanel = new MenuList()).init(1, 1, 3);
        AdLoader.prevPanel.setTitle(title, (Image) null, 1);
        AdLoader.prevPanel.setItem(0, 1, GameScreen.readLevelString(65537), (Image[]) null, 0);
        AdLoader.prevPanel.setKeyAction(1, 0);
        AdLoader.prevPanel.layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }
}
