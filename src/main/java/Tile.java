/*
 * Models one block of a stacking game and draws it from world coordinates. Positions are
 * fixed-point world units that draw scales to pixels by 15/256, with y growing upward. The first
 * constructor fills a sprite table shared by all tiles. selectType picks a TYPES row and setType
 * binds its sprite. update cycles the sprite variant on a timer. When the static recordPosition
 * flag is set, draw stores the screen position that contains later tests against.
 */
import javax.microedition.lcdui.Graphics;

public final class Tile {
    /**
     * One row per tile type: column 0 is the tower type that selectType matches, column 1 is a
     * position class where -1 matches any position, and column 2 is what getCategory returns.
     */
    public static final int[][] TYPES =
            {{0, -1, 0, 1, 3}
                    , {0, 1, 0, 1, 5}
                    , {0, 3, 1, 5, 20}
                    , {0, 2, 1, 5, 10}
                    , {0, 1, 1, 1, 3}
                    , {0, 0, 2, 1, 3}};
    /**
     * Sprite ids indexed by type and then variant, parallel to TYPES, so both tables need the same
     * number of rows; type 4 has a single -1 entry.
     */
    private static final int[][] SPRITE_IDS;
    /**
     * Filled once by the first constructor and indexed as sprites[type][variant]; all tiles share
     * the same Sprite objects.
     */
    public static Sprite[][] sprites;
    private int type;
    private int variant;
    private int x;
    private int y;
    private int baseX;
    private int baseY;
    /**
     * Fixed-point swing angle; setAngle shifts its argument left by 8, while setRawAngle stores it
     * unchanged.
     */
    private int angle;
    private int velocity;
    private int tag;
    /**
     * Milliseconds since the last variant change or type or state change; update compares it with
     * the cycling delay.
     */
    private int variantTimer;
    private int state;
    private Sprite sprite;
    /**
     * Shared overlay sprites that draw stamps on top of the tile, chosen by the marker field.
     */
    public static Sprite firstMarker;
    public static Sprite secondMarker;
    private int elapsed;
    /**
     * Written only while recordPosition is set; true when the last recorded screenY is above the
     * bottom edge of the screen.
     */
    public boolean visible;
    private int screenX;
    public int screenY;
    /**
     * Static, so one call to setRecordPosition switches position recording for every tile at once.
     */
    public static boolean recordPosition;
    public int marker;
    public int data;

    static {
        (new int[1][])[0] = new int[]{0, 1, 4};
        SPRITE_IDS = new int[][]
                {{0x40013, 0x40011, 0x40015}
                        , {0x4001C, 0x4001D, 0x4001B}
                        , {0x50034, 0x50038, 0x50033}
                        , {0x40058}
                        , {-1}
                        , {0x50022, 0x50021, 0x5001E}};
    }

    public static void setRecordPosition(boolean flag) {
        recordPosition = flag;
    }

    /**
     * A new tile starts in state 0, which draw and update both skip, and with type -1 and no
     * sprite, so setType or selectType must run before draw, contains or getHeight.
     */
    Tile() {
        if (sprites == null) {
            sprites = new Sprite[SPRITE_IDS.length][];
            for (int j = 0; j < SPRITE_IDS.length; j++) {
                sprites[j] = new Sprite[SPRITE_IDS[j].length];
                for (int k = 0; k < SPRITE_IDS[j].length; k++)
                    sprites[j][k] = ImageCache.getSprite(SPRITE_IDS[j][k]);

            }

        }
        if (firstMarker == null)
            firstMarker = ImageCache.getSprite(0x5002D);
        if (secondMarker == null)
            secondMarker = ImageCache.getSprite(0x50059);
        setState(0);
        type = -1;
    }

    /**
     * Hit test against frame 0 of the current sprite, offset by the screen position from the last
     * draw made with recordPosition set, with all edges inclusive; the result is stale if draw has
     * not recorded since the tile moved.
     */
    public final boolean contains(int px, int py) {
        int left = screenX;
        int top = screenY;
        ArrowSprite frame = sprite.getFrameData(0);
        if (px > left + frame.x + frame.width) return false;
        if (px < left + frame.x) return false;
        if (py > top + frame.y + frame.height) return false;
        return py >= top + frame.y;
    }

