/*
 * Lays out and runs a summary screen that shows the saved block sets as scrollable columns of
 * stacked sprites inside a clipped track, with mode-specific statistics under it. layout reads the
 * saved sets and game counters, loads sprites, derives cell sizes and scroll ranges, and
 * buildLabels fills the text table that paint and drawBars read. handleKey and handlePointer only
 * record input into keyState, pendingKey and the drag and fling fields. tick takes an elapsed
 * time, advances the timers, counts progress and score up in mode 1, applies key, drag and fling
 * scrolling, and returns a leave code once a finished screen sees a select key. layout must run
 * before paint or tick, since labels and headerWidget exist only after it.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollScreen {
    /**
     * Bit set of held directions and fire: handleKey ORs in 1, 2, 4, 8 or 16 on press and clears
     * them on release, while handlePointer overwrites it with a single arrow bit.
     */
    private int keyState;
    /**
     * Raw key code from the last type 3 key event, or -1 when none is waiting; tick compares it
     * against 7, 13 and 23, and resetInput clears it.
     */
    private int pendingKey = -1;
    /**
     * Milliseconds gathered since tick last ran its key and scroll logic; while it stays below 16,
     * tick returns 0 at once.
     */
    private int frameTimer;
    /**
     * Column width and row height in pixels; these starting values are replaced in layout from the
     * marker sprite bounds.
     */
    private int cellSize = 15;
    private int rowHeight = 15;
    /**
     * Computed here from the starting cellSize, so layout recomputes it as cellSize / 2 after
     * cellSize changes.
     */
    private int iconInset = cellSize / 3;
    /**
     * The track is the clipped view the columns are drawn in: from 5 * (height >> 5) + 4 down to
     * 3/5 of the height, e.g. 54 to 192 on a 320-pixel screen, and one fifth of the width in from
     * each side, e.g. 48 to 192 on a 240-pixel screen.
     */
    private final int trackBottom = GameScreen.getScreenHeight() * 3 / 5;
    private final int trackTop = 5 * (GameScreen.getScreenHeight() >> 5) + 4;
    private final int trackLeft = GameScreen.getScreenWidth() / 5;
    private final int trackRight = GameScreen.getScreenWidth() - trackLeft;
    /**
     * arrowMargin is 1/32 of the height and padding 1/16 of the width; both feed the scroll limits
     * in layout and the first column's offset in paint.
     */
    private final int arrowMargin = GameScreen.getScreenHeight() >> 5;
    private final int padding = GameScreen.getScreenWidth() >> 4;
    /**
     * Largest entry count among the saved block sets; layout uses it as the row count and drawBars
     * as the divisor for the bar widths.
     */
    private int maxRows;
    private int slotSpacing;
    /**
     * Elapsed time in fixed point with 8 fraction bits, turned into one scroll step per 21 ms in
     * tick.
     */
    private int scrollAccum;
    /**
     * Current arrow-driven direction: hScrollDir 1 raises and 2 lowers hScrollPos, vScrollDir 3
     * raises and 4 lowers vScrollPos, and 0 stops; paint shows the matching arrow in frame 1 while
     * it is active.
     */
    private int vScrollDir = 0;
    private int hScrollDir = 0;
    private int contentHeight;
    private int contentWidth;
    private int viewWidth;
    private int viewHeight;
    /**
     * hScrollPos is added to the stack baseline y, so it moves the columns up and down, and
     * vScrollPos is added to the column x, so it moves them sideways; tick keeps each within 0 and
     * its max.
     */
    private int vScrollPos;
    private int hScrollPos;
    private int vScrollMax;
    private int hScrollMax;
    /**
     * Set in layout when a scroll max exceeds its margin; the arrow sprites are loaded only then,
     * so paint and handlePointer touch them only while the matching flag is true.
     */
    private boolean hScrollable;
    private boolean vScrollable;
    /**
     * Sprites fetched from ImageCache in layout; which of them get loaded depends on the game
     * mode, and the others stay null.
     */
    private Sprite markerSprite;
    private Sprite bonusSprite;
    private Sprite tokenSprite;
    private Sprite leftIcon;
    private Sprite centerIcon;
    private Sprite rightIcon;
    private Sprite wideSprite;
    private Sprite hitSprite;
    private Sprite tallSprite;
    private Sprite splitSprite;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite upArrow;
    private Sprite downArrow;
    private Sprite trackSprite;
    private Sprite slotSprite;
    private Sprite rowStartSprite;
    private Sprite rowEndSprite;
    private Sprite separatorSprite;
    private Sprite dropIcon;
    private Sprite lowerIcon;
    private Sprite upperIcon;
    private Sprite bottomIcon;
    /**
     * True when there were no saved instances at layout time; paint then shows only a message
     * instead of the track.
     */
    private boolean isEmpty;
    private static String title;
    /**
     * Smallest pixel width a nonzero bar segment may take in drawBars, four digit widths of the
     * small font.
     */
    private int minBarWidth;
    private String scrollLabel = null;
    private TextLine2 headerWidget;
    /**
     * Turned on once by drawBars when there is too little room below the bars; tick then slides
     * textScrollOffset 1 pixel per 100 ms, and drawBars clips the text to textScrollLimit pixels.
     */
    private boolean textScrolling;
    private int textScrollOffset;
    private int textScrollLimit;
    private int textScrollTimer;
    /**
     * blinkTimer and flashTimer each cycle from 0 to 700 ms in tick.
     */
    private int blinkTimer;
    private int digitSpacing;
    private int bottomBarHeight;
    /**
     * Text table whose size and meaning depend on the mode; buildLabels fills it and tick rewrites
     * labels[8] and labels[10] during the count-up.
     */
    private String[] labels;
    /**
     * progress counts up to TowerGame.maxProgress in mode 1; startTime delays the count by 2000 ms
     * and accumulatedTime holds the leftover milliseconds below one 50 ms step.
     */
    private int progress;
    private long startTime;
    private int accumulatedTime;
    /**
     * Reset every 900 ms only while progress is below its max, so once the count is done it grows
     * past 400 and labels[9] stays shown.
     */
    private int pulseTimer;
    int flashTimer;
    /**
     * pressX/pressY is where the current drag began, lastX/lastY the previous pointer sample and
     * dragStartTime the time of the press; fling speed is measured from these.
     */
    private int pressX;
    private int pressY;
    private int lastX;
    private int lastY;
    private long dragStartTime;
    /**
     * flingX/flingY are per-step speeds that tick decays to zero; dragX/dragY are one-shot deltas
     * that tick applies once and zeroes. The Y fields carry horizontal pointer motion into
     * vScrollPos and the X fields vertical motion into hScrollPos.
     */
    private int flingY;
    private int flingX;
    private int dragY;
    private int dragX;
    /**
     * Indexed by digit value, so drawDigits draws digits[n % 10].
     */
    private static String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Set in tick once the mode 1 count-up has reached its end or been skipped; while it is false
     * tick does not react to the leave keys.
     */
    boolean finished;

    /**
     * Only zeroes the pointer state; layout still has to run before paint, which needs
     * headerWidget and labels.
     */
    public ScrollScreen() {
        int unusedWidth = GameScreen.getScreenWidth();
        int unusedHeight = GameScreen.getScreenHeight();
        this.pressX = 0;
        this.pressY = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.dragStartTime = 0L;
        this.flingY = 0;
        this.flingX = 0;
        this.dragY = 0;
        this.dragX = 0;
    }

    /**
     * Draws in layers: background, dialog frame and header, then either the empty message or the
     * clipped track with its block columns, bottom bar and scroll arrows, and finally the
     * mode-specific summary text below.
     */
    public final void paint(Graphics g) {
        g.setColor(1220047);
        g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        MenuList.drawDialogFrame(g, 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        this.headerWidget.paint(g);
        // Mode 3 never draws the track or the empty message; it reaches only the summary text at
        // the end.
        if (this.isEmpty && TowerGame.gameMode != 3) {
            g.setColor(65535);
            if (TowerGame.gameMode != 3) {
                if (GameScreen2.font.stringWidth(this.labels[0]) > 4 * GameScreen.getScreenWidth() / 5) {
                    // wrap the message into lines that fit the screen
                    String s1 = this.labels[0];
                    // Splits labels[0] into lines at most 4/5 of the screen wide. The line count
                    // is the text width over that width plus one, and j1 estimates how many
                    // characters fit from the width of "0". Each line ends at the first space at
                    // or after j1 - 1 characters past its start, or at j1 - 1 characters if there
                    // is none, capped at the string length; the next line starts after that space.
                    // E.g. a 192-pixel limit and a 6-pixel digit give j1 = 32, so each line breaks
                    // at the first space from its 32nd character on.
                    BitmapFont font = GameScreen2.font;
                    int i1 = 4 * GameScreen.getScreenWidth() / 5;
                    String s = s1;
                    String[] astring1 = new String[font.stringWidth(s) / i1 + 1];
                    int j1 = i1 / font.stringWidth("0");
                    int l = -1;
                    for (int i = 0; i < astring1.length; i++) {
                        int k1 = Math.min(l + 1, s.length());
                        if (l >= 0 && l < s.length() && s.charAt(l) != ' ') k1 = l;
                        l = Math.min(Math.max(k1 + j1 - 1, s.indexOf(" ", k1 + j1 - 1)), s.toCharArray().length);
                        astring1[i] = s.substring(k1, l);
                    }
                    String[] astring = astring1;
                    for (int i = 0; i < astring.length; i++) {
                        // Lines are stacked down from trackBottom - trackTop one font line apart;
                        // anchor 17 centres each line horizontally on x with y as its top.
                        GameScreen2.font.drawString(g, astring[i], GameScreen.getScreenWidth() >> 1, this.trackBottom - this.trackTop + i * GameScreen2.font.lineHeight(), 17);
                    }
                } else {
                    GameScreen2.font.drawString(g, this.labels[0], GameScreen.getScreenWidth() >> 1, this.trackBottom - this.trackTop, 17);
                }
            }
        } else if (TowerGame.gameMode != 3) {
            // A two-pixel frame drawn as two nested rectangles, 1 and 2 pixels outside the track.
            g.setColor(307390);
            for (int j2 = 1; j2 < 3; j2++) {
                g.drawRect(this.trackLeft - j2, this.trackTop - j2, this.trackRight - this.trackLeft - 1 + (j2 << 1), this.trackBottom - this.trackTop - 1 + (j2 << 1));
            }
            // The track background sprite is drawn with the clip cut down to the track.
            g.clipRect(this.trackLeft, this.trackTop, this.trackRight - this.trackLeft, this.trackBottom - this.trackTop);
            this.trackSprite.render(g, this.trackLeft, this.trackTop);
            g.clipRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            for (int i3 = 1; i3 < 3; i3++) {
                g.drawRect(this.trackLeft - i3, this.trackTop - i3, this.trackRight - this.trackLeft - 1 + (i3 << 1), this.trackBottom - this.trackTop - 1 + (i3 << 1));
            }
            // l3 starts at the x that centres one cell, moved by vScrollPos; j5 is the baseline
            // just above the bottom bar, moved by hScrollPos, and each stack grows upward from it.
            int l3 = (GameScreen.getScreenWidth() - this.cellSize >> 1) + this.vScrollPos;
            int j5 = this.trackBottom + this.hScrollPos - 4 - this.bottomBarHeight;
            int i7 = l3;
            Graphics g1 = g;
            ScrollScreen scrollScreen1 = this;
            // i2 becomes the largest scaled x among the first maxRows block states: each posY is
            // scaled by 15/256, added to the screen centre, then scaled by cellSize/140. Every
            // entry x below is drawn relative to it by subtracting it.
            int i = (GameScreen.getScreenWidth() >> 1) + (15 * TowerGame.blockStates[0].posY >> 8);
            int k5 = 0;
            int i2 = i * scrollScreen1.cellSize / 140;
            for (int j3 = 1; j3 < scrollScreen1.maxRows && TowerGame.blockStates[j3] != null; j3++) {
                i = (GameScreen.getScreenWidth() >> 1) + (15 * TowerGame.blockStates[j3].posY >> 8);
                if (i2 < i * scrollScreen1.cellSize / 140) {
                    i2 = i * scrollScreen1.cellSize / 140;
                }
            }
            // Everything in the columns is clipped to the track minus a 2-pixel border and the
            // bottom bar.
            g1.setClip(scrollScreen1.trackLeft + 2, scrollScreen1.trackTop + 2, scrollScreen1.viewWidth - 4, scrollScreen1.viewHeight - 4 - scrollScreen1.bottomBarHeight);
            // With several columns, l3 is shifted left by one cell, the padding, one pixel and
            // vScrollMax. Since layout starts vScrollPos at vScrollMax, the first column then
            // begins at the centring x minus cellSize + padding + 1, and lowering vScrollPos moves
            // every column left.
            if (ItemPool.instanceCount <= 1) {
                l3 = i7;
            } else {
                l3 = i7 - (scrollScreen1.cellSize + scrollScreen1.padding + 1) - scrollScreen1.vScrollMax;
            }
            // One column per saved instance, left to right; l3 advances by slotSpacing + cellSize
            // after each.
            for (int i1 = 0; i1 < ItemPool.instanceCount; i1++) {
                // j6 is the y of the lowest entry: the baseline minus one row and two arrow
                // margins, plus one; it moves up by rowHeight per entry.
                int j6 = j5 - (scrollScreen1.rowHeight + 2 * scrollScreen1.arrowMargin - 1);
                if (scrollScreen1.overlaps(l3, j6 + (scrollScreen1.rowHeight >> 1), scrollScreen1.slotSprite.getFrameOffsetX(0), scrollScreen1.slotSprite.getFrameOffsetY(0))) {
                    scrollScreen1.slotSprite.render(g1, l3, j6 + (scrollScreen1.rowHeight >> 1));
                }
                // Mode 2 puts each column's percentage under its slot.
                if (TowerGame.gameMode == 2 && scrollScreen1.overlaps(l3 + scrollScreen1.cellSize / 2, j6 + scrollScreen1.rowHeight, GameScreen2.font.stringWidth(TowerGame.savedBlockSets[i1].getPercent() + "%"), GameScreen2.font.lineHeight())) {
                    GameScreen2.font.drawString(g1, TowerGame.savedBlockSets[i1].getPercent() + "%", l3 + scrollScreen1.cellSize / 2, j6 + scrollScreen1.rowHeight, 17);
                }
                // Entries are drawn bottom to top until the set's size or the first null entry.
                for (int l4 = 0; l4 < TowerGame.savedBlockSets[i1].getSize() && TowerGame.savedBlockSets[i1].getEntries()[l4] != null; l4++) {
                    int j4;
                    // k4 is the entry offset scaled by 15/256 around the screen centre; when the
                    // set reports 100 percent every entry uses entry 0's offset, so the stack is
                    // drawn in a straight line.
                    int k4 = (GameScreen.getScreenWidth() >> 1) + (15 * TowerGame.savedBlockSets[i1].getEntries()[l4].offset >> 8);
                    if (TowerGame.savedBlockSets[i1].getPercent() == 100) {
                        k4 = (GameScreen.getScreenWidth() >> 1) + (15 * TowerGame.savedBlockSets[i1].getEntries()[0].offset >> 8);
                    }
                    // Mode 1 draws every entry with the block sprites, and mode 2 all but the top
                    // entry unless maxRows is 1. In the remaining case the entry is drawn with the
                    // left, centre or right icon, raised by rowHeight minus a third of the centre
                    // icon's height.
                    if (TowerGame.gameMode == 1 || TowerGame.gameMode == 2 && (l4 < TowerGame.savedBlockSets[i1].getSize() - 1 || scrollScreen1.maxRows == 1)) {
                        if (TowerGame.savedBlockSets[i1].getEntries()[l4].type == 0) {
                            // A type 0 entry directly above a type 3 entry is drawn one pixel
                            // higher.
                            if (l4 > 0 && TowerGame.savedBlockSets[i1].getEntries()[l4 - 1].type == 3) {
                                j6--;
                            }
                            // Entry x is l3 - i2 + 2 * j4, where j4 scales k4 by (cellSize -
                            // iconInset)/140; e.g. cellSize 16, iconInset 8 and k4 = 140 give j4 =
                            // 8, placing the entry 16 pixels right of l3 - i2.
                            j4 = k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140;
                            if (scrollScreen1.overlaps(l3 - i2 + 2 * j4, j6, scrollScreen1.hitSprite.getFrameOffsetX(0), scrollScreen1.hitSprite.getFrameOffsetY(0))) {
                                // kind picks the sprite: 0 tokenSprite, 1 bonusSprite, 2
                                // markerSprite; 3 and any other value draw nothing and only set
                                // the colour.
                                switch (TowerGame.savedBlockSets[i1].getEntries()[l4].kind) {
                                    case 0:
                                        scrollScreen1.tokenSprite.drawFrame(l3 - i2 + 2 * j4, j6);
                                        break;

                                    case 1:
                                        scrollScreen1.bonusSprite.drawFrame(l3 - i2 + 2 * j4, j6);
                                        break;

                                    case 2:
                                        scrollScreen1.markerSprite.drawFrame(l3 - i2 + 2 * j4, j6);
                                        break;

                                    case 3:
                                    default:
                                        g1.setColor(255, 255, 255);
                                        break;
                                }
                            }
                        } else if (TowerGame.savedBlockSets[i1].getEntries()[l4].type == 5) {
                            j4 = k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140;
                            if (scrollScreen1.overlaps(l3 - i2 + 2 * j4, j6, scrollScreen1.hitSprite.getFrameOffsetX(0), scrollScreen1.hitSprite.getFrameOffsetY(0))) {
                                // For type 5 entries kind 0 is tallSprite, 1 hitSprite and 2
                                // wideSprite.
                                switch (TowerGame.savedBlockSets[i1].getEntries()[l4].kind) {
                                    case 0:
                                        scrollScreen1.tallSprite.drawFrame(l3 - i2 + 2 * j4, j6);
                                        break;

                                    case 1:
                                        scrollScreen1.hitSprite.drawFrame(l3 - i2 + 2 * j4, j6);
                                        break;

                                    case 2:
                                        scrollScreen1.wideSprite.drawFrame(l3 - i2 + 2 * j4, j6);
                                        break;

                                    case 3:
                                    default:
                                        g1.setColor(255, 255, 255);
                                        break;
                                }
                            }
                        } else if (TowerGame.savedBlockSets[i1].getEntries()[l4].type == 3 && scrollScreen1.overlaps(l3 - i2 + 2 * (k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140), j6, scrollScreen1.hitSprite.getFrameOffsetX(0), scrollScreen1.hitSprite.getFrameOffsetY(0))) {
                            // Type 3 entries use splitSprite whatever their kind.
                            scrollScreen1.splitSprite.drawFrame(l3 - i2 + 2 * (k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140), j6);
                        }
                    } else if (scrollScreen1.overlaps(l3 - i2 + 2 * (k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140), j6 + scrollScreen1.rowHeight - scrollScreen1.centerIcon.getBoundsBottom() / 3, scrollScreen1.hitSprite.getFrameOffsetX(0), scrollScreen1.hitSprite.getFrameOffsetY(0))) {
                        // Top-entry icons by kind: 0 rightIcon, 1 centreIcon, 2 and any other
                        // value leftIcon.
                        switch (TowerGame.savedBlockSets[i1].getEntries()[l4].kind) {
                            case 0:
                                scrollScreen1.rightIcon.drawFrame(l3 - i2 + 2 * (k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140), j6 + scrollScreen1.rowHeight - scrollScreen1.centerIcon.getBoundsBottom() / 3);
                                break;

                            case 1:
                                scrollScreen1.centerIcon.drawFrame(l3 - i2 + 2 * (k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140), j6 + scrollScreen1.rowHeight - scrollScreen1.centerIcon.getBoundsBottom() / 3);
                                break;

                            case 2:
                                scrollScreen1.leftIcon.drawFrame(l3 - i2 + 2 * (k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140), j6 + scrollScreen1.rowHeight - scrollScreen1.centerIcon.getBoundsBottom() / 3);
                                break;

                            case 3:
                            default:
                                scrollScreen1.leftIcon.drawFrame(l3 - i2 + 2 * (k4 * (scrollScreen1.cellSize - scrollScreen1.iconInset) / 140), j6 + scrollScreen1.rowHeight - scrollScreen1.centerIcon.getBoundsBottom() / 3);
                                g1.setColor(255, 255, 255);
                                break;
                        }
                    }
                    // Every entry, drawn or not, raises the next one by one row.
                    j6 -= scrollScreen1.rowHeight;
                }
                // Mode 2 numbers the columns from 1, just above each column's top entry.
                if (TowerGame.gameMode == 2 && scrollScreen1.overlaps(l3 + scrollScreen1.cellSize / 2, j6 - GameScreen2.font.lineHeight() / 2, GameScreen2.font.stringWidth("00"), GameScreen2.font.lineHeight())) {
                    GameScreen2.font.drawString(g1, "" + (i1 + 1), l3 + scrollScreen1.cellSize / 2, j6 - GameScreen2.font.lineHeight() / 2, 17);
                }
                l3 += scrollScreen1.slotSpacing + scrollScreen1.cellSize;
            }
            // Clip back to the full screen for the bottom bar, arrows and summary text.
            g1.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            // Only mode 2 sets a nonzero bottomBarHeight; the bar gets an inset double frame with
            // a level string inside.
            if (this.bottomBarHeight > 0) {
                g.setColor(307390);
                for (i = 1; i < 3; i++) {
                    g.drawRect(this.trackLeft + i, this.trackBottom - this.bottomBarHeight + i, this.trackRight - this.trackLeft - (i << 1) - 1, this.bottomBarHeight - (i << 1) - 2);
                }
                GameScreen2.font.drawString(g, GameScreen.readLevelString(76), GameScreen.getScreenWidth() >> 1, this.trackBottom - this.bottomBarHeight + 1, 17);
            }
            // Arrows appear only for directions that still have room: leftArrow above the track
            // while hScrollPos is below its max, rightArrow below it while hScrollPos is above 0,
            // upArrow left of the track while vScrollPos is below its max and downArrow right of
            // it while vScrollPos is above 0.
            if (this.upArrow != null || this.leftArrow != null) {
                if (this.hScrollable) {
                    g.setColor(0, 0, 0);
                    if (this.hScrollPos < this.hScrollMax) {
                        // Frame 1 marks the arrow whose direction is currently being scrolled.
                        if (this.hScrollDir == 1) {
                            this.leftArrow.setFrameIndex(1);
                        } else {
                            this.leftArrow.setFrameIndex(0);
                        }
                        this.leftArrow.render(g, GameScreen.getScreenWidth() >> 1, this.trackTop - this.leftArrow.getBoundsBottom() + 19);
                    }
                    if (this.hScrollPos > 0) {
                        if (this.hScrollDir == 2) {
                            this.rightArrow.setFrameIndex(1);
                        } else {
                            this.rightArrow.setFrameIndex(0);
                        }
                        this.rightArrow.render(g, GameScreen.getScreenWidth() >> 1, this.trackBottom + this.rightArrow.getBoundsBottom() - 19);
                    }
                }
                if (this.vScrollable) {
                    g.setColor(0, 0, 0);
                    if (this.vScrollPos < this.vScrollMax) {
                        if (this.vScrollDir == 3) {
                            this.upArrow.setFrameIndex(1);
                        } else {
                            this.upArrow.setFrameIndex(0);
                        }
                        this.upArrow.render(g, this.trackLeft - this.upArrow.getBoundsRight() + 9, this.trackTop + (this.trackBottom - this.trackTop >> 1));
                    }
                    if (this.vScrollPos > 0) {
                        if (this.vScrollDir == 4) {
                            this.downArrow.setFrameIndex(1);
                        } else {
                            this.downArrow.setFrameIndex(0);
                        }
                        this.downArrow.render(g, this.trackRight + this.downArrow.getBoundsRight() - 9, this.trackTop + (this.trackBottom - this.trackTop >> 1));
                    }
                }
            }
        }
        // Summary text under the track: mode 1 draws the bar chart, and mode 2 draws labels 0 and
        // 1 against the track's left and right edges with label 2 and the play time on the next
        // line. The mode 3 branch runs only when there are no instances.
        if (ItemPool.instanceCount > 0) {
            if (TowerGame.gameMode == 1) {
                this.drawBars(g, GameScreen.getScreenWidth() >> 3, 10 + this.trackBottom + this.trackTop / 2, GameScreen.getScreenWidth() * 3 / 4, GameScreen.getScreenHeight() >> 5);
            } else if (TowerGame.gameMode == 2) {
                GameScreen.getScreenWidth();
                int i = 10 + this.trackBottom + (this.trackBottom >> 3);
                Graphics g2 = g;
                ScrollScreen scrollScreen = this;
                int i1 = 0;
                g2.setColor(16777215);
                int j1 = GameScreen2.font.stringWidth(scrollScreen.labels[0]);
                // With centre anchoring, x + width / 2 puts the text's left edge at trackLeft, and
                // trackRight - width / 2 puts its right edge at trackRight.
                GameScreen2.font.drawString(g2, scrollScreen.labels[0], scrollScreen.trackLeft + j1 / 2, i, 17);
                int k1 = GameScreen2.font.stringWidth(scrollScreen.labels[1]);
                GameScreen2.font.drawString(g2, scrollScreen.labels[1], scrollScreen.trackRight - k1 / 2, i, 17);
                i += GameScreen2.font.lineHeight();
                int l1 = GameScreen2.font.stringWidth(scrollScreen.labels[2]);
                GameScreen2.font.drawString(g2, scrollScreen.labels[2], scrollScreen.trackLeft + l1 / 2, i, 17);
                i1 = GameScreen2.font.stringWidth("00:00");
                // The time comes from TowerGame.playTicks rather than labels[3], and starts one
                // "00:00" width left of the track's right edge.
                scrollScreen.drawTime(g2, GameScreen2.font, TowerGame.playTicks, scrollScreen.trackRight - i1, i, true);
            }
        } else if (TowerGame.gameMode == 3) {
            // Mode 3 lays out three rows of two columns between 1/6 and 5/6 of the width, starting
            // at mid-height; the middle row shows totalTicks as a time where labels[3] would go.
            int i = GameScreen.getScreenWidth() / 6;
            int i1 = GameScreen.getScreenWidth() - i;
            int j1 = GameScreen.getScreenHeight() >> 1;
            int k1 = Difficulty.canvas.lineHeight();
            int l1 = Difficulty.canvas.stringWidth(this.labels[0]);
            Difficulty.canvas.drawString(g, this.labels[0], i + l1 / 2, j1, 17);
            int i2 = Difficulty.canvas.stringWidth(this.labels[1]);
            Difficulty.canvas.drawString(g, this.labels[1], i1 - i2 / 2, j1, 17);
            int j2 = Difficulty.canvas.stringWidth(this.labels[2]);
            Difficulty.canvas.drawString(g, this.labels[2], i + j2 / 2, j1 + k1, 17);
            int k2 = Difficulty.canvas.stringWidth("00:00");
            this.drawTime(g, GameScreen2.font, TowerGame.totalTicks, i1 - k2, j1 + k1, true);
            int l2 = Difficulty.canvas.stringWidth(this.labels[4]);
            Difficulty.canvas.drawString(g, this.labels[4], i + l2 / 2, j1 + (k1 << 1), 17);
            int i3 = Difficulty.canvas.stringWidth(this.labels[5]);
            Difficulty.canvas.drawString(g, this.labels[5], i1 - i3 / 2, j1 + (k1 << 1), 17);
        }
    }

    /**
     * Draws a horizontal bar of up to four segments whose widths are proportional to segmentA, B,
     * C and D over maxRows, inside a tiled frame, with each segment's count and icon at its right
     * end, and then up to three rows of label pairs under it.
     */
    private void drawBars(Graphics g, int x, int y, int width, int height) {
        Graphics g1 = g;
        ScrollScreen scrollScreen = this;
        int j2 = GameScreen2.font.stringWidth(scrollScreen.labels[0]);
        GameScreen2.font.drawString(g1, scrollScreen.labels[0], x + j2 / 2, y - GameScreen2.font.lineHeight(), 17);
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        // Each width is its count times width over maxRows; k holds C, l holds A, i1 holds B and
        // j1 holds D. maxRows 0 leaves all four at 0.
        if (scrollScreen.maxRows > 0) {
            k = TowerGame.segmentC * width / scrollScreen.maxRows;
            l = TowerGame.segmentA * width / scrollScreen.maxRows;
            i1 = TowerGame.segmentB * width / scrollScreen.maxRows;
            j1 = TowerGame.segmentD * width / scrollScreen.maxRows;
        }
        // Each nonzero segment narrower than minBarWidth is widened to it; k1 sums the pixels
        // added, and l1 sums how far the other nonzero segments exceed the minimum.
        int k1 = 0;
        int l1 = 0;
        if (k > 0) {
            if (k < scrollScreen.minBarWidth) {
                k1 += scrollScreen.minBarWidth - k;
                k = scrollScreen.minBarWidth;
            } else {
                l1 += k - scrollScreen.minBarWidth;
            }
        }
        if (l > 0) {
            if (l < scrollScreen.minBarWidth) {
                k1 += scrollScreen.minBarWidth - l;
                l = scrollScreen.minBarWidth;
            } else {
                l1 += l - scrollScreen.minBarWidth;
            }
        }
        if (i1 > 0) {
            if (i1 < scrollScreen.minBarWidth) {
                k1 += scrollScreen.minBarWidth - i1;
                i1 = scrollScreen.minBarWidth;
            } else {
                l1 += i1 - scrollScreen.minBarWidth;
            }
        }
        if (j1 > 0) {
            if (j1 < scrollScreen.minBarWidth) {
                k1 += scrollScreen.minBarWidth - j1;
                j1 = scrollScreen.minBarWidth;
            } else {
                l1 += j1 - scrollScreen.minBarWidth;
            }
        }
        // Segments above the minimum then give back excess * k1 / l1 pixels. E.g. width 180, maxRows 10, A 1, B 9 and minBarWidth 24: A is 18 and raised
        // to 24 (k1 6), B is 162 with excess 138 equal to l1, so B loses 6 and becomes 156, and
        // the total is 180 again.
        if (k1 > 0 && l1 > 0) {
            if (k > scrollScreen.minBarWidth) {
                k -= (k - scrollScreen.minBarWidth) * k1 / l1;
            }
            if (l > scrollScreen.minBarWidth) {
                l -= (l - scrollScreen.minBarWidth) * k1 / l1;
            }
            if (i1 > scrollScreen.minBarWidth) {
                i1 -= (i1 - scrollScreen.minBarWidth) * k1 / l1;
            }
            if (j1 > scrollScreen.minBarWidth) {
                j1 -= (j1 - scrollScreen.minBarWidth) * k1 / l1;
            }
        }
        int i2;
        // Any pixels still missing go to the first nonzero segment in the order A, B, C, D.
        if ((i2 = k + l + i1 + j1) < width) {
            if (TowerGame.segmentA != 0) {
                l += width - i2;
            } else if (TowerGame.segmentB != 0) {
                i1 += width - i2;
            } else if (TowerGame.segmentC != 0) {
                k += width - i2;
            } else if (TowerGame.segmentD != 0) {
                j1 += width - i2;
            }
        } else if (i2 > width) {
            // take the overflow from the largest segment
            int ai2[] = new int[]{TowerGame.segmentA, TowerGame.segmentB, TowerGame.segmentC, TowerGame.segmentD};
            int k2 = 0;
            int j3 = ai2[k2];
            int l3 = 1;
            while (l3 < ai2.length) {
                if (j3 < ai2[l3]) {
                    j3 = ai2[l3];
                }
                l3++;
            }
            l3 = j3;
            if (TowerGame.segmentA == l3) {
                l -= i2 - width;
            } else if (TowerGame.segmentB == l3) {
                i1 -= i2 - width;
            } else if (TowerGame.segmentC == l3) {
                k -= i2 - width;
            } else {
                j1 -= i2 - width;
            }
        }
        // j4 is the top of the coloured fill; if frame 0 of rowStartSprite has frame data, its
        // height and offsetY replace the passed height and this estimate.
        int j4 = y + (scrollScreen.rowEndSprite.getBoundsBottom() - height) / 3;
        ArrowSprite arrowsprite;
        if ((arrowsprite = scrollScreen.rowStartSprite.getFrameData(0)) != null) {
            Object obj = null;
            height = arrowsprite.height;
            j4 = y + arrowsprite.offsetY;
        }
        g1.setColor(100, 64, 64);
        GameScreen2.smallFont.stringWidth(scrollScreen.labels[1]);
        // Segments are filled left to right as A, B, C, D, each starting where the previous one
        // ends; a zero count keeps width 0 and its fill is skipped.
        if (TowerGame.segmentA != 0) {
            MenuList.fillGradient(g1, x, j4, l, height, 18687, 8564, 1);
        }
        g1.setColor(100, 64, 64);
        GameScreen2.smallFont.stringWidth(scrollScreen.labels[2]);
        if (TowerGame.segmentB != 0) {
            MenuList.fillGradient(g1, x + l, j4, i1, height, 57918, 31265, 1);
        }
        g1.setColor(100, 64, 64);
        GameScreen2.smallFont.stringWidth(scrollScreen.labels[3]);
        if (TowerGame.segmentC != 0) {
            MenuList.fillGradient(g1, x + i1 + l, j4, k, height, 15140864, 7931136, 1);
        }
        g1.setColor(100, 64, 64);
        GameScreen2.smallFont.stringWidth(scrollScreen.labels[4]);
        if (TowerGame.segmentD != 0) {
            MenuList.fillGradient(g1, x + i1 + l + k, j4, j1, height, 16772200, 16717676, 1);
        }
        // The frame is rowStartSprite, then separators tiled at every separator width, then
        // rowEndSprite after the last one; e.g. width 180 and a 20-pixel separator draw separators
        // at steps 1 to 8 and the end piece at step 9.
        scrollScreen.rowStartSprite.render(g1, x - scrollScreen.rowStartSprite.getBoundsRight() / 3, y);
        int i4 = 1;
        while (i4 < width / scrollScreen.separatorSprite.getBoundsRight()) {
            scrollScreen.separatorSprite.render(g1, x + i4 * scrollScreen.separatorSprite.getBoundsRight() - scrollScreen.separatorSprite.getBoundsRight() / 3, y);
            i4++;
        }
        scrollScreen.rowEndSprite.render(g1, x + i4 * scrollScreen.separatorSprite.getBoundsRight() - scrollScreen.rowEndSprite.getBoundsRight() / 3, y);
        // Each nonzero segment gets its count and icon at its right end. For the last nonzero
        // segment the text is moved left by half its width and the icon by the full dropIcon
        // offset; for the others the icon moves by three quarters of that offset.
        if (TowerGame.segmentA != 0) {
            int j5 = GameScreen2.boldFont.stringWidth(scrollScreen.labels[1]);
            if (TowerGame.segmentD == 0 && TowerGame.segmentC == 0 && TowerGame.segmentB == 0) {
                GameScreen2.boldFont.drawString(g1, scrollScreen.labels[1], x - 2 - 4 + l - j5 / 2, j4 + 1 + height, 17);
                scrollScreen.lowerIcon.render(g1, x - 4 + l - scrollScreen.dropIcon.getFrameOffsetX(0), j4 - 2);
            } else {
                GameScreen2.boldFont.drawString(g1, scrollScreen.labels[1], x - 2 - 4 + l, j4 + 1 + height, 17);
                scrollScreen.lowerIcon.render(g1, x + 3 - 4 + l - 3 * scrollScreen.dropIcon.getFrameOffsetX(0) / 4, j4 - 2);
            }
        }
        if (TowerGame.segmentB != 0) {
            int k5 = GameScreen2.boldFont.stringWidth(scrollScreen.labels[2]);
            if (TowerGame.segmentD == 0 && TowerGame.segmentC == 0) {
                GameScreen2.boldFont.drawString(g1, scrollScreen.labels[2], x - 2 - 4 + l + i1 - k5 / 2, j4 + 1 + height, 17);
                scrollScreen.upperIcon.render(g1, x - 4 + l + i1 - scrollScreen.dropIcon.getFrameOffsetX(0), j4 - 2);
            } else {
                GameScreen2.boldFont.drawString(g1, scrollScreen.labels[2], x - 2 - 4 + l + i1, j4 + 1 + height, 17);
                scrollScreen.upperIcon.render(g1, x + 3 - 4 + l + i1 - 3 * scrollScreen.dropIcon.getFrameOffsetX(0) / 4, j4 - 2);
            }
        }
        if (TowerGame.segmentC != 0) {
            int l5 = GameScreen2.boldFont.stringWidth(scrollScreen.labels[3]);
            if (TowerGame.segmentD != 0) {
                GameScreen2.boldFont.drawString(g1, scrollScreen.labels[3], x - 2 - 4 + l + k + i1, j4 + 1 + height, 17);
                scrollScreen.dropIcon.render(g1, x + 3 - 4 + l + i1 + k - 3 * scrollScreen.dropIcon.getFrameOffsetX(0) / 4, j4 - 2);
            } else {
                GameScreen2.boldFont.drawString(g1, scrollScreen.labels[3], x - 2 - 4 + l + k + i1 - l5 / 2, j4 + 1 + height, 17);
                scrollScreen.dropIcon.render(g1, x - 4 + l + i1 + k - scrollScreen.dropIcon.getFrameOffsetX(0), j4 - 2);
            }
        }
        if (TowerGame.segmentD != 0) {
            int i6 = GameScreen2.boldFont.stringWidth(scrollScreen.labels[4]);
            GameScreen2.boldFont.drawString(g1, scrollScreen.labels[4], x - 2 - 4 + l + k + i1 + j1 - i6 / 2, j4 + 1 + height, 17);
            scrollScreen.bottomIcon.render(g1, x - 4 + l + i1 + k + j1 - scrollScreen.dropIcon.getFrameOffsetX(0), j4 - 2);
        }
        // j6 is the bottom of the frame, where the text rows begin.
        int j6 = j4 + scrollScreen.rowStartSprite.getBoundsBottom();
        // not enough room below the bars: scroll the text lines instead
        if (!scrollScreen.textScrolling && GameScreen.getScreenHeight() - j6 < 4 * GameScreen2.font.lineHeight()) {
            scrollScreen.textScrolling = true;
            scrollScreen.textScrollOffset = 0;
            scrollScreen.textScrollTimer = 0;
            // textScrollLimit is the room below the frame rounded down to whole lines, minus one
            // line; e.g. 40 pixels with 12-pixel lines gives 36 - 12 = 24, two lines.
            // textScrolling is never turned off in this class, so the limit is computed once.
            scrollScreen.textScrollLimit = (GameScreen.getScreenHeight() - j6) / GameScreen2.font.lineHeight() * GameScreen2.font.lineHeight() - GameScreen2.font.lineHeight();
        }
        if (scrollScreen.textScrolling) {
            g1.setClip(x, j6, width, scrollScreen.textScrollLimit);
        } else {
            scrollScreen.textScrollOffset = 0;
        }
        // Three rows of label pairs, the left text flush with x and the right text flush with x +
        // width, all raised by textScrollOffset.
        int k6 = GameScreen2.font.stringWidth(scrollScreen.labels[5]);
        GameScreen2.font.drawString(g1, scrollScreen.labels[5], x + k6 / 2, j6 - scrollScreen.textScrollOffset, 17);
        int l6 = GameScreen2.font.stringWidth(scrollScreen.labels[6]);
        GameScreen2.font.drawString(g1, scrollScreen.labels[6], x + width - l6 / 2, j6 - scrollScreen.textScrollOffset, 17);
        j6 += GameScreen2.font.lineHeight();
        int i7 = GameScreen2.font.stringWidth(scrollScreen.labels[7]);
        GameScreen2.font.drawString(g1, scrollScreen.labels[7], x + i7 / 2, j6 - scrollScreen.textScrollOffset, 17);
        i7 = GameScreen2.font.stringWidth(scrollScreen.labels[8]);
        GameScreen2.font.drawString(g1, scrollScreen.labels[8], x + width - i7 / 2, j6 - scrollScreen.textScrollOffset, 17);
        j6 += GameScreen2.font.lineHeight();
        int j7 = GameScreen2.font.stringWidth(scrollScreen.labels[9]);
        // labels[9] blinks with pulseTimer during the count-up and stays visible once pulseTimer
        // is no longer reset.
        if (scrollScreen.pulseTimer > 400) {
            GameScreen2.font.drawString(g1, scrollScreen.labels[9], x + j7 / 2, j6 - scrollScreen.textScrollOffset, 17);
        }
        int k7 = GameScreen2.font.stringWidth(scrollScreen.labels[10]);
        GameScreen2.font.drawString(g1, scrollScreen.labels[10], x + width - k7 / 2, j6 - scrollScreen.textScrollOffset, 17);
        if (scrollScreen.textScrolling) {
            g1.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        }
    }

    /**
     * Treats w and h as half-extents around (x, y) and is true when that box crosses the track
     * area above the bottom bar, with strict comparisons; e.g. trackLeft 48 with x = 40 and w = 10
     * gives 48 < 50, so an item reaching 2 pixels in still counts.
     */
    private boolean overlaps(int x, int y, int w, int h) {
        if (this.trackLeft < x + w && this.trackTop < y + h && this.trackLeft + this.viewWidth > x - w && this.trackTop + this.viewHeight - this.bottomBarHeight > y - h) {
            return true;
        }
        return false;
    }

    /**
     * Prepares the screen for the current saved state in a fixed order: header, empty check, row
     * count, sprites, cell sizes from the marker sprite, scroll ranges, arrow sprites, then
     * labels.
     */
    public final void layout() {
        int unusedHeight = 0;
        this.scrollLabel = GameScreen.readLevelString(75);
        this.headerWidget = new TextLine2(this.scrollLabel, GameScreen.getScreenWidth() >> 1, 6, 1, GameScreen.getScreenWidth());
        // With no instances nothing else is loaded; paint then needs none of the sprites or scroll
        // fields, only the message.
        if (ItemPool.instanceCount <= 0) {
            this.isEmpty = true;
            this.buildLabels();
            return;
        }
        this.isEmpty = false;
        int k = 0;
        // maxRows is the largest entry count over all saved sets; a single set's size is clamped
        // at 0.
        if (ItemPool.instanceCount == 1) {
            k = Math.max(0, TowerGame.savedBlockSets[0].getSize());
        } else {
            for (int i = 0; i < ItemPool.instanceCount; i++) {
                if (k < TowerGame.savedBlockSets[i].getSize()) {
                    k = TowerGame.savedBlockSets[i].getSize();
                }
            }
        }
        this.maxRows = k;
        this.contentWidth = 0;
        this.vScrollMax = 0;
        this.vScrollPos = 0;
        this.bottomBarHeight = 0;
        this.vScrollable = false;
        this.trackSprite = ImageCache.getSprite(262262);
        this.slotSprite = ImageCache.getSprite(327749);
        this.markerSprite = ImageCache.getSprite(262231);
        this.bonusSprite = ImageCache.getSprite(262226);
        this.tokenSprite = ImageCache.getSprite(262227);
        this.wideSprite = ImageCache.getSprite(327719);
        this.hitSprite = ImageCache.getSprite(327722);
        this.tallSprite = ImageCache.getSprite(327721);
        if (TowerGame.gameMode == 1) {
            this.splitSprite = ImageCache.getSprite(262233);
            this.rowStartSprite = ImageCache.getSprite(262259);
            this.rowEndSprite = ImageCache.getSprite(262260);
            this.separatorSprite = ImageCache.getSprite(262258);
            this.dropIcon = ImageCache.getSprite(327751);
            this.lowerIcon = ImageCache.getSprite(327752);
            this.upperIcon = ImageCache.getSprite(327750);
            this.bottomIcon = ImageCache.getSprite(327753);
            this.minBarWidth = 4 * GameScreen2.smallFont.stringWidth("0");
            this.bottomBarHeight = 0;
        } else if (TowerGame.gameMode == 2) {
            this.leftIcon = ImageCache.getSprite(262225);
            this.centerIcon = ImageCache.getSprite(262228);
            this.rightIcon = ImageCache.getSprite(262230);
            this.bottomBarHeight = GameScreen2.font.lineHeight() + 4;
        }
        // Rows overlap: a row is the marker height minus a quarter of it minus one, e.g. 20 - 5 -
        // 1 = 14; a cell is the marker width plus one.
        this.rowHeight = this.markerSprite.getBoundsBottom() - (this.markerSprite.getBoundsBottom() >> 2) - 1;
        this.cellSize = this.markerSprite.getBoundsRight() + 1;
        this.iconInset = this.cellSize / 2;
        if (this.slotSprite != null) {
            // Columns are at least three cells apart, or wider if the slot sprite's first frame
            // offset is larger.
            this.slotSpacing = Math.max(3 * this.cellSize, this.slotSprite.getFrameOffsetX(0));
        } else {
            this.slotSpacing = 3 * this.cellSize;
        }
        this.viewHeight = this.trackBottom - this.trackTop;
        this.contentHeight = k * this.rowHeight;
        this.hScrollPos = 0;
        // hScrollMax is how far the stack overhangs the view, plus four arrow margins, 8 pixels
        // and the bottom bar; e.g. 20 rows of 14 over a 138-pixel view with arrowMargin 10 give
        // 280 - 138 + 40 + 8 = 190, above the margin, so hScrollable is set.
        this.hScrollMax = this.contentHeight - this.viewHeight + 4 * this.arrowMargin + 8 + this.bottomBarHeight;
        this.hScrollable = this.hScrollMax > this.arrowMargin;
        this.viewWidth = this.trackRight - this.trackLeft;
        // Sideways scrolling only exists with more than one column; it starts at vScrollMax, which
        // paint offsets so the first column begins just left of the centre.
        if (ItemPool.instanceCount > 1) {
            this.contentWidth = ItemPool.instanceCount * (this.cellSize + this.slotSpacing);
            this.vScrollMax = this.contentWidth - this.viewWidth + 2 * this.padding;
            this.vScrollable = this.vScrollMax > this.padding;
            this.vScrollPos = this.vScrollMax;
        }
        if (this.hScrollable) {
            this.rightArrow = ImageCache.getSprite(327762);
            this.leftArrow = ImageCache.getSprite(327763);
        }
        if (this.vScrollable) {
            this.upArrow = ImageCache.getSprite(327765);
            this.downArrow = ImageCache.getSprite(327764);
        }
        // Only mode 1 restarts the count-up and its 2000 ms delay; otherwise startTime keeps its
        // value, 0 on a new object, so tick's delay test passes at once.
        if (TowerGame.gameMode == 1) {
            this.progress = 0;
            this.startTime = System.currentTimeMillis();
        }
        this.buildLabels();
    }

    /**
     * Fills labels for the mode: mode 1 gets 11 entries read by drawBars (title, the four segment
     * counts, then three name and value rows), mode 2 a count and time pair or, when empty, a
     * single message, and mode 3 three name and value pairs.
     */
    private void buildLabels() {
        if (TowerGame.gameMode == 1) {
            this.labels = new String[11];
            this.labels[0] = GameScreen.readLevelString(194);
            this.labels[1] = "" + TowerGame.segmentA;
            this.labels[2] = "" + TowerGame.segmentB;
            this.labels[3] = "" + TowerGame.segmentC;
            this.labels[4] = "" + TowerGame.segmentD;
            this.labels[5] = GameScreen.readLevelString(190);
            this.labels[6] = "" + TowerGame.savedBlockSets[0].getSize();
            this.labels[7] = GameScreen.readLevelString(193);
            this.labels[8] = "" + this.progress;
            this.labels[9] = GameScreen.readLevelString(191);
            this.labels[10] = "$" + TowerGame.scoreCounter;
        } else if (TowerGame.gameMode == 2) {
            if (!this.isEmpty) {
                this.labels = new String[4];
                this.labels[0] = GameScreen.readLevelString(195);
                this.labels[1] = "" + ItemPool.instanceCount;
                this.labels[2] = GameScreen.readLevelString(196);
                // labels[3] holds the raw tick count; paint draws the formatted time from
                // playTicks instead.
                this.labels[3] = "" + TowerGame.playTicks;
            } else {
                this.labels = new String[1];
                this.labels[0] = GameScreen.readLevelString(73);
            }
        } else if (TowerGame.gameMode == 3) {
            this.labels = new String[6];
            this.labels[0] = GameScreen.readLevelString(198);
            this.labels[1] = "" + TowerGame.remainingBlocks;
            this.labels[2] = GameScreen.readLevelString(199);
            this.labels[3] = "" + TowerGame.totalTicks;
            this.labels[4] = GameScreen.readLevelString(200);
            this.labels[5] = "" + TowerGame.lastHeight;
        }
    }

    /**
     * Drops both the pending key and the held bits, so a consumed key is not acted on again in the
     * next tick.
     */
    private void resetInput() {
        this.pendingKey = -1;
        this.keyState = 0;
    }

    /**
     * Advances the screen by i milliseconds. Returns 0 while less than 16 ms have gathered since
     * the last full step, 38 or 40 (completion flag set or not) or 39 when a finished screen is
     * left, and -1 otherwise.
     */
    public final int tick(int i) {
        this.pulseTimer += i;
        if (this.pulseTimer > 900 && this.progress < TowerGame.maxProgress) {
            this.pulseTimer = 0;
        }
        this.blinkTimer += i;
        if (this.blinkTimer > 700) {
            this.blinkTimer = 0;
        }
        this.flashTimer += i;
        if (this.flashTimer > 700) {
            this.flashTimer = 0;
        }
        int k;
        // after a short delay, count the progress up step by step
        if (System.currentTimeMillis() - this.startTime > 2000L) {
            // Each whole 50 ms adds one progress step and 10 score, capped at maxProgress; e.g.
            // 120 ms gives 2 steps, +20 score and 20 ms carried. The first step that finds
            // progress at its max sets finished.
            this.accumulatedTime += i;
            if ((k = this.accumulatedTime / 50) > 0) {
                this.accumulatedTime -= k * 50;
                if (TowerGame.gameMode == 1) {
                    if (TowerGame.maxProgress > this.progress) {
                        TowerGame.scoreCounter += Math.min(k, TowerGame.maxProgress - this.progress) * 10;
                        this.progress += Math.min(k, TowerGame.maxProgress - this.progress);
                        this.labels[10] = "$" + TowerGame.scoreCounter;
                        this.labels[8] = "" + this.progress;
                    } else {
                        this.finished = true;
                    }
                }
            }
        }
        // The text slides 1 pixel per 100 ms and jumps back to -5 once it has moved past three
        // lines.
        if (this.textScrolling) {
            this.textScrollTimer += i;
            if ((k = this.textScrollTimer / 100) > 0) {
                this.textScrollTimer -= k * 100;
                this.textScrollOffset += k;
                if (this.textScrollOffset > 3 * GameScreen2.font.lineHeight()) {
                    this.textScrollOffset = -5;
                }
            }
        }
        this.frameTimer += i;
        // Key and scroll handling run at most once per 16 ms, and the time used for scrolling is
        // capped at 333 ms.
        if (this.frameTimer < 16) {
            return 0;
        }
        if ((k = this.frameTimer) > 333) {
            k = 333;
        }
        this.frameTimer = 0;
        if (!this.finished) {
            // skipping the count-up adds the remaining score at once
            if ((this.pendingKey == 23 || this.pendingKey == 13 || this.keyState == 16) && TowerGame.gameMode == 1 && this.progress != TowerGame.maxProgress) {
                TowerGame.scoreCounter += (TowerGame.maxProgress - this.progress) * 10;
                this.progress = TowerGame.maxProgress;
                this.labels[10] = "$" + TowerGame.scoreCounter;
                this.labels[8] = "" + this.progress;
                this.finished = true;
                this.resetInput();
            }
        } else {
            // The completion flag depends on Difficulty.gameMode: mode 1 needs blockTally of at
            // least 8, mode 2 at least one instance and mode 3 lastHeight of at least 20. It is
            // stored for Difficulty.getMode() on every finished step.
            boolean flag1 = true;
            if (Difficulty.gameMode == 1 && TowerGame.blockTally < 8) {
                flag1 = false;
            } else if (Difficulty.gameMode == 2 && ItemPool.instanceCount < 1) {
                flag1 = false;
            }
            if (Difficulty.gameMode == 3 && TowerGame.lastHeight < 20) {
                flag1 = false;
            }
            GameScreen2.levelCompleted[Difficulty.getMode()] = flag1;
            // Leaving by select or fire requests state 1 and returns 38 with the flag set, 40
            // without; codes 7 and 13 leave with 39 and no state request.
            if (this.pendingKey == 23 || this.keyState == 16 || this.keyState == 53) {
                Difficulty.requestState(1);
                this.resetInput();
                GameScreen.clearSelection();
                TowerGame.gameOver = false;
                if (flag1) {
                    return 38;
                }
                return 40;
            }
            if (this.pendingKey == 7) {
                this.resetInput();
                GameScreen.clearSelection();
                TowerGame.gameOver = false;
                return 39;
            }
            if (this.pendingKey == 13) {
                this.resetInput();
                GameScreen.clearSelection();
                TowerGame.gameOver = false;
                return 39;
            }
        }
        // Drag deltas are applied once, clamped so each position stays within 0 and its max, then
        // cleared.
        if (this.dragX != 0) {
            if (this.hScrollPos > 0 && this.dragX < 0) {
                this.hScrollPos -= Math.min(-this.dragX, this.hScrollPos);
            }
            if (this.hScrollPos < this.hScrollMax && this.dragX > 0) {
                this.hScrollPos += Math.min(this.dragX, Math.abs(this.hScrollMax - this.hScrollPos));
            }
            this.dragX = 0;
        }
        if (this.dragY != 0) {
            if (this.vScrollPos > 0 && this.dragY < 0) {
                this.vScrollPos -= Math.min(-this.dragY, this.vScrollPos);
            }
            if (this.vScrollPos < this.vScrollMax && this.dragY > 0) {
                this.vScrollPos += Math.min(this.dragY, Math.abs(this.vScrollMax - this.vScrollPos));
            }
            this.dragY = 0;
        }
        // A fling moves by half its value each step, then loses half of it (at least 1) toward
        // zero; e.g. 10 moves 5, 2, 1, 1 and 0 pixels as it falls through 5, 3, 2, 1 to 0. It
        // keeps running after release, since handlePointer leaves it set.
        if (this.flingX != 0) {
            if (this.hScrollPos > 0 && this.flingX < 0) {
                this.hScrollPos -= Math.min(-(this.flingX >> 1), this.hScrollPos);
            }
            if (this.hScrollPos < this.hScrollMax && this.flingX > 0) {
                this.hScrollPos += Math.min(this.flingX >> 1, Math.abs(this.hScrollMax - this.hScrollPos));
            }
            this.flingX += (this.flingX < 0 ? 1 : -1) * Math.max(1, Math.abs(this.flingX >> 1));
        }
        if (this.flingY != 0) {
            if (this.vScrollPos > 0 && this.flingY < 0) {
                this.vScrollPos -= Math.min(-(this.flingY >> 1), this.vScrollPos);
            }
            if (this.vScrollPos < this.vScrollMax && this.flingY > 0) {
                this.vScrollPos += Math.min(this.flingY >> 1, Math.abs(this.vScrollMax - this.vScrollPos));
            }
            this.flingY += (this.flingY < 0 ? 1 : -1) * Math.max(1, Math.abs(this.flingY >> 1));
        }
        // Only exact keyState values pick a direction, so fire held with an arrow stops it: 8
        // lowers and 4 raises hScrollPos, 2 lowers and 1 raises vScrollPos.
        if (this.hScrollable) {
            if (this.keyState == 8) {
                this.hScrollDir = 2;
            } else if (this.keyState == 4) {
                this.hScrollDir = 1;
            } else {
                this.hScrollDir = 0;
            }
        }
        if (this.vScrollable) {
            if (this.keyState == 2) {
                this.vScrollDir = 4;
            } else if (this.keyState == 1) {
                this.vScrollDir = 3;
            } else {
                this.vScrollDir = 0;
            }
        }
        if (this.hScrollable || this.vScrollable) {
            // fixed-point accumulator: one step per 21 ms
            this.scrollAccum += k << 8;
            // E.g. with 33 ms frames, 8448 gives one step with 3072 left, and the next frame's
            // 11520 gives two steps with 768 left.
            if ((k = this.scrollAccum / 21 >> 8) > 0) {
                this.scrollAccum -= k * 21 << 8;
                if (this.hScrollDir == 2) {
                    if (this.hScrollPos > 0) {
                        this.hScrollPos -= Math.min(k, this.hScrollPos);
                    }
                } else if (this.hScrollDir == 1 && this.hScrollPos < this.hScrollMax) {
                    this.hScrollPos += Math.min(k, this.hScrollMax - this.hScrollPos);
                }
                if (this.vScrollDir == 4) {
                    if (this.vScrollPos > 0) {
                        this.vScrollPos -= Math.min(k, this.vScrollPos);
                    }
                } else if (this.vScrollDir == 3 && this.vScrollPos < this.vScrollMax) {
                    this.vScrollPos += Math.min(k, Math.abs(this.vScrollMax - this.vScrollPos));
                }
            }
        }
        return -1;
    }

    /**
     * Records input only: types 0 and 1 are press and release of a translated key and set or clear
     * one bit in keyState, type 3 stores the raw code in pendingKey, and any other type is
     * ignored.
     */
    public final void handleKey(int keyCode, int type) {
        if (type != 0 && type != 1) {
            if (type == 3) {
                this.pendingKey = keyCode;
            }
        } else {
            int key = GameScreen.translateKey(keyCode);
            int k = 0;
            // translated key codes to direction and fire bits
            switch (key) {
            // Only these five translated values map to bits; any other gives 0 and leaves keyState
            // unchanged.
            case 50:
                k = 4;
                break;

            case 52:
                k = 1;
                break;

            case 53:
                k = 16;
                break;

            case 54:
                k = 2;
                break;

            case 56:
                k = 8;
                break;

            default:
                break;
            }
            if (type == 0) {
                // Bits accumulate, so several keys can be held at once, and each release clears
                // only its own bit.
                this.keyState |= k;
            }
            if (type == 1) {
                this.keyState &= ~k;
            }
        }
    }

    /**
     * Turns touches into scroll input: touching a shown arrow sets keyState as if its key were
     * held, a press starts a drag, movement inside the track yields one-step drags and a fling
     * speed, and a release clears the drag but keeps the fling.
     */
    public final void handlePointer(int x, int y, int phase) {
        int px = x;
        int py = y;
        boolean flag1 = false;
        if (this.hScrollable) {
            // Each arrow's hit box sits around where paint draws it, widened by 5 pixels and half
            // the arrow's height; an arrow counts only while it is shown.
            if (this.hScrollPos < this.hScrollMax && px >= (GameScreen.getScreenWidth() >> 1) - 5 - this.leftArrow.getBoundsBottom() / 2 && py >= this.trackTop - this.leftArrow.getBoundsBottom() - 5 - this.leftArrow.getBoundsBottom() / 2 && px <= (GameScreen.getScreenWidth() >> 1) + 5 + this.leftArrow.getBoundsBottom() / 2 && py <= this.trackTop - this.leftArrow.getBoundsBottom() + 5 + this.leftArrow.getBoundsBottom() / 2) {
                this.keyState = 4;
                flag1 = true;
            }
            if (this.hScrollPos > 0 && px >= (GameScreen.getScreenWidth() >> 1) - 5 - this.rightArrow.getBoundsBottom() / 2 && py >= this.trackBottom - 5 + this.rightArrow.getBoundsBottom() / 2 && px <= (GameScreen.getScreenWidth() >> 1) + 5 + this.rightArrow.getBoundsBottom() / 2 && py <= this.trackBottom + this.rightArrow.getBoundsBottom() + 5 + this.rightArrow.getBoundsBottom() / 2) {
                this.keyState = 8;
                flag1 = true;
            }
        }
        if (this.vScrollable) {
            if (this.vScrollPos < this.vScrollMax && px >= this.trackLeft - this.upArrow.getBoundsRight() - 5 - this.upArrow.getBoundsBottom() / 2 && py >= this.trackTop + (this.trackBottom - this.trackTop >> 1) - 5 - this.upArrow.getBoundsBottom() / 2 && px <= this.trackLeft - this.upArrow.getBoundsRight() + 5 + this.upArrow.getBoundsBottom() / 2 && py <= this.trackTop + (this.trackBottom - this.trackTop >> 1) + 5 + this.upArrow.getBoundsBottom() / 2) {
                this.keyState = 1;
                flag1 = true;
            }
            if (this.vScrollPos > 0 && px >= this.trackRight - 5 + this.downArrow.getBoundsBottom() / 2 && py >= this.trackTop + (this.trackBottom - this.trackTop >> 1) - 5 - this.downArrow.getBoundsBottom() / 2 && px <= this.trackRight + this.downArrow.getBoundsRight() + 5 + this.downArrow.getBoundsBottom() / 2 && py <= this.trackTop + (this.trackBottom - this.trackTop >> 1) + 5 + this.downArrow.getBoundsBottom() / 2) {
                this.keyState = 2;
                flag1 = true;
            }
        }
        // Any pointer event off the arrows, and every release, stops arrow scrolling and drops
        // held and pending keys.
        if (!flag1 || phase == 1) {
            this.scrollAccum = 0;
            this.vScrollDir = 0;
            this.hScrollDir = 0;
            this.resetInput();
        }
        if (phase == 0) {
            this.pressX = x;
            this.pressY = y;
            this.lastX = x;
            this.lastY = y;
            this.dragY = 0;
            this.dragX = 0;
            this.dragStartTime = System.currentTimeMillis();
            // A press inside the track stops any fling in progress; a press outside leaves it
            // running.
            if (x > this.trackLeft && x < this.trackRight && y > this.trackTop && y < this.trackBottom) {
                this.flingY = 0;
                this.flingX = 0;
            }
            return;
        }
        if (phase == 2) {
            if (x > this.trackLeft && x < this.trackRight && y > this.trackTop && y < this.trackBottom) {
                // Horizontal motion feeds dragY and vertical motion dragX, doubled when above 3
                // pixels; e.g. moving 5 pixels right gives dragY 10.
                this.dragY = Math.abs(x - this.lastX) > 3 ? 2 * (x - this.lastX) : x - this.lastX;
                this.dragX = Math.abs(y - this.lastY) > 3 ? 2 * (y - this.lastY) : y - this.lastY;
                this.lastX = x;
                this.lastY = y;
                int i = (int)(System.currentTimeMillis() - this.dragStartTime);
                if (i == 0) {
                    i = 1;
                }
                // Fling speed is four times the distance since the press over the milliseconds
                // since then, at least 1; e.g. 60 pixels in 120 ms gives 2.
                this.flingY = (x - this.pressX << 2) / i;
                this.flingX = (y - this.pressY << 2) / i;
            } else {
                // Moving outside the track restarts the press point and time, so the fling is
                // measured from the last point outside.
                this.pressX = x;
                this.pressY = y;
                this.dragStartTime = System.currentTimeMillis();
            }
        } else {
            // Release and any other phase clear the drag tracking but not flingX or flingY, so the
            // columns coast on in tick.
            this.pressX = 0;
            this.pressY = 0;
            this.lastX = 0;
            this.lastY = 0;
            this.dragY = 0;
            this.dragX = 0;
        }
    }

    /**
     * title is static, so every instance shares it; this class only stores and returns it.
     */
    public static String getTitle() {
        return title;
    }

    public static void setTitle(String s) {
        title = s;
    }

    // draws exactly two digits, right to left
    private void drawDigits(Graphics g, BitmapFont font, int n, int i, int x, int y, boolean flag) {
        Graphics g1 = g;
        ScrollScreen scrollScreen = this;
        BitmapFont bitmapfont = font;
        int k = n;
        // Starts two digit widths right of x and steps left one "0" width per digit, drawn with
        // the top-left anchor 20; n = 7 draws "07" and n = 123 draws "23".
        int i1 = x + (font.stringWidth("0") << 1);
        int j = 0;
        boolean flag2 = false;
        while (!flag2) {
            i1 -= bitmapfont.stringWidth(digits[0]);
            scrollScreen.digitSpacing += GameScreen2.font.stringWidth("0");
            font.drawString(g1, digits[k % 10], i1, y, 20);
            k /= 10;
            j++;
            if (j == 2) {
                flag2 = true;
            }
        }
    }

    private void drawTime(Graphics g, BitmapFont font, int n, int x, int y, boolean flag) {
        // The cap of 5999900 is 5999 seconds, 99:59, the most two digits per part can show.
        if ((long)n > 5999900L) {
            n = 5999900;
        }
        n /= 1000;
        int i1 = n / 60;
        int j = n % 60;
        int k = font.stringWidth("00/00") / 4;
        int i = font.stringWidth(":");
        drawDigits(g, font, i1, 2, x, y, true);
        // The colon goes two quarter-widths of "00/00" right of x, and the seconds follow it after
        // the colon's width.
        int l = x + (k << 1);
        font.drawString(g, ":", l, y, 20);
        drawDigits(g, font, j, 2, l + i, y, true);
    }
}
