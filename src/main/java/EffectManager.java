/*
 * Keeps up to seven short-lived effects in parallel arrays, one slot each. A type of -1 marks a
 * free slot, and the type also indexes the sprite and lifetime tables. spawn and spawnFlagged fill
 * the first free slot, advance ages or animates every live slot and frees it when its time or
 * animation ends, and the two draw methods render world-positioned effects and screen-fixed
 * overlays. Sprites are shared per type, so slots of one type share one animation. A new manager's
 * type array holds zeros, so spawn finds no free slot until clear has run.
 */
import javax.microedition.lcdui.Graphics;

public class EffectManager {

    private int[] posX;
    private int[] posY;
    private int[] type;
    private int[] age;
    private int[] value;
    private int[] target;
    private SpritePlayer[] sprites;
    private int[] spriteIds = {65592, 65591, 65722, 65725,
            65597, 65769, 65771};
    /**
     * Lifetime in milliseconds per type; -1 means the slot lives until its sprite's animation
     * finishes.
     */
    private int[] lifetimes = {
            -1, -1, -1, -1,
            1000, 7000, -1,
            900, 900};
    private String label;
    /**
     * A single cache for the formatted value text, shared by all slots and rebuilt only when the
     * shown value changes.
     */
    private int lastValue = -1;
    private String cachedText;
    private String[] labelTexts;
    /**
     * Horizontal shift for a flagged value text, reset after each one is drawn.
     */
    int drawOffset;
    boolean[] flags;


    public EffectManager() { // allocate and init data and entities
        posX = new int[7];
        posY = new int[7];
        type = new int[7];
        target = new int[7];
        value = new int[7];
        age = new int[7];
        flags = new boolean[7];
        sprites = new SpritePlayer[spriteIds.length];

        // loads the entities
        for (int i = spriteIds.length - 1; i >= 0; --i) {
            if (spriteIds[i] != -1) {
                sprites[i] = ImageCache.getResource(spriteIds[i]);
            }
        }


        labelTexts = new String[3];

        labelTexts[0] = Display.getText(267);
        labelTexts[1] = Display.getText(269);
        labelTexts[2] = Display.getText(271);
    }

    // Effects drawn in the world layer, positioned relative to the camera
    public void drawEffects(Graphics g, int xScreenCentre, int yOffset, int cameraPixelX, int cameraPixelY, int layer) {
        int screenX;
        int screenY;
        int displayValue;
        for (int i = 0; i < 7; ++i) {
            int effectType = type[i];
            // Skip empty slots
            if (effectType == -1) {
                continue;
            }
            // Skip effects bound to another layer
            if (target[i] >= 0 && layer != target[i]) {
                continue;
            }
            // Convert world coords to screen: scale by 15, divide by 256
            screenX = xScreenCentre + (15 * (posX[i] - cameraPixelX) >> 8);
            // E.g. a world offset of 512 becomes 15 * 512 >> 8 = 30 pixels; y is subtracted
            // because screen y grows downward.
            screenY = yOffset - (15 * (posY[i] - cameraPixelY) >> 8);

            switch (effectType) {
                case 4: // value text with a suffix character
                    displayValue = value[i];
                    int suffix = 32;
                    // The value carries its suffix choice: from 20000 up, 20000 is removed and one
                    // suffix is used; from 10000 up, 10000 is removed and game mode 2 picks a
                    // different suffix, so 10150 shows 150.
                    if (displayValue >= 20000) {
                        displayValue -= 20000;
                        suffix = 112;
                    } else if (displayValue >= 10000) {
                        displayValue -= 10000;
                        if (GameScreen.gameMode == 2) {
                            suffix = 115;
                        } else {
                            suffix = 36;
                        }
                    } else {
                        displayValue -= 10000;
                        if (GameScreen.gameMode == 2) {
                            suffix = 115;
                        } else {
                            suffix = 36;
                        }
                    }
                    int yOverlayShift = 0;

                    // A flagged slot's text moves a quarter screen width to the right.
                    if (flags[i]) {
                        drawOffset = Display.getScreenWidth() >> 2;
                    }
                    if (sprites[effectType] != null) {
                        if (displayValue != 0) {
                            // With a penalty applied in mode 1, the number is pinned near the left
                            // side and drifts down as the slot ages, e.g. 300 ms adds 20 pixels.
                            if (GameScreen.penaltyApplied && GameScreen.gameMode == 1) {
                                NumberPrinter.drawNumber(g, sprites[effectType], displayValue, -1, (char) suffix, true, Display.getScreenWidth() / 5, (age[i] + yOverlayShift) / 15 - (3 * sprites[effectType].getCurrentHeight() / 4), 0, 3);
                            } else {
                                NumberPrinter.drawNumber(g, sprites[effectType], displayValue, -1, (char) suffix, true, screenX + drawOffset, screenY, 0, 3);
                            }
                        }
                    } else {
                        // Without a sprite for this type, text is formatted once per new value,
                        // with a plus sign for positives.
                        if (lastValue != displayValue) {
                            lastValue = displayValue;
                            cachedText = null;
                            if (displayValue > 0) {
                                cachedText = "+" + displayValue + "" + (char) suffix;
                            } else {
                                cachedText = "" + displayValue + "" + (char) suffix;
                            }
                        }
                        // Zero values are not drawn on either path.
                        if (displayValue != 0) {
                            GameState.alertFont.drawString(g, cachedText, screenX + drawOffset, screenY, 17);
                        }
                    }
                    drawOffset = 0;
                    break;
                default:
                    // Types 7 to 15 are drawn by drawLabels instead, and null sprites are skipped.
                    if (effectType >= 7 && effectType <= 15 || sprites[effectType] == null) {
                        break;
                    }
                    sprites[effectType].paint(g, screenX, screenY);
                    break;
            }
        }
    }