    /**
     * Draws nothing in states 0 and 4; states 1, 3 and 6 place the tile at the end of the rope
     * instead of at its own x and y.
     */
    public final void draw(Graphics graphics, int originX, int originY, int cameraX, int cameraY, SwingingRope rope) {
        if (state == 0 || state == 4) return;
        // World to pixel scaling: x = 512 gives (15 * 512) >> 8 = 30 pixels right of originX; y is
        // measured from cameraY and subtracted, because world y grows upward.
        int drawX = originX + (15 * x >> 8);
        int drawY = originY - (15 * (y - cameraY) >> 8);
        if (recordPosition) {
            this.screenX = drawX;
            this.screenY = drawY;
            // Only the bottom edge is checked, so a tile above the top of the screen still counts
            // as visible.
            if (drawY < GameScreen.getScreenHeight())
                visible = true;
            else
                visible = false;
        }
        // Rows with position -1 use the upright frame 3 while positions are being recorded;
        // otherwise those rows and rows with position 2 get a tilt frame.
        if (recordPosition && TYPES[type][1] == -1)
            sprite.setFrameIndex(3);
        else if (TYPES[type][1] == -1 || TYPES[type][1] == 2) {
            // tilt frame chosen from the swing angle
            int frame = 3;
            // Only state 1 tilts: angle 1500 is above 364 and 1274 but below 2184, giving frame 1;
            // -500 gives frame 4; anything from -364 to 364 keeps frame 3.
            if (state == 1) {
                if (angle > 364) {
                    if (angle >= 1274) {
                        if (angle >= 2184)
                            frame = 0;
                        else
                            frame = 1;
                    } else {
                        frame = 2;
                    }
                } else if (angle <= -1274) {
                    if (angle <= -2184)
                        frame = 6;
                    else
                        frame = 5;
                } else if (angle <= -364)
                    frame = 4;
            }
            sprite.setFrameIndex(frame);
        }
        graphics.setColor(0, 255, 0);
        if (state == 1 || state == 6 || state == 3) {
            // The rope sprite's frame-0 y, negated, is used as the rope length; it is rotated by
            // the swing angle, and the >> 10 shift treats the trig values as scaled by 1024.
            int ropeOffsetY = (-rope.sprite.getFrameData(0).y * MathUtil.cos(angle)) >> 10;
            // Converts the vertical pixel offset back to world units by the inverse of the 15/256
            // scale, then reprojects it with the camera on the next lines.
            int anchorY = rope.getY() - ((ropeOffsetY << 8) / 15);
            int anchorX = originX + ((rope.getX() * 15) >> 8);
            drawY = originY - ((anchorY - cameraY) * 15 >> 8);
            drawX = anchorX + ((-rope.sprite.getFrameData(0).y * MathUtil.sin(angle)) >> 10);
        }
        // The tile body is hidden in game state 0 and in the hidden state, but the markers below
        // are still drawn.
        if (QuizGame2.gameState != 0 && QuizGame2.gameState != QuizGame2.hiddenState)
            sprite.render(graphics, drawX, drawY);
        // Marker 1 shows only on types 0 and 2; marker 2 shows on any type.
        if ((type == 2 || type == 0) && marker == 1)
            firstMarker.drawFrame(drawX, drawY);
        if (marker == 2)
            secondMarker.drawFrame(drawX, drawY);
    }

