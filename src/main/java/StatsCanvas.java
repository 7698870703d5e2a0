/*
 * Draws and runs a results screen on a MIDP Graphics canvas, and loadLayout must run first because
 * it loads the sprites, derives row, column and scroll sizes from the track data and fills the
 * labels array that the draw methods index by position. The caller then feeds elapsed milliseconds
 * to update, which advances blink, text-scroll and chart-scroll timers and, in mode 1, counts
 * units into GameState.money. update returns 0x27, 0x28 or 0x29 when the player leaves, 0 while it
 * waits for 16 ms to build up, and -1 otherwise. drawScreen paints the framed chart of per-player
 * item columns, scroll arrows and a mode-specific summary from the same fields. onKey turns key
 * events into the keyState bitmask and pendingKey, which update reads and clears.
 */
import javax.microedition.lcdui.Graphics;

public class StatsCanvas {
    /**
     * Bitmask of held keypad directions built by onKey: 1 and 2 from keys 4 and 6, 4 and 8 from
     * keys 2 and 8, 16 from key 5; update compares it for exact values, so two keys held together
     * match none of the scroll cases.
     */
    private int keyState;
    /**
     * Last key reported with action 3, or -1 after clearKeys; update treats 23, 13 and 7 as skip
     * or leave commands.
     */
    private int pendingKey = -1;
    /**
     * Milliseconds gathered since update last did its frame work; the key and scroll half of
     * update runs only once this reaches 16.
     */
    private int frameElapsed;
    public static boolean flag = false;
    /**
     * Start values only; loadLayout replaces barWidth and rowHeight from the head icon size.
     */
    public int barWidth = 15;
    public int rowHeight = 15;
    /**
     * Evaluated once when the object is built, from the initial barWidth of 15, giving 5;
     * loadLayout later resets it to half the new barWidth.
     */
    public int barInset = barWidth / 3;
    /**
     * Chart box limits, fixed from the screen size when the object is built; on a 240 x 320 screen
     * chartBottom = 192, chartTop = 5 * 10 + 16 = 66, chartLeft = 48 and chartRight = 192, with
     * margin 10 and scrollMargin 15.
     */
    private final int chartBottom = ScreenInfo.getHeight() * 3 / 5;
    private final int chartTop = 5 * (ScreenInfo.getHeight() >> 5) + 16;
    private final int chartLeft = ScreenInfo.getWidth() / 5;
    private final int chartRight = ScreenInfo.getWidth() - chartLeft;
    private final int margin = ScreenInfo.getHeight() >> 5;
    private final int scrollMargin = ScreenInfo.getWidth() >> 4;
    /**
     * Largest item count of any player's track, set by loadLayout; it is also the divisor of the
     * mode 1 bar sizes and bounds the lane scan in drawPlayers.
     */
    private int entryCount;
    /**
     * Horizontal step between player columns besides barWidth, at least three bar widths.
     */
    private int columnGap;
    public int itemWidth = 45;
    public int itemSpacing = 6;
    private final int labelPadding = 8;
    private final int valuePadding = 46;
    private final int headerHeight = 21;
    private final int footerOffset = 116;
    /**
     * Scroll time accumulator in 8.8 fixed point, so fractions of a 21 ms pixel step carry over
     * between frames.
     */
    private int scrollAccum;
    private final int modeNone = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;
    /**
     * Set by update from keyState and used by drawScreen to pick arrow frames: vertical state 3
     * raises vScrollOffset and 4 lowers it; horizontal state 1 raises hScrollOffset and 2 lowers
     * it; 0 means no movement.
     */
    private int verticalScrollState = 0;
    private int horizontalScrollState = 0;
    /**
     * contentHeight is the tallest stack of items in pixels and listHeight the combined width of
     * all player columns, both set by loadLayout.
     */
    private int contentHeight;
    private int listHeight;
    /**
     * Chart interior size; viewHeight still includes the footer strip, which the clip and
     * overlapsView subtract.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * vScrollOffset shifts the player columns sideways and hScrollOffset shifts the item stacks up
     * and down; update moves each by at most the distance left to 0 or to its maximum.
     */
    private int vScrollOffset;
    private int hScrollOffset;
    private int vScrollMax;
    private int hScrollMax;
    /**
     * Set by loadLayout only when the overflow beyond the view exceeds a margin; the matching
     * arrow sprites are loaded only when these are true, and drawScreen draws arrows only under
     * them.
     */
    private boolean canScrollHorizontal;
    private boolean canScrollVertical;
    private Sprite headIcon;
    private Sprite bodyIcon;
    private Sprite tailIcon;
    private Sprite markerA;
    private Sprite markerB;
    private Sprite markerC;
    private Sprite pinIcon;
    private Sprite barIconMid;
    private Sprite barIconTop;
    private Sprite scoreLabel;
    private Sprite scrollUpArrow;
    private Sprite scrollDownArrow;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite mapSprite;
    private Sprite barSprite;
    private Sprite axisStart;
    private Sprite axisEnd;
    private Sprite axisTick;
    private Sprite coinIconA;
    private Sprite coinIconB;
    private Sprite coinIconC;
    private Sprite coinIconD;
    /**
     * True when there are no players, which makes drawScreen show a single message instead of the
     * chart.
     */
    private boolean isEmpty;
    private static String title;
    /**
     * Narrowest bar drawn in mode 1, four widths of the small font's "0", so a segment has room
     * for a short count.
     */
    private int minBarWidth;
    private String statusText = null;
    private Label statusLabel;
    public static int titleTop = 0;
    /**
     * Summary text scrolling for mode 1: once turned on it stays on, textScrollOffset rises one
     * pixel per 100 ms, and textClipHeight is the whole-line height of the visible band.
     */
    private boolean textScrolling;
    private int textScrollOffset;
    private int textClipHeight;
    private int textScrollTimer;
    int pulseTimer;
    int screenWidth = ScreenInfo.getWidth();
    int screenHeight = ScreenInfo.getHeight();
    int idleTicks = 0;
    int spacing;
    private int footerHeight;
    private final int codeZero = 0;
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private final int codeFour = 4;
    private final int codeFive = 5;
    private final int codeSix = 6;
    private final int codeSeven = 7;
    private final int codeEight = 8;
    private final int codeNine = 9;
    private final int codeTen = 10;
    private final int levelZero = 0;
    private final int levelOne = 1;
    private final int levelTwo = 2;
    private final int levelThree = 3;
    private final int tierZero = 0;
    private final int tierOne = 1;
    private final int tierTwo = 2;
    private final int tierThree = 3;
    private final int tierFour = 4;
    private final int tierFive = 5;
    /**
     * Strings read by position in the draw methods; loadLabels fills 11, 4, 1 or 6 entries
     * depending on mode and on whether there are players.
     */
    private String[] labels;
    /**
     * Units counted so far toward GameState.targetCount in mode 1; each one adds 10 to
     * GameState.money.
     */
    private int revealedCount;
    /**
     * Start time of the mode 1 count; update waits 2000 ms after it before counting.
     */
    private long lastTickTime;
    /**
     * Leftover milliseconds below one 50 ms counting step.
     */
    private int tickRemainder;
    /**
     * Grows with elapsed time; labels[9] is drawn only while it exceeds 400, and update wraps it
     * to 0 past 900 only while counting is unfinished, so the label blinks during counting and
     * then stays on.
     */
    private int blinkCounter;
    int flashTimer;
    private int slotA = 0;
    private int slotB = 0;
    private int slotC = 0;
    private int slotD = 0;
    private long lastEventTime = 0;
    private int countA = 0;
    private int countB = 0;
    private int countC = 0;
    private int countD = 0;

