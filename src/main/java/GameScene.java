/*
 * Runs a five-slot pick screen: items fly from a start point into their slots, the player moves a
 * cursor and confirms one, and that slot's animation plays before its wrapped description text
 * appears. enterState with 0, 1 and 2 must set up the title, the sprites with the random
 * description per slot, and the hint strings before update and render use them. handleKey only
 * records keys and queues state changes. update commits a queued state, turns a stored raw key
 * into a return code and advances animations at a throttled rate. render draws from the same
 * state, progress and selection fields, and the chosen description index is left in the static
 * selection field.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScene {

    /**
     * state is the committed scene state: 0 fly-in, 1 choosing with the cursor, 2 chosen animation
     * then text; elapsed collects update deltas until at least 16 have built up.
     */
    private int itemWidth, state, itemHeight, elapsed;
    /**
     * Mode 1 weights summing to 1000; because of how the pick loop compares, result x is drawn
     * with the weight stageWidthsA[x + 1].
     */
    private int[] stageWidthsA = {0, 100, 100, 10, 10, 100, 10, 10, 100, 100, 100, 100, 10, 10, 100, 10, 100, 10, 10, 10}; 
    /**
     * Mode 2 weights summing to 750; results are shifted into 20..31.
     */
    private int[] stageWidthsB = {0, 100, 100, 10, 10, 100, 10, 10, 100, 100, 100, 100, 10};
    /**
     * Weights for any other mode, summing to 500; results are shifted into 32..36.
     */
    private int[] stageWidthsC = {0, 100, 100, 100, 100, 100};
    /**
     * Held-key bits, set on type 0 and cleared on type 1 events: key 4 is 1, 6 is 2, 2 is 4, 8 is
     * 8 and 5 is 16. clearInput zeroes them on every state commit.
     */
    private int keyStates;
    /**
     * Raw key from the last type 3 event, or -1; update reads it once and clears it.
     */
    private int pressedKey = -1;
    private TextBanner titleBanner;
    /**
     * Set by a second confirm key in state 2; together with a finished animation it makes update
     * return 2.
     */
    private boolean confirmed;
    /**
     * Flips on each confirm key, so the same key first picks a slot and then confirms it.
     */
    private boolean selecting;
    private boolean refreshPending;
    /**
     * Time left in the chosen animation; update counts it down and it gates drawing the text.
     */
    private int animRemaining;
    private SpritePlayer background;
    private SpritePlayer[] items;
    private SpritePlayer cursor;
    private SpritePlayer[] itemAnims;
    private SpritePlayer frameOverlay;
    /**
     * Slot offsets read from background frames 0..4 in enterState(1); y is relative to the
     * screen's vertical middle.
     */
    private int[] itemY;
    private int[] itemX;
    /**
     * Fly-in time, clamped to duration; when the two are equal the items sit in their slots.
     */
    private int progress;
    private int duration = 700;
    /**
     * Text ids indexed by selection: 0..18 for mode 1, 20..31 for mode 2, 32 and above otherwise.
     */
    private int[] menuItems = {182, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163,
        182, 166, 167, 168, 169, 170, 171, 172, 173, 174, 182, 176, 177, 160, 161, 190, 189, 188, 182};
    private String[] loadMessage = null;
    private int[] lineX = null;
    private int[] lineY = null;
    private int selectedIndex;
    /**
     * For each slot, the randomly picked index into menuItems.
     */
    private int[] itemChoices;
    ListMenu loadScreen = null;
    private String title = null;
    private String pressHint = null;
    private String continueHint = null;
    /**
     * Index into menuItems of the chosen description; static, set by commitState(2) and stepped by
     * the debug keys.
     */
    public static int selection = 0;
    /**
     * Wraps to 0 once past 700; hints show while it is below 500.
     */
    int blinkTimer;
    /**
     * Slot under the cursor, kept in 0..4 by handleKey.
     */
    int cursorIndex = 0;

    public int getType() {
        return 3;
    }

    /**
     * Argument 0 resets flags and the title, 1 loads sprites and rolls the slot descriptions, 2
     * loads the hint strings; render and commitState need all three done.
     */
    public void enterState(int state) {
        if (state == 0) {

            confirmed = false;
            selecting = false;
            cursorIndex = 0;

            title = Display.getText(185);
            titleBanner = new TextBanner(title, Display.getScreenWidth() >> 1, 6, 1, Display.getScreenWidth());
        } else if (state == 1) {
            cursor = new SpritePlayer(ImageLoader.loadImage(65831, false));
            background = new SpritePlayer(ImageLoader.loadImage(65728, false));
            frameOverlay = new SpritePlayer(ImageLoader.loadImage(65726, false));
            items = new SpritePlayer[5];
            items[0] = new SpritePlayer(ImageLoader.loadImage(65740, false));
            items[1] = new SpritePlayer(ImageLoader.loadImage(65737, false));
            items[2] = new SpritePlayer(ImageLoader.loadImage(65727, false));
            items[3] = new SpritePlayer(ImageLoader.loadImage(65729, false));
            items[4] = new SpritePlayer(ImageLoader.loadImage(65736, false));
            itemAnims = new SpritePlayer[5];
            itemAnims[0] = new SpritePlayer(ImageLoader.loadImage(65741, false));
            itemAnims[1] = new SpritePlayer(ImageLoader.loadImage(65738, false));
            itemAnims[2] = new SpritePlayer(ImageLoader.loadImage(65735, false));
            itemAnims[3] = new SpritePlayer(ImageLoader.loadImage(65734, false));
            itemAnims[4] = new SpritePlayer(ImageLoader.loadImage(65739, false));
            itemX = new int[5];
            itemY = new int[5];
            // Slot positions come from the first five background frames, so the artwork sets the
            // layout.
            for (int v = 0; v < 5; v++) {
                Frame frame = background.getFrame(v);
                itemX[v] = frame.getX();
                itemY[v] = frame.getY();
            }
            itemHeight = items[0].getFrameHeight(0);
            itemWidth = items[0].getFrameWidth(0);

            itemChoices = new int[5];


            int sumStageWidthsA = 0;
            for (int x = 0; x < stageWidthsA.length; x++) {
                sumStageWidthsA += stageWidthsA[x];
            }

            int sumStageWidthsB = 0;
            for (int y = 0; y < stageWidthsB.length; y++) {
                sumStageWidthsB += stageWidthsB[y];
            }


            int sumStageWidthsC = 0;
            for (int z = 0; z < stageWidthsC.length; z++) {
                sumStageWidthsC += stageWidthsC[z];
            }


            // weighted random pick of a description for each item
            for (int piece = 0; piece < 5; piece++) {

                int rand = 0;

                if (GameEngine.getMode() == 1) {

                    // The loop picks the x with sum(w[0..x]) <= draw < sum(w[0..x+1]); with a draw
                    // below the total it breaks by x = length - 2, so mode 1 yields 0..18.
                    int random = NumberPrinter.nextRandomBelow(sumStageWidthsA);

                    int sum = 0;
                    int x = 0;
                    // Stops at the first x whose running sum plus the next weight is past the
                    // draw. Without a break, x ends at length - 1.
                    // With stageWidthsC, a draw of 150 stops at x = 1 (100 < 150 < 200), giving
                    // 33.
                    for (; x < stageWidthsA.length - 1; x++) {
                        sum += stageWidthsA[x];
                        if ((sum + stageWidthsA[x + 1]) > random) {
                            break;
                        }
                    }
                    rand = x;

                } else if (GameEngine.getMode() == 2) {

                    int random = NumberPrinter.nextRandomBelow(sumStageWidthsB);

                    int sum = 0;
                    int x = 0;
                    for (; x < stageWidthsB.length - 1; x++) {
                        sum += stageWidthsB[x];
                        if ((sum + stageWidthsB[x + 1]) > random) {
                            break;
                        }
                    }
                    // Shifted into the mode 2 block of menuItems, 20..31.
                    rand = x + 20;

                } else {

                    int random = NumberPrinter.nextRandomBelow(sumStageWidthsC);

                    int sum = 0;
                    int x = 0;
                    for (; x < stageWidthsC.length - 1; x++) {
                        sum += stageWidthsC[x];
                        if ((sum + stageWidthsC[x + 1]) > random) {
                            break;
                        }
                    }
                    // Shifted into 32..36.
                    rand = x + 32;
                }

                itemChoices[piece] = rand;

            }


        } else if (state == 2) {
            // render draws pressHint in state 1, so this step must run before the choosing phase
            // is shown.
            continueHint = Display.getText(207);
            pressHint = Display.getText(183);
        }
    }

    /**
     * items and itemAnims are created together in enterState(1), so one null check covers
     * disposing both. render must not run again until enterState(1) reloads the sprites.
     */
    public void release() {
        if (cursor != null) {
            cursor.dispose();
        }
        cursor = null;
        if (background != null) {
            background.dispose();
        }
        background = null;
        if (frameOverlay != null) {
            frameOverlay.dispose();
        }
        frameOverlay = null;
        if (items != null) {
            for (int v = 0; v < 5; v++) {
                items[v].dispose();
                itemAnims[v].dispose();
            }
            items = null;
            itemAnims = null;
        }
        continueHint = null;
        pressHint = null;
    }
    private int startX = 0;
    private int startY = 100;
    private int pendingState;

    /**
     * Only queues the change; update commits it at the start of its next call, so a state switch
     * never lands mid-frame.
     */
    private void setPendingState(int resource) {
        pendingState = resource;
    }

    /**
     * Runs the queued state's one-time setup, then clears the queue and input so keys pressed
     * before the switch can't act in the new state.
     */
    private void commitState() {
        switch (pendingState) {
            case 0:
                startX = 0;
                startY = 0;

                progress = 0;
                duration = 700;

                break;

            case 1:

                // -1 matches no slot, so render hides no item while choosing.
                selectedIndex = -1;
                break;

            case 2:

                // Frame 5 of the background's first part is the text box; its width is the wrap
                // width and its centre places the text.
                Frame demoSprite = background.getData().getPart(0).getFrame(5);
                int halfHeight = Display.getScreenHeight() >> 1;

                // Restarts the chosen animation and loads its full length into the countdown that
                // update runs.
                itemAnims[selectedIndex].seekTo(0);
                animRemaining = itemAnims[selectedIndex].getDuration();

                selection = itemChoices[selectedIndex];

                String loadTxt = Display.getText(menuItems[selection]);

                int width = demoSprite.getWidth();

                loadMessage = ListMenu.wrapText(loadTxt, GameState.font, width);

                int lineHeight = GameState.font.getLineHeight();

                int x = demoSprite.getX() + (demoSprite.getWidth() >> 1);

                // Centres the block vertically on the box: for box centre 100, line height 12 and
                // 3 lines, the first baseline is 100 - 18 + 6 = 88, then 100 and 112.
                int y = halfHeight + demoSprite.getY() + (demoSprite.getHeight() >> 1) - (lineHeight * loadMessage.length >> 1) + (lineHeight >> 1);

                lineX = new int[loadMessage.length];
                lineY = new int[loadMessage.length];

                for (int l = 0; l < loadMessage.length; l++) {
                    int x2 = x;

                    lineX[l] = x2;

                    int y2 = y + lineHeight * l;

                    lineY[l] = y2;

                }

                break;

        }

        // Setting -1 keeps update from committing again on its next call.
        state = pendingState;
        pendingState = -1;

        clearInput();
        refreshAssets();
    }

    public int update(int delta) {


        blinkTimer += delta;
        if (blinkTimer > 700) {
            blinkTimer = 0;
        }


        // pendingState starts at 0, so unless handleKey queued another state, the first update
        // commits state 0; the committing tick returns 0 without animating.
        if (pendingState != -1) {
            commitState();
            return 0;


        }

        if (refreshPending) {

            refreshAssets();

            refreshPending = false;
        }

        // Key 9 returns 1, key 13 returns 3 and key 0 returns 2; any other key is dropped and the
        // tick goes on.
        int key = pressedKey;

        if (key != -1) {

            clearInput();

            if (key == 9) {
                return 1;
            } else if (key == 13) {
                return 3;
            } else if (key == 0) {
                return 2;
            }

        }

        // Totals below 16 are saved for later, so two calls of 10 run one step of 20; a step is
        // capped at 333 so a long pause can't jump animations.
        elapsed += delta;
        if (elapsed < 16) {
            return 0;
        }
        if (elapsed > 333) {
            elapsed = 333;
        }
        delta = elapsed;
        elapsed = 0;
        frameOverlay.advance(delta);
        BitmapFont.advanceTick(delta);
        // The cursor animates only while choosing and before a confirm.
        if (!confirmed && state == 1) {
            cursor.advance(delta);
        }
        switch (state) {
            case 0:
                // Reaching duration queues state 1, which is applied on the next update.
                progress = Math.min(progress + delta, duration);

                if (progress == duration) {
                    setPendingState(1);
                }
                break;
            case 1:
                break;
            case 2:
                if (animRemaining > 0) {
                    itemAnims[selectedIndex].advance(delta);
                    animRemaining -= delta;
                    if (animRemaining <= 0) {
                        // Holds the last frame once the countdown passes zero, even if the final
                        // step overshot.
                        itemAnims[selectedIndex].seekTo(itemAnims[selectedIndex].getDuration());
                    }
                }

                // Leaves only after the animation has ended and a second confirm has arrived, in
                // either order.
                if (animRemaining <= 0 && confirmed) {
                    return 2;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public void render(Graphics g) {
        int c = Display.getScreenWidth();
        int i = Display.getScreenHeight();
        int x = c >> 1;
        int y = i >> 1;

        // y is the screen's vertical middle; sprite and slot offsets are relative to it.
        background.paintAt(0, y);

        ListMenu.drawFrameBox(g, 0, 0, c, i);

        int h = 0;

        frameOverlay.paintAt(h, y);

        for (int z = 0; z < 5; z++) {
            // Once the fly-in ends, the chosen slot's item is skipped, and its animation is drawn
            // instead in state 2.
            if (progress == duration) {
                if (selectedIndex == z) {
                } else {
                    items[z].paintAt(itemX[z], y + itemY[z]);
                }
            } else {
                // Linear fly-in from (startX, startY): for startX 0, itemX 40, progress 350 and
                // duration 700, x2 is 20.
                int x2 = startX + (((itemX[z] - startX) * progress) / duration);
                int y2 = startY + (((itemY[z] - startY) * progress) / duration);
                items[z].paintAt(x2, y + y2);
            }

            // The cursor marks cursorIndex only in state 1, before any slot is picked.
            if (z == cursorIndex && !selecting && !confirmed && state == 1) {
                cursor.paintAt(itemX[z], y + itemY[z]);

            }
        }

        titleBanner.paint(g);

        switch (state) {
            case 0:
                break;



            case 1:

                int stringWidth = GameState.font.measureWidth(pressHint);
                // The hint area is the screen width less 8 pixels on each side.
                int width = c - 8 * 2;



                // blink the hint unless it is too wide and has to scroll
                if (blinkTimer < 500 || stringWidth > width) {
                    GameState.font.drawScrollingString(g, pressHint, c >> 1, i - 30, Graphics.HCENTER | Graphics.TOP, width);
                }

                break;

            case 2:

                if (animRemaining > 0) {
                    // The animation is drawn in both branches; the text and the continue hint join
                    // it only after the countdown ends.
                    itemAnims[selectedIndex].paintAt(0, y);
                } else {
                    itemAnims[selectedIndex].paintAt(0, y);

                    for (int l = 0; l < loadMessage.length; l++) {
                        GameState.font.drawString(g, loadMessage[l], lineX[l], lineY[l], Graphics.HCENTER | Graphics.BASELINE);
                    }

                    if (blinkTimer < 500) {
                        GameState.font.drawString(g, continueHint, c >> 1, i - 30, Graphics.HCENTER | Graphics.TOP);
                    }
                }

                break;


            default:

                break;
        }
    }

    /**
     * Type 0 and 1 events press and release mapped keys, and type 3 stores a raw key for update.
     * For any type, key 0 or a press of 5 acts as the confirm toggle.
     */
    public void handleKey(int i, int type) {

        if (type == 0 || type == 1) {
            int code = Display.mapKey(i);
            int k = 0;
            switch (code) {
                default:
                    break;
                case '8':
                    k = 8;
                    break;
                case '4':
                    k = 1;
                    break;
                case '2':
                    k = 4;
                    break;
                case '6':
                    k = 2;
                    break;
                case '5':
                    k = 8 << 1;
                    break;
            }

            // The cursor moves on type 1 events: 8 steps forward and wraps 4 to 0; 2 steps back,
            // mapping 0 to 5 before the decrement so it lands on 4.
            if (type == 1 && code == '8') {
                if (cursorIndex < 5) {
                    cursorIndex++;
                }
                if (cursorIndex >= 5) {
                    cursorIndex = 0;
                }
            } else if (type == 1 && code == '2') {
                if (cursorIndex >= 5) {
                    cursorIndex--;
                }
                if (cursorIndex <= 0) {
                    cursorIndex = 5;
                }
                cursorIndex--;
            }


            // Debug only: presses of 4 and 6 step selection through the current mode's range and
            // lay out its text at once, without the state 2 animation.
            if (GameState.debugMode && type == 0) {
                boolean b = false;




                switch (code) {
                    case Canvas.KEY_NUM4:
                        b = true;
                        selection--;
                        break;

                    case Canvas.KEY_NUM6:
                        selection++;
                        b = true;
                        break;
                }


                // Wrap bounds per mode are 0..18, 20..31 and 32..35; any other mode forces 0.
                if (b) {
                    if (GameEngine.getMode() == 1) {
                        if (selection > 18) {
                            selection = 0;
                        }
                        if (selection < 0) {
                            selection = 18;
                        }
                    } else if (GameEngine.getMode() == 2) {
                        if (selection > 31) {
                            selection = 20;
                        }
                        if (selection < 20) {
                            selection = 31;
                        }

                    } else if (GameEngine.getMode() == 3) {
                        if (selection > 35) {
                            selection = 32;
                        }
                        if (selection < 32) {
                            selection = 35;
                        }
                    } else {
                        selection = 0;
                    }



                    // Repeats the layout of commitState(2); the two must stay in step.
                    Frame demoSprite = background.getData().getPart(0).getFrame(5);
                    int halfHeight = Display.getScreenHeight() >> 1;




                    String loadTxt = Display.getText(menuItems[selection]);

                    int width = demoSprite.getWidth();


                    loadMessage = ListMenu.wrapText(loadTxt, GameState.font, width);

                    int lineHeight = GameState.font.getLineHeight();

                    int x = demoSprite.getX() + (demoSprite.getWidth() >> 1);

                    int y = halfHeight + demoSprite.getY() + (demoSprite.getHeight() >> 1) - (lineHeight * loadMessage.length >> 1) + (lineHeight >> 1);

                    lineX = new int[loadMessage.length];
                    lineY = new int[loadMessage.length];

                    for (int l = 0; l < loadMessage.length; l++) {
                        int x2 = x;

                        lineX[l] = x2;

                        int y2 = y + lineHeight * l;

                        lineY[l] = y2;

                    }

                }
            }


            if (type == 0) {
                keyStates |= k;
            } else {
                keyStates &= ~k;
            }
        } else if (type == 3) {
            pressedKey = i;
        }



        int code = Display.mapKey(i);



        // The first toggle picks the cursor's slot in state 1 and queues state 2; the second sets
        // confirmed if the state is already 2.
        if ((i == 0 && !selecting) || type == 0 && code == Canvas.KEY_NUM5 && !selecting) {
            if (state == 1) {
                selecting = true;
                selectedIndex = cursorIndex;
                confirmed = false;



                setPendingState(2);




            }

        } else if ((i == 0 && selecting) || type == 0 && code == Canvas.KEY_NUM5 && selecting) {

            // selecting is cleared even outside state 2, so the next confirm key starts a new
            // pick.
            selecting = false;

            if (state == 2) {
                confirmed = true;

            }
        }
    }

    /**
     * Returns to the fly-in with a duration of 1000, where commitState(0) uses 700; the queue is
     * left alone. refreshPending makes the next update call refreshAssets.
     */
    public void reset() {
        refreshPending = true;

        selection = 0;

        state = 0;
        startX = 0;
        startY = 0;
        progress = 0;
        duration = 1000;
    }

    private void clearInput() {
        pressedKey = -1;
        keyStates = 0;
    }

    /**
     * Clears the display's commands; the state switch adds none back.
     */
    private void refreshAssets() {
        Display.clearCommands();
        switch (state) {
        }
    }
}
