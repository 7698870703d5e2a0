/*
 * Walks through GameConfig.levelThresholds for one track. In state 0 it waits and paints a hint at
 * the next threshold height; when the stack reaches that threshold, it switches to state 1, picks
 * a note pattern and steps through it every 500 ms over the top stack block. Any change in stack
 * size, or a call to complete, returns it to state 0 for the next threshold. stepIndex -1 means
 * every threshold has passed, and nothing more is updated or drawn.
 */
import javax.microedition.lcdui.Graphics;

// Shows a hint at upcoming thresholds and cycles a note pattern once one is reached
public class SequenceAnimator {

    public static int[][] patternsA = {
            {0, 1, 2, 6, 7, 7, 8}
    };

    public static int[][] patternsB = {
            {3, 4, 5, 6, 9, 10, 7} 
    };
    private int[] pattern;
    private int beatTimer;
    private int stepIndex;
    /**
     * 0 compares thresholds with stackSize alone; 1 compares them with stackSize plus
     * GameScreen.totalDrops.
     */
    private int track;
    private SpritePlayer[] noteSprites;
    private SpritePlayer cursorSprite;
    private SpritePlayer hintSprite;
    private int offsetX;
    private int offsetY;
    private int baseValue;
    /**
     * Stack size when the pattern started; state 1 lasts only while the stack stays at this size.
     */
    private int lastPlayed;
    private int state;
    private int currentNote;
    private int noteIndex;
    private GameScreen game;

