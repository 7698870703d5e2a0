/*
 * Draws and drives an end-of-stage results screen, choosing its layout from Progress.mode and
 * whether RankingSource holds any entries. start() loads the banner, sprites and text, and must
 * run before paint() or update(), which read menu and labels. In mode 1 paint() draws a stacked
 * bar of the four Progress counts, then rows of text that can scroll, while update() counts the
 * score up in 10-point steps and returns a code once a key is pressed. Mode 2 shows a count and a
 * clock, and mode 3 shows lives and gems. onKey() records input that update() reads on its next 16
 * ms tick.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    /**
     * Single-character strings indexed by value % 10 in drawDigits.
     */
    private static String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Set when the mode 1 count-up completes or is skipped; only then does update() check keys to
     * leave the screen.
     */
    boolean finished;
    /**
     * Bit set built by onKey: a press ORs the bit in and a release clears it. update() compares
     * the whole value, so holding a second key changes the match.
     */
    private int pressedMask;
    /**
     * Raw key code from the last type 3 event; -1 means none.
     */
    private int lastKey = -1;
    /**
     * Lets update()'s key handling run at most once per 16 ms of accumulated delta.
     */
    private int frameTicks;
    /**
     * A quarter of the screen height. The hint is drawn at topY - barOffset and the bar at topY +
     * barOffset / 2; for a height of 320, barOffset is 5 * 10 - 16 = 34, so the hint sits at 46
     * and the bar at 97.
     */
    private final int topY = Platform.getHeight() >> 2;
    private final int barOffset = 5 * (Platform.getHeight() >> 5) - 16;
    /**
     * Mode 2 columns: left text starts at leftX and right text ends at rightX. A width of 240
     * gives 48 and 192.
     */
    private final int leftX = Platform.getWidth() / 5, rightX = Platform.getWidth() - this.leftX;
    /**
     * Highest racer score, computed in start(); divisor that scales each count to the bar width.
     * If it is zero, every segment width stays 0.
     */
    private int maxCount;
    private Sprite trackSprite;
    private Sprite headSprite;
    private Sprite tickSprite;
    /**
     * Besides its own use at the end of segment C, its frame width places all four segment icons.
     */
    private Sprite marker;
    private Sprite iconOne, iconTwo, iconThree;
    /**
     * True only when RankingSource has no entries; paint() then draws labels[0] as a wrapped hint.
     */
    private boolean showHint;
    private static String status;
    /**
     * Smallest width a nonzero segment may have: four digit widths of labelFont.
     */
    private int minStep;
    private String title = null;
    private StatusBanner menu;
    /**
     * Set once the text rows below the bar don't fit in four font lines. Nothing in this class
     * clears it.
     */
    private boolean scrolling;
    /**
     * Pixels the clipped rows are shifted up. update() advances it and wraps it to -5.
     */
    private int scrollY;
    /**
     * Height of the clip window: the whole font lines that fit below the bar, less one line.
     */
    private int clipHeight;
    private int scrollTick;
    private int cycleTick;
    private int digitOffset;
    /**
     * Layout depends on mode. Mode 1 uses a title, four segment values (1–4), then three
     * label/value pairs (5–10). Mode 2 uses a hint, or two label/value pairs. Mode 3 uses three
     * label/value pairs.
     */
    private String[] labels;
    /**
     * Number of count-up steps taken toward Progress.targetCount, shown in labels[8]; each step is
     * worth 10 points.
     */
    private int elapsedSec;
    /**
     * Set in start() for mode 1 only. update() waits until 2000 ms after it before counting, so
     * with the default 0 the wait has long passed.
     */
    private long startMillis;
    /**
     * Milliseconds below one 50 ms step, carried into the next update().
     */
    private int accumMillis;
    /**
     * paint() shows labels[9] only above 400, so the label blinks. update() resets the counter
     * after 900 only while the count-up is unfinished, after which it keeps growing and the label
     * stays visible.
     */
    private int timerTick;
    /**
     * Wraps to 0 after passing 700 ms. It is package-visible, unlike cycleTick.
     */
    int loopTick;

    public GameScreen2() {
        this.title = null;
    }

    /**
     * Each call fills the whole screen, draws the background, the inner panel and the banner, then
     * one mode-specific layout. It needs menu and labels from start().
     */
    public final void paint(Graphics g) {
        g.setColor(1220047);
        g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        Background.draw(g, 0, 0, Platform.getWidth(), Platform.getHeight());
        g.setColor(2114124);
        // Inner panel inset horizontally by Background.bounds inset 3 and vertically by margin 1
        // on each side.
        g.fillRect(Background.bounds.getInset(3), 10, Platform.getWidth() - 2 * Background.bounds.getInset(3), Platform.getHeight() - 2 * Background.bounds.getMargin(1));
        this.menu.render(g);
        // Mode 3 never draws the hint.
        if(this.showHint && Progress.mode != 3) {
            g.setColor(65535);
            if(Progress.mode != 3) {
                // Only text wider than four fifths of the screen is wrapped; shorter text is drawn
                // on one line at the same y.
                if(GameScreen.font.stringWidth(this.labels[0]) > 4 * Platform.getWidth() / 5) {
                    // Wrap the hint into lines, breaking at the next space after an estimated line length
                    String[] lines = new String[GameScreen.font.stringWidth(this.labels[0]) / (4 * Platform.getWidth() / 5) + 1];
                    // Line length in characters, estimated from the width of "0". A width of 240
                    // gives 192 px, which is 24 characters at 8 px each.
                    int charsPerLine = 4 * Platform.getWidth() / 5 / GameScreen.font.stringWidth("0");
                    int end = -1;
                    int line;
                    for(line = 0; line < lines.length; ++line) {
                        int start = Math.min(end + 1, this.labels[0].length());
                        if(end >= 0 && end < this.labels[0].length() && this.labels[0].charAt(end) != ' ') start = end;
                        // The line ends at the first space at or after start + charsPerLine - 1.
                        // indexOf returns -1 when there is none, and then max keeps the estimate.
                        // min stops the end passing the string length. Example: start 0, 24
                        // characters, a space at 27 gives a line of characters 0–26, and the next
                        // line starts at 28, skipping the space.
                        end = Math.min(Math.max(start + charsPerLine - 1, this.labels[0].indexOf(" ", start + charsPerLine - 1)), this.labels[0].toCharArray().length);
                        lines[line] = this.labels[0].substring(start, end);
                    }

                    for(line = 0; line < lines.length; ++line) {
                        // Lines stack one font height apart, centred on the screen.
                        GameScreen.font.drawText(g, lines[line], Platform.getWidth() >> 1, this.topY - this.barOffset + line * GameScreen.font.getFontHeight(), 17);
                    }
                }
                else {
                    GameScreen.font.drawText(g, this.labels[0], Platform.getWidth() >> 1, this.topY - this.barOffset, 17);
                }
            }
        }

        // Results layouts need at least one ranking entry. Without any, only mode 3 draws stats.
        if(RankingSource.count > 0) {
            if(Progress.mode == 1) {
                // The bar takes three quarters of the width, starting at an eighth, so it is
                // centred. A width of 240 gives left 30 and barWidth 180.
                int left = Platform.getWidth() >> 3;
                int y = 0 + this.topY + this.barOffset / 2;
                int barWidth = Platform.getWidth() * 3 / 4;
                int barHeight = Platform.getHeight() >> 5;
                int titleWidth = GameScreen.font.stringWidth(this.labels[0]);
                // x is the text centre, so adding half the width left-aligns the title at left,
                // one font line above the bar.
                GameScreen.font.drawText(g, this.labels[0], left + titleWidth / 2, y - GameScreen.font.getFontHeight(), 17);
                int widthC = 0;
                int widthA = 0;
                int widthB = 0;
                int widthD = 0;
                // Each width is proportional to its count. Count 5 with maxCount 10 and barWidth
                // 180 gives 90.
                if(this.maxCount > 0) {
                    widthC = Progress.countC * barWidth / this.maxCount;
                    widthA = Progress.countA * barWidth / this.maxCount;
                    widthB = Progress.countB * barWidth / this.maxCount;
                    widthD = Progress.countD * barWidth / this.maxCount;
                }

                // Raise short segments to the minimum width and take the difference from the longer ones
                int deficit = 0;
                int surplus = 0;
                if(widthC > 0) {
                    if(widthC < this.minStep) {
                        deficit = 0 + (this.minStep - widthC);
                        widthC = this.minStep;
                    }
                    else {
                        surplus = 0 + (widthC - this.minStep);
                    }
                }

                if(widthA > 0) {
                    if(widthA < this.minStep) {
                        deficit += this.minStep - widthA;
                        widthA = this.minStep;
                    }
                    else {
                        surplus += widthA - this.minStep;
                    }
                }

                if(widthB > 0) {
                    if(widthB < this.minStep) {
                        deficit += this.minStep - widthB;
                        widthB = this.minStep;
                    }
                    else {
                        surplus += widthB - this.minStep;
                    }
                }

                if(widthD > 0) {
                    if(widthD < this.minStep) {
                        deficit += this.minStep - widthD;
                        widthD = this.minStep;
                    }
                    else {
                        surplus += widthD - this.minStep;
                    }
                }

                // Only segments above minStep give up width, each in proportion to its excess.
                // With minStep 32, widths 10 and 100 give deficit 22 and surplus 68. The 100
                // segment loses 68 * 22 / 68 = 22 and ends at 78, so the total stays 110.
                if(deficit > 0 && surplus > 0) {
                    if(widthC > this.minStep) {
                        widthC -= (widthC - this.minStep) * deficit / surplus;
                    }

                    if(widthA > this.minStep) {
                        widthA -= (widthA - this.minStep) * deficit / surplus;
                    }

                    if(widthB > this.minStep) {
                        widthB -= (widthB - this.minStep) * deficit / surplus;
                    }

                    if(widthD > this.minStep) {
                        widthD -= (widthD - this.minStep) * deficit / surplus;
                    }
                }

                // Correct rounding so the segments fill the bar
                int total;
                // Both branches aim for a total of barWidth + 3. A shortfall goes to the first
                // nonzero segment in A, B, C, D order: barWidth 180 and total 175 adds 8.
                // Otherwise the total is at least barWidth + 3, so the else test always holds, and
                // the excess comes off the largest count's segment: a total of 190 loses 7.
                if((total = widthC + (widthA + widthB + widthD)) < barWidth + 3) {
                    if(Progress.countA != 0) {
                        widthA += barWidth - total + 3;
                    }
                    else if(Progress.countB != 0) {
                        widthB += barWidth - total + 3;
                    }
                    else if(Progress.countC != 0) {
                        widthC += barWidth - total + 3;
                    }
                    else if(Progress.countD != 0) {
                        widthD += barWidth - total + 3;
                    }
                }
                else if(total > barWidth - 3) {
                    // Finds the largest count. When counts tie, A wins, then B, then C, and D
                    // takes the trim only if none of those match.
                    int[] counts = new int[]{Progress.countA, Progress.countB, Progress.countC, Progress.countD};
                    int largest = counts[0];
                    int k;
                    for(k = 1; k < counts.length; ++k) {
                        if(largest < counts[k]) {
                            largest = counts[k];
                        }
                    }

                    if(Progress.countA == largest) {
                        widthA -= total - barWidth - 3;
                    }
                    else if(Progress.countB == largest) {
                        widthB -= total - barWidth - 3;
                    }
                    else if(Progress.countC == largest) {
                        widthC -= total - barWidth - 3;
                    }
                    else {
                        widthD -= total - barWidth - 3;
                    }
                }

                // The default bar y is used only if the track sprite has no frame 0; otherwise
                // that frame's height and y offset define the bar.
                int barY = y + (this.headSprite.getHeight() - barHeight) / 3;
                SpriteFrame frame;
                if((frame = this.trackSprite.getFrame(0)) != null) {
                    barHeight = frame.frameHeight;
                    barY = y + frame.offsetY;
                }

                // Segments are drawn left to right in order A, B, C, D, each starting where the
                // previous one ended, one pixel in from left.
                g.setColor(100, 64, 64);
                GameScreen.labelFont.stringWidth(this.labels[1]);
                if(Progress.countA != 0) {
                    Background.drawBar(g, left + 1, barY, widthA, barHeight, 18687, 8564, 1);
                }

                g.setColor(100, 64, 64);
                GameScreen.labelFont.stringWidth(this.labels[2]);
                if(Progress.countB != 0) {
                    Background.drawBar(g, left + 1 + widthA, barY, widthB, barHeight, 57918, 31265, 1);
                }

                g.setColor(100, 64, 64);
                GameScreen.labelFont.stringWidth(this.labels[3]);
                if(Progress.countC != 0) {
                    Background.drawBar(g, left + 1 + widthB + widthA, barY, widthC, barHeight, 15140864, 7931136, 1);
                }

                g.setColor(100, 64, 64);
                GameScreen.labelFont.stringWidth(this.labels[4]);
                if(Progress.countD != 0) {
                    Background.drawBar(g, left + 1 + widthB + widthA + widthC, barY, widthD, barHeight, 16772200, 16717676, 1);
                }

                // The frame is drawn over the bars: the track cap at left, then tick sprites every
                // tick width, then the head. Each is shifted left by a third of its own width.
                // Example: barWidth 180 and tick width 16 draw ticks 1 to 10, leaving tick at 11,
                // so the head goes at left + 176.
                this.trackSprite.paint(g, left - this.trackSprite.getWidth() / 3, y);
                int tick;
                for(tick = 1; tick < barWidth / this.tickSprite.getWidth(); ++tick) {
                    this.tickSprite.paint(g, left + tick * this.tickSprite.getWidth() - this.tickSprite.getWidth() / 3, y);
                }

                this.headSprite.paint(g, left + tick * this.tickSprite.getWidth() - this.headSprite.getWidth() / 3, y);
                // Each value label marks the right end of its segment. If a later segment is
                // nonzero, the label is centred on the boundary and the icon sits three quarters
                // of a marker width left of it. If this is the last segment, the label ends at the
                // boundary and the icon sits a full marker width inside. D is always last.
                if(Progress.countA != 0) {
                    int labelWidthA = GameScreen.smallFont.stringWidth(this.labels[1]);
                    if(Progress.countD != 0 || Progress.countC != 0 || Progress.countB != 0) {
                        GameScreen.smallFont.drawText(g, this.labels[1], left - 2 + 1 + widthA, barY - 3 + barHeight, 17);
                        this.iconOne.paint(g, left + 1 + widthA - 3 * this.marker.getFrameWidth(0) / 4, barY - 2);
                    }
                    else {
                        GameScreen.smallFont.drawText(g, this.labels[1], left - 2 + 1 + widthA - labelWidthA / 2, barY - 3 + barHeight, 17);
                        this.iconOne.paint(g, left + 1 + widthA - this.marker.getFrameWidth(0), barY - 2);
                    }
                }

                if(Progress.countB != 0) {
                    int labelWidthB = GameScreen.smallFont.stringWidth(this.labels[2]);
                    if(Progress.countD != 0 || Progress.countC != 0) {
                        GameScreen.smallFont.drawText(g, this.labels[2], left - 2 + 1 + widthA + widthB, barY - 3 + barHeight, 17);
                        this.iconTwo.paint(g, left + 1 + widthA + widthB - 3 * this.marker.getFrameWidth(0) / 4, barY - 2);
                    }
                    else {
                        GameScreen.smallFont.drawText(g, this.labels[2], left - 2 + 1 + widthA + widthB - labelWidthB / 2, barY - 3 + barHeight, 17);
                        this.iconTwo.paint(g, left + 1 + widthA + widthB - this.marker.getFrameWidth(0), barY - 2);
                    }
                }

                if(Progress.countC != 0) {
                    int labelWidthC = GameScreen.smallFont.stringWidth(this.labels[3]);
                    if(Progress.countD != 0) {
                        GameScreen.smallFont.drawText(g, this.labels[3], left - 2 + 1 + widthA + widthC + widthB, barY - 3 + barHeight, 17);
                        this.marker.paint(g, left + 1 + widthA + widthB + widthC - 3 * this.marker.getFrameWidth(0) / 4, barY - 2);
                    }
                    else {
                        GameScreen.smallFont.drawText(g, this.labels[3], left - 2 + 1 + widthA + widthC + widthB - labelWidthC / 2, barY - 3 + barHeight, 17);
                        this.marker.paint(g, left + 1 + widthA + widthB + widthC - this.marker.getFrameWidth(0), barY - 2);
                    }
                }

                if(Progress.countD != 0) {
                    int labelWidthD = GameScreen.smallFont.stringWidth(this.labels[4]);
                    GameScreen.smallFont.drawText(g, this.labels[4], left - 2 + 1 + widthA + widthC + widthB + widthD - labelWidthD / 2, barY - 3 + barHeight, 17);
                    this.iconThree.paint(g, left + 1 + widthA + widthB + widthC + widthD - this.marker.getFrameWidth(0), barY - 2);
                }

                // Text rows start just below the track sprite.
                int textY = barY + this.trackSprite.getHeight();
                // Scrolling starts the first time fewer than four font lines fit. Example: height
                // 320, textY 260 and font 16 give 60 / 16 = 3 lines, so clipHeight is 48 - 16 =
                // 32.
                if(!this.scrolling && Platform.getHeight() - textY < 4 * GameScreen.font.getFontHeight()) {
                    this.scrolling = true;
                    this.scrollY = 0;
                    this.scrollTick = 0;
                    this.clipHeight = (Platform.getHeight() - textY) / GameScreen.font.getFontHeight() * GameScreen.font.getFontHeight() - GameScreen.font.getFontHeight();
                }

                if(this.scrolling) {
                    // Clips the rows to the bar column so the shifted text doesn't spill over the
                    // bar or the screen bottom.
                    g.setClip(left, textY, barWidth, this.clipHeight);
                }
                else {
                    this.scrollY = 0;
                }

                // Three rows, each with a label left-aligned at left and its value right-aligned
                // at left + barWidth.
                int labelWidth = GameScreen.font.stringWidth(this.labels[5]);
                GameScreen.font.drawText(g, this.labels[5], left + labelWidth / 2, textY - this.scrollY, 17);
                labelWidth = GameScreen.font.stringWidth(this.labels[6]);
                GameScreen.font.drawText(g, this.labels[6], left + barWidth - labelWidth / 2, textY - this.scrollY, 17);
                textY += GameScreen.font.getFontHeight();
                labelWidth = GameScreen.font.stringWidth(this.labels[7]);
                GameScreen.font.drawText(g, this.labels[7], left + labelWidth / 2, textY - this.scrollY, 17);
                labelWidth = GameScreen.font.stringWidth(this.labels[8]);
                GameScreen.font.drawText(g, this.labels[8], left + barWidth - labelWidth / 2, textY - this.scrollY, 17);
                textY += GameScreen.font.getFontHeight();
                int blinkWidth = GameScreen.font.stringWidth(this.labels[9]);
                if(this.timerTick > 400) {
                    GameScreen.font.drawText(g, this.labels[9], left + blinkWidth / 2, textY - this.scrollY, 17);
                }

                blinkWidth = GameScreen.font.stringWidth(this.labels[10]);
                GameScreen.font.drawText(g, this.labels[10], left + barWidth - blinkWidth / 2, textY - this.scrollY, 17);
                // Restores the full-screen clip so the next paint starts unclipped.
                if(this.scrolling) {
                    g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
                }

                return;
            }

            if(Progress.mode == 2) {
                // Two rows, starting an eighth of topY below topY.
                int lineY = 0 + this.topY + (this.topY >> 3);
                g.setColor(16777215);
                int textWidth = GameScreen.font.stringWidth(this.labels[0]);
                GameScreen.font.drawText(g, this.labels[0], this.leftX + textWidth / 2, lineY, 17);
                textWidth = GameScreen.font.stringWidth(this.labels[1]);
                GameScreen.font.drawText(g, this.labels[1], this.rightX - textWidth / 2, lineY, 17);
                lineY += GameScreen.font.getFontHeight();
                textWidth = GameScreen.font.stringWidth(this.labels[2]);
                GameScreen.font.drawText(g, this.labels[2], this.leftX + textWidth / 2, lineY, 17);
                textWidth = GameScreen.font.stringWidth("00:00");
                // The clock ends at rightX because its x is rightX less the width of "00:00".
                // Progress.timeLeft is read as milliseconds.
                this.drawClock(g, GameScreen.font, Progress.timeLeft, this.rightX - textWidth, lineY, true);
                return;
            }
        }
        else if(Progress.mode == 3) {
            // Used when there are no ranking entries: three rows centred vertically with
            // Session.canvasC. The clock always shows 0.
            int left = Platform.getWidth() / 6;
            int right = Platform.getWidth() - left;
            int lineY = Platform.getHeight() >> 1;
            int lineHeight = Session.canvasC.getFontHeight();
            int textWidth = Session.canvasC.stringWidth(this.labels[0]);
            Session.canvasC.drawText(g, this.labels[0], left + textWidth / 2, lineY, 17);
            textWidth = Session.canvasC.stringWidth(this.labels[1]);
            Session.canvasC.drawText(g, this.labels[1], right - textWidth / 2, lineY, 17);
            textWidth = Session.canvasC.stringWidth(this.labels[2]);
            Session.canvasC.drawText(g, this.labels[2], left + textWidth / 2, lineY + lineHeight, 17);
            textWidth = Session.canvasC.stringWidth("00:00");
            this.drawClock(g, GameScreen.font, 0, right - textWidth, lineY + lineHeight, true);
            textWidth = Session.canvasC.stringWidth(this.labels[4]);
            Session.canvasC.drawText(g, this.labels[4], left + textWidth / 2, lineY + (lineHeight << 1), 17);
            textWidth = Session.canvasC.stringWidth(this.labels[5]);
            Session.canvasC.drawText(g, this.labels[5], right - textWidth / 2, lineY + (lineHeight << 1), 17);
        }
    }

    /**
     * Builds the banner from text 77. With no ranking entries it only sets the hint flag and
     * labels. Otherwise it takes maxCount from racer scores. In mode 1 it also loads the bar
     * sprites, sets minStep and starts the count-up clock.
     */
    public final void start() {
        this.title = Platform.getText(77);
        this.menu = new StatusBanner(this.title, Platform.getWidth() >> 1, 6, 1, Platform.getWidth());
        if(RankingSource.count <= 0) {
            this.showHint = true;
            this.buildLabels();
            return;
        }

        this.showHint = false;
        int best;
        if(RankingSource.count == 1) {
            // With one racer a negative score is clamped to 0. The loop below starts best at 0, so
            // negative scores are ignored there as well.
            best = Math.max(0, Progress.racers[0].getScore());
        }
        else {
            best = 0;
            int racer;
            for(racer = 0; racer < RankingSource.count; ++racer) {
                if(best < Progress.racers[racer].getScore()) {
                    best = Progress.racers[racer].getScore();
                }
            }
        }

        this.maxCount = best;
        SpriteFactory.createSprite(327747);
        if(Progress.mode == 1) {
            this.trackSprite = SpriteFactory.createSprite(327744);
            this.headSprite = SpriteFactory.createSprite(327745);
            this.tickSprite = SpriteFactory.createSprite(327743);
            this.marker = SpriteFactory.createSprite(393282);
            this.iconOne = SpriteFactory.createSprite(393283);
            this.iconTwo = SpriteFactory.createSprite(393281);
            this.iconThree = SpriteFactory.createSprite(393284);
            this.minStep = 4 * GameScreen.labelFont.stringWidth("0");
        }

        if(Progress.mode == 1) {
            this.elapsedSec = 0;
            this.startMillis = System.currentTimeMillis();
        }

        this.buildLabels();
    }

    /**
     * Fills labels in the index layout paint() expects for the current mode. For any other mode,
     * labels keeps its previous value.
     */
    private void buildLabels() {
        if(Progress.mode == 1) {
            this.labels = new String[11];
            this.labels[0] = Platform.getText(196);
            this.labels[1] = "" + Progress.countA;
            this.labels[2] = "" + Progress.countB;
            this.labels[3] = "" + Progress.countC;
            this.labels[4] = "" + Progress.countD;
            this.labels[5] = Platform.getText(192);
            this.labels[6] = "" + Progress.racers[0].getScore();
            this.labels[7] = Platform.getText(195);
            this.labels[8] = "" + this.elapsedSec;
            this.labels[9] = Platform.getText(193);
            this.labels[10] = "$" + Progress.score;
            return;
        }

        if(Progress.mode == 2) {
            // The hint needs only labels[0], which is all paint() reads while showHint is set.
            if(this.showHint) {
                this.labels = new String[1];
                this.labels[0] = Platform.getText(75);
                return;
            }

            this.labels = new String[4];
            this.labels[0] = Platform.getText(197);
            this.labels[1] = "" + RankingSource.count;
            this.labels[2] = Platform.getText(198);
            this.labels[3] = "" + Progress.timeLeft;
            return;
        }

        if(Progress.mode == 3) {
            this.labels = new String[6];
            this.labels[0] = Platform.getText(200);
            this.labels[1] = "" + Progress.lives;
            this.labels[2] = Platform.getText(201);
            this.labels[3] = "" + 0;
            this.labels[4] = Platform.getText(202);
            this.labels[5] = "" + Progress.gems;
        }
    }

    /**
     * Clears both input records so a key already handled doesn't trigger again on the next tick.
     */
    private void resetInput() {
        this.lastKey = -1;
        this.pressedMask = 0;
    }

    /**
     * Advances the timers, count-up and scroll on every call. The key checks that follow run at
     * most once per 16 ms, returning 0 until then. The call returns 39, 40 or 41 to leave the
     * screen, and -1 when nothing changes.
     */
    public final int update(int delta) {
        this.timerTick += delta;
        // Resetting after 900 only while counting gives a blink in which labels[9] is hidden from
        // 0 to 400 and shown from 400 to 900.
        if(this.timerTick > 900 && this.elapsedSec < Progress.targetCount) {
            this.timerTick = 0;
        }

        this.cycleTick += delta;
        if(this.cycleTick > 700) {
            this.cycleTick = 0;
        }

        this.loopTick += delta;
        if(this.loopTick > 700) {
            this.loopTick = 0;
        }

        // After a short pause, count up the result, one step per 50 ms
        if(System.currentTimeMillis() - this.startMillis > 2000L) {
            this.accumMillis += delta;
            int steps;
            // Whole 50 ms steps are applied and the remainder kept: an accumulation of 130 gives 2
            // steps and leaves 30.
            if((steps = this.accumMillis / 50) > 0) {
                this.accumMillis -= steps * 50;
                if(Progress.mode == 1) {
                    if(Progress.targetCount > this.elapsedSec) {
                        // Steps are capped at what remains, and the score changes before
                        // elapsedSec because both use the old gap. With target 25, elapsed 24 and
                        // 3 steps, only 1 step is applied, for 10 points.
                        Progress.score += Math.min(steps, Progress.targetCount - this.elapsedSec) * 10;
                        this.elapsedSec += Math.min(steps, Progress.targetCount - this.elapsedSec);
                        this.labels[10] = "$" + Progress.score;
                        this.labels[8] = "" + this.elapsedSec;
                    }
                    else {
                        // finished is set on the first update after the target is reached, not on
                        // the step that reaches it.
                        this.finished = true;
                    }
                }
            }
        }

        if(this.scrolling) {
            this.scrollTick += delta;
            int lines;
            // The text moves up one pixel per 100 ms. After passing three font lines it restarts
            // at -5, just below the clip top.
            if((lines = this.scrollTick / 100) > 0) {
                this.scrollTick -= lines * 100;
                this.scrollY += lines;
                if(this.scrollY > 3 * GameScreen.font.getFontHeight()) {
                    this.scrollY = -5;
                }
            }
        }

        this.frameTicks += delta;
        if(this.frameTicks < 16) {
            return 0;
        }

        this.frameTicks = 0;
        if(this.finished) {
            // The unlock result depends on Session.gameMode: mode 1 needs 8 zones, mode 2 a
            // ranking entry, mode 3 at least 20 gems.
            boolean unlocked = true;
            if(Session.gameMode == 1 && Progress.zoneCount < 8) {
                unlocked = false;
            }
            else if(Session.gameMode == 2 && RankingSource.count < 1) {
                unlocked = false;
            }

            if(Session.gameMode == 3 && Progress.gems < 20) {
                unlocked = false;
            }

            GameScreen.stageUnlocked[Session.getGameMode()] = unlocked;
            // A confirming input requests menu 1, preloads assets and clears stageDone. It returns
            // 39 if the stage is unlocked and 41 if not.
            if(this.lastKey == 23 || this.pressedMask == 16 || this.pressedMask == 53) {
                Session.requestMenu(1);
                this.resetInput();
                Platform.preloadAssets();
                Progress.stageDone = false;
                if(unlocked) {
                    return 39;
                }

                return 41;
            }

            // Key codes 7 and 13 take the same path and return 40 without requesting a menu.
            if(this.lastKey == 7) {
                this.resetInput();
                Platform.preloadAssets();
                Progress.stageDone = false;
                return 40;
            }

            if(this.lastKey == 13) {
                this.resetInput();
                Platform.preloadAssets();
                Progress.stageDone = false;
                return 40;
            }
        }

        // Skip the count-up on key press
        if(!this.finished && (this.lastKey == 23 || this.lastKey == 13 || this.pressedMask == 16) && Progress.mode == 1 && this.elapsedSec != Progress.targetCount) {
            // Adds 10 points for each remaining step: target 30 with 12 done adds 180. Input is
            // reset afterwards, so leaving the screen needs a new key press.
            Progress.score += (Progress.targetCount - this.elapsedSec) * 10;
            this.elapsedSec = Progress.targetCount;
            this.labels[10] = "$" + Progress.score;
            this.labels[8] = "" + this.elapsedSec;
            this.finished = true;
            this.resetInput();
        }

        return -1;
    }

    /**
     * Types 0 and 1 press and release a game-action bit; type 3 stores the raw key code; other
     * types are ignored. Actions not listed map to bit 0 and change nothing.
     */
    public final void onKey(int keyCode, int type) {
        if(type == 0 || type == 1) {
            int bit = 0;
            switch(Platform.getGameAction(keyCode)) {
                case 50: {
                    bit = 4;
                    break;
                }
                case 52: {
                    bit = 1;
                    break;
                }
                case 53: {
                    bit = 16;
                    break;
                }
                case 54: {
                    bit = 2;
                    break;
                }
                case 56: {
                    bit = 8;
                    break;
                }
            }

            if(type == 0) {
                this.pressedMask |= bit;
            }

            if(type != 1) {
                return;
            }

            this.pressedMask &= ~bit;
            return;
        }

        if(type == 3) {
            this.lastKey = keyCode;
        }
    }

    /**
     * A static value shared by all instances. This class only reads and writes it.
     */
    public static String getStatus() {
        return GameScreen2.status;
    }

    public static void setStatus(String value) {
        GameScreen2.status = value;
    }

    /**
     * Starts two digit widths right of x and steps left, drawing value % 10 and then value / 10.
     * So 7 shows as "07", and higher digits are dropped: 125 shows "25".
     */
    private void drawDigits(Graphics g, Clock font, int value, int count, int x, int y, boolean padded) {
        // Draws the two lowest digits right to left
        int digitX = x + (font.stringWidth("0") << 1);
        int drawn = 0;
        do {
            digitX -= font.stringWidth(GameScreen2.digits[0]);
            this.digitOffset += GameScreen.font.stringWidth("0");
            font.drawText(g, GameScreen2.digits[value % 10], digitX, y, 20);
            value /= 10;
            if(2 == ++drawn) {
                break;
            }
        }
        while(true);
    }

    /**
     * Clamps to 5999900 ms, which is 5999 whole seconds and shows as 99:59. Example: 83500 ms
     * gives 83 s, which shows as 01:23. The colon sits half the width of "00/00" right of x, and
     * the seconds start one colon width after it.
     */
    private void drawClock(Graphics g, Clock font, int millis, int x, int y, boolean padded) {
        int totalSeconds;
        if(millis > 5999900) {
            millis = 5999900;
        }

        int minutes = (totalSeconds = millis / 1000) / 60;
        int seconds = totalSeconds % 60;
        int quarterWidth = font.stringWidth("00/00") / 4;
        int colonWidth = font.stringWidth(":");
        this.drawDigits(g, font, minutes, 2, x, y, true);
        x += quarterWidth << 1;
        font.drawText(g, ":", x, y, 20);
        this.drawDigits(g, font, seconds, 2, x + colonWidth, y, true);
    }
}
