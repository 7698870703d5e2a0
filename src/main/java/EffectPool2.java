/**
 * Keeps up to seven short-lived effects in parallel arrays indexed by slot, where a kind of -1
 * marks a free slot. clearAll must run before the first spawn or advance, because the new arrays
 * hold 0, which reads as a live kind-0 effect. spawn takes the first free slot and drops the
 * effect when all seven are busy. kind indexes both sprites and durations, so only kinds 0 and 1
 * exist. advance animates the one Sprite each kind shares, so slots of the same kind animate
 * together, and frees a slot once elapsed reaches its duration. Kind 1 has duration -1 and, while
 * its sprite exists, lasts until clearAll.
 */
public final class EffectPool2
{

    int[] xs;
    int[] ys;
    int[] widths;
    int[] heights;
    int[] kinds;
    int[] elapsed;
    int[] speeds;
    Sprite[] sprites;

    private int[] spriteIds;
    int[] durations;
    String[] labels;
    int lastKind;
    String pendingLabel;

    public EffectPool2()
    {
        spriteIds = (new int[] {
            0x40001, 0x50012
        });
        durations = (new int[] {
            1500, -1
        });
        lastKind = -1;
        xs = new int[7];
        ys = new int[7];
        widths = new int[7];
        heights = new int[7];
        kinds = new int[7];
        speeds = new int[7];
        elapsed = new int[7];
        sprites = new Sprite[spriteIds.length];

        // Build sprite pool: iterate backwards through the ID array
        for(int k = spriteIds.length - 1; k >= 0; k--)
        {
            if(spriteIds[k] == -1)
            {
                continue;
            }
            sprites[k] = ImageCache.getSprite(spriteIds[k]);
        }

        labels = new String[4];

        labels[0] = GameScreen.readLevelString(0x105);

        labels[1] = GameScreen.readLevelString(0x107);

        labels[2] = GameScreen.readLevelString(0x109);

        labels[3] = GameScreen.readLevelString(0x111);
    }

    public final void advance(int dt)
    {
        for(int slot = 0; slot < 7; slot++)
        {
            if(kinds[slot] == -1)
            {
                continue;
            }
            int kind = kinds[slot];
            if(sprites[kind] != null)
            {
                sprites[kind].advance(dt);
            }
            if(durations[kind] == -1 && sprites[kind] != null)
            {
                continue;
            }
            elapsed[slot] += dt;
            if(elapsed[slot] >= durations[kind])
            {
                kinds[slot] = -1;
            }
        }

    }

    public final void clearAll()
    {
        for(int slot = 0; slot < 7; slot++)
        {
            kinds[slot] = -1;
        }

    }

    public final void spawn(int x, int y, int width, int height, int kind, int speed)
    {
        for(int slot = 0; slot < 7; slot++)
        {
            if(kinds[slot] != -1)
            {
                continue;
            }
            kinds[slot] = kind;
            xs[slot] = x;
            ys[slot] = y;
            speeds[slot] = speed;
            elapsed[slot] = 0;
            widths[slot] = width;
            heights[slot] = height;
            if(sprites[kind] != null && kind == 1)
            {
                sprites[kind].setSheet(0, -1, true);
            }
            break;
        }

    }
}