    public SequenceAnimator(int track, int baseValue, GameScreen game) {
        this.track = track;
        this.baseValue = baseValue;
        this.game = game;

        hintSprite = ImageCache.getResource(65753);

        noteSprites = new SpritePlayer[11];
        noteSprites[0] = ImageCache.getResource(65778);
        noteSprites[1] = ImageCache.getResource(65773);
        noteSprites[2] = ImageCache.getResource(65776);
        noteSprites[3] = ImageCache.getResource(65777);
        noteSprites[4] = ImageCache.getResource(65775);
        noteSprites[5] = ImageCache.getResource(65774);
        noteSprites[6] = ImageCache.getResource(65754);
        noteSprites[7] = ImageCache.getResource(65766);
        noteSprites[8] = ImageCache.getResource(65765);
        noteSprites[9] = ImageCache.getResource(65768);
        noteSprites[10] = ImageCache.getResource(65770);

        cursorSprite = ImageCache.getResource(65761);
        cursorSprite.setFiltering(true);
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void update(int delta, boolean animate) {

        switch (state) {
            case 0: // waiting to show

                // stepIndex -1 marks all thresholds used, so the animator stays idle.
                if (stepIndex == -1) {
                    return;
                }

                hintSprite.advance(delta);

                if (track == 0) {
                    if (GameScreen.stackSize == GameConfig.levelThresholds[track][stepIndex]) {
                        state = 1;
                        lastPlayed = GameScreen.stackSize;
                        // The offset y places the pattern 887 world units per threshold step above
                        // baseValue.
                        setOffset(-222, GameConfig.levelThresholds[track][stepIndex] * 887 + baseValue);
                        stepIndex++;

                        if (track == 0) {
                            int index = NumberPrinter.nextRandomBelow(patternsA.length);
                            pattern = patternsA[index];
                        }
                        if (track == 1) {
                            int index = NumberPrinter.nextRandomBelow(patternsB.length);
                            pattern = patternsB[index];
                        }

                        currentNote = pattern[0];
                        noteIndex = 0;
                        break;
                    }
                }

                if (track == 1) {

                    int indexSum = 0;
                    for (int i = 0; i < ItemPool.activeCount; ++i) {
                        indexSum += GameScreen.recordStacks[i].getIndex();
                    }

                    // Track 1 counts dropped pieces too, e.g. a stack of 3 after 5 drops meets a
                    // threshold of 8.
                    if ((GameScreen.stackSize + GameScreen.totalDrops) == GameConfig.levelThresholds[track][stepIndex]) {
                        state = 1;
                        lastPlayed = GameScreen.stackSize;
                        setOffset(-222, GameConfig.levelThresholds[track][stepIndex] * 887 + baseValue);
                        stepIndex++;
                        int index = NumberPrinter.nextRandomBelow(patternsB.length);
                        pattern = patternsB[index];
                        currentNote = pattern[0];
                        noteIndex = 0;
                    }
                }

                break;
            case 1: // animate sequence

                if (animate) {
                    beatTimer += delta;
                    // After each full 500 ms the next note is shown, wrapping from the pattern's
                    // last entry back to the first.
                    if (beatTimer > 500) {

                        beatTimer = 0;
                        ++noteIndex;

                        if (noteIndex >= pattern.length) {
                            noteIndex = 0;
                        }

                        currentNote = pattern[noteIndex];
                    }
                }

                // next cycle
                if ((lastPlayed + 1) > GameScreen.stackSize && GameScreen.stackSize >= lastPlayed) {
                    break;
                }

                state = 0;
                // After the last threshold, stepIndex equals the table length and is parked at -1.
                if (stepIndex == GameConfig.levelThresholds[track].length) {
                    stepIndex = -1;
                }

                break;
            default:
                break;
        }
    }

    public boolean complete() {
        // Ends a running pattern early from any state but 0 and 3, applying the same end-of-table
        // check, and reports whether it did so.
        if (state != 0 && state != 3) {
            state = 0;
            if (stepIndex == GameConfig.levelThresholds[track].length) {
                stepIndex = -1;
            }
            return true;
        }
        return false;
    }

    public int getCurrentNote() {
        return currentNote;
    }

    public void draw(Graphics g, int xScreenCentre, int yOffset, int cameraPixelX, int cameraPixelY, int layer, int stackHeight, int topYShift) {

        if (stepIndex == -1) {
            return;
        }

        int screenX;
        int screenY;

        if (state == 0) {
            int val = GameConfig.levelThresholds[track][stepIndex];
            // For track 1 the drops already counted are removed, so the hint is placed in stack
            // levels.
            if (track == 1) {
                val -= GameScreen.totalDrops;
            }

            // Two levels below the threshold, done flag 15 is marked in mode 2 or flag 10 in mode
            // 1, once each.
            if (stackHeight == val - 2) {

                if (GameScreen.gameMode == 2 && GameEngine.doneFlags[15] == false) {
                    GameEngine.doneFlags[15] = false;
                    GameEngine.markDone(15);
                } else if (GameScreen.gameMode == 1 && GameEngine.doneFlags[10] == false) {
                    GameEngine.doneFlags[10] = false;
                    GameEngine.markDone(10);
                }
            }

            // The hint sits 52 pixels per stack level above the camera-adjusted base, e.g. level 4
            // gives 26 - 208, which is 182 pixels above it.
            hintSprite.paint(g, xScreenCentre + (15 * (-cameraPixelX) >> 8), yOffset - (15 * (-cameraPixelY) >> 8) - topYShift + 26 - (val * 52));
            return;
        }

        int stackSizeIndex = 0;

        // Uses the top stack block, capped at index 4, so a stack of 7 uses block 4, while an
        // empty stack gives -1 and draws nothing.
        stackSizeIndex = (GameScreen.stackSize >= 5) ? 4 : GameScreen.stackSize - 1;

        if (stackSizeIndex == -1) {
            return;
        }

        // Uses the same world-to-screen conversion as the hint: 15 times the offset from the
        // camera, shifted right by 8, with y inverted.
        screenX = game.centerX + (15 * (game.stackBlocks[stackSizeIndex].getPosX() - game.cameraX) >> 8);
        screenY = game.centerY - (15 * (game.stackBlocks[stackSizeIndex].getPosY() - game.cameraY) >> 8);

        cursorSprite.paintAt(screenX, screenY);
        noteSprites[currentNote].paint(g, screenX, screenY);
    }
}