    public StatsCanvas() {
    }

    /**
     * Paints the screen in layers: background and panel, the status label, then either the empty
     * message or the clipped map with player columns, footer and scroll arrows, then the mode
     * summary below the chart and a caption near the bottom. The layout fields it reads must
     * already be set by loadLayout.
     */
    public void drawScreen(Graphics g) {
        g.setColor(0x129DCF);
        g.fillRect(0, 0, ScreenInfo.getWidth(), ScreenInfo.getHeight());
        Assets.drawBackground(0, 800, 1000, g);
        g.setClip(0, 0, ScreenInfo.getWidth(), ScreenInfo.getHeight());
        Painter.drawPanel(g, 0, 0, ScreenInfo.getWidth(), ScreenInfo.getHeight());
        g.setColor(0x20424C);
        // Dark interior inset from the panel border by the panel sprite's frame sizes on each
        // side.
        g.fillRect(Painter.panelSprite.getFrameWidth(3), 10, ScreenInfo.getWidth() - 2 * Painter.panelSprite.getFrameWidth(3), ScreenInfo.getHeight() - 2 * Painter.panelSprite.getFrameHeight(1));
        titleTop = 10;
        statusLabel.draw(g);
        if (title != null) {
        }
        // Message path: with no players labels[0] holds the mode's notice, wrapped to 4/5 of the
        // screen width when it is wider than that.
        if (isEmpty && GameState.mode != 3) {
            g.setColor(0xffff);
            if (GameState.mode != 3) {
                if (Assets.font.stringWidth(labels[0]) > 4 * ScreenInfo.getWidth() / 5) {
                    String[] lines = wrapText(labels[0], Assets.font, 4 * ScreenInfo.getWidth() / 5);
                    for (int i = 0; i < lines.length; i++)
                        Assets.font.drawString(g, lines[i], ScreenInfo.getWidth() >> 1, chartBottom - chartTop + i * Assets.font.getHeight(), 17);
                } else
                    Assets.font.drawString(g, labels[0], ScreenInfo.getWidth() >> 1, chartBottom - chartTop, 17);
            }
        } else {
            if (GameState.mode != 3) {
                g.setColor(0x4B0BE);
                for (int i = 1; i < 3; i++)
                    g.drawRect(chartLeft - i, chartTop - i, chartRight - chartLeft - 1 + 2 * i, chartBottom - chartTop - 1 + 2 * i);
                g.clipRect(chartLeft, chartTop, chartRight - chartLeft, chartBottom - chartTop);
                mapSprite.draw(g, chartLeft, chartTop);
                g.clipRect(0, 0, ScreenInfo.getWidth(), ScreenInfo.getHeight());
                for (int i = 1; i < 3; i++)
                    g.drawRect(chartLeft - i, chartTop - i, chartRight - chartLeft - 1 + 2 * i, chartBottom - chartTop - 1 + 2 * i);
                // Column origin is the screen centre shifted by vScrollOffset, and the base line
                // is the chart bottom shifted down by hScrollOffset, less 16 pixels and the
                // footer, so larger hScrollOffset values bring higher items into view.
                drawPlayers(g, ((ScreenInfo.getWidth() - barWidth) >> 1) + vScrollOffset, (chartBottom + hScrollOffset) - 16 - footerHeight);
                // Only mode 2 gives a footer height, so this framed strip with text 0x4d appears
                // only there.
                if (footerHeight > 0) {
                    g.setColor(0x4B0BE);
                    for (int i = 1; i < 3; i++)
                        g.drawRect(chartLeft + i, (chartBottom - footerHeight) + i, (chartRight - chartLeft) - 2 * i - 1, (footerHeight - 2 * i) - 2);
                    Assets.font.drawString(g, ScreenInfo.getText(0x4d), ScreenInfo.getWidth() >> 1, (chartBottom - footerHeight) + 1, 17);
                }
                // scrollUpArrow, above the chart, shows while hScrollOffset is below its maximum,
                // and scrollDownArrow, below it, while hScrollOffset is above 0; the side arrows
                // follow vScrollOffset the same way, and frame 1 marks the direction currently
                // held.
                if (leftArrow != null || scrollUpArrow != null) {
                    if (canScrollHorizontal) {
                        g.setColor(0, 0, 0);
                        if (hScrollOffset < hScrollMax) {
                            if (horizontalScrollState == 1)
                                scrollUpArrow.setFrame(1);
                            else
                                scrollUpArrow.setFrame(0);
                            scrollUpArrow.draw(g, ScreenInfo.getWidth() >> 1, (chartTop - scrollUpArrow.getHeight()) + 6);
                        }
                        if (hScrollOffset > 0) {
                            if (horizontalScrollState == 2)
                                scrollDownArrow.setFrame(1);
                            else
                                scrollDownArrow.setFrame(0);
                            scrollDownArrow.draw(g, ScreenInfo.getWidth() >> 1, (chartBottom + scrollDownArrow.getHeight()) - 6);
                        }
                    }
                    if (canScrollVertical) {
                        g.setColor(0, 0, 0);
                        if (vScrollOffset < vScrollMax) {
                            if (verticalScrollState == 3)
                                leftArrow.setFrame(1);
                            else
                                leftArrow.setFrame(0);
                            leftArrow.draw(g, (chartLeft - leftArrow.getWidth()) + 3, chartTop + (chartBottom - chartTop >> 1));
                        }
                        if (vScrollOffset > 0) {
                            if (verticalScrollState == 4)
                                rightArrow.setFrame(1);
                            else
                                rightArrow.setFrame(0);
                            rightArrow.draw(g, (chartRight + rightArrow.getWidth()) - 3, chartTop + (chartBottom - chartTop >> 1));
                        }
                    }
                }
            }
        }
        // The summary below the chart depends on mode: a bar chart in mode 1, a count and time
        // block in mode 2; the mode 3 bonus table is reached only when there are no players.
        if (PlayerList.count > 0) {
            if (GameState.mode == 1) {
                // Bar chart spans the middle three quarters of the screen width and starts half
                // the chart-top distance below the chart bottom.
                drawBarChart(g, ScreenInfo.getWidth() >> 3, 0 + chartBottom + chartTop / 2, (ScreenInfo.getWidth() * 3) / 4, ScreenInfo.getHeight() >> 5);
            } else if (GameState.mode == 2)
                drawSummaryRow(g, ScreenInfo.getWidth() / 4, 0 + chartBottom + (chartBottom >> 3));
        } else if (GameState.mode == 3) {
            // Two columns at 1/6 and 5/6 of the width; left texts are centred at colLeft plus half
            // their width so they begin at colLeft, right texts end at colRight, and the time
            // starts one "00:00" width left of colRight.
            int colLeft = ScreenInfo.getWidth() / 6;
            int colRight = ScreenInfo.getWidth() - colLeft;
            int midY = ScreenInfo.getHeight() >> 1;
            int lineHeight = Settings.titleFont.getHeight();
            int width0 = Settings.titleFont.stringWidth(labels[0]);
            Settings.titleFont.drawString(g, labels[0], colLeft + (width0 / 2), midY, 17);
            int width1 = Settings.titleFont.stringWidth(labels[1]);
            Settings.titleFont.drawString(g, labels[1], colRight - (width1 / 2), midY, 17);
            int width2 = Settings.titleFont.stringWidth(labels[2]);
            Settings.titleFont.drawString(g, labels[2], colLeft + (width2 / 2), midY + lineHeight, 17);
            int timeWidth = Settings.titleFont.stringWidth("00:00");
            drawTime(g, Assets.font, GameState.bonusTime, colRight - timeWidth, midY + lineHeight, true);
            int width4 = Settings.titleFont.stringWidth(labels[4]);
            Settings.titleFont.drawString(g, labels[4], colLeft + (width4 / 2), midY + 2 * lineHeight, 17);
            int width5 = Settings.titleFont.stringWidth(labels[5]);
            Settings.titleFont.drawString(g, labels[5], colRight - (width5 / 2), midY + 2 * lineHeight, 17);
        }
        Assets.font.drawString(g, ScreenInfo.getText(0xcf), ScreenInfo.getWidth() >> 1, ScreenInfo.getHeight() - 30, 17);
    }

