/*
 * Keeps up to seven short-lived effects, each an animated sprite or a floating value text, in
 * parallel per-slot arrays where types[slot] == -1 marks a free slot. spawn and spawnText take the
 * first free slot and drop the request when all seven are busy. advance ages the live slots and
 * frees them. draw renders each live slot whose expiry is negative or matches the given event
 * type, scaling the stored offsets by 13/256.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pool of short-lived effect sprites and floating value texts.
 */
public final class FloatingTextPool {
    private static final int POOL_SIZE = 7;
    private static final int DAMAGE_SPRITE_INDEX = 4;

    int[] offsetX;
    private int[] offsetY;
    int[] types;
    private int[] timers;
    int[] values;
    private int[] expiries;
    Sprite[] sprites;

    /**
     * Sprite id for each effect type, indexed like sprites; -1 leaves that type without a sprite.
     */
    private int[] spriteIds = {-1, 262183, 327754, -1, 262188, 393236, 393238};

    /**
     * Lifetime in ms for each effect type. -1 keeps a slot until its sprite animation finishes; if
     * that type has no sprite, the timer check runs instead, and with a non-negative delta any
     * timer is at least -1, so the slot is freed on its first advance, as happens for type 0.
     */
    private int[] durations = {-1, -1, -1, -1, 1000, 7000, -1, 900, 900};
    /**
     * Cache of the last formatted amount. It is shared by all slots, so drawing slots with
     * different amounts in turn rebuilds the string each time.
     */
    private int lastValue = -1;
    private String valueText;

    String[] labels;

    private int textOffset;
    private boolean[] signed;

    public FloatingTextPool() {
        offsetX = new int[POOL_SIZE];
        offsetY = new int[POOL_SIZE];
        types = new int[POOL_SIZE];
        expiries = new int[POOL_SIZE];
        values = new int[POOL_SIZE];
        timers = new int[POOL_SIZE];
        signed = new boolean[POOL_SIZE];
        sprites = new Sprite[spriteIds.length];
        for (int i = spriteIds.length - 1; i >= 0; i--) {
            if (spriteIds[i] != -1) {
                sprites[i] = SpriteFactory.create(spriteIds[i]);
            }
        }
        labels = new String[3];
        labels[0] = Device.getText(65563);
        labels[1] = Device.getText(65565);
        labels[2] = Device.getText(65567);
    }

    public final void draw(Graphics graphics, int baseX, int baseY, int blinkDuration, int currentTick, int eventType) {
        for (int slot = 0; slot < POOL_SIZE; slot++) {
            int type;
            // A slot is drawn only when it is live and its expiry is negative or equal to
            // eventType.
            if ((type = types[slot]) != -1 && (expiries[slot] < 0 || eventType == expiries[slot])) {
                // Offsets are scaled by 13/256: offsetX 512 gives 512 * 13 >> 8 = 26 pixels; for
                // y, offsetY 1000 at currentTick 488 gives baseY - 26.
                int drawX = baseX + ((offsetX[slot]) * 13 >> 8);
                int drawY = baseY - ((offsetY[slot] - currentTick) * 13 >> 8);
                switch (type) {
                    default:
                        // Types 7 to 15 are not drawn here, and types without a sprite are
                        // skipped.
                        if (type >= 7 && type <= 15) {
                            continue;
                        }
                        if (sprites[type] == null) {
                            continue;
                        }
                        sprites[type].draw(graphics, drawX, drawY);
                        break;
                    case DAMAGE_SPRITE_INDEX:
                        int value = values[slot];
                        int prefix = 0;
                        int amount;
                        int suffixChar;
                        // The value packs amount and unit. From 20000 up, 20000 is subtracted and
                        // suffix 112 is used; below that, 10000 is subtracted and the suffix
                        // depends on Progress.unitMode. Example: 10250 becomes +250, and 9900
                        // becomes -100, where the minus comes from the number itself.
                        if (value >= 20000) {
                            amount = value - 20000;
                            suffixChar = 112;
                        } else if (value >= 10000) {
                            amount = value - 10000;
                            if (Progress.unitMode == 2) {
                                suffixChar = 115;
                            } else {
                                suffixChar = 36;
                            }
                        } else {
                            amount = value - 10000;
                            if (Progress.unitMode == 2) {
                                suffixChar = 115;
                            } else {
                                suffixChar = 36;
                            }
                        }
                        // Slots spawned by spawnText shift the text a quarter of the screen to the
                        // right; textOffset is reset after each slot so the shift does not carry
                        // over.
                        if (signed[slot]) {
                            textOffset = Device.getWidth() >> 2;
                        }
                        if (lastValue != amount) {
                            lastValue = amount;
                            valueText = null;
                            if (amount > 0) {
                                valueText = "+" + amount + "" + (char) suffixChar;
                            } else {
                                valueText = "" + amount + "" + (char) suffixChar;
                            }
                        }
                        // An amount of zero is formatted but never drawn.
                        if (amount != 0) {
                            GameScreen.valueFont.drawString(graphics, valueText, drawX + textOffset, drawY, 17);
                        }
                        textOffset = 0;
                }
            }
        }
    }

