/*
 * Runs a fixed pool of seven floating effects, each slot holding an effect type, position offsets,
 * a value, elapsed time and a stack level, with type -1 marking a free slot. spawn and spawnNumber
 * claim the first free slot. update advances each live slot's sprite and time and frees the slot
 * when its animation finishes or its duration runs out. draw renders the live slots whose stack
 * level matches the caller's. Slots start at type 0, which the spawn methods treat as taken until
 * reset runs or update frees them.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingEffects {
    /**
     * Per-slot index into effectTypes, sprites and effectDurations; -1 means the slot is free.
     */
    int[] type;
    /**
     * Per-slot number, used by type 4 to encode both an amount and the suffix character.
     */
    int[] value;
    /**
     * One sprite per effectTypes entry; entries that are -1 stay null.
     */
    Sprite[] sprites;
    String[] labels;
    
    /**
     * Offsets in 1/256 units that draw multiplies by 15, so an offset of 512 places the effect 30
     * pixels from the anchor.
     */
    int[] offsetX;
    private int[] offsetY;
    private int[] elapsed;
    /**
     * Stack level the slot is shown at; draw skips the slot unless yStack equals it, and a
     * negative value shows it at every level.
     */
    private int[] limit;
    /**
     * Set only by spawnNumber; when true, draw shifts the number right by a quarter of the screen
     * width.
     */
    private boolean[] active;
    /**
     * Amount last formatted into text, so the string is rebuilt only when the amount changes; -1
     * forces the first build.
     */
    private int lastValue;
    private String text;
    /**
     * Horizontal shift for the number being drawn, set per slot and put back to zero after it.
     */
    private int textOffset;
    
    private static final int fxBg = 196649;
    private static final int fx_next_unit = 196779;
    private static final int fx_next_unit2 = 262146;
    private static final int bt_spawn_factory = 196654;
    private static final int fx_undo = 262190;
    private static final int fx_heal = 262192;
    private static final int MAX_EFFECTS = 7;

    private int[] effectTypes = {
        -1, fxBg,
        fx_next_unit,
        fx_next_unit2,
        bt_spawn_factory,
        fx_undo,
        fx_heal
    };

    /**
     * Lifetime per effect type in update's time units; -1 means the effect lives until its sprite
     * animation finishes, for example 1000 for type 4 and 7000 for type 5.
     */
    private int[] effectDurations = {-1, -1, -1, -1, 1000, 7000, -1, 900, 900};

    public FloatingEffects() {
        lastValue = -1;
        offsetX = new int[MAX_EFFECTS];
        offsetY = new int[MAX_EFFECTS];
        type = new int[MAX_EFFECTS];
        limit = new int[MAX_EFFECTS];
        value = new int[MAX_EFFECTS];
        elapsed = new int[MAX_EFFECTS];
        active = new boolean[MAX_EFFECTS];
        sprites = new Sprite[effectTypes.length];

        // Loads a sprite for every entry except the -1 placeholders.
        int i = effectTypes.length - 1;
        while (i >= 0) {
            if (effectTypes[i] != -1) {
                sprites[i] = ImageBank.getSprite(effectTypes[i]);
            }
            i--;
        }

        labels = new String[3];
        labels[0] = Screen.getText(266);
        labels[1] = Screen.getText(268);
        labels[2] = Screen.getText(270);
    }

    public final void draw(Graphics g, int cx, int cy, int z, int camY, int yStack) {
        int scale;

        for (int slot = 0; slot < MAX_EFFECTS; slot++) {
            int fxType = type[slot];
            if (fxType == -1) {
                continue;
            }
            // Filters by stack level, so an effect spawned at level 3 draws only in the pass where
            // yStack is 3.
            if (limit[slot] >= 0 && yStack != limit[slot]) {
                continue;
            }

            // Multiplication binds before the shift, so this is (15 * offset) >> 8; the y offset
            // is taken relative to camY and inverted.
            int drawX = cx + (15 * offsetX[slot] >> 8);
            int drawY = cy - (15 * (offsetY[slot] - camY) >> 8);

            switch (fxType) {
                default:
                    // Types 7 to 15 draw nothing here, and the remaining types draw their sprite
                    // if one is loaded.
                    if (fxType >= 7 && fxType <= 15) break;
                    if (sprites[fxType] != null) {
                        sprites[fxType].draw(g, drawX, drawY);
                    }
                    break;

                case 4:
                    // the value carries both the amount and the range that selects its suffix
                    char ch;
                    int v = value[slot];
                    int amount = 0;
                    // A value of 20050 gives amount 50 with suffix 112, and 10030 gives 30 with
                    // the mode-dependent suffix. Values below 10000 still subtract 10000, so 9990
                    // gives -10.
                    if (v >= 20000) {
                        amount = v - 20000;
                        ch = 112;
                    } else if (v >= 10000) {
                        amount = v - 10000;
                        ch = TowerGame.mode == 2 ? (char)115 : (char)36;
                    } else {
                        amount = v - 10000;
                        ch = TowerGame.mode == 2 ? (char)115 : (char)36;
                    }

                    int st = 0;
                    // Scale rises from 0 to 1024 over the first 500 units and falls back over the
                    // last 500. With a duration of 1000, elapsed 250 gives 512 and elapsed 800
                    // gives (200 << 10) / 500 = 409.
                    scale = Math.min(1024, (elapsed[slot] << 10) / 500);
                    int maxT = effectDurations[fxType];
                    if (elapsed[slot] > maxT - 500) {
                        scale = Math.min(1024, (maxT - elapsed[slot] << 10) / 500);
                    }

                    Screen.checkpoint();
                    if (active[slot]) {
                        textOffset = Screen.getWidth() >> 2;
                    }

                    if (sprites[fxType] != null) {
                        if (amount != 0) {
                            // In boost mode 1, the number sits at a fixed fifth of the screen
                            // width, and its y is derived from elapsed time and scale instead of
                            // the slot's position.
                            if (TowerGame.boostOn && TowerGame.mode == 1) {
                                MathUtil.drawNumber(g, sprites[fxType], amount, -1, (char) ch, true,
                                        Screen.getWidth() / 5,
                                        (elapsed[slot] + scale) / 15 - 3 * sprites[fxType].getHeight() / 4, 3);
                            } else {
                                MathUtil.drawNumber(g, sprites[fxType], amount, -1, (char) ch, true,
                                        drawX + textOffset, drawY, 3);
                            }
                        }
                    } else {
                        // Without a sprite, the number is drawn as text; positive amounts get a
                        // leading "+", while negative ones already carry their minus sign.
                        if (lastValue != amount) {
                            lastValue = amount;
                            text = null;
                            if (amount > 0) {
                                text = new StringBuffer().append("+").append(amount).append("").append(ch).toString();
                            } else {
                                text = new StringBuffer().append("").append(amount).append("").append(ch).toString();
                            }
                        }
                        if (amount != 0) {
                            Fonts.numberFont.drawString(g, text, drawX + textOffset, drawY, 17);
                        }
                    }
                    // Clears the shift so the next slot does not inherit it.
                    textOffset = st;
                    Screen.checkpoint();
                    Screen.checkpoint();
                    break;
            }
        }
    }

    public final void update(int dt) {
        for (int slot = 0; slot < MAX_EFFECTS; slot++) {
            if (type[slot] == -1) {
                continue;
            }
            int effectIdx = type[slot];
            if (sprites[effectIdx] != null) {
                sprites[effectIdx].update(dt);
            }
            // effects without a duration end when their animation ends
            if (effectDurations[effectIdx] == -1 && sprites[effectIdx] != null) {
                if (sprites[effectIdx].isFinished()) {
                    type[slot] = -1;
                }
            } else {
                elapsed[slot] += dt;
                // With duration 1000 and dt 50, a type 4 slot is freed on its 20th update.
                if (elapsed[slot] >= effectDurations[effectIdx]) {
                    type[slot] = -1;
                }
            }
        }
    }

    /**
     * Frees every slot at once; the slots' other fields are overwritten by the next spawn.
     */
    public final void reset() {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            type[i] = -1;
            active[i] = false;
        }
    }

    /**
     * Claims the first free slot and returns; when all seven are taken, the effect is silently
     * dropped.
     */
    public final void spawn(int ox, int oy, int fxType, int stackZ, int val) {
        for (int slot = 0; slot < MAX_EFFECTS; slot++) {
            if (type[slot] != -1) {
                continue;
            }
            // Clamps the level below the top, so with maxStack 10 a stackZ of 9 becomes 8.
            if (stackZ >= TowerGame.maxStack - 1) {
                stackZ = TowerGame.maxStack - 2;
            }

            type[slot] = fxType;
            offsetX[slot] = ox;
            offsetY[slot] = oy;
            value[slot] = val;
            elapsed[slot] = 0;
            limit[slot] = stackZ;
            active[slot] = false;

            Sprite sprite = sprites[fxType];
            if (sprite != null) {
                if (fxType == 5) {
                    sprite.startAnimation(0, -1, true);
                } else {
                    sprite.startAnimation(0, 1, true);
                }
            }
            return;
        }
    }

    /**
     * Always creates a type 4 number effect marked active; like spawn, it does nothing when no
     * slot is free.
     */
    public final void spawnNumber(int ox, int oy, int idx, int stackZ, int val) {
        int slot = 0;
        while (slot < MAX_EFFECTS) {
            if (type[slot] != -1) {
                slot++;
                continue;
            }
            if (-1 >= TowerGame.maxStack - 1) {
                stackZ = TowerGame.maxStack - 2;
            }

            type[slot] = 4;
            offsetX[slot] = ox;
            offsetY[slot] = oy;
            value[slot] = val;
            elapsed[slot] = 0;
            limit[slot] = stackZ;
            active[slot] = true;

            Sprite s = sprites[4];
            if (s != null) {
                s.startAnimation(0, 1, true);
            }
            return;
        }
    }
}
