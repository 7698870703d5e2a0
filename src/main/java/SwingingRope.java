/*
 * Simulates a pendulum-like rope in fixed point and draws it, and also provides a static
 * nine-slice bar drawer. reset sets the anchor, speed and period. setSway widens amplitude and
 * length and shortens the period. update advances time, recomputes the tip from sine and cosine of
 * a 256-step phase, and drives the attached Tile's position, velocity and tilt. drawRope reads the
 * values update last computed, so update should run before each draw.
 */
import javax.microedition.lcdui.Graphics;

public final class SwingingRope
{

    SwingingRope()
    {
        // labels and sprites are parallel 14-entry tables loaded by the same index. Some ids
        // repeat across entries.
        int labelIds[] = {
            286, 294, 289, 288, 295, 293, 291, 296, 286, 287,
            290, 292, 286, 286
        };
        for(int j = 0; j < labels.length; j++)
            labels[j] = new String(GameScreen.readLevelString(labelIds[j]));

        int spriteIds[] = {
            0x40012, 0x40014, 0x4000a, 0x4000d, 0x4000f, 0x4000b, 0x40010, 0x4000f, 0x4000e, 0x40016,
            0x40017, 0x50062, 0x4000f, 0x50062
        };
        for(int k = 0; k < sprites.length; k++)
            sprites[k] = ImageCache.getSprite(spriteIds[k]);

        tipSprite = ImageCache.getSprite(0x40079);
        bodySprite = ImageCache.getSprite(0x40079);
        pivotSprite = ImageCache.getSprite(0x40061);
        barSprite = new Sprite(ImageLoader.loadImage(0x4007c, true), false);
        // Sets the pivot sprite to its frame count, past its last frame index, until rewind
        // selects frame 0.
        pivotSprite.setFrame(pivotSprite.getFrameCount());
    }

    /**
     * Positions are scaled by 15/256 from world units to pixels, with the camera value cam
     * subtracted from vertical values.
     */
    public final void drawRope(Graphics g, int rot1, int rot2, int rot3, int cam, Tile viewport)
    {
        int startX = rot1;
        int startY = rot2 - ((15 * (anchorY - cam)) >> 8);
        int endX = rot1 + ((15 * ropeDx) >> 8);
        int endY = rot2 - ((15 * (tipY - cam)) >> 8);
        g.setColor(0x4f6269);
        // The second line, one pixel to the right in a lighter colour, makes the rope two pixels
        // wide.
        g.drawLine(startX, startY, endX, endY + 4);
        g.setColor(0x69848c);
        g.drawLine(startX + 1, startY, endX + 1, endY + 4);
        int whichFrame = 3;
        // Frame 3 is upright. Positive tilt picks frames 2, 1 and 0 as it grows, and negative tilt
        // picks 4, 5 and 6. For example, tilt 3 gives 768, which is above 364 and below 1274, so
        // frame 2. Other viewport kinds always use frame 3.
        if(viewport.getKind() == 0 || viewport.getKind() == 3) {
             if(tilt << 8 > 364) {
                if(tilt << 8 < 1274) {
                    whichFrame = 2;
                } else if(tilt << 8 < 2184) {
                    whichFrame = 1;
                } else {
                    whichFrame = 0;
                }
            } else if(tilt << 8 <= -364) {
                if(tilt << 8 <= -2184) {
                    whichFrame = 6;
                } else if(tilt << 8 <= -1274) {
                    whichFrame = 5;
                } else {
                    whichFrame = 4;
                }
            }
        }
        bodySprite.selectFrame(whichFrame);
        tipSprite.selectFrame(whichFrame);
        pivotSprite.drawFrame(g, endX, endY);
        tipSprite.drawFrame(g, endX, endY);
        sprites[TowerGame.spriteIndex].drawFrame(g, endX, endY);
    }

    /**
     * Returns false without drawing when the box is narrower than two side caps or shorter than
     * two top rows. It returns true when no bar sprite is loaded.
     */
    public static boolean drawBar(Graphics g, int x, int y, int w, int h)
    {
        GameMidlet.skipTick = true;
        if(barSprite == null)
            return true;
        // Frames 0, 3 and 6 start the top, middle and bottom rows. Each row holds a left cap, a
        // repeating middle piece and a right cap.
        barSprite.selectFrame(6);
        int h3 = barSprite.getHeight();
        barSprite.selectFrame(0);
        int h2 = barSprite.getHeight();
        if(w < barSprite.getWidth() << 1 || h < h2 << 1) {
        	return false;
        }
        drawBarSegment(g, 0, x, y, w);
        h -= h2 + h3;
        int y2 = y + h2;
        barSprite.selectFrame(3);
        int h4 = barSprite.getHeight();
        // Middle rows are tiled by whole heights, so the last one can extend past the space left
        // for it.
        for(int i = 0; i < h;)
        {
            drawBarSegment(g, 3, x, y2 + i, w);
            i += h4;
        }

        drawBarSegment(g, 6, x, y + (h + h2), w);
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        return true;
    }