    /**
     * Splits str into as many lines as its pixel width needs (width of str / width + 1), assuming
     * each line holds width / width of "0" characters and pushing each break forward to the next
     * space. Example with three lines and 3 characters per line on "ab cd ef": the first break
     * falls on the space at 2 giving "ab", the next starts after it and breaks at 5 giving "cd",
     * and the last finds no space and stops at the end giving "ef". Lines left after the text runs
     * out are empty strings.
     */
    public static String[] wrapText(String str, TextMetrics textmetrics, int width) {
        int lineCount = textmetrics.stringWidth(str) / width + 1;
        String[] lines = new String[lineCount];
        int charsPerLine = width / textmetrics.stringWidth("0");
        int start = -1;
        for (int line = 0; line < lineCount; line++) {
            int begin = start + 1;
            // When the previous break fell on a character that is not a space, the line starts on
            // that character so it is not lost; after a space the space is skipped.
            if (start >= 0 && start < str.length() && str.charAt(start) != ' ') begin = start;
            // indexOf returns -1 when no space follows, so max falls back to the fixed break
            // point; min keeps the end within the string.
            start = Math.min(Math.max(begin + charsPerLine - 1, str.indexOf(" ", begin + charsPerLine - 1)), str.toCharArray().length);
            // min stops begin from passing start once the end is reached, where begin can be
            // length + 1; the substring is then empty.
            lines[line] = str.substring(Math.min(begin, start), start);
        }

        return lines;
    }

