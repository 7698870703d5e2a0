/*
 * Keeps a fixed pool of seven slots for short-lived floating effects, each either a shared
 * per-kind sprite animation or a signed number label. spawn and spawnNumber fill the first slot
 * whose kind is -1, update ages the slots and frees them by time or when their animation ends, and
 * draw renders the occupied slots relative to a camera height. Java zero-fills the new arrays, so
 * every slot starts as kind 0 and counts as taken until clear marks it free. Sprites are shared by
 * kind, so all slots of one kind show the same animation frame.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
    int[] offsetX;
    private int[] originY;
    int[] kinds;
    private int[] ages;
    int[] values;
    /**
     * Negative means draw every frame; otherwise draw only when the caller's ageThreshold equals
     * this value.
     */
    private int[] expiry;
    Sprite[] sprites;
    private int[] spriteIds;
    /**
     * Indexed by kind, in milliseconds; -1 means the slot lives until its sprite animation
     * finishes, or is freed on the first update if the kind has no sprite.
     */
    private int[] lifetimes;
    /**
     * lastAmount and lastText cache one formatted label shared by all slots, so the string is
     * rebuilt only when the drawn amount changes.
     */
    private int lastAmount;
    private String lastText;
    String[] labels;
    private int textShift;
    /**
     * Set only by spawnNumber; while set, the label is drawn shifted right by a quarter of the
     * screen width.
     */
    private boolean[] fresh;

    public EffectPool() {
        this.spriteIds = new int[]{-1, 196648, 262270, -1, 262145, 327696, 327698};
        this.lifetimes = new int[]{-1, -1, -1, -1, 1000, 7000, -1, 900, 900};
        this.lastAmount = -1;
        this.offsetX = new int[7];
        this.originY = new int[7];
        this.kinds = new int[7];
        this.expiry = new int[7];
        this.values = new int[7];
        this.ages = new int[7];
        this.fresh = new boolean[7];
        // Kinds whose id is -1 keep a null sprite, so draw and update treat them as sprite-less.
        this.sprites = new Sprite[this.spriteIds.length];
        int i = this.spriteIds.length - 1;
        while (i >= 0) {
            if (this.spriteIds[i] != -1) {
                this.sprites[i] = ImageCache.getSprite(this.spriteIds[i]);
            }
            i = i - 1;
        }
        this.labels = new String[3];
        this.labels[0] = GameScreen.readLevelString(267);
        this.labels[1] = GameScreen.readLevelString(269);
        this.labels[2] = GameScreen.readLevelString(271);
    }

    public final void draw(Graphics g, int originX, int originY, int unused, int cameraY, int ageThreshold) {
        int i = 0;
        while (i < 7) {
            int kind = this.kinds[i];
            if (kind != -1 && (this.expiry[i] < 0 || ageThreshold == this.expiry[i])) {
                // World units are scaled by 15/256: offsetX 512 gives 512*15 >> 8 = 30 pixels
                // right of originX, and a height 256 above cameraY puts the effect 15 pixels above
                // originY.
                int renderX = originX + (this.offsetX[i] * 15 >> 8);
                int renderY = originY - (15 * (this.originY[i] - cameraY) >> 8);
                switch (kind) {
                    case 4:
                        // the stored value carries an offset that selects the suffix character
                        int value = this.values[i];
                        int suffix = 0;
                        // A value of 20150 is drawn as 150 with the first suffix; 10150 is drawn
                        // as 150 with a suffix chosen by gameMode.
                        if (value >= 20000) {
                            value -= 20000;
                            suffix = '\u0070';
                        } else if (value >= 10000) {
                            value -= 10000;
                            suffix = TowerGame.gameMode == 2 ? '\u0073' : '\u0024';
                        } else {
                            value -= 10000;
                            suffix = TowerGame.gameMode == 2 ? '\u0073' : '\u0024';
                        }
                        if (this.fresh[i]) {
                            this.textShift = GameScreen.getScreenWidth() >> 2;
                        }
                        int amount = value;
                        char suffixChar = (char) suffix;
                        if (this.lastAmount != amount) {
                            this.lastAmount = amount;
                            this.lastText = null;
                            if (amount > 0) {
                                this.lastText = new StringBuffer().append("+").append(amount).append("").append(suffixChar).toString();
                            } else {
                                this.lastText = new StringBuffer().append("").append(amount).append("").append(suffixChar).toString();
                            }
                        }
                        if (amount != 0) {
                            GameUi.effectFont.drawString(g, this.lastText, renderX + this.textShift, renderY, 17);
                        }
                        // The shift is reset after each label so it never carries over to a slot
                        // that is not fresh.
                        this.textShift = 0;
                        break;
                    default:
                        if (kind < 7 || kind > 15) {
                            if (this.sprites[kind] != null) {
                                this.sprites[kind].paint(g, renderX, renderY);
                            }
                        }
                        break;
                }
            }
            i++;
        }
    }

    public final void update(int dt) {
        for (int i = 0; i < 7; i++) {
            if (this.kinds[i] != -1) {
                int k = this.kinds[i];
                if (this.sprites[k] != null) {
                    // The shared sprite is advanced once per occupied slot of that kind, so two
                    // live slots of one kind advance it twice per update.
                    this.sprites[k].advance(dt);
                }
                // Kind 4 has a sprite and a 1000 ms lifetime, so it is removed after 1000 ms; kind
                // 3 has neither, so its age of 0 + dt is already >= -1 and it is freed on its
                // first update.
                if (this.lifetimes[k] != -1 || this.sprites[k] == null) {
                    this.ages[i] = this.ages[i] + dt;
                    if (this.ages[i] >= this.lifetimes[k]) {
                        this.kinds[i] = -1;
                    }
                } else if (this.sprites[k].isFinished()) {
                    this.kinds[i] = -1;
                }
            }
        }
    }

    public final void clear() {
        for (int i = 0; i < 7; i++) {
            this.kinds[i] = -1;
            this.fresh[i] = false;
        }
    }

    /**
     * When all seven slots are in use the effect is dropped without notice.
     */
    public final void spawn(int originX, int originY, int kind, int expiryTick, int value) {
        for (int i = 0; i < 7; i++) {
            if (this.kinds[i] == -1) {
                // Caps the expiry below the visible block count: with visibleBlocks 10, an
                // expiryTick of 12 becomes 8, while a negative value stays negative and keeps the
                // always-drawn behavior.
                if (expiryTick >= TowerGame.visibleBlocks - 1) {
                    expiryTick = TowerGame.visibleBlocks - 2;
                }
                this.kinds[i] = kind;
                this.offsetX[i] = originX;
                this.originY[i] = originY;
                this.values[i] = value;
                this.ages[i] = 0;
                this.expiry[i] = expiryTick;
                this.fresh[i] = false;
                if (this.sprites[kind] != null) {
                    // Kind 5 starts its sprite with -1 as the second argument, every other kind
                    // with 1; restarting the shared sprite also restarts it for any live slot of
                    // the same kind.
                    if (kind == 5) {
                        this.sprites[kind].start(0, -1, true);
                    } else {
                        this.sprites[kind].start(0, 1, true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Same slot search and expiry cap as spawn, but the kind is always 4 and the slot is marked
     * fresh; the third argument is ignored.
     */
    public final void spawnNumber(int originX, int originY, int unused, int expiryTick, int value) {
        for (int i = 0; i < 7; i++) {
            if (this.kinds[i] == -1) {
                if (expiryTick >= TowerGame.visibleBlocks - 1) {
                    expiryTick = TowerGame.visibleBlocks - 2;
                }
                this.kinds[i] = 4;
                this.offsetX[i] = originX;
                this.originY[i] = originY;
                this.values[i] = value;
                this.ages[i] = 0;
                this.expiry[i] = expiryTick;
                this.fresh[i] = true;
                if (this.sprites[4] != null) {
                    this.sprites[4].start(0, 1, true);
                }
                return;
            }
        }
    }
}
