/*
 * Simulates and draws a swinging rope and hook. update moves the hook end along a cosine and sine
 * path driven by accumulated time, lengthens the rope while the tower is in state 6, and passes
 * the hook's position, velocity and angle to the Tower. drawRope maps the fixed-point world
 * coordinates to screen pixels and paints the rope lines and hook sprites. update divides by
 * cycleLength, so setup, setCycleLength or setCycleIndex must set it first. The static drawPanel
 * and drawFrameSegment pair paints a tiled framed box from the frameSprite that the constructor
 * loads.
 */
import javax.microedition.lcdui.Graphics;

public class Rope {

    /**
     * Label texts and sprites share indices 0..13; drawRope picks the sprite by
     * GameScreen.lastMessage.
     */
    public static String[] labelStrings = new String[14];
    public static SpritePlayer[] frameSprites = new SpritePlayer[14];

    /**
     * frameSprite is static but only set here, so drawPanel returns without drawing until a Rope
     * has been built.
     */
    Rope() {
        int[] nameIds = {286, 294, 289, 288, 295, 293, 291, 296, 286, 287, 290, 292, 286, 286};
        for (int p = 0; p < labelStrings.length; p++) {
            labelStrings[p] = new String(Display.getText(nameIds[p]));
        }

        int[] spriteIds = {
            65614, 65616, 65606, 65609, 65611, 65607, 65612, 65611, 65610, 65618, 65619, 65851, 65611, 65851
        };

        for (int p = 0; p < frameSprites.length; p++) {
            frameSprites[p] = ImageCache.getResource(spriteIds[p]);
        }


        topSprite = ImageCache.getResource(65717);
        middleSprite = ImageCache.getResource(65717);

        hookSprite = ImageCache.getResource(65693);


        frameSprite = new SpritePlayer(ImageLoader.loadImage(65720, true), false);

        // Starts the hook animation at its end; rewind returns it to frame 0.
        hookSprite.seekTo(hookSprite.getDuration());
    }

    public void drawRope(Graphics g, int x, int y, int h, int camY, boolean kongHeadRotated, Tower tower) {


        // World to screen: offsets from (h, camY) are scaled by 15/256 and y is flipped, so a
        // world offset of 512 becomes 30 pixels.
        int topX2 = x + (15 * (topX - h) >> 8);
        int topY2 = y - (15 * (topY - camY) >> 8);

        int endX2 = x + (15 * (endX - h) >> 8);
        int endY2 = y - (15 * (endY - camY) >> 8);

        int middleX2 = endX2;
        int middleY2 = endY2;

        // Two 1-pixel lines side by side, the lighter one a pixel to the right, give the rope a
        // shaded width.
        g.setColor(0x4F6269);
        g.drawLine(topX2, topY2, middleX2, middleY2 + 10 + 4);

        g.setColor(0x69848C);
        g.drawLine(topX2 + 1, topY2, middleX2 + 1, middleY2 + 10 + 4);

        int hookFrame = 3;

        // pick the hook frame from the swing angle
        if (tower.getType() == 0 || tower.getType() == 3) {

            // With 256 per swing unit and a step of 182, thresholds fall at swing 2, 5 and 9:
            // swing 9 or more uses frame 0, 5..8 frame 1, 2..4 frame 2 and -1..1 frame 3, and the
            // mirrored negative ranges use frames 4 to 6.
            int angleStep = 182;
            int angle = swing << 8;

            if (angle > 2 * angleStep) {
                if (angle >= 7 * angleStep) {
                    if (angle >= 12 * angleStep) {
                        hookFrame = 0;
                    } else {
                        hookFrame = 1;
                    }
                } else {
                    hookFrame = 2;
                }
            } else if (angle <= (-7 * angleStep)) {
                if (angle <= (-12 * angleStep)) {
                    hookFrame = 6;
                } else {
                    hookFrame = 5;
                }
            } else if (angle <= (-2 * angleStep)) {
                hookFrame = 4;
            }
        }

        middleSprite.resetTo(hookFrame);
        topSprite.resetTo(hookFrame);

        hookSprite.paint(g, endX2, endY2 + 10);
        topSprite.paint(g, endX2, endY2 + 10);
        // GameScreen.lastMessage must be below 14.
        frameSprites[GameScreen.lastMessage].paint(g, endX2, endY2 + 10);
    }

