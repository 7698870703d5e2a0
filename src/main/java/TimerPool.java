/**
 * Keeps a pool of seven timed effect slots in parallel arrays indexed by slot. Each slot's entry
 * in slots is an index into players and limits, or -1 when the slot is free. schedule() fills the
 * first free slot, advance() ticks each slot's sprite and frees slots whose time passes their
 * limit, and clearAll() frees every slot. New arrays hold 0, so clearAll() must run before
 * schedule() can find a free slot.
 */
public final class TimerPool {
    int kinds[];
    int params1[];
    int params2[];
    int params3[];
    int slots[];
    int extras[];
    int elapsed[];
    Sprite players[];
    private int playerIds[] = new int[]{262188, 393238};
    /**
     * Type 0 expires after 1500 ms of accumulated delta. Type 1's -1 never expires while its
     * sprite exists.
     */
    int limits[] = new int[]{1500, -1};
    String labels[];
    int activeIndex;
    String title;

    public TimerPool() {
        super();
        this.activeIndex = -1;
        this.kinds = new int[7];
        this.params1 = new int[7];
        this.params2 = new int[7];
        this.params3 = new int[7];
        this.slots = new int[7];
        this.extras = new int[7];
        this.elapsed = new int[7];
        this.players = new Sprite[this.playerIds.length];
        int id;
        // Ids of -1 leave the matching sprite null.
        for(id = this.playerIds.length - 1; id >= 0; --id) {
            if(this.playerIds[id] != -1) {
                this.players[id] = SpriteFactory.createSprite(this.playerIds[id]);
            }
        }

        this.labels = new String[4];
        this.labels[0] = Platform.getText(65557);
        this.labels[1] = Platform.getText(65559);
        this.labels[2] = Platform.getText(65561);
        this.labels[3] = Platform.getText(65569);
    }

    public final void advance(int delta) {
        int slot = 0;
        int count = 7;
        while(slot < count) {
            if(this.slots[slot] != -1) {
                int type = this.slots[slot];
                if(this.players[type] != null) {
                    this.players[type].tick(delta);
                }

                // A limit of -1 keeps the slot alive as long as its sprite exists
                if(this.limits[type] != -1 || this.players[type] == null) {
                    this.elapsed[slot] += delta;
                    // A type whose sprite is null accumulates time even when its limit is -1.
                    if(this.elapsed[slot] >= this.limits[type]) {
                        this.slots[slot] = -1;
                    }
                }
            }

            ++slot;
        }
    }

    public final void clearAll() {
        int slot = 0;
        int count = this.slots.length;
        while(slot < count) {
            this.slots[slot] = -1;
            ++slot;
        }
    }

    public final void schedule(int kind, int param1, int param2, int param3, int type, int extra) {
        int index = 0;
        int count = 7;
        while(index < count) {
            // When all seven slots are busy, the request is dropped without notice.
            if(this.slots[index] == -1) {
                this.slots[index] = type;
                this.kinds[index] = kind;
                this.params1[index] = param1;
                this.extras[index] = extra;
                this.elapsed[index] = 0;
                this.params2[index] = param2;
                this.params3[index] = param3;
                // Only type 1 starts its sprite animation when scheduled.
                if(this.players[type] != null && type == 1) {
                    this.players[type].play(0, -1, true);
                }

                return;
            }

            ++index;
        }
    }
}
