/*
 * Models a swinging rope that carries the player. update advances a time-based sine and cosine
 * swing, moves the player to the rope's end and gives it the rope's velocity and tilt; drawRope
 * draws the rope and its sprites scaled to the screen. reset and setLength set the swing's period,
 * amplitude, vertical factor and offsets, and setCenter places the pivot. The static labels,
 * frames and bannerSprite are filled by the constructor and shared by every instance, and
 * drawBanner uses bannerSprite to draw a resizable nine-frame panel.
 */
import javax.microedition.lcdui.Graphics;

public final class Pendulum {
    private int swingOffset;
    private int pivotY;
    private int swingX;
    private int swingY;
    private int tilt;
    private int ropeOffset;
    private int period;
    private int amplitude;
    private int ropeFactor;
    public Sprite ropeSprite;
    private Sprite hookSprite;
    private Sprite anchorSprite;
    /**
     * Filled on each construction, so a new Pendulum replaces the shared texts and sprites.
     */
    public static String[] labels = new String[14];
    private static Sprite[] frames = new Sprite[14];
    private int prevX = 0;
    private int prevY = 0;
    private int time = 0;
    private int centerOffset;
    public static Sprite bannerSprite;

    /**
     * Loads the shared texts and sprites. The key arrays must be as long as labels and frames
     * (14), or the loops index past their ends.
     */
    Pendulum() {
        int[] labelKeys = new int[] {
            65576, 65584, 65579, 65578, 65585, 65583, 65581, 65586,
            65576, 65577, 65580, 65582, 65576, 65576,
        };

        for (int i = 0; i < labels.length; i++) {
            labels[i] = new String(DeviceInfo.getText(labelKeys[i]));
        }

        int[] frameKeys = new int[] {
            131091, 131093, 131083, 131086, 131088, 131084, 131089,
            131088, 131087, 131095, 131096, 262217, 131088, 262217,
        };

        for (int i = 0; i < frames.length; i++) {
            frames[i] = Counter.createSprite(frameKeys[i]);
        }

        ropeSprite = Counter.createSprite(131194);
        hookSprite = Counter.createSprite(131194);
        anchorSprite = Counter.createSprite(131170);
        bannerSprite = new Sprite(ImageBank.loadImage(196608, true), false);
        // The anchor starts on its last frame; resetSprite moves it back to frame 0.
        anchorSprite.setFrameIndex(anchorSprite.getLastFrame());
    }

    /**
     * Converts world coordinates to screen coordinates with a 13/256 scale around (x, y): a swingX
     * of 256 puts the rope end 13 pixels right of x. The rope itself is two lines one pixel apart
     * in different colours.
     */
    public final void drawRope(Graphics graphics, int x, int y, int unused, int baseY, Player player) {
        int startX = x;
        int startY = y - ((13 * (pivotY - baseY)) >> 8);
        int endX = x + ((13 * swingX) >> 8);
        int endY = y - ((13 * (swingY - baseY)) >> 8);

        int bx = endX;
        int by = endY;

        graphics.setColor(5202537);
        graphics.drawLine(startX, startY, bx, by + 20 + 4);

        graphics.setColor(6915212);
        graphics.drawLine(startX + 1, startY, bx + 1, by + 20 + 4);

        int frame = 3;

        // Only stances 0 and 3 pick a frame from the tilt; any other stance uses frame 3. tilt <<
        // 8 is compared with fixed thresholds: tilt 2 gives 512, between 364 and 1274, so frame 2;
        // tilt -5 gives -1280, so frame 5; tilt 0 keeps frame 3.
        if (player.getStance() == 0 || player.getStance() == 3) {
            int tiltScaled = tilt << 8;

            if (tiltScaled > 364) {
                if (tiltScaled >= 1274) {
                    if (tiltScaled >= 2184) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }
                } else {
                    frame = 2;
                }
            } else if (tiltScaled <= -1274) {
                if (tiltScaled <= -2184) {
                    frame = 6;
                } else {
                    frame = 5;
                }
            } else if (tiltScaled <= -364) {
                frame = 4;
            }
        }

        hookSprite.setFrame(frame);
        ropeSprite.setFrame(frame);