    // Draw in screen space - the full-screen overlay with its label text, and effects shown at a fixed height
    public void drawLabels(Graphics g, int xScreenCentre, int topYShift, int cameraPixelX, int cameraPixelY) {
        for (int i = 0; i < 7; ++i) {
            int effectType = type[i];
            if (effectType == -1) {
                continue;
            }

            if (effectType == 5) { // full-screen overlay drawn in all four corners

                int borderX = 0;
                int borderY = 0;
                if (sprites[effectType] != null) {
                    sprites[effectType].paint(g, borderX, borderY);
                    int screenW = Display.getScreenWidth();
                    Widget overlay = Display.getWidget();
                    overlay.paint(g);
                    // The widget index changes before each of the other three corners and is reset
                    // after the last one.
                    overlay.setIndex(16384);
                    sprites[effectType].paint(g, screenW, borderY);
                    int screenH = Display.getScreenHeight();
                    overlay.setIndex(32768);
                    sprites[effectType].paint(g, screenW, screenH);
                    int left = 0;
                    overlay.setIndex(49152);
                    sprites[effectType].paint(g, left, screenH);
                    overlay.reset();
                }

                // Values 0, 1 and 2 choose the centred label 54 pixels from the top; other values
                // show no text.
                if (value[i] == 0) {
                    GameState.alertFont.drawString(g, labelTexts[0], Display.getScreenWidth() >> 1, 54, 17);
                } else if (value[i] == 1) {
                    GameState.alertFont.drawString(g, labelTexts[1], Display.getScreenWidth() >> 1, 54, 17);
                } else if (value[i] == 2) {
                    GameState.alertFont.drawString(g, labelTexts[2], Display.getScreenWidth() >> 1, 54, 17);
                }
            }

            if (effectType >= 7 && effectType <= 15) {
                int screenX = xScreenCentre + (15 * (posX[i] - cameraPixelX) >> 8);

                // These types ignore the camera's y and sit at 60% of the screen height.
                int screenBottomY = Display.getScreenHeight() * 6 / 10;
                if (sprites[effectType] != null) {
                    sprites[effectType].paint(g, screenX, screenBottomY);
                }
                // If there's a text label, draw it relative to the sprite's first frame
                if (label != null && sprites[effectType] != null) {
                    // The label goes just below the sprite's first frame, using that frame's
                    // height plus its y offset.
                    GameEngine.resources.drawString(
                            g, label, screenX, screenBottomY + (sprites[effectType].getFrame(0).getHeight() + sprites[effectType].getFrame(0).getY()), 33);
                }
            }
        }
    }

    public void advance(int delta) {
        for (int i = 0; i < 7; ++i) {
            if (type[i] != -1) {
                int t = type[i];
                if (sprites[t] != null) {
                    sprites[t].advance(delta);
                }
                // A -1 lifetime with a null sprite falls to the age check, and since an age of
                // zero or more is at least -1, the slot is freed on its first advance with a
                // non-negative delta.
                if (lifetimes[t] == -1 && sprites[t] != null) {
                    if (sprites[t].isFinished()) {
                        type[i] = -1;
                    }
                } else {
                    age[i] += delta;
                    // E.g. a type 4 slot is freed once the deltas since spawning add up to 1000
                    // ms.
                    if (age[i] >= lifetimes[t]) {
                        type[i] = -1;
                    }
                }
            }
        }
    }

    public void clear() {
        for (int i = 0; i < 7; ++i) {
            type[i] = -1;
            flags[i] = false;
        }
    }

    public void spawn(int x, int y, int effectType, int target, int value) {
        // When all seven slots are taken, the effect is dropped without notice.
        for (int i = 0; i < 7; ++i) {
            if (type[i] == -1) {
                // The target layer is capped at visibleBlockCount - 2, e.g. 5 visible blocks turn
                // target 4 into 3.
                if (target >= GameScreen.visibleBlockCount - 1) {
                    target = GameScreen.visibleBlockCount - 2;
                }
                type[i] = effectType;
                posX[i] = x;
                posY[i] = y;
                this.value[i] = value;
                age[i] = 0;
                this.target[i] = target;
                flags[i] = false;
                // Restarting the sequence here restarts the shared sprite for every slot of this
                // type; type 5 passes -1 where the other types pass 1.
                if (sprites[effectType] != null) {
                    if (effectType == 5) { // overlay loops
                        sprites[effectType].selectSequence(0, -1, true);
                    } else {
                        sprites[effectType].selectSequence(0, 1, true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Same as spawn but also stores the flag. Plain spawn clears it.
     */
    public void spawnFlagged(int x, int y, int effectType, int target, int value, boolean flag) {
        // Unlike spawn, this method gives type 5 no separate sequence call.
        for (int i = 0; i < 7; ++i) {
            if (type[i] == -1) {
                if (target >= GameScreen.visibleBlockCount - 1) {
                    target = GameScreen.visibleBlockCount - 2;
                }
                type[i] = effectType;
                posX[i] = x;
                posY[i] = y;
                this.value[i] = value;
                age[i] = 0;
                this.target[i] = target;
                flags[i] = flag;
                if (sprites[effectType] != null) {
                    sprites[effectType].selectSequence(0, 1, true);
                }
                return;
            }
        }
    }
}