    /**
     * Always returns -1; its work is cycling the sprite variant and advancing elapsed.
     */
    public final int update(int dt) {
        if (state == 0) return -1;
        variantTimer += dt;
        if (state == 1 && (type == 0 || type == 1 || type == 5)) {
            // lastVariant is static, so a tile showing the same variant as the last tile that
            // changed waits 750 ms instead of 300.
            int delay = QuizGame.lastVariant == variant ? 750 : 300;
            if (variantTimer > delay) {
                // Moves 1 plus random(2) steps around the three variants, for example variant 2
                // plus 2 steps gives (2 + 2) % 3 = 1; this is why only types with three sprite ids
                // are cycled.
                int next = (variant + ((1 + MathUtil.random(2)))) % 3;
                if (next != variant)
                    sprite = sprites[type][next];
                variant = next;
                variantTimer = 0;
                // The switch to type 3 ends the cycling, because type 3 is not one of the cycled
                // types.
                if (QuizGame.useAlternateTiles) {
                    type = 3;
                    variant = 0;
                    sprite = sprites[type][0];
                }
                QuizGame.lastVariant = variant;
            }
        }
        elapsed += dt;
        // Clamps a negative sum, from a negative dt or an int overflow, back to zero.
        if (elapsed < 0) {
            elapsed = 0;
        }
        return -1;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getY() {
        return y;
    }

    public final int getX() {
        return x;
    }

    public final void setBase(int baseX, int baseY) {
        this.baseX = baseX;
        this.baseY = baseY;
    }

    public final int getBaseX() {
        return baseX;
    }

    public final int getBaseY() {
        return baseY;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final int getTag() {
        return tag;
    }

    public final void setAngle(int value) {
        angle = value << 8;
    }

    public final void setRawAngle(int angle) {
        this.angle = angle;
    }

    public final int getAngle() {
        return angle;
    }

    public final void setVelocity(int value) {
        velocity = value << 8;
    }

    public final int getVelocity() {
        return velocity;
    }

    /**
     * Resetting variantTimer makes the cycling delay start again after every state change.
     */
    public final void setState(int state) {
        this.state = state;
        variantTimer = 0;
    }

    public final int getState() {
        return state;
    }

    /**
     * Uses the bottom bound of the current sprite, so setType must have run first.
     */
    public final int getHeight() {
        return sprite.getBoundsBottom();
    }

    public final int getVariant() {
        return variant;
    }

    /**
     * sprites[type] is indexed before type is stored, so an invalid type or variant throws and
     * leaves this tile unchanged.
     */
    public final void setType(int type, int variant) {
        this.variant = variant;
        sprite = sprites[type][this.variant];
        Sprite.initScreen();
        this.type = type;
        variantTimer = 0;
    }

    /**
     * Maps the tile's place in the tower to a position class: index 0 gives 0, the last tile in
     * game mode 2 gives 1, otherwise flag gives 2, and all else gives -1, which matches only
     * wildcard rows.
     */
    public final void selectType(int gameMode, int towerType, int count, int index, boolean flag) {
        int position = -1;
        if (index == 0)
            position = 0;
        else if (gameMode == 2 && index == count - 1)
            position = 1;
        else if (flag)
            position = 2;
        int found = -1;
        // Takes the first exact position match, or else the last wildcard row seen. For tower type
        // 0: index 0 gives row 5, the last tile in mode 2 gives row 1, flag gives row 3, and any
        // other tile gives row 0.
        for (int t = 0; t < TYPES.length; t++)
            if (TYPES[t][0] == towerType && (TYPES[t][1] == -1 || TYPES[t][1] == position)) {
                found = t;
                if (TYPES[t][1] != -1)
                    break;
            }

        int chosenVariant = 0;
        // Only row 0 gets a random starting variant; every other row starts at variant 0.
        if (found == 0)
            chosenVariant = MathUtil.random(3);
        else if (found == -1) {
            new StringBuffer().append("towerType ").append(towerType).toString();
            new StringBuffer().append("lookForBlockPosition ").append(position).toString();
            new StringBuffer().append("gameMode ").append(gameMode).toString();
        }
        // The tower type must match some row's column 0 (every row holds 0), or found stays -1 and
        // setType cannot index the sprite table.
        setType(found, chosenVariant);
    }

    public final int getType() {
        return type;
    }

    /**
     * True for rows whose position class is 1 or 3, which are rows 1, 2 and 4.
     */
    public final boolean isEndBlock() {
        int position = TYPES[type][1];
        if (position == 1 || position == 3) return true;
        return false;
    }

    public final int getCategory() {
        return TYPES[type][2];
    }

}