    /**
     * Draws the mode 1 stacked bar: one segment per colour count, laid out blue, green, red,
     * yellow from the left, each proportional to its count over entryCount, then the axis sprites
     * over it, each count and coin icon at its segment's right end, and three rows of summary text
     * below that scroll inside a clip when space is short.
     */
    private void drawBarChart(Graphics g, int left, int top, int width, int height) {
        int labelWidth = Assets.font.stringWidth(labels[0]);
        Assets.font.drawString(g, labels[0], left + (labelWidth / 2), top - Assets.font.getHeight(), 17);
        int sizeA = 0;
        int sizeB = 0;
        int sizeC = 0;
        int sizeD = 0;
        if (entryCount > 0) {
            // Example: width 120, entryCount 10 and counts red 1, blue 6, green 3, yellow 0 give
            // sizeA 12, sizeB 72, sizeC 36 and sizeD 0.
            sizeA = GameState.redCount * width / entryCount;
            sizeB = GameState.blueCount * width / entryCount;
            sizeC = GameState.greenCount * width / entryCount;
            sizeD = GameState.yellowCount * width / entryCount;
        }
        // Bars narrower than the minimum are widened; the extra width is taken from the wider ones
        int deficit = 0;
        int surplus = 0;
        // Continuing the example with minBarWidth 20: red rises from 12 to 20 for a deficit of 8,
        // while blue adds 52 and green 16 to a surplus of 68.
        if (sizeA > 0) {
            if (sizeA < minBarWidth) {
                deficit += minBarWidth - sizeA;
                sizeA = minBarWidth;
            } else
                surplus += sizeA - minBarWidth;
        }
        if (sizeB > 0) {
            if (sizeB < minBarWidth) {
                deficit += minBarWidth - sizeB;
                sizeB = minBarWidth;
            } else
                surplus += sizeB - minBarWidth;
        }
        if (sizeC > 0) {
            if (sizeC < minBarWidth) {
                deficit += minBarWidth - sizeC;
                sizeC = minBarWidth;
            } else
                surplus += sizeC - minBarWidth;
        }
        if (sizeD > 0) {
            if (sizeD < minBarWidth) {
                deficit += minBarWidth - sizeD;
                sizeD = minBarWidth;
            } else
                surplus += sizeD - minBarWidth;
        }
        // Each bar above the minimum gives up deficit in proportion to its own surplus: blue loses
        // 52 * 8 / 68 = 6 to become 66 and green 16 * 8 / 68 = 1 to become 35; integer division
        // leaves the sum slightly off, which the next step evens out.
        if (deficit > 0 && surplus > 0) {
            if (sizeA > minBarWidth)
                sizeA -= (sizeA - minBarWidth) * deficit / surplus;
            if (sizeB > minBarWidth)
                sizeB -= (sizeB - minBarWidth) * deficit / surplus;
            if (sizeC > minBarWidth)
                sizeC -= (sizeC - minBarWidth) * deficit / surplus;
            if (sizeD > minBarWidth)
                sizeD -= (sizeD - minBarWidth) * deficit / surplus;
        }
        // Whenever any count is non-zero, both branches bring the total to exactly width + 3:
        // below that the difference is added to the first non-empty bar of blue, green, red,
        // yellow, and at or above it the excess is taken from the bar with the largest count. In
        // the example 121 becomes 123 by widening blue to 68.
        int total = sizeA + sizeB + sizeC + sizeD;
        if (total < width + 3) {
            if (GameState.blueCount != 0)
                sizeB += (width - total) + 3;
            else if (GameState.greenCount != 0)
                sizeC += (width - total) + 3;
            else if (GameState.redCount != 0)
                sizeA += (width - total) + 3;
            else if (GameState.yellowCount != 0)
                sizeD += (width - total) + 3;
        } else if (total > width - 3) {
            // Counts are passed in the same order as the tie-break below, so on equal counts blue
            // is reduced first.
            int maxSize = maxValue(new int[]{GameState.blueCount, GameState.greenCount, GameState.redCount, GameState.yellowCount});
            if (GameState.blueCount == maxSize)
                sizeB -= (total - width) - 3;
            else if (GameState.greenCount == maxSize)
                sizeC -= (total - width) - 3;
            else if (GameState.redCount == maxSize)
                sizeA -= (total - width) - 3;
            else
                sizeD -= (total - width) - 3;
        }
        // Bar top sits a third of the spare axis height down, unless the axis start sprite has
        // frame info, whose height and y offset then define the bar band.
        int barY = top + (axisEnd.getHeight() - height) / 3;
        BarFrame frame = axisStart.getFrameInfo(0);
        if (frame != null) {
            height = frame.getHeight();
            barY = top + frame.getY();
        }
        int offset = 1;
        g.setColor(100, 64, 64);
        Assets.smallFont.stringWidth(labels[1]);
        if (GameState.blueCount != 0)
            Painter.drawBar(g, left + offset, barY, sizeB, height, 0x48FF, 0x2174, 1);
        g.setColor(100, 64, 64);
        Assets.smallFont.stringWidth(labels[2]);
        if (GameState.greenCount != 0)
            Painter.drawBar(g, left + offset + sizeB, barY, sizeC, height, 0xE23E, 0x7A21, 1);
        g.setColor(100, 64, 64);
        Assets.smallFont.stringWidth(labels[3]);
        if (GameState.redCount != 0)
            Painter.drawBar(g, left + offset + sizeC + sizeB, barY, sizeA, height, 0xE70800, 0x790500, 1);
        g.setColor(100, 64, 64);
        Assets.smallFont.stringWidth(labels[4]);
        if (GameState.yellowCount != 0)
            Painter.drawBar(g, left + (offset + sizeC + sizeB + sizeA), barY, sizeD, height, 0xFFEC68, 0xFF176C, 1);
        // Axis is a start cap, one tick sprite per tick width up to width, then an end cap where
        // the ticks stop; each is shifted left by a third of its own width.
        axisStart.draw(g, left - axisStart.getWidth() / 3, top);
        int tick;
        for (tick = 1; tick < width / axisTick.getWidth(); tick++)
            axisTick.draw(g, left + tick * axisTick.getWidth() - axisTick.getWidth() / 3, top);

        axisEnd.draw(g, left + tick * axisTick.getWidth() - axisEnd.getWidth() / 3, top);
        offset += 0;
        // Count and coin icon sit at each segment's right end; when the segment is the rightmost
        // one drawn, the text is pulled left by half its width and the icon by a full frame so
        // both stay inside the bar, otherwise they straddle the boundary.
        if (GameState.blueCount != 0) {
            int valueWidth = Assets.valueFont.stringWidth(labels[1]);
            if (GameState.yellowCount == 0 && GameState.redCount == 0 && GameState.greenCount == 0) {
                Assets.valueFont.drawString(g, labels[1], ((left - 2) - 0 + offset) + sizeB - (valueWidth / 2), ((barY - 1) - 0) + height, 17);
                coinIconB.draw(g, ((left + offset) + sizeB - coinIconA.getFrameWidth(0)) + 0, barY - 2);
            } else {
                Assets.valueFont.drawString(g, labels[1], ((left - 2) - 0 + offset) + sizeB, ((barY - 1) - 0) + height, 17);
                coinIconB.draw(g, (((left + 0) + offset) + sizeB) - (3 * coinIconA.getFrameWidth(0)) / 4, barY - 2);
            }
        }
        if (GameState.greenCount != 0) {
            int valueWidth = Assets.valueFont.stringWidth(labels[2]);
            if (GameState.yellowCount == 0 && GameState.redCount == 0) {
                Assets.valueFont.drawString(g, labels[2], (((left - 2) - 0 + offset) + sizeB + sizeC) - (valueWidth / 2), ((barY - 1) - 0) + height, 17);
                coinIconC.draw(g, (((left + offset) + sizeB + sizeC) - coinIconA.getFrameWidth(0)) + 0, barY - 2);
            } else {
                Assets.valueFont.drawString(g, labels[2], (((left - 2) - 0 + offset) + sizeB) + sizeC, ((barY - 1) - 0) + height, 17);
                coinIconC.draw(g, (((left + 0) + offset) + sizeB + sizeC) - (3 * coinIconA.getFrameWidth(0)) / 4, barY - 2);
            }
        }
        if (GameState.redCount != 0) {
            int valueWidth = Assets.valueFont.stringWidth(labels[3]);
            if (GameState.yellowCount != 0) {
                Assets.valueFont.drawString(g, labels[3], (((left - 2) - 0 + offset) + sizeB + sizeA + sizeC), ((barY - 1) - 0) + height, 17);
                coinIconA.draw(g, (((left + 0) + offset) + sizeB + sizeC + sizeA) - (3 * coinIconA.getFrameWidth(0)) / 4, barY - 2);
            } else {
                Assets.valueFont.drawString(g, labels[3], (((left - 2) - 0 + offset) + sizeB + sizeA + sizeC) - (valueWidth / 2), ((barY - 1) - 0) + height, 17);
                coinIconA.draw(g, (((left + offset) + sizeB + sizeC + sizeA) - coinIconA.getFrameWidth(0)) + 0, barY - 2);
            }
        }
        if (GameState.yellowCount != 0) {
            int valueWidth = Assets.valueFont.stringWidth(labels[4]);
            Assets.valueFont.drawString(g, labels[4], (((left - 2) - 0 + offset) + sizeB + sizeA + sizeC + sizeD) - (valueWidth / 2), ((barY - 1) - 0) + height, 17);
            coinIconD.draw(g, (((left + offset) + sizeB + sizeC + sizeA + sizeD) - coinIconA.getFrameWidth(0)) + 0, barY - 2);
        }
        int bottomY = barY + axisStart.getHeight();
        // Not enough room below the chart: scroll the summary text inside a clip area
        if (!textScrolling && ScreenInfo.getHeight() - bottomY < 4 * Assets.font.getHeight()) {
            textScrolling = true;
            textScrollOffset = 0;
            textScrollTimer = 0;
            // Visible band is the room below the axis rounded down to whole lines, less one line;
            // 40 pixels with 12-pixel lines gives 3 * 12 - 12 = 24, two lines.
            textClipHeight = (ScreenInfo.getHeight() - bottomY) / Assets.font.getHeight() * Assets.font.getHeight() - Assets.font.getHeight();
        }
        // Clip only while scrolling; the full-screen clip is restored after the text so later
        // drawing is not cut off.
        if (textScrolling)
            g.setClip(left, bottomY, width, textClipHeight);
        else
            textScrollOffset = 0;
        int textWidth5 = Assets.font.stringWidth(labels[5]);
        Assets.font.drawString(g, labels[5], left + (textWidth5 / 2), bottomY - textScrollOffset, 17);
        int textWidth6 = Assets.font.stringWidth(labels[6]);
        Assets.font.drawString(g, labels[6], (left + width) - (textWidth6 / 2), bottomY - textScrollOffset, 17);
        int row2Y = bottomY + Assets.font.getHeight();
        int textWidth7 = Assets.font.stringWidth(labels[7]);
        Assets.font.drawString(g, labels[7], left + (textWidth7 / 2), row2Y - textScrollOffset, 17);
        int textWidth8 = Assets.font.stringWidth(labels[8]);
        Assets.font.drawString(g, labels[8], (left + width) - (textWidth8 / 2), row2Y - textScrollOffset, 17);
        int row3Y = row2Y + Assets.font.getHeight();
        // labels[9] blinks through blinkCounter while its value in labels[10] stays visible.
        int blinkWidth = Assets.font.stringWidth(labels[9]);
        if (blinkCounter > 400)
            Assets.font.drawString(g, labels[9], left + (blinkWidth / 2), row3Y - textScrollOffset, 17);
        int textWidth10 = Assets.font.stringWidth(labels[10]);
        Assets.font.drawString(g, labels[10], (left + width) - (textWidth10 / 2), row3Y - textScrollOffset, 17);
        if (textScrolling) g.setClip(0, 0, ScreenInfo.getWidth(), ScreenInfo.getHeight());
    }

