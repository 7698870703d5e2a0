/*
 * Represents one placed piece: its type selects a row of typeStats and of the shared static sprite
 * table, its lane selects the sprite within that row, and its state decides whether and how it is
 * drawn. setPathPosition() picks the type from a type id and the block's place on the path, then
 * select() binds the sprite. paint() turns world coordinates into screen coordinates at a scale of
 * 15/256 with y pointing up, picks a frame from the angle, and in states 1, 3 and 6 moves the
 * drawing point to the end of the given rope. update() advances the timer and, for some types in
 * state 1, switches lanes at random.
 */
import javax.microedition.lcdui.Graphics;

public class Tower {

    //////////////////////////////////////////////////////////
    // typeStats[][] = {towerType, lengthHandleBlock, width, ...}
    //////////////////////////////////////////////////////////

    // lengthHandleBlock -1 : matches any block position
    // lengthHandleBlock  0 : first block
    // lengthHandleBlock  1 : last block in game mode 2
    // lengthHandleBlock  2 : mid start
    public static final int[][] typeStats = {{0,-1,0,1,3}, {0,1,0,1,5}, {0,3,1,5,20}, {0,2,1,5,10},{0,1,1,1,3}, {0,0,2,1,3}};

    public static final int[][] defaultPath = {{0, 1, 4}};

    /**
     * Row index is the tower type and column the lane, since select() reads sprites[type][lane];
     * rows 3 and 4 hold one entry, so only lane 0 works for them.
     */
    private static final int[][] spriteIds = {
        {65615, 65613, 65617},
        {65625, 65626, 65624},
        {65805, 65809, 65804},
        {65685},
        {-1},
        {65787, 65786, 65783},
    };

    /**
     * Filled once by the first constructor and shared by all towers.
     */
    public static SpritePlayer[][] sprites;

    /**
     * Row in typeStats and sprites; -1 until select() runs, so paint(), getWidth() and isCorner()
     * need a prior select().
     */
    private int type;

    private int lane;

    private int posX;
    private int posY;
    private int offsetX;
    private int offsetY;

    /**
     * Held in 1/256 units when set through setAngleFixed(); paint() compares it against multiples
     * of 182 and passes it to NumberPrinter's sine and cosine lookups.
     */
    private int angle;
    private int angleTarget;

    private int range;

    /**
     * Reset to zero by setState() and select(); update() adds dt to it and uses it as the
     * countdown to the next lane switch.
     */
    private int timer;
    private int state;
    public SpritePlayer sprite;
    private SpritePlayer overlay;
    public static SpritePlayer shadow;
    public static SpritePlayer badge;
    private SpritePlayer rangeSprite;

    public static void setUpdating(boolean value) {
        updating = value;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }


    private boolean active;

    private int idleTime;

    /**
     * Lane most recently chosen by any tower's lane switch.
     */
    public static int lastLane;

    // set when the tower is drawn above Display.getScreenHeight()
    public boolean flipped;

    /**
     * Screen position stored by paint() only while updating is true; contains() tests against it.
     */
    public int screenX;
    public int screenY;
    /**
     * Static, so one call to setUpdating() affects every tower.
     */
    public static boolean updating;

    private int mode;

    public int iconType;

    public int extra;

    static int lastIndex = -1;

    Tower() {
        // The first tower built loads the shared sprite table, shadow and badge; later
        // constructors skip this.
        if (sprites == null) {
            sprites = new SpritePlayer[spriteIds.length][];
            for (int i = 0; i < spriteIds.length; i++) {
                sprites[i] = new SpritePlayer[spriteIds[i].length];
                for (int j = 0; j < spriteIds[i].length; j++) {
                    sprites[i][j] = ImageCache.getResource(spriteIds[i][j]);
                }
            }
        }
        if (shadow == null) {
            shadow = ImageCache.getResource(65798);
        }
        if (badge == null) {
            badge = ImageCache.getResource(65842);
        }
        // Starts in state 0, in which paint() draws nothing and update() returns at once.
        setState(0);
        type = -1;
        rangeSprite = ImageCache.getResource(65589);
        rangeSprite.selectSequence(0, -1, false);
    }

    // tests whether the point lies inside the first frame of the sprite at the last screen position
    public boolean contains(int x, int y) {
        // Edges count as inside: with screenX 100, a frame x offset of -10 and width 20, any x
        // from 90 to 110 hits; the sprite must already be set by select().
        int left = screenX;
        int top = screenY;
        Frame frame = sprite.getFrame(0);
        int frameLeft = frame.getX() + left;
        if (x > frameLeft + frame.getWidth()) {
            return false;
        }
        if (x < frameLeft) {
            return false;
        }
        int frameTop = frame.getY() + top;
        if (y > frameTop + frame.getHeight()) {
            return false;
        }
        if (y < frameTop) {
            return false;
        }
        return true;
    }