    /**
     * Updates each live sprite by deltaTime. A slot is then freed when its sprite finishes, for
     * duration -1, or when the slot timer reaches its type's duration; type 4, for example, is
     * freed after 1000 ms.
     */
    public final void advance(int deltaTime) {
        for (int slot = 0; slot < POOL_SIZE; slot++) {
            if (types[slot] != -1) {
                int type = types[slot];
                if (sprites[type] != null) {
                    sprites[type].update(deltaTime);
                }
                if (durations[type] == -1 && sprites[type] != null) {
                    if (sprites[type].isFinished()) {
                        types[slot] = -1;
                    }
                } else {
                    timers[slot] += deltaTime;
                    if (timers[slot] >= durations[type]) {
                        types[slot] = -1;
                    }
                }
            }
        }
    }

    /**
     * Frees every slot and clears its signed flag; the sprites keep their animation state.
     */
    public final void clear() {
        for (int i = 0; i < POOL_SIZE; i++) {
            types[i] = -1;
            signed[i] = false;
        }
    }

    public final void spawn(int x, int y, int type, int eventType, int value) {
        for (int slot = 0; slot < POOL_SIZE; slot++) {
            if (types[slot] == -1) {
                // Limits eventType to at most layerCount - 2: with five layers, any value from 4
                // up becomes 3.
                if (eventType >= Progress.layerCount - 1) {
                    eventType = Progress.layerCount - 2;
                }
                types[slot] = type;
                signed[slot] = false;
                offsetX[slot] = x;
                offsetY[slot] = y;
                values[slot] = value;
                timers[slot] = 0;
                expiries[slot] = eventType;
                if (sprites[type] != null) {
                    // Type 5 restarts its sprite with -1 as the second argument, every other type
                    // with 1.
                    if (type == 5) {
                        sprites[type].start(0, -1, true);
                    } else {
                        sprites[type].start(0, 1, true);
                    }
                }
                return;
            }
        }
    }

    public final void spawnText(int x, int y, int type, int eventType, int value) {
        for (int slot = 0; slot < POOL_SIZE; slot++) {
            if (types[slot] == -1) {
                if (-1 >= Progress.layerCount - 1) {
                    eventType = Progress.layerCount - 2;
                }
                // Always uses the value-text type 4 and marks the slot signed, so draw shifts it
                // right.
                types[slot] = DAMAGE_SPRITE_INDEX;
                offsetX[slot] = x;
                offsetY[slot] = y;
                values[slot] = value;
                timers[slot] = 0;
                expiries[slot] = eventType;
                signed[slot] = true;
                if (sprites[DAMAGE_SPRITE_INDEX] != null) {
                    sprites[DAMAGE_SPRITE_INDEX].start(0, 1, true);
                }
                return;
            }
        }
    }
}