    /**
     * Largest entry of values, or -1 when values is null; the first entry seeds the search, so a
     * non-null array must hold at least one element.
     */
    private int maxValue(int[] values) {
        int max = -1;
        if (values != null) {
            max = values[0];
            for (int index = 1; index < values.length; index++)
                if (max < values[index])
                    max = values[index];

        }
        return max;
    }

    /**
     * Draws the mode 2 summary in two rows across the chart width: title and player count, then
     * the time label and GameState.raceTime formatted by drawTime and right-aligned by starting
     * one "00:00" width before chartRight.
     */
    private void drawSummaryRow(Graphics g, int x, int y) {
        int offset = 0;
        g.setColor(0xffffff);
        int width0 = Assets.font.stringWidth(labels[0]);
        Assets.font.drawString(g, labels[0], chartLeft + (width0 / 2), y, 17);
        int width1 = Assets.font.stringWidth(labels[1]);
        Assets.font.drawString(g, labels[1], chartRight - (width1 / 2), y, 17);
        int nextY = y + Assets.font.getHeight();
        int width2 = Assets.font.stringWidth(labels[2]);
        Assets.font.drawString(g, labels[2], chartLeft + (width2 / 2), nextY, 17);
        int timeWidth = Assets.font.stringWidth("00:00");
        drawTime(g, Assets.font, GameState.raceTime, chartRight - timeWidth, nextY, true);
    }

    /**
     * Loose visibility test against the chart interior minus the footer: the box is grown by its
     * own width and height on each side, so an item counts as visible when any part might show.
     * drawPlayers uses it to skip items outside the view.
     */
    private boolean overlapsView(int x, int y, int width, int height) {
        if (chartLeft < x + width && chartTop < y + height && chartLeft + viewWidth > x - width && chartTop + viewHeight - footerHeight > y - height)
            return true;
        return false;
    }

