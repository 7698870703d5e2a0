/*
 * Keeps up to seven short-lived on-screen effects in parallel arrays indexed by slot, where an
 * effectType of -1 marks a free slot. add() fills the first free slot, update() advances each live
 * slot's clock and icon animation and frees the slot when its duration runs out, and paint() draws
 * every live slot, moving number effects from their start toward their target. The arrays start as
 * zeros, so every slot reads as a live type 0 effect until clear() has run; clear() must be called
 * before add() can find a free slot.
 */
import javax.microedition.lcdui.Graphics;

public class EffectQueue {

    private int[] startX;
    private int[] startY;

    private int[] targetX;
    private int[] targetY;

    /**
     * Per-slot effect type, used as an index into icons and durations; -1 means the slot is free.
     */
    private int[] effectType;
    /**
     * Time added by update() since add(); paint() uses it to move number effects toward their
     * target.
     */
    private int[] elapsed;
    /**
     * Encoded amount: values from 20000 up and from 10000 up choose a banner label and a suffix
     * character in paint(), which subtracts the offset before drawing.
     */
    private int[] value;

    private SpritePlayer[] icons;

    private int[] iconIds = {65597, 65771};
    /**
     * Lifetime per effect type; -1 means a type with a loaded icon never times out and stays until
     * clear().
     */
    private int[] durations = {1500, -1};

    private String[] labels;

    /**
     * Cache of the last number turned into text, shared by all slots, so the string is rebuilt
     * only when the drawn value changes.
     */
    private int lastValue = -1;
    private String lastText;

    public EffectQueue() {
        startX = new int[7];
        startY = new int[7];
        targetX = new int[7];
        targetY = new int[7];
        effectType = new int[7];
        value = new int[7];
        elapsed = new int[7];

        icons = new SpritePlayer[iconIds.length];
        // Only ids other than -1 are loaded; any other entry leaves a null icon, which paint(),
        // update() and add() check before use.
        for (int i = iconIds.length - 1; i >= 0; --i) {
            if (iconIds[i] != -1) {
                icons[i] = ImageCache.getResource(iconIds[i]);
            }
        }

        labels = new String[4];
        labels[0] = Display.getText(261);
        labels[1] = Display.getText(263);
        labels[2] = Display.getText(265);
        labels[3] = Display.getText(273);
    }

    public void paint(Graphics g) {
        for (int i = 0; i < 7; ++i) {
            int type = effectType[i];
            if (type != -1) {
                int px = startX[i];
                int py = startY[i];
                switch (type) {
                    case 0:
                    case 4:
                        // interpolate from the start to the target position
                        px = startX[i] + (targetX[i] - startX[i]) * elapsed[i] / durations[type];
                        // Example: start 0, target 100, elapsed 750 of 1500 gives 0 + 100 * 750 /
                        // 1500 = 50, halfway; multiplying before dividing keeps the integer result
                        // from truncating to zero.
                        py = startY[i] + (targetY[i] - startY[i]) * elapsed[i] / durations[type];
                        int actualValue = value[i];
                        int iconNumber = 32;
                        // Example: 20150 draws 150 with the suffix for this band and the first
                        // label as a banner centred at y 54; 10150 draws 150, with the suffix and
                        // label chosen by game mode.
                        if (actualValue >= 20000) {
                            actualValue -= 20000;
                            iconNumber = 112;
                            GameState.font.drawString(g, labels[0], Display.getScreenWidth() >> 1, 54, Graphics.TOP | Graphics.HCENTER);
                        } else if (actualValue >= 10000) {
                            actualValue -=10000;
                            if (GameScreen.gameMode == 2) {
                                iconNumber = 115;
                                GameState.font.drawString(g, labels[3], Display.getScreenWidth() >> 1, 54, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                iconNumber = 36;
                                GameState.font.drawString(g, labels[1], Display.getScreenWidth() >> 1, 54, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            actualValue -= 10000;
                            if (GameScreen.gameMode == 2) {
                                iconNumber = 115;
                            } else {
                                iconNumber = 36;
                            }
                        }
                        int charSpacing = 0;
                        {
                            // With an icon sheet the number is drawn through NumberPrinter;
                            // without one it is drawn as font text with a plus sign in front,
                            // using the cached string.
                            if (icons[type] != null) {
                                NumberPrinter.drawNumber(g, icons[type], actualValue, -1, (char) iconNumber, true, px, py, 0, 3);
                            } else  {
                                // Because the cache is shared by all slots, two live effects with
                                // different values rebuild the string on every frame.
                                if (lastValue != actualValue) {
                                    lastValue = actualValue;
                                    lastText = null;
                                    String valueString = actualValue + "" + (char) iconNumber;
                                    lastText = "+".concat(valueString);
                                }
                                GameState.font.drawString(g, lastText, px, py, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        break;
                    case 1:
                        if (icons[type] != null) {
                            icons[type].paint(g, px, py);
                        }
                        // Type 1 also shows the third label as a centred banner for as long as the
                        // slot lives.
                        GameState.font.drawString(g, labels[2], Display.getScreenWidth() >> 1, 54, Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        if (icons[type] != null) {
                            icons[type].paint(g, px, py);
                        }
                        break;
                }
            }
        }
    }

    public void update(int dt) {
        for (int i = 0; i < 7; ++i) {
            if (effectType[i] != -1) {
                int type = effectType[i];
                if (icons[type] != null) {
                    icons[type].advance(dt);
                }
                // A type with duration -1 keeps running while it has an icon; without an icon its
                // elapsed time is already at least -1 after one update, so the slot is freed at
                // once.
                if (durations[type] != -1 || icons[type] == null) {
                    elapsed[i] += dt;
                    if (elapsed[i] >= durations[type]) {
                        effectType[i] = -1;
                    }
                }
            }
        }
    }

    public void clear() {
        for (int i = 0; i < 7; ++i) {
            effectType[i] = -1;
        }
    }

    /**
     * An effect added while all seven slots are busy is dropped without notice; aEffectType
     * indexes icons here, so it must lie within that array.
     */
    public void add(int aStartX, int aStartY, int endX, int endY, int aEffectType, int aValue) {
        for (int i = 0; i < 7; ++i) {
            if (effectType[i] == -1) {
                effectType[i] = aEffectType;
                startX[i] = aStartX;
                startY[i] = aStartY;
                value[i] = aValue;
                elapsed[i] = 0;
                targetX[i] = endX;
                targetY[i] = endY;
                // Type 1 restarts its icon animation from sequence 0 on each add.
                if (icons[aEffectType] != null && aEffectType == 1) {
                    icons[aEffectType].selectSequence(0, -1, true);
                }
                return;
            }
        }
    }
}