    /**
     * Draws a nine-frame box: frames 0-2, 3-5 and 6-8 are the left, tiled and right pieces of the
     * top, middle and bottom rows. Returns false without drawing if the box is narrower than two
     * left caps or shorter than two top rows.
     */
    public static boolean drawPanel(Graphics g, int panelX, int panelY, int panelWidth, int panelHeight) {
        GameMidlet.beginPaint();

        if (frameSprite == null) {
            return true;
        }

        frameSprite.resetTo(6);
        int i = frameSprite.getCurrentHeight();
        frameSprite.resetTo(0);
        int l = frameSprite.getCurrentHeight();

        if (panelWidth < (frameSprite.getCurrentWidth() << 1) || panelHeight < (l << 1)) {
            return false;
        }

        // top
        drawFrameSegment(g, 0, panelX, panelY, panelWidth, frameSprite.getCurrentHeight());

        // middle
        int middleHeight = panelHeight - l - i;
        // Middle strips are frame 3's height; for a middle 50 high and strips 16 high they start
        // at 0, 16, 32 and 48, and the last is passed a height of 2.
        panelY += l;
        frameSprite.resetTo(3);
        int tileHeight = frameSprite.getCurrentHeight();

        for (int offset = 0; offset < middleHeight; offset += tileHeight) {
            drawFrameSegment(
                    g,
                    3,
                    panelX,
                    panelY + offset,
                    panelWidth,
                    offset + tileHeight > middleHeight ? middleHeight - offset : tileHeight);
        }

        // bottom
        panelY += middleHeight;
        drawFrameSegment(g, 6, panelX, panelY, panelWidth, i);

        g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());