    public void paint(Graphics g, int centerX, int centerY, int cameraX, int cameraY, Rope rope) {
        // paints the tower
        if ((getState() == 0) || getState() == 4) {
            return;
        }
        // Example: posX 512 units right of cameraX lands 15 * 512 >> 8 = 30 pixels right of
        // centerX; y is subtracted, so a larger posY moves up the screen.
        int screenX = centerX + (15 * (posX - cameraX) >> 8);
        int screenY = centerY - (15 * (posY - cameraY) >> 8);
        // These locals shadow the fields, and only this pre-rope position is stored, so contains()
        // does not see the rope adjustment made below.
        if (updating) {
            this.screenX = screenX;
            this.screenY = screenY;

            if (this.screenY < Display.getScreenHeight()) {
                flipped = true;
            } else {
                flipped = false;
            }
        }
        // Types whose block column is -1 show frame 3 while updating; otherwise those and block-2
        // types take a frame from the angle, and other types keep their current frame.
        if (updating && typeStats[type][1] == -1) {
            sprite.resetTo(3);
        } else if (typeStats[type][1] == -1 || typeStats[type][1] == 2) {
            // chooses the sprite frame from the angle
            int frameIndex = 3;
            // Only state 1 uses the angle. Example: 1500 exceeds 364 and 1274 but not 2184, giving
            // frame 1; -400 is above -1274 but at most -364, giving frame 4; values from -363 to
            // 364 keep frame 3.
            if (getState() == 1) {
                int rounded90DegreeStep = 182;
                if (angle > 2 * rounded90DegreeStep) {
                    if (angle >= 7 * rounded90DegreeStep) {
                        if (angle >= 12 * rounded90DegreeStep) {
                            frameIndex = 0;
                        } else {
                            frameIndex = 1;
                        }
                    } else {
                        frameIndex = 2;
                    }
                } else if (angle <= -7 * rounded90DegreeStep) {
                    if (angle <= -12 * rounded90DegreeStep) {
                        frameIndex = 6;
                    } else {
                        frameIndex = 5;
                    }
                } else if (angle <= -2 * rounded90DegreeStep) {
                    frameIndex = 4;
                }
            }
            sprite.resetTo(frameIndex);
            if (overlay != null) {
                overlay.resetTo(frameIndex);
            }
        }
        g.setColor(0, 255, 0);
        if ((getState() == 1) || (getState() == 6) || (getState() == 3)) {
            // calculate rope ending coordinates
            int endY = -rope.topSprite.getFrame(0).getY() * NumberPrinter.lookupCosine(angle) >> 10;
            int dstY = rope.getEndY() - (endY << 8) / 15;
            int dstX = (centerX + (15 * (rope.getEndX() - cameraX) >> 8)) + (-rope.topSprite.getFrame(0).getY() * NumberPrinter.lookupSine(angle) >> 10);
            dstY = centerY - (15 * (dstY - cameraY) >> 8);
            // Only the locals change, so sprite, shadow and badge draw at the rope end while the
            // stored fields keep the earlier point.
            screenX = dstX;
            screenY = dstY;
        }
        // The sprite is hidden while the phase is stopped or settling; shadow and badge below are
        // still drawn.
        if(GameScreen.phase != GameScreen.phaseStopped && GameScreen.phase != GameScreen.phaseSettling){
            sprite.paint(g, screenX, screenY);
        }

        if ((type == 2 || type == 0) && iconType == 1) {
            shadow.paintAt(screenX, screenY);
        }
        if (iconType == 2) {
            Tower.badge.paintAt(screenX, screenY);
        }

        // In drop mode 1 with a saved tower, states 3 and 6 get a 50 by 50 red square whose
        // top-left corner is the drawing point.
        if (GameScreen.dropMode == 1 && (state == 6 
            || state == 3) && GameScreen.towerSaved) {
            int height = 50;
            int width = height;
            g.setColor(255, 0, 0);
            g.fillRect(screenX, screenY, width, height);
        }
        if (isActive()) {
        }
    }