        anchorSprite.draw(graphics, endX, endY + 20);
        ropeSprite.draw(graphics, endX, endY + 20);
        // The frame drawn on top is chosen by GameScreen.currentMessage, which must be within 0 to
        // 13.
        frames[GameScreen.currentMessage].draw(graphics, endX, endY + 20);
    }

    /**
     * Returns false without drawing when the area is narrower than twice frame 0's width or
     * shorter than twice its height. It returns true when bannerSprite is null, though nothing is
     * drawn. RenderState.dirty is set either way.
     */
    public static boolean drawBanner(Graphics graphics, int x, int y, int width, int height) {
        RenderState.dirty = true;

        if (bannerSprite != null) {
            bannerSprite.setFrame(6);
            int topH = bannerSprite.getHeight();

            bannerSprite.setFrame(0);
            int bottomH = bannerSprite.getHeight();

            if (width < (bannerSprite.getWidth() << 1) || height < (bottomH << 1)) {
                return false;
            }

            drawBannerSegment(graphics, 0, x, y, width);

            // Rows of frame 3 are tiled below the first row until middleH is covered; the last
            // tile may reach past it.
            int middleH = height - bottomH - topH;
            int middleY = y + bottomH;

            bannerSprite.setFrame(3);
            int segH = bannerSprite.getHeight();

            for (int offY = 0; offY < middleH; offY += segH) {
                drawBannerSegment(graphics, 3, x, middleY + offY, width);
            }

            drawBannerSegment(graphics, 6, x, y + (middleH + bottomH), width);
            // Resets the clip to the whole screen after drawing.
            graphics.setClip(0, 0, DeviceInfo.getWidth(), DeviceInfo.getHeight());
        }

        return true;
    }

    /**
     * Draws one row: frame part at the left, frame part+1 tiled across the width minus twice the
     * left piece's width, and frame part+2 at the right.
     */
    private static void drawBannerSegment(Graphics graphics, int part, int x, int y, int width) {
        bannerSprite.setFrame(part);
        int capW = bannerSprite.getWidth();
        int innerW = width - (bannerSprite.getWidth() << 1);

        bannerSprite.draw(graphics, x, y);

        int innerX = x + capW;

        bannerSprite.setFrame(part + 1);
        int midW = bannerSprite.getWidth();

        for (int offX = 0; offX < innerW; offX += midW) {
            bannerSprite.draw(graphics, innerX + offX, y);
        }

        bannerSprite.setFrame(part + 2);
        bannerSprite.draw(graphics, innerX + width - bannerSprite.getFrameWidth(0), y);
    }

    /**
     * Advances the swing by delta ms. In player state 6, swingOffset grows by two thirds of delta
     * (30 ms adds 20) up to 2720, or 1904 while jumping; on reaching the limit the player is set
     * to state 1.
     */
    public final void update(Player player, int delta) {
        time += delta;

        if (player.getState() == 6) {
            swingOffset += (delta << 1) / 3;
            int limit = 2720;

            if (player.isJumping()) {
                limit = 1904;
            }

            if (swingOffset >= limit) {
                swingOffset = limit;
                player.setState(1);
            }
        }

        if (anchorSprite != null) {
            anchorSprite.animate(delta);
        }

        // The phase is 200*time/period wrapped to 0-255: with period 1000 and time 2000 it is 400
        // mod 256 = 144.
        swingX = (amplitude * MathUtil.sin((200 * time / period) % 256)) >> 8;
        // The tilt runs against the swing direction: a swingX of 112 gives a tilt of -2.
        tilt = (-swingX) / 56;

        int ropeDrop = -((ropeFactor * MathUtil.cos((200 * time / period) % 256)) >> 8);
        swingY = pivotY - ropeOffset - (swingOffset + centerOffset) + ropeDrop;

        // Keeps delta at least 1 so the velocity division below never divides by zero.
        if (delta <= 0) {
            delta = 1;
        }

        if (player.getState() == 1 || player.getState() == 6) {
            // Velocity is the change since the previous update divided by delta. The vertical part
            // is capped at 0, so only negative values reach the player. The angle passed on is 80%
            // of the tilt.
            int min = Math.min(0, ((swingY - prevY) << 8) / delta);
            player.setVelocity(((swingX - prevX) << 3) * 13 / delta, min);
            player.setPosition(swingX, swingY);
            player.setAngle((tilt * 80) / 100);
        }

        prevX = swingX;
        prevY = swingY;
    }

    /**
     * Sets the pivot first because the starting swingY below depends on it; with time at 0, the
     * phase is 0.
     */
    public final void reset(int centerY, int periodIndex) {
        setCenter(centerY);
        centerOffset = MathUtil.scaleOffset(DeviceInfo.getHeight() - 320);
        swingOffset = 2720;
        tilt = 0;
        time = 0;
        ropeOffset = 0;
        period = Tables.periods[periodIndex];
        amplitude = 128;
        ropeFactor = 64;

        swingX = (amplitude * MathUtil.sin((200 * time / period) % 256)) >> 8;
        int ropeDrop = -((ropeFactor * MathUtil.cos((200 * time / period) % 256)) >> 8);
        swingY = pivotY - ropeOffset - (swingOffset + centerOffset) + ropeDrop;
    }

    public final void setCenter(int centerY) {
        // With a screen height of 320, the inner term is 320*-23/100 = -73 before scaling.
        pivotY = centerY - MathUtil.scaleOffset((DeviceInfo.getHeight() * -23) / 100) + 354;
    }

    public final void setLength(int index, int extension) {
        // extension scales amplitude and ropeFactor by 100 + extension/3 percent: 150 gives 150%,
        // 300 gives 200%. amplitude always uses Tables.lengths[0], while ropeFactor uses the
        // indexed factor.
        amplitude = (Tables.lengths[0] * (100 + ((extension * 100) / 300))) / 100;
        ropeFactor = (Tables.factors[index] * (100 + ((extension * 100) / 300))) / 100;

        // Below 100, the period moves linearly from periods[0] toward periods[index+2] (extension
        // 50 goes halfway) and never drops below periods[index+2]. From 100 up, the period is left
        // unchanged.
        if (extension < 100) {
            period = Math.max(
                Tables.periods[index + 2],
                Tables.periods[0] - ((extension * (Tables.periods[0] - Tables.periods[index + 2])) / 100)
            );
        }

        // An extension of 100 gives a rope offset of -354.
        int offset = -((extension * 708) / 200);
        new StringBuffer().append("setRopeOffset ").append(offset).toString();
        ropeOffset = offset;
    }

    public final void resetSprite() {
        anchorSprite.setFrame(0);
    }

    public final void resetPeriod() {
        period = Tables.periods[1];
    }

    public final void setPosition(int swingX, int swingY) {
        this.swingX = swingX;
        this.swingY = swingY;
    }

    /**
     * Writes swingOffset, which update grows while the player is in state 6.
     */
    public final void setAnchorX(int anchorX) {
        swingOffset = anchorX;
    }

    public final int getSwingX() {
        return swingX;
    }

    public final int getSwingY() {
        return swingY;
    }

    public final int getTilt() {
        return tilt;
    }

    public final int getPivotY() {
        return pivotY;
    }
}
