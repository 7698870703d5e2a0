/*
 * Paints the sky background: a full-screen colour fill, then one sprite drawn with a vertical
 * offset that lags behind scrolling. The constructor loads the sprite, takes the horizon from its
 * part 0, and records per-layer top offsets from a second sprite set. Call setBaseY before render,
 * because the lag is measured from that base. While the game is in its moving phase, the sprite is
 * drawn twice and shifted by TowerGame.scrollX.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Renders the sky background.
 */
public final class SkyRenderer {
    private Sprite[] players;
    /**
     * Static, so every constructor call replaces it; only entry 0 is ever loaded into players.
     */
    private static int[] frameIds;
    /**
     * Only speeds[0] is read; in render the factor is (1000 - 50) / 1000, so the sprite moves
     * 950/1000 of the scroll distance.
     */
    private static int[] speeds;
    private int horizon;
    private int baseY;
    private int layerCount = 6;
    /**
     * Holds the negated y of the marker part with each id from 0 to layerCount - 1, or -1 where
     * the current frame has no part with that id.
     */
    private int[] frameTops;

    private static final int[] skyColors = {
            12116991, 5620223, 4548312, 1712458, 1249337, 12116991
    };

    static {
        speeds = new int[]{1000, 400, 400, 400, 400, 400, 400};
    }

    SkyRenderer() {
        frameIds = new int[]{262147};
        players = new Sprite[frameIds.length];

        for (int i = 0; i < frameIds.length; ++i) {
            if (i == 0 && this.players[i] == null) {
                this.players[i] = new Sprite(ImageLoader.loadSpriteSet(frameIds[i]));
            }
        }

        // The loaded set must contain a part with id 0, since getFrameData returns null otherwise
        // and reading y would throw.
        this.horizon = this.players[0].getFrameData(0).y;
        this.frameTops = new int[this.layerCount];
        Sprite markers = new Sprite(ImageLoader.loadSpriteSet(196651));

        for (int i = 0; i < this.layerCount; ++i) {
            ArrowSprite frame;
            if ((frame = markers.getFrameData(i)) == null) {
                this.frameTops[i] = -1;
            } else {
                this.frameTops[i] = -frame.y;
            }
        }

    }

    public final void release() {
        this.players = null;
        this.frameTops = null;
    }

    public final void render(Graphics graphics, int x, int y, int scrollY) {
        graphics.setColor(skyColors[2]);
        graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        System.currentTimeMillis();
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        graphics.setColor(12116991);
        graphics.fillRect(0, 0, width, height);

        if (this.players[0] != null) {
            // The result is scaled by 15/256. For example, with baseY 0 and scrollY -100: 100 *
            // 950 / 1000 = 95, and 15 * 95 = 1425, and 1425 >> 8 = 5, so the sprite is drawn at y
            // - 5.
            int drawY = y - (15 * (-this.baseY + (this.baseY - scrollY) * (speeds[0] - 50) / 1000) >> 8);
            if (TowerGame.phase == TowerGame.phaseMoving) {
                this.players[0].render(graphics, x + TowerGame.scrollX, drawY);
                // The second copy sits one and a half screen widths to the right, whatever x is;
                // with a 240-pixel screen it is at 360 + scrollX.
                this.players[0].render(graphics, GameScreen.getScreenWidth() + GameScreen.getScreenWidth() / 2 + TowerGame.scrollX, drawY);
            } else {
                this.players[0].render(graphics, x, drawY);
            }
        }

    }

    public final int getHorizon() {
        return -this.horizon;
    }

    public final int getScaledOffset() {
        // Inverts render's 15/256 scale; for a horizon of -30, 30 << 8 = 7680 and 7680 / 15 = 512.
        return (-this.horizon << 8) / 15;
    }

    public final void setBaseY(int baseY) {
        this.baseY = baseY;
    }
}