    /**
     * Lays out one column per player, left to right and columnGap + barWidth apart: a bar sprite
     * at the base, then the track's items stacked upward one rowHeight each, each placed by its x
     * value scaled into the column. Item sprites are chosen by mode, state and kind and moved with
     * setPosition; in mode 2 the progress percentage sits under the column and the player number
     * above it. Returns 0.
     */
    private int drawPlayers(Graphics g, int startX, int startY) {
        // Largest lane x mapped to pixels and scaled by barWidth / 140; it is subtracted from
        // every item x below. On a 240-wide screen a lane at x 0 maps to 120, which with barWidth
        // 20 gives 120 * 20 / 140 = 17.
        int maxOffset = (((ScreenInfo.getWidth() >> 1) + ((13 * (GameState.lanes[0].getX() - 0)) >> 8)) * barWidth) / 140;
        // Scan stops at entryCount or the first empty lane; lanes[0] is read unconditionally above
        // and must exist.
        for (int index = 1; index < entryCount && GameState.lanes[index] != null; index++) {
            int pixelWidth = (ScreenInfo.getWidth() >> 1) + ((13 * GameState.lanes[index].getX()) >> 8);
            if (maxOffset < (pixelWidth * barWidth) / 140)
                maxOffset = (pixelWidth * barWidth) / 140;
        }

        // Clip 2 pixels inside the chart frame and above the footer, reset to the full screen
        // before returning.
        g.setClip(chartLeft + 2, chartTop + 2, viewWidth - 4, (viewHeight - 4) - footerHeight);
        int rowX;
        // startX already includes vScrollOffset, and loadLayout starts vScrollOffset at
        // vScrollMax, so the two cancel at first and the first column opens barWidth +
        // scrollMargin + 1 left of the centred position.
        if (PlayerList.count <= 1)
            rowX = startX;
        else
            rowX = (startX - (barWidth + scrollMargin + 1)) - vScrollMax;
        for (int row = 0; row < PlayerList.count; row++) {
            // Every column starts from the same base line; rowY then climbs by rowHeight per item.
            int rowY = startY - (rowHeight + 2 * margin - 1);
            if (overlapsView(rowX, rowY + (rowHeight >> 1), barSprite.getFrameWidth(0), barSprite.getFrameHeight(0)))
                barSprite.draw(g, rowX, rowY + (rowHeight >> 1));
            if (GameState.mode == 2 && overlapsView(rowX + barWidth / 2, rowY + rowHeight, Assets.font.stringWidth(new StringBuffer().append(GameState.tracks[row].getProgress()).append("%").toString()), Assets.font.getHeight())) {
                String percentText = new StringBuffer().append(GameState.tracks[row].getProgress()).append("%").toString();
                Assets.font.drawString(g, percentText, rowX + barWidth / 2, rowY + rowHeight, 17);
            }
            for (int itemIndex = 0; itemIndex < GameState.tracks[row].getItemCount() && GameState.tracks[row].getItems()[itemIndex] != null; itemIndex++) {
                // Item x is half the screen width plus 13/256 of its value, later scaled by
                // (barWidth - barInset) / 140 and doubled; a finished track (progress 100) places
                // every item at its first item's x.
                int itemCenter = (ScreenInfo.getWidth() >> 1) + ((13 * (GameState.tracks[row].getItems()[itemIndex].getX() - 0)) >> 8);
                if (GameState.tracks[row].getProgress() == 100)
                    itemCenter = (ScreenInfo.getWidth() >> 1) + ((13 * (GameState.tracks[row].getItems()[0].getX() - 0)) >> 8);
                // Marker sprites serve every item in modes other than 1 and 2, and in mode 2 only
                // the last item when entryCount is not 1; other items go by state: 0 picks tail,
                // body or head icons by kind, 5 the top bar icon, middle bar icon or pin, 3 the
                // score label.
                if (GameState.mode != 1 && (GameState.mode != 2 || itemIndex >= GameState.tracks[row].getItemCount() - 1 && entryCount != 1)) {
                    if (overlapsView(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY + rowHeight - markerB.getHeight() / 3, barIconMid.getFrameWidth(0), barIconMid.getFrameHeight(0))) {
                        switch (GameState.tracks[row].getItems()[itemIndex].getKind()) {
                            case 0:
                                markerC.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY + rowHeight - markerB.getHeight() / 3);
                                break;

                            case 1:
                                markerB.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY + rowHeight - markerB.getHeight() / 3);
                                break;

                            case 2:
                                markerA.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY + rowHeight - markerB.getHeight() / 3);
                                break;

                            default:
                                markerA.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY + rowHeight - markerB.getHeight() / 3);
                                g.setColor(255, 255, 255);
                                break;
                        }
                    }
                } else if (GameState.tracks[row].getItems()[itemIndex].getState() == 0) {
                    // Item directly after a state 3 item is raised one pixel.
                    if (itemIndex > 0 && GameState.tracks[row].getItems()[itemIndex - 1].getState() == 3) rowY--;
                    if (overlapsView(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY, barIconMid.getFrameWidth(0), barIconMid.getFrameHeight(0))) {
                        switch (GameState.tracks[row].getItems()[itemIndex].getKind()) {
                            case 0:
                                tailIcon.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY);
                                break;

                            case 1:
                                bodyIcon.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY);
                                break;

                            case 2:
                                headIcon.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY);
                                break;

                            default:
                                g.setColor(255, 255, 255);
                                break;
                        }
                    }
                } else if (GameState.tracks[row].getItems()[itemIndex].getState() == 5) {
                    if (overlapsView(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY, barIconMid.getFrameWidth(0), barIconMid.getFrameHeight(0))) {
                        switch (GameState.tracks[row].getItems()[itemIndex].getKind()) {
                            case 0:
                                barIconTop.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY);
                                break;

                            case 1:
                                barIconMid.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY);
                                break;

                            case 2:
                                pinIcon.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY);
                                break;

                            default:
                                g.setColor(255, 255, 255);
                                break;
                        }
                    }
                } else if (GameState.tracks[row].getItems()[itemIndex].getState() == 3) {
                    if (overlapsView(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY, barIconMid.getFrameWidth(0), barIconMid.getFrameHeight(0)))
                        scoreLabel.setPosition(rowX - maxOffset + 2 * ((itemCenter * (barWidth - barInset)) / 140), rowY);
                }
                rowY -= rowHeight;
            }

            if (GameState.mode == 2 && overlapsView(rowX + barWidth / 2, (rowY - Assets.font.getHeight() / 2), Assets.font.stringWidth("00"), Assets.font.getHeight()))
                Assets.font.drawString(g, new StringBuffer().append("").append(row + 1).toString(), rowX + barWidth / 2, rowY - Assets.font.getHeight() / 2, 17);
            // Next player's column.
            rowX += columnGap + barWidth;
        }

        g.setClip(0, 0, ScreenInfo.getWidth(), ScreenInfo.getHeight());
        return 0;
    }

    /**
     * Prepares the screen from the current game state before drawScreen and update: builds the
     * status label, loads the sprites for the mode, derives row, column and scroll sizes from the
     * head icon and the track item counts, and fills labels. With no players it only sets isEmpty
     * and the labels.
     */
    public void loadLayout() {
        int unused = 0;
        statusText = ScreenInfo.getText(76);
        statusLabel = new Label(statusText, ScreenInfo.getWidth() >> 1, 6, 1, ScreenInfo.getWidth());
        if (PlayerList.count <= 0) {
            isEmpty = true;
            loadLabels();
            return;
        }
        isEmpty = false;
        int max;
        // entryCount becomes the most items on any track; with one player that is its own count.
        if (PlayerList.count == 1) {
            max = Math.max(0, GameState.tracks[0].getItemCount());
        } else {
            max = 0;
            for (int index = 0; index < PlayerList.count; index++)
                if (max < GameState.tracks[index].getItemCount())
                    max = GameState.tracks[index].getItemCount();
        }
        entryCount = max;
        // Scroll state and footer are reset before sizes are worked out, so a repeated call starts
        // from no sideways scroll and no footer.
        listHeight = vScrollOffset = vScrollMax = footerHeight = 0;
        canScrollVertical = false;
        mapSprite = SpriteLoader.load(0x100B3);
        barSprite = SpriteLoader.load(0x1011D);
        headIcon = SpriteLoader.load(0x10094);
        bodyIcon = SpriteLoader.load(0x1008F);
        tailIcon = SpriteLoader.load(0x10090);
        pinIcon = SpriteLoader.load(0x100FF);
        barIconMid = SpriteLoader.load(0x10102);
        barIconTop = SpriteLoader.load(0x10101);
        if (GameState.mode == 1) {
            scoreLabel = SpriteLoader.load(0x10096);
            axisStart = SpriteLoader.load(0x100B0);
            axisEnd = SpriteLoader.load(0x100B1);
            axisTick = SpriteLoader.load(0x100AF);
            coinIconA = SpriteLoader.load(0x1011F);
            coinIconB = SpriteLoader.load(0x10120);
            coinIconC = SpriteLoader.load(0x1011E);
            coinIconD = SpriteLoader.load(0x10121);
            // Mode 1 needs the axis and coin sprites for the bar chart and no footer; mode 2 needs
            // the markers and a footer one font line plus 4 pixels tall.
            minBarWidth = 4 * Assets.smallFont.stringWidth("0");
            footerHeight = 0;
        } else if (GameState.mode == 2) {
            markerA = SpriteLoader.load(0x1008E);
            markerB = SpriteLoader.load(0x10091);
            markerC = SpriteLoader.load(0x10093);
            footerHeight = Assets.font.getHeight() + 4;
        }
        // Rows overlap: each is three quarters of the head icon height less one pixel, so an icon
        // 20 pixels high gives 20 - 5 - 1 = 14.
        rowHeight = (headIcon.getHeight() - (headIcon.getHeight() >> 2)) - 1;
        barWidth = headIcon.getWidth() + 2;
        barInset = barWidth / 2;
        itemSpacing = barSprite.getSpacing();
        itemWidth = (3 * barSprite.getFrameWidth(0)) / 2;
        if (barSprite != null) {
            // Columns sit at least three bar widths apart, or a full bar sprite frame when that is
            // wider.
            columnGap = Math.max(3 * barWidth, barSprite.getFrameWidth(0));
        } else
            columnGap = 3 * barWidth;
        viewHeight = chartBottom - chartTop;
        contentHeight = max * rowHeight;
        // Vertical overflow: stacked item height beyond the view plus room for margins, 32 pixels
        // and the footer. With 10 items of 14 pixels, a 126-pixel view, margin 10 and no footer:
        // 140 - 126 + 40 + 32 = 86, which exceeds margin, so scrolling is on.
        hScrollMax = (contentHeight - viewHeight + 4 * margin + 32 + footerHeight);
        hScrollOffset = 0;
        canScrollHorizontal = hScrollMax > margin;
        viewWidth = chartRight - chartLeft;
        // Sideways scrolling exists only with several players; vScrollOffset starts at its
        // maximum, which drawPlayers cancels so the first column shows first.
        if (PlayerList.count > 1) {
            listHeight = PlayerList.count * (barWidth + columnGap);
            vScrollMax = listHeight - viewWidth + 2 * scrollMargin;
            canScrollVertical = vScrollMax > scrollMargin;
            vScrollOffset = vScrollMax;
        }
        if (canScrollHorizontal) {
            scrollDownArrow = SpriteLoader.load(0x1012A);
            scrollUpArrow = SpriteLoader.load(0x1012B);
        }
        if (canScrollVertical) {
            leftArrow = SpriteLoader.load(0x1012D);
            rightArrow = SpriteLoader.load(0x1012C);
        }
        // Mode 1 counting restarts from zero; update begins counting once 2000 ms have passed
        // since lastTickTime.
        if (GameState.mode == 1) {
            revealedCount = 0;
            lastTickTime = System.currentTimeMillis();
        }
        loadLabels();
    }

    /**
     * Fills labels with mode-specific text and numbers in the order the draw methods index: mode 1
     * has 11 entries (title, four colour counts, track item count, revealed count, money with
     * their captions), mode 2 the player count and race time or a single notice when empty, mode 3
     * the bonus score, time and count. Other modes leave labels unchanged.
     */
    private void loadLabels() {
        if (GameState.mode == 1) {
            labels = new String[11];
            labels[0] = ScreenInfo.getText(195);
            labels[1] = new StringBuffer().append("").append(GameState.blueCount).toString();
            labels[2] = new StringBuffer().append("").append(GameState.greenCount).toString();
            labels[3] = new StringBuffer().append("").append(GameState.redCount).toString();
            labels[4] = new StringBuffer().append("").append(GameState.yellowCount).toString();
            labels[5] = ScreenInfo.getText(191);
            labels[6] = new StringBuffer().append("").append(GameState.tracks[0].getItemCount()).toString();
            labels[7] = ScreenInfo.getText(194);
            labels[8] = new StringBuffer().append("").append(revealedCount).toString();
            labels[9] = ScreenInfo.getText(192);
            labels[10] = new StringBuffer().append("$").append(GameState.money).toString();
        } else if (GameState.mode == 2) {
            if (!isEmpty) {
                labels = new String[4];
                labels[0] = ScreenInfo.getText(196);
                labels[1] = new StringBuffer().append("").append(PlayerList.count).toString();
                labels[2] = ScreenInfo.getText(197);
                labels[3] = new StringBuffer().append("").append(GameState.raceTime).toString();
            } else {
                labels = new String[1];
                labels[0] = ScreenInfo.getText(74);
            }
        } else if (GameState.mode == 3) {
            labels = new String[6];
            labels[0] = ScreenInfo.getText(199);
            labels[1] = new StringBuffer().append("").append(GameState.bonusScore).toString();
            labels[2] = ScreenInfo.getText(200);
            labels[3] = new StringBuffer().append("").append(GameState.bonusTime).toString();
            labels[4] = ScreenInfo.getText(201);
            labels[5] = new StringBuffer().append("").append(GameState.bonusCount).toString();
        }
    }

    /**
     * Forgets both the held-key mask and the last reported key, so one press is not acted on again
     * on a later frame.
     */
    private void clearKeys() {
        pendingKey = -1;
        keyState = 0;
    }

    /**
     * Advances the screen by ticks milliseconds. Timers and mode 1 counting run on every call; key
     * handling and chart scrolling run only once 16 ms have built up, with that time capped at 333
     * ms.
     */
    public int update(int ticks) {
        blinkCounter += ticks;
        if (blinkCounter > 900 && revealedCount < GameState.targetCount)
            blinkCounter = 0;
        // pulseTimer and flashTimer each cycle back to 0 once past 700 ms.
        pulseTimer += ticks;
        if (pulseTimer > 700)
            pulseTimer = 0;
        flashTimer += ticks;
        if (flashTimer > 700)
            flashTimer = 0;
        // lastTickTime is set only for mode 1, and counting advances one unit per 50 ms, capped by
        // what remains. Example: 120 ms pending gives 2 units, 20 more money, and 20 ms kept for
        // next time.
        if (System.currentTimeMillis() - lastTickTime > 2000L) {
            tickRemainder += ticks;
            int steps = tickRemainder / 50;
            if (steps > 0) {
                tickRemainder -= steps * 50;
                // The else belongs to the inner test, so here finished is set only in mode 1, once
                // every target unit is counted.
                if (GameState.mode == 1)
                    if (GameState.targetCount > revealedCount) {
                        GameState.money += Math.min(steps, GameState.targetCount - revealedCount) * 10;
                        revealedCount += Math.min(steps, GameState.targetCount - revealedCount);
                        labels[10] = new StringBuffer().append("$").append(GameState.money).toString();
                        labels[8] = new StringBuffer().append("").append(revealedCount).toString();
                    } else
                        finished = true;
            }
        }
        // Scrolled text rises one pixel per 100 ms and, once past three lines, wraps to -5 so it
        // restarts slightly below its first position.
        if (textScrolling) {
            textScrollTimer += ticks;
            int step = textScrollTimer / 100;
            if (step > 0) {
                textScrollTimer -= step * 100;
                textScrollOffset += step;
                if (textScrollOffset > 3 * Assets.font.getHeight())
                    textScrollOffset = -5;
            }
        }
        frameElapsed += ticks;
        if (frameElapsed < 16)
            return 0;
        // Cap keeps a long pause from moving the chart by more than 333 ms worth of scrolling.
        ticks = frameElapsed;
        if (ticks > 333)
            ticks = 333;
        frameElapsed = 0;
        // Pass test by goal type: 1 needs goalProgress of at least 8, 2 at least one player, 3 a
        // bonusCount of at least 20; the result is stored for the current level on every frame
        // while finished.
        if (finished) {
            boolean passed = true;
            if (Settings.goalType == 1 && GameState.goalProgress < 8)
                passed = false;
            else if (Settings.goalType == 2 && PlayerList.count < 1)
                passed = false;
            if (Settings.goalType == 3 && GameState.bonusCount < 20)
                passed = false;
            Assets.levelResults[Settings.getLevelIndex()] = passed;
            // Confirm keys end the screen and report pass or fail; keys 7 and 13 end it with 0x28.
            // Each path clears input and stops the session and the game first.
            if (pendingKey == 23 || keyState == 16 || keyState == 53) {
                Settings.setState(1);
                clearKeys();
                ScreenInfo.resetInput();
                Session.active = false;
                GameState.running = false;
                if (passed)
                    return 0x27;
                return 0x29;
            }
            if (pendingKey == 7) {
                clearKeys();
                ScreenInfo.resetInput();
                Session.active = false;
                GameState.running = false;
                return 0x28;
            }
            if (pendingKey == 13) {
                clearKeys();
                ScreenInfo.resetInput();
                Session.active = false;
                GameState.running = false;
                return 0x28;
            }
        }
        // A confirm key during the mode 1 count pays the rest at once, 10 per unit, and finishes;
        // clearing the keys stops the same press from also leaving on the next frame.
        if (!finished && (pendingKey == 23 || pendingKey == 13 || keyState == 16) && GameState.mode == 1 && revealedCount != GameState.targetCount) {
            GameState.money += (GameState.targetCount - revealedCount) * 10;
            revealedCount = GameState.targetCount;
            labels[10] = new StringBuffer().append("$").append(GameState.money).toString();
            labels[8] = new StringBuffer().append("").append(revealedCount).toString();
            finished = true;
            clearKeys();
        }
        // Only exact masks scroll: keyState 8 lowers hScrollOffset, 4 raises it, 2 lowers
        // vScrollOffset and 1 raises it.
        if (canScrollHorizontal) {
            if (keyState == 8)
                horizontalScrollState = 2;
            else if (keyState == 4)
                horizontalScrollState = 1;
            else
                horizontalScrollState = 0;
        }
        if (canScrollVertical) {
            if (keyState == 2)
                verticalScrollState = 4;
            else if (keyState == 1)
                verticalScrollState = 3;
            else
                verticalScrollState = 0;
        }
        if (canScrollHorizontal || canScrollVertical) {
            // Elapsed time is accumulated in 8.8 fixed point; one pixel per 21 ms
            scrollAccum += ticks << 8;
            // Example: 50 ms adds 12800; 12800 / 21 = 609, shifted right by 8 gives 2 pixels, and
            // (2 * 21) << 8 = 10752 is taken off, keeping 2048, that is 8 ms.
            int moves = (scrollAccum / 21) >> 8;
            if (moves > 0) {
                scrollAccum -= (moves * 21) << 8;
                // Each move is capped by the distance to 0 or to the maximum, so offsets stay in
                // that range.
                if (horizontalScrollState == 2) {
                    if (hScrollOffset > 0)
                        hScrollOffset -= Math.min(moves, hScrollOffset);
                } else if (horizontalScrollState == 1 && hScrollOffset < hScrollMax)
                    hScrollOffset += Math.min(moves, hScrollMax - hScrollOffset);
                if (verticalScrollState == 4) {
                    if (vScrollOffset > 0)
                        vScrollOffset -= Math.min(moves, vScrollOffset);
                } else if (verticalScrollState == 3 && vScrollOffset < vScrollMax)
                    vScrollOffset += Math.min(moves, Math.abs(vScrollMax - vScrollOffset));
            }
        }
        return -1;
    }

    /**
     * Records input: action 0 sets and action 1 clears the bit for mapped keypad 2, 4, 5, 6 or 8,
     * and action 3 stores the raw key as pendingKey. A release of key -8 leaves the mask
     * unchanged, and other keys give bit 0, changing nothing.
     */
    public void onKey(int key, int action) {
        if (action == 0 || action == 1) {
            int mapped = ScreenInfo.mapKey(key);
            int bit = 0;
            // Keypad digits 2, 4, 5, 6, 8 map to direction / select bits
            switch (mapped) {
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
            if (action == 0)
                keyState |= bit;
            if (action == 1 && key != -8)
                keyState &= ~bit;
        } else if (action == 3)
            pendingKey = key;
    }

    public static String getTitle() {
        return title;
    }

    public static void setTitle(String s) {
        title = s;
    }

    /**
     * Draws number right-aligned in a field of digits characters ending at x plus digits widths of
     * "0", writing from the lowest digit leftward, so unused positions become zeros: 5 with digits
     * 2 draws "5" then "0", giving "05". With flag set every step moves by the width of "0",
     * keeping columns fixed; otherwise by the width of the digit drawn. With digits -1 the loop
     * runs until number reaches 0.
     */
    public void drawNumber(Graphics g, TextMetrics textmetrics, int number, int digits, int x, int y, boolean flag) {
        int drawn = 0;
        int done = 0;
        // Right edge of the field; each digit is drawn left-anchored after stepping back by its
        // width.
        int x2 = x + textmetrics.stringWidth("0") * digits;
        int digitResult = 0;
        int digitCount = 1;
        int power = 1;
        int digitCount2 = 0;
        for (; digitCount2 <= digits && number >= power; digitCount2++) power *= 10;

        int digitTotal = digitCount2;
        if (number == 0) digitResult = 1;
        int width = digits;
        while (done == 0) {
            if (flag) {
                x2 -= textmetrics.stringWidth(digitStrings[0]);
                spacing += Assets.font.stringWidth("0");
            } else {
                x2 -= textmetrics.stringWidth(digitStrings[number % 10]);
                spacing += Assets.font.stringWidth(new StringBuffer().append("").append(number % 10).toString());
            }
            if (width > drawn)
                textmetrics.drawString(g, digitStrings[number % 10], x2, y, 20);
            else
                textmetrics.drawString(g, " ", x2, y, 20);
            number /= 10;
            drawn++;
            if (digits == -1)
                done = number == 0 ? 1 : 0;
            else
                done = digits == drawn ? 1 : 0;
        }
    }

    /**
     * Draws a millisecond count as MM:SS: two-digit minutes from x, a colon at x plus half the
     * width of "00/00", then two-digit seconds after the colon. The input is capped at 5999900, 99
     * minutes 59.9 seconds, so minutes fit two digits. Example: 83500 gives 83 seconds, drawn as
     * 01:23.
     */
    public void drawTime(Graphics g, TextMetrics textmetrics, int i, int x, int y, boolean flag) {
        if (i > 5999900)
            i = 5999900;
        int seconds = i / 1000;
        int hundredths = (i - seconds * 1000) / 10;
        int minutes = seconds / 60;
        int remSeconds = seconds % 60;
        int gap = textmetrics.stringWidth("00/00") / 4;
        int colonWidth = textmetrics.stringWidth(":");
        drawNumber(g, textmetrics, minutes, 2, x, y, flag);
        int colonX = x + gap * 2;
        textmetrics.drawString(g, ":", colonX, y, 20);
        drawNumber(g, textmetrics, remSeconds, 2, colonX + colonWidth, y, flag);
    }

    /**
     * Digit text by value, so drawNumber draws number % 10 without building a string.
     */
    private static String[] digitStrings = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };
    /**
     * Set once the mode 1 count completes or is skipped; from then on update runs the pass test
     * and accepts leave keys.
     */
    boolean finished;
}