        return true;
    }

    /**
     * Paints one row: cap framen, tiles of framen + 1, then cap framen + 2. Tiles start right
     * after the left cap and repeat while x < tileSpan, so for tileSpan 50 and width 16 the last
     * one starts at 48 and reaches 64.
     */
    public static void drawFrameSegment(Graphics g, int framen, int panelX, int panelY, int panelWidth, int panelHeight) {
        frameSprite.resetTo(framen);
        int frameWidth1 = frameSprite.getCurrentWidth();
        int tileSpan = panelWidth - (frameSprite.getCurrentWidth() << 1);

        frameSprite.paint(g, panelX, panelY);

        frameSprite.resetTo(framen + 1);
        int tileWidth = frameSprite.getCurrentWidth();

        panelX += frameWidth1;

        for (int x = 0; x < tileSpan; x += tileWidth) {
            frameSprite.paint(g, panelX + x, panelY);
        }
        frameSprite.resetTo(framen + 2);
        frameSprite.paint(g, panelX + panelWidth - frameSprite.getFrameWidth(0), panelY);
    }

    public void update(Tower tower, int gameDuration) {
        elapsed += gameDuration;

        if (tower.getState() == 6) {
            int speedModifier = 2;

            // The rope grows by two thirds of the step, 20 for a step of 30, until it reaches 2720
            // (1904 on a corner); it is then clamped and the tower set to state 1.
            setRopeLength(ropeLength + (speedModifier * gameDuration / 3));

            int ss = 2720;

            if (tower.isCorner()) {
                ss = 1904;
            }

            if (ropeLength >= ss) {
                setRopeLength(ss);
                tower.setState(1);
            }
        }

        if (hookSprite != null) {
            hookSprite.advance(gameDuration);

        }

        // The phase advances 200 table steps per cycleLength of elapsed, wrapped to 0..255; at
        // cycleLength 1000, an elapsed of 640 gives step 128.
        endX = (int) ((amplitudeX * NumberPrinter.lookupCosine((200 * elapsed / cycleLength) % 256)) >> 8);

        // The tilt runs opposite to the offset: endX 112 gives swing -2.
        swing = -(endX / 56);

        int i = -((amplitudeY * NumberPrinter.lookupSine((200 * elapsed / cycleLength) % 256)) >> 8);

        endY = topY - ropeOffset - (ropeLength + heightOffset) + i;

        // Clamped before the divisions below so a zero step can't divide by zero.
        if (gameDuration <= 0) {
            gameDuration = 1;
        }

        if (tower.getState() == 1 || tower.getState() == 6) {

            // Velocities are the change since the last update divided by the step; y is capped at
            // 0, so the tower only gets a zero or negative y velocity.
            int offsetY = Math.min(0, ((endY - bottomY) * 256) / gameDuration);

            tower.setOffset((endX - bottomX) * 8 * 13 / gameDuration, offsetY);

            tower.setPosition(endX, endY);

            tower.setAngleFixed(swing * 80 / 100);
        }
        // Kept as the previous end for the next update's velocities.
        bottomX = endX;





        bottomY = endY;
    }

    /**
     * Resets the rope to full length with the phase at zero; setTopY runs first because endY is
     * derived from topY.
     */
    public void setup(int gameOffsetY, int difficulty) {
        topX = 0;

        setTopY(gameOffsetY);


        setRopeLength(2720);
        swing = 0;
        elapsed = 0;
        ropeOffset = 0;

        cycleLength = GameConfig.delaysA[difficulty];

        amplitudeX = 128;
        amplitudeY = 64;

        endX = (int) ((amplitudeX * NumberPrinter.lookupCosine((200 * elapsed / cycleLength) % 256)) >> 8);

        int b = -((amplitudeY * NumberPrinter.lookupSine((200 * elapsed / cycleLength) % 256)) >> 8);

        heightOffset = NumberPrinter.scaleToFixed(Display.getScreenHeight() - 340);
        endY = topY - ropeOffset - (ropeLength + heightOffset) + b;
    }

    public void rewind() {
        hookSprite.resetTo(0);
    }

    /**
     * Scales both amplitudes by 100 + swingSetting / 3 percent, so swingSetting 150 gives 150%.
     * Below 100 the period moves linearly from delaysA[0] toward delaysA[difficulty + 2] and is
     * kept at least the latter.
     */
    public void configure(final int stack, int difficulty, int swingSetting, int variant, int[] kongPreviousTowers) {
        amplitudeX = (GameConfig.panelWidths[0] * (100 + ((swingSetting * 100) / 300))) / 100;
        amplitudeY = (GameConfig.panelHeights[difficulty] * (100 + ((swingSetting * 100) / 300))) / 100;

        if (swingSetting < 100) {
            setCycleLength(Math.max(GameConfig.delaysA[difficulty + 2], GameConfig.delaysA[0] - (swingSetting * (GameConfig.delaysA[0] - GameConfig.delaysA[difficulty + 2])) / 100));
        }

        // ropeOffset grows negative with swingSetting (200 gives -887), which raises endY by the
        // same amount.
        setRopeOffset(-(swingSetting * 887 / 200));
    }

    public void setTopY(int gameOffsetY) {

        topY = gameOffsetY;
        // Subtracting the negative term adds 23% of the screen height, converted by scaleToFixed.
        topY -= NumberPrinter.scaleToFixed(Display.getScreenHeight() * (-23) / 100);
        topY += 443;
    }

    public void setEnd(int x, int y) {

        endX = x;
        endY = y;
    }

    public void setCycleLength(int cycleLength) {

        this.cycleLength = cycleLength;
    }

    /**
     * Takes the period straight from delaysA, without the swingSetting blend that configure
     * applies.
     */
    public void setCycleIndex(int cycleIndex) {

        cycleLength = GameConfig.delaysA[cycleIndex];
    }

    public void setRopeLength(int ropeLength) {

        this.ropeLength = ropeLength;
    }

    public void setRopeOffset(int ropeOffset) {

        DebugLog.log("setRopeOffset " + ropeOffset);
        this.ropeOffset = ropeOffset;
    }

    public int getEndX() {

        return endX;
    }

    public int getEndY() {

        return endY;
    }

    public int getSwing() {

        return swing;
    }

    public int getTopY() {
        return topY;
    }
    /**
     * Rope length in the same units as topY; update caps it at 2720, or 1904 on a corner.
     */
    private int ropeLength;
    private int topX;
    private int topY;
    public int endX;
    public int endY;
    private int swing;
    /**
     * End position from the previous update, used for velocities.
     */
    private int bottomX = 0;
    private int bottomY = 0;
    private int elapsed = 0;
    private int ropeOffset;
    private int cycleLength;
    private int amplitudeX;
    private int amplitudeY;
    private int heightOffset;
    public SpritePlayer topSprite;
    public SpritePlayer middleSprite;
    public SpritePlayer hookSprite;
    /**
     * Shared frame sprite for drawPanel, set by the Rope constructor.
     */
    public static SpritePlayer frameSprite;
}