    /**
     * The middle piece repeats across w minus two widths of the left cap. The right cap's x uses
     * frame 0's width.
     */
    private static void drawBarSegment(Graphics g, int seg, int x, int y, int w)
    {
        barSprite.selectFrame(seg);
        int w1 = barSprite.getWidth();
        int w2 = w - (barSprite.getWidth() << 1);
        barSprite.drawFrame(g, x, y);
        x += w1;
        barSprite.selectFrame(seg + 1);
        w1 = barSprite.getWidth();
        for(int i = 0; i < w2;)
        {
            barSprite.drawFrame(g, x + i, y);
            i += w1;
        }

        barSprite.selectFrame(seg + 2);
        barSprite.drawFrame(g, (x + w) - barSprite.getFrameWidth(0), y);
    }

    /**
     * tile.getType() values 1 and 6 make the rope drive the tile. Type 6 also grows speed by
     * two-thirds of delta up to 2720, or 1904 when the tile reports ready, and setting state 1
     * marks reaching that cap.
     */
    public final void update(Tile tile, int delta)
    {
        time += delta;
        if(tile.getType() == 6)
        {
            speed += (delta << 1) / 3;
            int maxSpeed = 2720;
            if(tile.isReady())
                maxSpeed = 1904;
            if(speed >= maxSpeed) {
                speed = maxSpeed;
                tile.setState(1);
            }
        }
        if(pivotSprite != null)
            pivotSprite.advance(delta);
        // The phase is 200 times time divided by period, kept within 0 to 255. For example,
        // amplitude 128 with cosine 256 gives ropeDx 128 and tilt -(128/56) = -2.
        ropeDx = (amplitude * MathUtil.cos((200 * time / period) % 256)) >> 8;
        tilt = -(ropeDx / 56);
        tipY = (anchorY - offsetY - (speed + baseLength)) - ((length * MathUtil.sin((200 * time / period) % 256)) >> 8);
        // Clamped because delta divides both velocity terms below.
        if(delta <= 0) {
            delta = 1;
        }
        if(tile.getType() == 1 || tile.getType() == 6) {
            // Vertical velocity is kept at zero or below, so only a falling tip pushes the tile.
            int minDy = Math.min(0, ((tipY - prevY) << 8) / delta);
            // Horizontal velocity is the change in ropeDx times 104, divided by delta.
            tile.move((13 * ((ropeDx - prevDx) << 3)) / delta, minDy);
            tile.setPosition(ropeDx, tipY);
            tile.setTilt((80 * tilt) / 100);
        }
        prevDx = ropeDx;
        prevY = tipY;
    }

    /**
     * baseLength lifts the tip according to screen height beyond 340. The tip is computed
     * immediately so getters are valid before the first update.
     */
    public final void reset(int anchorX, int speedLevel)
    {
        setAnchor(anchorX);
        speed = 2720;
        tilt = 0;
        time = 0;
        offsetY = 0;
        period = GameConstants.speeds[speedLevel];
        amplitude = 128;
        length = 64;
        baseLength = MathUtil.scaleToFixed(GameScreen.getScreenHeight() - 340);
        ropeDx = (amplitude * MathUtil.cos((200 * time / period) % 256)) >> 8;
        tipY = (anchorY - offsetY - (speed + baseLength)) - ((length * MathUtil.sin((200 * time / period) % 256)) >> 8);
    }

    public final void rewind()
    {
        pivotSprite.selectFrame(0);
    }

    public final void setSway(int speedLevel, int swayLevel)
    {
        // Both swing sizes grow by swayLevel/3 percent. For example, sway 150 scales them by
        // 150/100. Below sway 100, period moves linearly from speeds[0] toward
        // speeds[speedLevel+2] and never drops below the latter.
        amplitude = (GameConstants.fallSpeeds[0] * (100 + ((swayLevel * 100) / 300))) / 100;
        length = (GameConstants.stepSizes[speedLevel] * (100 + ((swayLevel * 100) / 300))) / 100;
        if(swayLevel < 100) {
        	period = Math.max(GameConstants.speeds[speedLevel + 2], GameConstants.speeds[0] - (swayLevel * (GameConstants.speeds[0] - GameConstants.speeds[speedLevel + 2])) / 100);
        }
        // The tip lowers in proportion to sway. For example, sway 100 gives offsetY -443.
        int tmp = -(((swayLevel * 887) / 200));
        new StringBuffer().append("setRopeOffset ").append(tmp).toString();
        offsetY = tmp;
    }

    public final void setAnchor(int delta)
    {
        // Integer division truncates toward zero. For example, height 320 gives -7360/100 = -73
        // before scaling.
        anchorY = (delta - MathUtil.scaleToFixed(GameScreen.getScreenHeight() * -23 / 100)) + 443;
    }

    public final void setOffset(int x, int y)
    {
        ropeDx = x;
        tipY = y;
    }

    public final void resetPeriod() {
        period = GameConstants.speeds[1];
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final int getRopeDx() {
        return ropeDx;
    }

    public final int getTipY() {
        return tipY;
    }

    public final int getTilt() {
        return tilt;
    }

    public final int getAnchorY() {
        return anchorY;
    }

    private int speed;
    private int anchorY;
    private int ropeDx;
    private int tipY;
    private int tilt;
    private int offsetY;
    private int period;
    private int amplitude;
    private int length;
    private int prevDx = 0;
    private int prevY = 0;
    private int time = 0;
    private int baseLength;
    public Sprite tipSprite;
    private Sprite bodySprite;
    private Sprite pivotSprite;
    public static String labels[] = new String[14];
    private static Sprite sprites[] = new Sprite[14];
    public static Sprite barSprite;

}
