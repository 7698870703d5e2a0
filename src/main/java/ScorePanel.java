/*
 * Renders and drives a results screen built from the saved towers and the current TowerGame mode.
 * start() sizes a scrollable list area from the tower data, loads the sprites, and has
 * buildLabels() fill the text table. After that, update(delta) runs every frame: it advances the
 * timers, counts the round score into the total, scrolls, and turns keys into a return code.
 * keyEvent supplies update with the held-key bitmask and the last typed key, and update's scroll
 * positions and rewritten labels feed paint. paint draws a no-tower message or the tower columns
 * with arrows, then a bar chart, label rows or a stats block chosen by mode.
 */
import javax.microedition.lcdui.Graphics;

public final class ScorePanel {

    /**
     * Bitmask of held keys that keyEvent builds from game actions (bits 1, 2, 4, 8 and 16). update
     * compares the whole mask with ==, so a direction or confirm only counts while it is the only
     * key held.
     */
    private int pressedKeys;
    /**
     * Raw key code from the last action-3 event, or -1 when none is waiting; resetKeys clears it
     * after each key is acted on.
     */
    private int pendingKey;
    /**
     * Milliseconds gathered since the last logic step; update handles keys and scrolling only once
     * this reaches 16, and then resets it.
     */
    private int frameTimer;

    private int cellWidth;    // spacing between columns
    private int rowHeight;    // spacing between rows

    /**
     * The constructor sets this to a third of cellWidth and start() resets it to a half. paint
     * scales block offsets by cellWidth - halfCellWidth.
     */
    private int halfCellWidth;

    private final int listBottom;// bottom edge of the scrollable list
    private final int listTop;   // top edge of the scrollable list
    private final int listLeft;  // left edge of the scrollable list
    private final int listRight; // right edge of the scrollable list

    private final int margin;    // outer margin
    /**
     * Horizontal padding of width/16. It is added twice to hScrollMax and is part of the left
     * offset of the first tower column.
     */
    private final int sideInset;

    /**
     * Also the divisor that turns tier counts into bar widths in drawBarChart; at zero the bars
     * keep width 0.
     */
    private int maxItems;        // most blocks in any saved tower

    private int columnGap;       // extra gap between tower columns
    private int scrollAccumulator; // time accumulator for smooth scrolling

    // scrolling direction: 0=none, 1=up, 2=down, 3=left, 4=right
    private int hScrollDir;
    /**
     * Vertical uses 1 and 2 and horizontal uses 3 and 4; paint shows frame 1 of the matching arrow
     * while its direction is active.
     */
    private int vScrollDir;

    /**
     * The scroll geometry fields below are all set in start() from the tower data and the list
     * bounds.
     */
    private int contentHeight;
    private int contentWidth;
    private int viewWidth;
    private int viewHeight;
    /**
     * Scroll offsets stay between 0 and the matching max because update clamps each step; paint
     * adds them to the drawing origin of the tower columns.
     */
    private int hScrollPos;
    private int vScrollPos;
    private int hScrollMax;
    private int vScrollMax;
    /**
     * These flags are true only when the range exceeds margin or sideInset, and the arrow sprites
     * are loaded only in that case.
     */
    private boolean canScrollV;
    private boolean canScrollH;

    // Sprites used by this screen
    private Sprite ballHigh;
    private Sprite tokenSpriteC;
    private Sprite tokenSpriteD;
    private Sprite blockSpriteHigh;
    private Sprite blockSpriteMid;
    private Sprite blockSpriteLow;
    private Sprite tokenSpriteA;
    private Sprite markerA;
    private Sprite markerB;
    private Sprite flatMarker;
    private Sprite upArrow;
    private Sprite downArrow;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite listBackground;
    private Sprite tokenSpriteB;
    private Sprite barStartCap;
    private Sprite barEndCap;
    private Sprite barFillTile;
    /**
     * badgeIcon's frame width positions all four badges, including the A, B and C variants.
     */
    private Sprite badgeIcon;
    private Sprite badgeIconA;
    private Sprite badgeIconB;
    private Sprite badgeIconC;
    /**
     * Set by start() when there are no saved towers; paint then shows labels[0] as a message
     * instead of the list.
     */
    private boolean noPlayers;

    /**
     * Static text reached only through getTitle and setTitle.
     */
    private static String title;
    /**
     * Smallest bar segment width, four widths of "0" in the small font; it is set only in mode 1.
     */
    private int minBarWidth;
    private String heading;
    /**
     * Created in start() and painted on every paint call, so start() must run before the first
     * paint.
     */
    private TitleBar headingLabel;

    /**
     * Turned on by drawBarChart the first time fewer than four text lines fit below the bar.
     * Nothing here turns it off again.
     */
    private boolean scrollingFooter;
    /**
     * Upward pixel shift of the footer text. update adds one per 100 ms and wraps it to -5 once it
     * passes three line heights.
     */
    private int footerScroll;
    private int footerClipHeight;
    private int footerTick;
    private int pulseTimer;
    private int digitAdvance;
    /**
     * Height of the strip kept at the bottom of the list: 0 in mode 1, one line plus 4 px in mode
     * 2.
     */
    private int footerHeight;
    /**
     * Text table whose size and meaning depend on mode (11 entries in mode 1, 4 or 1 in mode 2, 6
     * in mode 3); paint and drawBarChart read fixed indexes from it.
     */
    private String[] labels;
    /**
     * How much of TowerGame.roundScore has been moved into TowerGame.score so far.
     */
    private int countUp;
    /**
     * Set in start() for mode 1 only. update waits 2000 ms after it before counting; in other
     * modes it stays 0, so that wait has already passed.
     */
    private long startTime;
    /**
     * Leftover milliseconds below one 50 ms count-up tick.
     */
    private int timerAccum;
    /**
     * Reset to 0 after 900 ms while the count-up runs, and labels[9] is drawn only above 400, so
     * the label blinks until counting ends and then stays on.
     */
    private int animTimer;
    int blinkTimer;
    /**
     * Lookup of single-digit strings used by drawNumber.
     */
    private static String[] digits = {"0","1","2","3","4","5","6","7","8","9"};
    /**
     * Set when the count-up completes or is skipped; from then on update treats confirm and back
     * keys as leaving the screen.
     */
    boolean finished;

    /**
     * Gives provisional cell sizes that start() recomputes from sprite sizes. The list bounds are
     * fixed here from the screen: at 240x320, listTop = 5*10+4 = 54, listBottom = 192, listLeft =
     * 48, listRight = 192, margin = 10 and sideInset = 15.
     */
    public ScorePanel() {
        pendingKey = -1;
        cellWidth = 15;
        rowHeight = 15;
        halfCellWidth = cellWidth / 3;
        listBottom = Screen.height() * 3 / 5;
        listTop = 5 * (Screen.height() >> 5) + 4;
        listLeft = Screen.width() / 5;
        listRight = Screen.width() - listLeft;
        margin = Screen.height() >> 5;
        sideInset = Screen.width() >> 4;
        hScrollDir = 0;
        vScrollDir = 0;
        Screen.width();
        Screen.height();
    }