    public int update(int dt) {
        // State 0 neither advances the timer nor switches lanes.
        if (getState() == 0) {
            return -1;
        }
        timer += dt;

        if (getState() == 1 && (type == 0 || type == 1 || type == 5)) {
            // ComboCounter.lastKey is static, so the longer wait applies when the last switch by
            // any tower landed on this tower's lane.
            int delay = ComboCounter.lastKey == lane ? 750 : 300;
            if (timer > delay) {
                // Example: from lane 2 with a draw of 1, (2 + 1 + 1) % 3 = 1; with a draw of 0 it
                // gives lane 0.
                int nextLane = (lane + 1 + NumberPrinter.nextRandomBelow(2)) % 3;
                if (nextLane != lane) {
                    sprite = sprites[type][nextLane];
                }
                lane = nextLane;

                timer = 0;
                lastLane = lane;

                // An active combo turns the tower into type 3, whose sprite row has only lane 0.
                if (ComboCounter.isComboActive()) {
                    type = 3;
                    lane = 0;
                    sprite = sprites[type][0];
                }
                ComboCounter.lastKey = lane;
            }
        }

        idleTime += dt;
        // Clamps idleTime at zero when a negative dt or an int overflow drives it below.
        if (idleTime < 0) {
            idleTime = 0;
        }

        advanceTimer(dt);
        return -1;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getPosY() {
        return posY;
    }

    public int getPosX() {
        return posX;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getRange() {
        return range;
    }

    public void setAngleFixed(int angle) {
        // Shifts left by 8 so a whole value becomes the 1/256 units paint() compares against;
        // setAngle() stores its argument unchanged.
        this.angle = angle << 8;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngleTargetFixed(int angleTarget) {
        this.angleTarget = angleTarget << 8;
    }

    public int getAngleTarget() {
        return angleTarget;
    }

    /**
     * Every state change restarts the timer, so update()'s lane countdown begins again.
     */
    public void setState(int state) {
        this.state = state;
        this.timer = 0;
    }

    public int getState() {
        return state;
    }

    public int getLane() {
        return lane;
    }

    /**
     * type must be a valid row of sprites and lane a valid column in that row; the timer restarts.
     */
    public void select(int type, int lane) {
        this.lane = lane;
        sprite = sprites[type][this.lane];
        SpritePlayer.setFiltering(true);
        this.type = type;
        this.timer = 0;
    }

    public void setPathPosition(int pathLength, int typeID, int currentLevel, int currentIndex, int previousCornerIndex, int nextCornerIndex, boolean isMidStart) {
        // Block position: 0 for the first index, 1 for the last index when pathLength is 2, 2 for
        // a mid start, otherwise -1.
        int lengthHandleBlock = -1; //lookForBlockPosition
        if (currentIndex == 0) {
            lengthHandleBlock = 0;
        } else if (pathLength == 2 && currentIndex == currentLevel - 1) {
            lengthHandleBlock = 1;
        } else if (isMidStart) {
            lengthHandleBlock = 2;
        }

        int index = -1;

        // A wildcard row (-1) is remembered but the scan goes on, while an exact match stops it,
        // so an exact row wins. Example: typeID 0 with block 0 matches row 0 first, then stops at
        // row 5; with block -1 only row 0 matches.
        for (int i = 0; i < Tower.typeStats.length; i++) {
            if (typeStats[i][0] == typeID && (typeStats[i][1] == -1 || typeStats[i][1] == lengthHandleBlock)) {

                index = i;
                if (typeStats[i][1] != -1) {
                    break;
                }                
            }
        }
        int lane = 0;
        // Only row 0 takes a random lane from nextRandomBelow(3); every other row uses lane 0.
        if (index == 0) {
            lane = NumberPrinter.nextRandomBelow(3);
        } else if (index == -1) {
            DebugLog.log("*-****************************");
            DebugLog.log("VITTU SAATANA !!!!");
            DebugLog.log("towerType " + typeID);
            DebugLog.log("lookForBlockPosition " + lengthHandleBlock);
            DebugLog.log("gameMode " + pathLength);
        }
        select(index, lane);
    }

    public int getType() {
        return type;
    }

    public boolean isCorner() {
        // True for block columns 1 and 3 of the current type's row.
        int lengthHandleBlock = typeStats[getType()][1];
        return lengthHandleBlock == 1
        || lengthHandleBlock == 3;
    }

    public int getWidth() {
        // Column 2 of the current type's typeStats row.
        return typeStats[getType()][2];
    }

    private void advanceTimer(int dt) {
    }

    public void setHighlighted(boolean highlighted) {
    }

    public boolean isActive() {
        return active;
    }
}