    /**
     * Draws one frame. The order is background and heading first, then the message or the tower
     * list, then the mode-specific summary below it. Text is drawn by its centre (left + width/2)
     * with anchor 17, the MIDP value of HCENTER|TOP.
     */
    public final void paint(Graphics graphics) {
        // Fills the whole screen and resets the clip first, because later steps narrow the clip.
        graphics.setColor(1220047);
        graphics.fillRect(0, 0, Screen.width(), Screen.height());
        graphics.setClip(0, 0, Screen.width(), Screen.height());
        Painter.drawBackground(graphics, 0, 0, Screen.width(), Screen.height());
        headingLabel.paint(graphics);
        // The message branch applies only outside mode 3; mode 3 draws its stats block at the end
        // instead.
        if (noPlayers && TowerGame.mode != 3) {
            graphics.setColor(65535);
            if (TowerGame.mode != 3) {
                // The message is wrapped only when it is wider than four fifths of the screen;
                // otherwise it is drawn as one centred line.
                if (Fonts.mainFont.stringWidth(labels[0]) > 4 * Screen.width() / 5) {
                    String line = labels[0];
                    Font font = Fonts.mainFont;
                    int maxWidth = 4 * Screen.width() / 5;
                    Font fontCopy = font;
                    String lineCopy = line;
                    int lineCount;
                    // Line count is the text width divided by the allowed width, plus one. For
                    // example, 500 px of text at 192 px allowed gives 3 lines.
                    String[] lines = new String[lineCount = fontCopy.stringWidth(lineCopy) / maxWidth + 1];
                    // Characters per line are estimated from the width of "0", so with a
                    // proportional font each line is only roughly the allowed width.
                    int charsPerLine = maxWidth / fontCopy.stringWidth("0");
                    int breakAt = -1;
                    for (int line2 = 0; line2 < lineCount; line2++) {
                        int start = breakAt + 1;
                        // Each line ends at the first space at or after charsPerLine characters,
                        // or at the text end. The next start skips that space; a break without a
                        // space keeps its character for the next line.
                        if (start > lineCopy.length() || start > 0 && lineCopy.charAt(start - 1) != ' ') {
                            start--;
                        }
                        // breakAt is the larger of the fixed break point and the next space at or
                        // after it, capped at the text length. Because indexOf returns -1 when
                        // there is no space, the fixed point then wins. Example: start 0,
                        // charsPerLine 10 and a space at 12 give breakAt 12, so the line holds
                        // characters 0 to 11.
                        breakAt = Math.min(Math.max(start + charsPerLine - 1,
                            lineCopy.indexOf(" ", start + charsPerLine - 1)),
                            lineCopy.toCharArray().length);
                        lines[line2] = lineCopy.substring(start, breakAt);
                    }
                    String[] wrapped = lines;
                    for (int line2 = 0; line2 < wrapped.length; line2++) {
                        // Wrapped lines start at y = listBottom - listTop and are one font height
                        // apart.
                        Fonts.mainFont.drawText(graphics, wrapped[line2], Screen.width() >> 1,
                            listBottom - listTop + line2 * Fonts.mainFont.getHeight(), 17);
                    }
                } else {
                    Fonts.mainFont.drawText(graphics, labels[0], Screen.width() >> 1,
                        listBottom - listTop, 17);
                }
            }
        } else if (TowerGame.mode != 3) {
            graphics.setColor(307390);
            // Two rectangles at insets 1 and 2 make a 2 px frame just outside the list area.
            for (int inset = 1; inset < 3; inset++) {
                graphics.drawRect(listLeft - inset, listTop - inset,
                    listRight - listLeft - 1 + (inset << 1),
                    listBottom - listTop - 1 + (inset << 1));
            }
            // The clip is narrowed to the list so the background sprite is cropped to it.
            graphics.clipRect(listLeft, listTop, listRight - listLeft, listBottom - listTop);
            listBackground.draw(graphics, listLeft, listTop);
            graphics.clipRect(0, 0, Screen.width(), Screen.height());
            for (int inset = 1; inset < 3; inset++) {
                graphics.drawRect(listLeft - inset, listTop - inset,
                    listRight - listLeft - 1 + (inset << 1),
                    listBottom - listTop - 1 + (inset << 1));
            }
            // startX centres a cell on screen and adds hScrollPos. bottomY sits 4 px and the
            // footer strip above the list bottom, plus vScrollPos, so raising vScrollPos pushes
            // the towers down and brings their upper rows into view.
            int startX = (Screen.width() - cellWidth >> 1) + hScrollPos;
            int bottomY = listBottom + vScrollPos - 4 - footerHeight;
            int baseX = startX;
            Graphics canvas = graphics;
            ScorePanel panel = this;
            // shift is the largest scaled x among the live TowerGame.bricks, scanning until
            // maxItems or the first null. Each x is mapped to the screen as centre + 15*x/256 and
            // then scaled by cellWidth/140. Example: width 240 and x 512 give 150, and with
            // cellWidth 15 that gives 150*15/140 = 16.
            int centreX = (Screen.width() >> 1) + (15 * TowerGame.bricks[0].x >> 8);
            int spare = 0;
            int shift = centreX * panel.cellWidth / 140;
            for (int brick = 1; brick < panel.maxItems && TowerGame.bricks[brick] != null; brick++) {
                int brickX = (Screen.width() >> 1) + (15 * TowerGame.bricks[brick].x >> 8);
                if (shift < brickX * panel.cellWidth / 140) {
                    shift = brickX * panel.cellWidth / 140;
                }
            }
            // Clips drawing to inside the 2 px frame and above the footer strip.
            canvas.setClip(panel.listLeft + 2, panel.listTop + 2,
                panel.viewWidth - 4, panel.viewHeight - 4 - panel.footerHeight);
            int columnX;
            // With several towers the first column starts cellWidth + sideInset + 1 left of
            // centre, less hScrollMax. Since start() sets hScrollPos to hScrollMax, the offsets
            // cancel at first; lowering hScrollPos moves every column left.
            if (SavedTower.totalTowers <= 1) {
                columnX = baseX;
            } else {
                columnX = baseX - (panel.cellWidth + panel.sideInset + 1) - panel.hScrollMax;
            }
            // Each tower gets a column: base sprite, then the percent text in mode 2, then blocks
            // upward one row at a time, then the tower number in mode 2. The next column starts
            // columnGap + cellWidth to the right.
            for (int tower = 0; tower < SavedTower.totalTowers; tower++) {
                // Blocks start one row plus two margins above bottomY.
                int rowY = bottomY - (panel.rowHeight + 2 * panel.margin - 1);
                // Each item is drawn only when isVisible says it may overlap the list view.
                if (panel.isVisible(columnX, rowY + (panel.rowHeight >> 1),
                       panel.tokenSpriteB.frameWidth(0), panel.tokenSpriteB.frameHeight(0))) {
                    panel.tokenSpriteB.draw(canvas, columnX, rowY + (panel.rowHeight >> 1));
                }
                if (TowerGame.mode == 2 && panel.isVisible(columnX + panel.cellWidth / 2,
                        rowY + panel.rowHeight,
                        Fonts.mainFont.stringWidth(new StringBuffer().append(TowerGame.savedTowers[tower].getPercent()).append("%").toString()),
                        Fonts.mainFont.getHeight())) {
                    // The percent string is rebuilt here because the visibility test above needed
                    // its width.
                    String percent = new StringBuffer().append(TowerGame.savedTowers[tower].getPercent()).append("%").toString();
                    Fonts.mainFont.drawText(canvas, percent,
                        columnX + panel.cellWidth / 2, rowY + panel.rowHeight, 17);
                }
                // Stops at the tower's count or at its first null block, whichever comes first.
                for (int k = 0; k < TowerGame.savedTowers[tower].getCount()
                        && TowerGame.savedTowers[tower].getBlocks()[k] != null; k++) {
                    // Maps the block's x to the screen the same way as the bricks above. A tower
                    // at 100 percent uses block 0's x for every block, so it appears as a straight
                    // column.
                    int blockX = (Screen.width() >> 1) + (15 * TowerGame.savedTowers[tower].getBlocks()[k].x >> 8);
                    if (TowerGame.savedTowers[tower].getPercent() == 100) {
                        blockX = (Screen.width() >> 1) + (15 * TowerGame.savedTowers[tower].getBlocks()[0].x >> 8);
                    }
                    // This branch is taken for every block when the mode is neither 1 nor 2, and
                    // in mode 2 only for the last block when maxItems is not 1. Mode 1, and the
                    // other mode-2 blocks, fall through to the shape-based sprites below.
                    if (TowerGame.mode != 1 && (TowerGame.mode != 2 ||
                            k >= TowerGame.savedTowers[tower].getCount() - 1 && panel.maxItems != 1)) {
                        // Block screen x is columnX - shift + 2*(blockX*(cellWidth -
                        // halfCellWidth)/140). Example: blockX 150, cellWidth 15 and halfCellWidth
                        // 7 give 2*(150*8/140) = 16 px right of columnX - shift.
                        if (panel.isVisible(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140),
                                rowY + panel.rowHeight - panel.blockSpriteMid.getHeight() / 3,
                                panel.markerA.frameWidth(0), panel.markerA.frameHeight(0))) {
                            // Tones 0, 1 and 2 select the low, mid and high block sprite; any
                            // other tone also uses the high sprite and sets white.
                            switch (TowerGame.savedTowers[tower].getBlocks()[k].tone) {
                                default:
                                    panel.blockSpriteHigh.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140),
                                        rowY + panel.rowHeight - panel.blockSpriteMid.getHeight() / 3);
                                    canvas.setColor(255, 255, 255);
                                    break;
                                case 0:
                                    panel.blockSpriteLow.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140),
                                        rowY + panel.rowHeight - panel.blockSpriteMid.getHeight() / 3);
                                    break;
                                case 1:
                                    panel.blockSpriteMid.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140),
                                        rowY + panel.rowHeight - panel.blockSpriteMid.getHeight() / 3);
                                    break;
                                case 2:
                                    panel.blockSpriteHigh.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140),
                                        rowY + panel.rowHeight - panel.blockSpriteMid.getHeight() / 3);
                                    break;
                            }
                        }
                    } else if (TowerGame.savedTowers[tower].getBlocks()[k].shape == 0) {
                        // A shape-0 block directly above a shape-3 block is raised by 1 px.
                        if (k > 0 && TowerGame.savedTowers[tower].getBlocks()[k - 1].shape == 3) {
                            rowY--;
                        }
                        if (panel.isVisible(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140),
                                rowY, panel.markerA.frameWidth(0), panel.markerA.frameHeight(0))) {
                            switch (TowerGame.savedTowers[tower].getBlocks()[k].tone) {
                                default:
                                    canvas.setColor(255, 255, 255);
                                    break;
                                case 0:
                                    panel.tokenSpriteD.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140), rowY);
                                    break;
                                case 1:
                                    panel.tokenSpriteC.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140), rowY);
                                    break;
                                case 2:
                                    panel.ballHigh.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140), rowY);
                                    break;
                            }
                        }
                    } else if (TowerGame.savedTowers[tower].getBlocks()[k].shape == 5) {
                        if (panel.isVisible(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140),
                                rowY, panel.markerA.frameWidth(0), panel.markerA.frameHeight(0))) {
                            switch (TowerGame.savedTowers[tower].getBlocks()[k].tone) {
                                default:
                                    canvas.setColor(255, 255, 255);
                                    break;
                                case 0:
                                    panel.markerB.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140), rowY);
                                    break;
                                case 1:
                                    panel.markerA.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140), rowY);
                                    break;
                                case 2:
                                    panel.tokenSpriteA.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140), rowY);
                                    break;
                            }
                        }
                    } else if (TowerGame.savedTowers[tower].getBlocks()[k].shape == 3) {
                        if (panel.isVisible(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140),
                                rowY, panel.markerA.frameWidth(0), panel.markerA.frameHeight(0))) {
                            panel.flatMarker.setPosition(columnX - shift + 2 * (blockX * (panel.cellWidth - panel.halfCellWidth) / 140), rowY);
                        }
                    }
                    // Each block moves the row up by rowHeight, so after the loop rowY is just
                    // above the top block.
                    rowY -= panel.rowHeight;
                }
                // Labels the column with its 1-based tower number above the top block, sized for
                // two digits.
                if (TowerGame.mode == 2 && panel.isVisible(columnX + panel.cellWidth / 2,
                        rowY - Fonts.mainFont.getHeight() / 2,
                        Fonts.mainFont.stringWidth("00"), Fonts.mainFont.getHeight())) {
                    Fonts.mainFont.drawText(canvas, new StringBuffer().append("").append(tower + 1).toString(),
                        columnX + panel.cellWidth / 2, rowY - Fonts.mainFont.getHeight() / 2, 17);
                }
                columnX += panel.columnGap + panel.cellWidth;
            }
            canvas.setClip(0, 0, Screen.width(), Screen.height());
            // Frames the footer strip inside the list bottom and writes its text; this runs only
            // in mode 2, where footerHeight is non-zero.
            if (footerHeight > 0) {
                graphics.setColor(307390);
                for (int inset = 1; inset < 3; inset++) {
                    graphics.drawRect(listLeft + inset, listBottom - footerHeight + inset,
                        listRight - listLeft - (inset << 1) - 1, footerHeight - (inset << 1) - 2);
                }
                Fonts.mainFont.drawText(graphics, Screen.getString(76), Screen.width() >> 1,
                    listBottom - footerHeight + 1, 17);
            }
            // Arrow sprites exist only when start() found that scrolling is possible.
            if (leftArrow != null || upArrow != null) {
                if (canScrollV) {
                    graphics.setColor(0, 0, 0);
                    // The up arrow shows while vScrollPos can still grow and the down arrow while
                    // it is above 0. Each uses frame 1 while its direction is held.
                    if (vScrollPos < vScrollMax) {
                        if (vScrollDir == 1) {  // scrolling up
                            upArrow.setFrame(1);
                        } else {
                            upArrow.setFrame(0);
                        }
                        upArrow.draw(graphics, Screen.width() >> 1,
                            listTop - upArrow.getHeight() + 15);
                    }
                    if (vScrollPos > 0) {
                        if (vScrollDir == 2) {  // scrolling down
                            downArrow.setFrame(1);
                        } else {
                            downArrow.setFrame(0);
                        }
                        downArrow.draw(graphics, Screen.width() >> 1,
                            listBottom + downArrow.getHeight() - 15);
                    }
                }
                if (canScrollH) {
                    graphics.setColor(0, 0, 0);
                    // The left arrow shows while hScrollPos is below hScrollMax and the right
                    // arrow while it is above 0, the same rule as the vertical pair.
                    if (hScrollPos < hScrollMax) {
                        if (hScrollDir == 3) {  // scrolling left
                            leftArrow.setFrame(1);
                        } else {
                            leftArrow.setFrame(0);
                        }
                        leftArrow.draw(graphics,
                            listLeft - leftArrow.getWidth() + 7,
                            listTop + (listBottom - listTop >> 1));
                    }
                    if (hScrollPos > 0) {
                        if (hScrollDir == 4) {  // scrolling right
                            rightArrow.setFrame(1);
                        } else {
                            rightArrow.setFrame(0);
                        }
                        rightArrow.draw(graphics,
                            listRight + rightArrow.getWidth() - 7,
                            listTop + (listBottom - listTop >> 1));
                    }
                }
            }
        }
        // The summary below the list depends on tower count and mode: mode 1 draws the bar chart
        // and mode 2 two rows of labels. Mode 3's stats block is reached only when there are no
        // saved towers.
        if (SavedTower.totalTowers > 0) {
            if (TowerGame.mode == 1) {
                // The bar spans three quarters of the screen from x = width/8, with height
                // screen/32, placed below the list at listBottom + listTop/2.
                drawBarChart(graphics, Screen.width() >> 3, 0 + listBottom + listTop / 2,
                    Screen.width() * 3 / 4, Screen.height() >> 5);
                return;
            }
            if (TowerGame.mode == 2) {
                Screen.width();
                // Mode 2 rows start an eighth of listBottom below the list: tower count on the
                // first row, play time on the second.
                int labelY = 0 + listBottom + (listBottom >> 3);
                Graphics canvas = graphics;
                ScorePanel panel = this;
                int zero = 0;
                canvas.setColor(16777215);
                int lw0 = Fonts.mainFont.stringWidth(panel.labels[0]);
                Fonts.mainFont.drawText(canvas, panel.labels[0],
                    panel.listLeft + lw0 / 2, labelY, 17);
                int lw1 = Fonts.mainFont.stringWidth(panel.labels[1]);
                Fonts.mainFont.drawText(canvas, panel.labels[1],
                    panel.listRight - lw1 / 2, labelY, 17);
                labelY += Fonts.mainFont.getHeight();
                int lw2 = Fonts.mainFont.stringWidth(panel.labels[2]);
                Fonts.mainFont.drawText(canvas, panel.labels[2],
                    panel.listLeft + lw2 / 2, labelY, 17);
                // The time is placed so that a five-character "00:00" ends at listRight.
                int lw3 = Fonts.mainFont.stringWidth("00:00");
                panel.drawTime(canvas, Fonts.mainFont, TowerGame.playTime,
                    panel.listRight - lw3, labelY, true);
                return;
            }
        } else if (TowerGame.mode == 3) {
            // Two columns at one sixth and five sixths of the screen, three rows from mid-screen.
            // The second row's value is drawn from TowerGame.elapsedTimer by drawTime rather than
            // from labels[3].
            int left = Screen.width() / 6;
            int right = Screen.width() - left;
            int midY = Screen.height() >> 1;
            int height = Game.labelFont.getHeight();
            int lw0 = Game.labelFont.stringWidth(labels[0]);
            Game.labelFont.drawText(graphics, labels[0], left + lw0 / 2, midY, 17);
            int lw1 = Game.labelFont.stringWidth(labels[1]);
            Game.labelFont.drawText(graphics, labels[1], right - lw1 / 2, midY, 17);
            int lw2 = Game.labelFont.stringWidth(labels[2]);
            Game.labelFont.drawText(graphics, labels[2], left + lw2 / 2, midY + height, 17);
            int lw3 = Game.labelFont.stringWidth("00:00");
            drawTime(graphics, Fonts.mainFont, TowerGame.elapsedTimer, right - lw3, midY + height, true);
            int lw4 = Game.labelFont.stringWidth(labels[4]);
            Game.labelFont.drawText(graphics, labels[4], left + lw4 / 2, midY + (height << 1), 17);
            int lw5 = Game.labelFont.stringWidth(labels[5]);
            Game.labelFont.drawText(graphics, labels[5], right - lw5 / 2, midY + (height << 1), 17);
        }
    }

    /**
     * Splits a horizontal bar into four segments in proportion to the tier and foul counts, over
     * maxItems. Every non-empty segment is at least minBarWidth, and the widths are corrected to
     * sum to exactly width. The bar is then framed with cap and tile sprites, and each segment
     * gets a count label and badge. Three footer rows follow, which may be clipped and scrolled.
     */
    private void drawBarChart(Graphics graphics, int x, int y, int width, int height) {
        int lw0 = Fonts.mainFont.stringWidth(labels[0]);
        Fonts.mainFont.drawText(graphics, labels[0], x + lw0 / 2, y - Fonts.mainFont.getHeight(), 17);

        int tier2Width = 0, tier1Width = 0, tier0Width = 0, foulWidth = 0;
        if (maxItems > 0) {
            // Example: width 180, maxItems 10, tier2 1, tier1 6, tier0 3 and foul 0 give widths
            // 18, 108, 54 and 0.
            tier2Width = TowerGame.tier2Count * width / maxItems;
            tier1Width = TowerGame.tier1Count * width / maxItems;
            tier0Width = TowerGame.tier0Count * width / maxItems;
            foulWidth = TowerGame.foulCount * width / maxItems;
        }

        int deficit = 0, surplus = 0;
        // Segments below minBarWidth are raised and the added amount goes into deficit, while
        // larger segments add their excess to surplus. With minBarWidth 24 in the example, tier2
        // becomes 24 (deficit 6) and the surplus is 84 + 30 = 114.
        if (tier2Width > 0) {
            if (tier2Width < minBarWidth) {
                deficit += minBarWidth - tier2Width;
                tier2Width = minBarWidth;
            } else {
                surplus += tier2Width - minBarWidth;
            }
        }
        if (tier1Width > 0) {
            if (tier1Width < minBarWidth) {
                deficit += minBarWidth - tier1Width;
                tier1Width = minBarWidth;
            } else {
                surplus += tier1Width - minBarWidth;
            }
        }
        if (tier0Width > 0) {
            if (tier0Width < minBarWidth) {
                deficit += minBarWidth - tier0Width;
                tier0Width = minBarWidth;
            } else {
                surplus += tier0Width - minBarWidth;
            }
        }
        if (foulWidth > 0) {
            if (foulWidth < minBarWidth) {
                deficit += minBarWidth - foulWidth;
                foulWidth = minBarWidth;
            } else {
                surplus += foulWidth - minBarWidth;
            }
        }
        if (deficit > 0 && surplus > 0) {
            if (tier2Width > minBarWidth) {
                // Each bar gives back its share of the deficit in proportion to its excess. Any
                // rounding left over is settled by the total adjustment below.
                tier2Width -= (tier2Width - minBarWidth) * deficit / surplus;
            }
            // Continuing the example: tier1 loses 84*6/114 = 4 and becomes 104, and tier0 loses
            // 30*6/114 = 1 and becomes 53.
            if (tier1Width > minBarWidth) {
                tier1Width -= (tier1Width - minBarWidth) * deficit / surplus;
            }
            if (tier0Width > minBarWidth) {
                tier0Width -= (tier0Width - minBarWidth) * deficit / surplus;
            }
            if (foulWidth > minBarWidth) {
                foulWidth -= (foulWidth - minBarWidth) * deficit / surplus;
            }
        }

        // A shortfall goes to the first non-empty segment in drawing order (tier1, tier0, tier2,
        // foul).
        int totalWidth = tier2Width + tier1Width + tier0Width + foulWidth;
        if (totalWidth < width) {
            if (TowerGame.tier1Count != 0) {
                tier1Width += width - totalWidth;
            } else if (TowerGame.tier0Count != 0) {
                tier0Width += width - totalWidth;
            } else if (TowerGame.tier2Count != 0) {
                tier2Width += width - totalWidth;
            } else if (TowerGame.foulCount != 0) {
                foulWidth += width - totalWidth;
            }
        } else if (totalWidth > width) {
            // the overflow is taken from the bar with the largest count
            int[] counts = {TowerGame.tier1Count, TowerGame.tier0Count, TowerGame.tier2Count, TowerGame.foulCount};
            // In the example the total is 24+104+53 = 181. The extra 1 comes from tier1, which has
            // the largest count (6), so it becomes 103 and the total is 180. Ties are settled in
            // the order tier1, tier0, tier2, foul.
            int max = counts[0];
            for (int n = 1; n < counts.length; n++) {
                if (max < counts[n]) {
                    max = counts[n];
                }
            }
            if (TowerGame.tier1Count == max) {
                tier1Width -= totalWidth - width;
            } else if (TowerGame.tier0Count == max) {
                tier0Width -= totalWidth - width;
            } else if (TowerGame.tier2Count == max) {
                tier2Width -= totalWidth - width;
            } else {
                foulWidth -= totalWidth - width;
            }
        }

        // The default bar position comes from the end cap's height. A cursor on frame 0 of the
        // start cap, when present, sets the bar's height and offset instead.
        int barY = y + (barEndCap.getHeight() - height) / 3;
        Cursor cursor = barStartCap.getCursor(0);
        if (cursor != null) {
            height = cursor.barHeight;
            barY = y + cursor.barOffset;
        }

        int textW;

        // Segments are drawn left to right as tier1, tier0, tier2 and foul, each starting where
        // the previous one ends; segments with a zero count are skipped.
        graphics.setColor(100, 64, 64);
        textW = Fonts.smallFont.stringWidth(labels[1]);
        if (TowerGame.tier1Count != 0) {
            Painter.drawGradient(graphics, x, barY, tier1Width, height, 18687, 8564, 1);
        }

        graphics.setColor(100, 64, 64);
        textW = Fonts.smallFont.stringWidth(labels[2]);
        if (TowerGame.tier0Count != 0) {
            Painter.drawGradient(graphics, x + tier1Width, barY, tier0Width, height, 57918, 31265, 1);
        }

        graphics.setColor(100, 64, 64);
        textW = Fonts.smallFont.stringWidth(labels[3]);
        if (TowerGame.tier2Count != 0) {
            Painter.drawGradient(graphics, x + tier0Width + tier1Width, barY, tier2Width, height, 15140864, 7931136, 1);
        }

        graphics.setColor(100, 64, 64);
        textW = Fonts.smallFont.stringWidth(labels[4]);
        if (TowerGame.foulCount != 0) {
            Painter.drawGradient(graphics, x + tier0Width + tier1Width + tier2Width, barY, foulWidth, height, 16772200, 16717676, 1);
        }

        // The frame is the start cap at x, then fill tiles at each tile width up to width, then
        // the end cap after the last tile; each piece is moved left by a third of its own width.
        // Example: width 180 and tile 20 draw tiles 1 to 8, and the end cap goes at x + 180.
        barStartCap.draw(graphics, x - barStartCap.getWidth() / 3, y);
        int tile;
        for (tile = 1; tile < width / barFillTile.getWidth(); tile++) {
            barFillTile.draw(graphics, x + tile * barFillTile.getWidth() - barFillTile.getWidth() / 3, y);
        }
        barEndCap.draw(graphics, x + tile * barFillTile.getWidth() - barEndCap.getWidth() / 3, y);

        // Each count label and badge sits at its segment's right edge. When the segment is the
        // last non-empty one, the text is pulled back by half its width and the badge by its full
        // width so they stay inside the bar.
        if (TowerGame.tier1Count != 0) {
            int lw5 = Fonts.boldFont.stringWidth(labels[1]);
            if (TowerGame.foulCount == 0 && TowerGame.tier2Count == 0 && TowerGame.tier0Count == 0) {
                Fonts.boldFont.drawText(graphics, labels[1], x - 2 - 4 + tier1Width - lw5 / 2, barY + 1 + height, 17);
                badgeIconA.draw(graphics, x - 4 + tier1Width - badgeIcon.frameWidth(0), barY - 2);
            } else {
                Fonts.boldFont.drawText(graphics, labels[1], x - 2 - 4 + tier1Width, barY + 1 + height, 17);
                badgeIconA.draw(graphics, x + 3 - 4 + tier1Width - 3 * badgeIcon.frameWidth(0) / 4, barY - 2);
            }
        }

        if (TowerGame.tier0Count != 0) {
            int lw5 = Fonts.boldFont.stringWidth(labels[2]);
            if (TowerGame.foulCount == 0 && TowerGame.tier2Count == 0) {
                Fonts.boldFont.drawText(graphics, labels[2], x - 2 - 4 + tier1Width + tier0Width - lw5 / 2, barY + 1 + height, 17);
                badgeIconB.draw(graphics, x - 4 + tier1Width + tier0Width - badgeIcon.frameWidth(0), barY - 2);
            } else {
                Fonts.boldFont.drawText(graphics, labels[2], x - 2 - 4 + tier1Width + tier0Width, barY + 1 + height, 17);
                badgeIconB.draw(graphics, x + 3 - 4 + tier1Width + tier0Width - 3 * badgeIcon.frameWidth(0) / 4, barY - 2);
            }
        }

        if (TowerGame.tier2Count != 0) {
            int lw5 = Fonts.boldFont.stringWidth(labels[3]);
            if (TowerGame.foulCount != 0) {
                Fonts.boldFont.drawText(graphics, labels[3], x - 2 - 4 + tier1Width + tier2Width + tier0Width, barY + 1 + height, 17);
                badgeIcon.draw(graphics, x + 3 - 4 + tier1Width + tier0Width + tier2Width - 3 * badgeIcon.frameWidth(0) / 4, barY - 2);
            } else {
                Fonts.boldFont.drawText(graphics, labels[3], x - 2 - 4 + tier1Width + tier2Width + tier0Width - lw5 / 2, barY + 1 + height, 17);
                badgeIcon.draw(graphics, x - 4 + tier1Width + tier0Width + tier2Width - badgeIcon.frameWidth(0), barY - 2);
            }
        }

        if (TowerGame.foulCount != 0) {
            int lw5 = Fonts.boldFont.stringWidth(labels[4]);
            Fonts.boldFont.drawText(graphics, labels[4], x - 2 - 4 + tier1Width + tier2Width + tier0Width + foulWidth - lw5 / 2, barY + 1 + height, 17);
            badgeIconC.draw(graphics, x - 4 + tier1Width + tier0Width + tier2Width + foulWidth - badgeIcon.frameWidth(0), barY - 2);
        }

        // Footer text starts below the start cap. Example: with a 15 px font, 50 px of room is
        // under four lines, so the clip becomes 50/15*15 - 15 = 30 px, or two whole lines.
        int textY = barY + barStartCap.getHeight();
        if (!scrollingFooter && Screen.height() - textY < 4 * Fonts.mainFont.getHeight()) {
            scrollingFooter = true;
            footerScroll = 0;
            footerTick = 0;
            footerClipHeight = (Screen.height() - textY) / Fonts.mainFont.getHeight() * Fonts.mainFont.getHeight() - Fonts.mainFont.getHeight();
        }
        if (scrollingFooter) {
            graphics.setClip(x, textY, width, footerClipHeight);
        } else {
            // Without scrolling the footer always stays at its rest position.
            footerScroll = 0;
        }

        // Each row has a label at the left edge and its value ending at the right edge of the bar.
        int lw5 = Fonts.mainFont.stringWidth(labels[5]);
        Fonts.mainFont.drawText(graphics, labels[5], x + lw5 / 2, textY - footerScroll, 17);
        int lw6 = Fonts.mainFont.stringWidth(labels[6]);
        Fonts.mainFont.drawText(graphics, labels[6], x + width - lw6 / 2, textY - footerScroll, 17);
        textY += Fonts.mainFont.getHeight();
        int lw7 = Fonts.mainFont.stringWidth(labels[7]);
        Fonts.mainFont.drawText(graphics, labels[7], x + lw7 / 2, textY - footerScroll, 17);
        int lw8 = Fonts.mainFont.stringWidth(labels[8]);
        Fonts.mainFont.drawText(graphics, labels[8], x + width - lw8 / 2, textY - footerScroll, 17);
        textY += Fonts.mainFont.getHeight();
        int lw9 = Fonts.mainFont.stringWidth(labels[9]);
        // This label blinks through the animTimer reset in update while the count-up runs.
        if (animTimer > 400) {
            Fonts.mainFont.drawText(graphics, labels[9], x + lw9 / 2, textY - footerScroll, 17);
        }
        int lw10 = Fonts.mainFont.stringWidth(labels[10]);
        Fonts.mainFont.drawText(graphics, labels[10], x + width - lw10 / 2, textY - footerScroll, 17);

        if (scrollingFooter) {
            // The full-screen clip is restored after the scrolling footer.
            graphics.setClip(0, 0, Screen.width(), Screen.height());
        }
    }

    // true when an item of the given size at (x, y) may overlap the visible list area
    private boolean isVisible(int x, int y, int w, int h) {
        // An item counts as visible within one width or height of the view on the right and
        // bottom. The bottom limit stops above the footer strip.
        if (listLeft < x + w && listTop < y + h
                && listLeft + viewWidth > x - w
                && listTop + viewHeight - footerHeight > y - h) {
            return true;
        }
        return false;
    }

    /**
     * Prepares the screen for the current saved towers and mode, and must run before paint and
     * update. Without towers it only sets the message flag and the labels; otherwise it sizes
     * rows, columns and scroll ranges from sprite sizes and loads the sprites each mode draws.
     */
    public final void start() {
        heading = Screen.getString(75);
        headingLabel = new TitleBar(heading, Screen.width() >> 1, 6, 1, Screen.width());

        // With no towers no sprites are loaded, so paint must take the message branch.
        if (SavedTower.totalTowers <= 0) {
            noPlayers = true;
            buildLabels();
            return;
        }

        noPlayers = false;
        int maxCount;
        // maxCount is the largest block count among the saved towers and sets how many rows the
        // list needs.
        if (SavedTower.totalTowers == 1) {
            maxCount = Math.max(0, TowerGame.savedTowers[0].getCount());
        } else {
            maxCount = 0;
            for (int idx = 0; idx < SavedTower.totalTowers; idx++) {
                if (maxCount < TowerGame.savedTowers[idx].getCount()) {
                    maxCount = TowerGame.savedTowers[idx].getCount();
                }
            }
        }

        maxItems = maxCount;
        contentWidth = 0;
        hScrollMax = 0;
        hScrollPos = 0;
        footerHeight = 0;
        canScrollH = false;

        // Sprites every mode uses; the ones for a single mode follow.
        listBackground = ImageBank.loadSprite(196771);
        tokenSpriteB = ImageBank.loadSprite(262243);
        ballHigh = ImageBank.loadSprite(196740);
        tokenSpriteC = ImageBank.loadSprite(196735);
        tokenSpriteD = ImageBank.loadSprite(196736);
        tokenSpriteA = ImageBank.loadSprite(262213);
        markerA = ImageBank.loadSprite(262216);
        markerB = ImageBank.loadSprite(262215);

        if (TowerGame.mode == 1) {
            flatMarker = ImageBank.loadSprite(196742);
            barStartCap = ImageBank.loadSprite(196768);
            barEndCap = ImageBank.loadSprite(196769);
            barFillTile = ImageBank.loadSprite(196767);
            badgeIcon = ImageBank.loadSprite(262245);
            badgeIconA = ImageBank.loadSprite(262246);
            badgeIconB = ImageBank.loadSprite(262244);
            badgeIconC = ImageBank.loadSprite(262247);
            minBarWidth = 4 * Fonts.smallFont.stringWidth("0");
            footerHeight = 0;
        } else if (TowerGame.mode == 2) {
            blockSpriteHigh = ImageBank.loadSprite(196734);
            blockSpriteMid = ImageBank.loadSprite(196737);
            blockSpriteLow = ImageBank.loadSprite(196739);
            footerHeight = Fonts.mainFont.getHeight() + 4;
        }

        // Rows are a quarter shorter than the ball sprite, so stacked sprites overlap; a 16 px
        // ball gives 16-4-1 = 11. Cells are one pixel wider than the ball.
        rowHeight = ballHigh.getHeight() - (ballHigh.getHeight() >> 2) - 1;
        cellWidth = ballHigh.getWidth() + 1;
        halfCellWidth = cellWidth / 2;
        if (tokenSpriteB != null) {
            // Columns are spaced at least three cells apart, or wider to fit the base sprite.
            columnGap = Math.max(3 * cellWidth, tokenSpriteB.frameWidth(0));
        } else {
            columnGap = 3 * cellWidth;
        }
        viewHeight = listBottom - listTop;
        contentHeight = maxCount * rowHeight;
        vScrollPos = 0;
        // Example: 20 blocks of 11 px = 220, view 138, margin 10 and no footer give 220-138+40+8 =
        // 130. Scrolling is enabled because 130 exceeds the margin.
        vScrollMax = contentHeight - viewHeight + 4 * margin + 8 + footerHeight;
        canScrollV = vScrollMax > margin;
        viewWidth = listRight - listLeft;

        if (SavedTower.totalTowers > 1) {
            // Example: 3 towers with cellWidth 17 and columnGap 51 make 204 px; against a 144 px
            // view with sideInset 15, hScrollMax is 204-144+30 = 90. Scrolling starts at that
            // maximum.
            contentWidth = SavedTower.totalTowers * (cellWidth + columnGap);
            hScrollMax = contentWidth - viewWidth + 2 * sideInset;
            canScrollH = hScrollMax > sideInset;
            hScrollPos = hScrollMax;
        }

        if (canScrollV) {
            downArrow = ImageBank.loadSprite(262256);
            upArrow = ImageBank.loadSprite(262257);
        }
        if (canScrollH) {
            leftArrow = ImageBank.loadSprite(262259);
            rightArrow = ImageBank.loadSprite(262258);
        }

        // Restarts the count-up and its 2-second delay.
        if (TowerGame.mode == 1) {
            countUp = 0;
            startTime = System.currentTimeMillis();
        }

        buildLabels();
    }

    /**
     * Fills labels by mode. The mode-1 table holds bar counts in segment order and footer rows;
     * update later rewrites labels[8] and labels[10] during the count-up.
     */
    private void buildLabels() {
        if (TowerGame.mode == 1) {
            labels = new String[11];
            labels[0] = Screen.getString(194);
            // Order tier1, tier0, tier2, foul matches the order of the bar segments.
            labels[1] = new StringBuffer().append("").append(TowerGame.tier1Count).toString();
            labels[2] = new StringBuffer().append("").append(TowerGame.tier0Count).toString();
            labels[3] = new StringBuffer().append("").append(TowerGame.tier2Count).toString();
            labels[4] = new StringBuffer().append("").append(TowerGame.foulCount).toString();
            labels[5] = Screen.getString(190);
            labels[6] = new StringBuffer().append("").append(TowerGame.savedTowers[0].getCount()).toString();
            labels[7] = Screen.getString(193);
            labels[8] = new StringBuffer().append("").append(countUp).toString();
            labels[9] = Screen.getString(191);
            labels[10] = new StringBuffer().append("$").append(TowerGame.score).toString();
        } else if (TowerGame.mode == 2) {
            if (!noPlayers) {
                labels = new String[4];
                labels[0] = Screen.getString(195);
                labels[1] = new StringBuffer().append("").append(SavedTower.totalTowers).toString();
                labels[2] = Screen.getString(196);
                labels[3] = new StringBuffer().append("").append(TowerGame.playTime).toString();
            } else {
                // In mode 2 without towers, only the message that paint shows is needed.
                labels = new String[1];
                labels[0] = Screen.getString(73);
            }
        } else if (TowerGame.mode == 3) {
            labels = new String[6];
            labels[0] = Screen.getString(198);
            labels[1] = new StringBuffer().append("").append(TowerGame.pullCount).toString();
            labels[2] = Screen.getString(199);
            labels[3] = new StringBuffer().append("").append(TowerGame.elapsedTimer).toString();
            labels[4] = Screen.getString(200);
            labels[5] = new StringBuffer().append("").append(TowerGame.towerCount3).toString();
        }
    }

    private void resetKeys() {
        pendingKey = -1;
        pressedKeys = 0;
    }

    /**
     * Runs once per frame. It returns 0 when less than 16 ms has built up, 39 or 41 on confirm
     * after finishing (pass or fail), 40 on the other exit keys, and -1 otherwise. Timers and the
     * count-up advance even on frames that return 0.
     */
    public final int update(int delta) {
        animTimer += delta;
        if (animTimer > 900 && countUp < TowerGame.roundScore) {
            animTimer = 0;
        }
        pulseTimer += delta;
        if (pulseTimer > 700) {
            pulseTimer = 0;
        }
        blinkTimer += delta;
        if (blinkTimer > 700) {
            blinkTimer = 0;
        }
        // Example of the count-up: delta 120 makes 2 ticks with 20 ms left over, so countUp grows
        // by 2 and score by 20. The step is capped at what remains of roundScore, and only mode 1
        // counts.
        if (System.currentTimeMillis() - startTime > 2000L) {
            timerAccum += delta;
            int ticks;
            if ((ticks = timerAccum / 50) > 0) {
                timerAccum -= ticks * 50;
                if (TowerGame.mode == 1) {
                    if (TowerGame.roundScore > countUp) {
                        TowerGame.score += Math.min(ticks, TowerGame.roundScore - countUp) * 10;
                        countUp += Math.min(ticks, TowerGame.roundScore - countUp);
                        labels[10] = new StringBuffer().append("$").append(TowerGame.score).toString();
                        labels[8] = new StringBuffer().append("").append(countUp).toString();
                    } else {
                        finished = true;
                    }
                }
            }
        }
        if (scrollingFooter) {
            footerTick += delta;
            int ticks;
            // One pixel of footer scroll per 100 ms.
            if ((ticks = footerTick / 100) > 0) {
                footerTick -= ticks * 100;
                footerScroll += ticks;
                if (footerScroll > 3 * Fonts.mainFont.getHeight()) {
                    footerScroll = -5;
                }
            }
        }
        this.frameTimer += delta;
        if (this.frameTimer < 16) {
            return 0;
        }
        int step;
        // Long gaps are capped at 333 ms so scrolling cannot jump far after a stall.
        if ((step = this.frameTimer) > 333) {
            step = 333;
        }
        this.frameTimer = 0;
        // Pass or fail is chosen by game type and tower counts, then stored in Fonts.modeFlags at
        // Game.getIndex(). Exit happens on pendingKey 23 or a held mask of exactly 16 or 53 (which
        // also calls Game.setState(1)), or on pendingKey 7 or 13.
        if (finished) {
            boolean passed = true;
            if (Game.gameType == 1 && TowerGame.towerCount1 < 8) {
                passed = false;
            } else if (Game.gameType == 2 && SavedTower.totalTowers < 1) {
                passed = false;
            }
            if (Game.gameType == 3 && TowerGame.towerCount3 < 20) {
                passed = false;
            }
            Fonts.modeFlags[Game.getIndex()] = passed;
            if (pendingKey == 23 || pressedKeys == 16 || pressedKeys == 53) {
                Game.setState(1);
                resetKeys();
                Screen.resetScreen();
                TowerGame.roundOver = false;
                if (passed) {
                    return 39;
                }
                return 41;
            } else if (pendingKey == 7) {
                resetKeys();
                Screen.resetScreen();
                TowerGame.roundOver = false;
                return 40;
            } else if (pendingKey == 13) {
                resetKeys();
                Screen.resetScreen();
                TowerGame.roundOver = false;
                return 40;
            }
        }
        // Skips the count-up by adding all remaining points at once at 10 each: roundScore 30 with
        // countUp 12 adds 180. resetKeys clears the key so that it does not also trigger an exit
        // on the next frame.
        if (!finished && (pendingKey == 23 || pendingKey == 13 || pressedKeys == 16)
                && TowerGame.mode == 1 && countUp != TowerGame.roundScore) {
            TowerGame.score += (TowerGame.roundScore - countUp) * 10;
            countUp = TowerGame.roundScore;
            labels[10] = new StringBuffer().append("$").append(TowerGame.score).toString();
            labels[8] = new StringBuffer().append("").append(countUp).toString();
            finished = true;
            resetKeys();
        }
        // Only a lone held direction key scrolls; two held keys give a mask that matches nothing,
        // and scrolling stops.
        if (canScrollV) {
            if (pressedKeys == 8) {
                vScrollDir = 2;
            } else if (pressedKeys == 4) {
                vScrollDir = 1;
            } else {
                vScrollDir = 0;
            }
        }
        if (canScrollH) {
            if (pressedKeys == 2) {
                hScrollDir = 4;
            } else if (pressedKeys == 1) {
                hScrollDir = 3;
            } else {
                hScrollDir = 0;
            }
        }
        if (canScrollV || canScrollH) {
            // fixed-point accumulator: one pixel of scrolling per 21 ms
            scrollAccumulator += step << 8;
            int ticks;
            // Precedence gives (accumulator/21)>>8. Example: step 50 adds 12800, and 12800/21 =
            // 609 with 609>>8 = 2, so 2 px move and 10752 is removed, keeping 2048 (about 8 ms)
            // for next time.
            if ((ticks = scrollAccumulator / 21 >> 8) > 0) {
                scrollAccumulator -= ticks * 21 << 8;
                // Direction 2 lowers vScrollPos toward 0 and direction 1 raises it toward
                // vScrollMax. Horizontally, 4 lowers hScrollPos and 3 raises it; each move is
                // capped at the remaining range.
                if (vScrollDir == 2) {
                    if (vScrollPos > 0) {
                        vScrollPos -= Math.min(ticks, vScrollPos);
                    }
                } else if (vScrollDir == 1) {
                    if (vScrollPos < vScrollMax) {
                        vScrollPos += Math.min(ticks, vScrollMax - vScrollPos);
                    }
                }
                if (hScrollDir == 4) {
                    if (hScrollPos > 0) {
                        hScrollPos -= Math.min(ticks, hScrollPos);
                    }
                } else if (hScrollDir == 3) {
                    if (hScrollPos < hScrollMax) {
                        hScrollPos += Math.min(ticks, Math.abs(hScrollMax - hScrollPos));
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Action 0 sets a bit in the held mask, action 1 clears it, and action 3 stores the raw key in
     * pendingKey. The bit values line up with update: 4 scrolls up, 8 down, 1 left, 2 right and 16
     * confirms. Any other game action gives bit 0 and changes nothing.
     */
    public final void keyEvent(int key, int action) {
        int gameAction;
        if (action == 0 || action == 1) {
            gameAction = Screen.getGameAction(key);
            int bit = 0;
            switch (gameAction) {
                case 50:
                    bit = 4;
                    break;
                case 52:
                    bit = 1;
                    break;
                case 53:
                    bit = 16;
                    break;
                case 54:
                    bit = 2;
                    break;
                case 56:
                    bit = 8;
                    break;
            }
            if (action == 0) {
                pressedKeys |= bit;
            }
            if (action == 1) {
                pressedKeys &= ~bit;
            }
        } else if (action == 3) {
            pendingKey = key;
        }
    }

    public static String getTitle() {
        return title;
    }

    public static void setTitle(String newTitle) {
        title = newTitle;
    }

    /**
     * Always draws exactly two digits, right to left, starting at x plus two widths of "0", so 7
     * shows as "07" and 123 as "23". Anchor 20 is the MIDP LEFT|TOP value.
     */
    private void drawNumber(Graphics graphics, Font font, int value, int digitCount, int x, int y, boolean flag) {
        int digit = 0;
        int x2 = x + (font.stringWidth("0") << 1);
        for (boolean done = false; !done; ) {
            x2 -= font.stringWidth(digits[0]);
            digitAdvance += Fonts.mainFont.stringWidth("0");
            font.drawText(graphics, digits[value % 10], x2, y, 20);
            value /= 10;
            digit++;
            done = 2 == digit;
        }
    }

    /**
     * Shows milliseconds as MM:SS, clamped at 5999900 so it never goes past 99:59. Example: 125000
     * gives "02:05". The colon is placed two digit widths right of x, and the seconds follow the
     * colon.
     */
    private void drawTime(Graphics graphics, Font font, int millis, int x, int y, boolean flag) {
        if (millis > 5999900) {
            millis = 5999900;
        }
        int seconds;
        int minutes = (seconds = millis / 1000) / 60;
        int secs = seconds % 60;
        int digitWidth = font.stringWidth("00/00") / 4;
        int colonWidth = font.stringWidth(":");
        drawNumber(graphics, font, minutes, 2, x, y, true);
        int colonX = x + (digitWidth << 1);
        font.drawText(graphics, ":", colonX, y, 20);
        drawNumber(graphics, font, secs, 2, colonX + colonWidth, y, true);
    }
}
