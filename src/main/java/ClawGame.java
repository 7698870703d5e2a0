/*
 * Runs the level selection screen as a small state machine with three states: 0 slides the five
 * anchors in from the left, 1 lets the player pick one, and 2 plays the chosen target's animation
 * and then shows the level description. enterState must run for phases 0, 1 and 2 before update or
 * paint, because those steps create the title, sprites, random level types and texts they read.
 * Key and pointer handlers only record input or request a state in newstate. update applies that
 * request on its next call, and its return value (1, 2 or 3) tells the caller to leave the screen.
 */
import javax.microedition.lcdui.Graphics;

// Level selection screen
public final class ClawGame
{
    public ClawGame()
    {

    }

    /**
     * showTimerFg of -1 means no exit request is pending, and keyState holds no direction bits.
     */
    private final void clearInput()
    {
        showTimerFg = -1;
        keyState = 0;
    }

    /**
     * Phase 0 builds the title, phase 1 loads sprites and rolls a level type for each of the five
     * slots, and phase 2 reads the prompt strings. Each phase builds only its own part, so all
     * three must run.
     */
    public final void enterState(int i)
    {
    	if (i == 0)
        {
            backPressed = false;
            doneShowingTip = false;
            gsmsize = 0;
            selText  = GameScreen.readLevelString(184);
            selTitl = new TextLine2(selText,  GameScreen.getScreenWidth() >> 1, 6, 1, GameScreen.getScreenWidth() );
        } else
        if(i == 1)
        {
        	selBG = new Sprite(ImageLoader.loadImage(0x5004e, false));
            rope = new Sprite(ImageLoader.loadImage(0x40083, false));
            levelBG = new Sprite(ImageLoader.loadImage(0x40081, false));
            anchorSpr = new Sprite[5];
            anchorSpr[0] = new Sprite(ImageLoader.loadImage(0x4008f, false));
            anchorSpr[1] = new Sprite(ImageLoader.loadImage(0x4008c, false));
            anchorSpr[2] = new Sprite(ImageLoader.loadImage(0x40082, false));
            anchorSpr[3] = new Sprite(ImageLoader.loadImage(0x40084, false));
            anchorSpr[4] = new Sprite(ImageLoader.loadImage(0x4008b, false));
            targets = new Sprite[5];
            targets[0] = new Sprite(ImageLoader.loadImage(0x40090, false));
            targets[1] = new Sprite(ImageLoader.loadImage(0x4008d, false));
            targets[2] = new Sprite(ImageLoader.loadImage(0x4008a, false));
            targets[3] = new Sprite(ImageLoader.loadImage(0x40089, false));
            targets[4] = new Sprite(ImageLoader.loadImage(0x4008e, false));
            ropeX = new int[5];
            ropeY = new int[5];
            // Anchor positions come from the first five frame boxes of the rope sprite, relative
            // to the rope's own origin.
            for(int i2 = 0; i2 < 5; i2++)
            {
                ArrowSprite arrowsprite2 = rope.getFrameBox(i2);
                ropeX[i2] = arrowsprite2.x;
                ropeY[i2] = arrowsprite2.y;
            }

            // Every anchor uses anchor 0's first frame size as its hit box in handlePointer.
            ropeH = anchorSpr[0].getFrameHeight(0);
            ropeW = anchorSpr[0].getFrameWidth(0);
            levelTypes = new int[5];
            // The three totals are the upper bounds passed to MathUtil.nextInt for the weighted
            // rolls below.
            int j2 = 0;
            for(int i3 = 0; i3 < bodySlotWeights.length; i3++)
                j2 += bodySlotWeights[i3];

            int k2 = 0;
            for(int l2 = 0; l2 < anchorSlotWeights.length; l2++)
                k2 += anchorSlotWeights[l2];

            int i4 = 0;
            for(int j3 = 0; j3 < anchorOffsetWeights.length; j3++)
                i4 += anchorOffsetWeights[j3];

            // Index k is chosen once the running sum of weights[0..k] plus weights[k+1] passes the
            // roll, so a slot's chance follows the next entry's weight. For example, roll 150 on
            // bodySlotWeights gives 0+100 > 150 false, then 100+100 > 150 true, so index 1.
            for(int k3 = 0; k3 < 5; k3++)
            {
                int i1 = 0;
                if(Difficulty.getLevel() == 1)
                {
                    int roll = MathUtil.nextInt(j2);
                    int l2 = 0;
                    int i5 = 0;
                    do
                    {
                        if(l2 >= bodySlotWeights.length - 1)
                            break;
                        i5 += bodySlotWeights[l2];
                        if(i5 + bodySlotWeights[l2 + 1] > roll)
                            break;
                        l2++;
                    } while(true);
                    i1 = l2;
                } else
                if(Difficulty.getLevel() == 2)
                {
                    int roll = MathUtil.nextInt(k2);
                    int slot = 0;
                    int j5 = 0;
                    do
                    {
                        if(slot >= anchorSlotWeights.length - 1)
                            break;
                        j5 += anchorSlotWeights[slot];
                        if(j5 + anchorSlotWeights[slot + 1] > roll)
                            break;
                        slot++;
                    } while(true);
                    // Difficulty 2 types are numbered from 20 and the remaining difficulties from
                    // 32, one range per difficulty, matching the wrap ranges in handleKey.
                    i1 = slot + 20;
                } else
                {
                    int roll = MathUtil.nextInt(i4);
                    int j4 = 0;
                    int k5 = 0;
                    do
                    {
                        if(j4 >= anchorOffsetWeights.length - 1)
                            break;
                        k5 += anchorOffsetWeights[j4];
                        if(k5 + anchorOffsetWeights[j4 + 1] > roll)
                            break;
                        j4++;
                    } while(true);
                    i1 = j4 + 32;
                }
                levelTypes[k3] = i1;
            }

        } else
        if(i == 2)
        {
            subtext = GameScreen.readLevelString(183);
            subsubtext = GameScreen.readLevelString(182);
        }
    }

    /**
     * Releases and nulls every sprite so that a second call does nothing more. The anchor and
     * target arrays are released together because enterState(1) creates both.
     */
    public final void release()
    {
        if(rope != null)
            rope.release();
        rope = null;
        if(levelBG != null)
            levelBG.release();
        levelBG = null;
        if(selBG != null)
            selBG.release();
        selBG = null;
        if(anchorSpr != null)
        {
            for(int i = 0; i < 5; i++)
            {
                anchorSpr[i].release();
                targets[i].release();
            }

            anchorSpr = null;
            targets = null;
        }
        subtext = null;
        subsubtext = null;
    }

    /**
     * Returns 0 to stay on the screen. It returns 1, 3 or 2 when handleKey recorded pause value 9,
     * 13 or 0, and 2 when the description is closed after a back press.
     */
    public final int update(int i)
    {
        // _timer loops through 0 to 700 and drives blinking, since text is drawn only while it is
        // under 500.
        _timer += i;
        if(_timer > 700)
            _timer = 0;
        // newstate starts at 0, so the first update after construction runs the slide-in setup. A
        // state change uses up the whole call and returns 0 without advancing animations.
        if(newstate != -1)
        {
            switch(newstate)
            {
            default:
                break;

            case 0: // '\0'
                anchorInY = 0;
                screenOffY = 0;
                // This span is the divisor in paint's slide interpolation and the end point that
                // ends state 0.
                anchorOutY = 700;
                break;

            case 1: // '\001'
                selectedLevel = -1;
                break;

            case 2: // '\002'
                ArrowSprite arrowsprite = rope.getFrames().getFrame(0).getBox(5);
                int i1 = GameScreen.getScreenHeight() >> 1;
                targets[selectedLevel].setFrame(0);
                // seconds is loaded with the target's frame count and then counts down by elapsed
                // time, so the description waits for that countdown.
                seconds = targets[selectedLevel].getFrameCount();
                levelType = levelTypes[selectedLevel];
                String s = GameScreen.readLevelString(levelTexts[levelType]);
                lines = MenuList.wrapText(s, GameScreen2.fontSmall, arrowsprite.width);
                int l = GameScreen2.fontSmall.lineHeight();
                int j1 = arrowsprite.x + (arrowsprite.width >> 1);
                // Centres the wrapped lines vertically on rope box 5. For example, with box centre
                // 200, line height 10 and 3 lines, the start is 200 - 15 + 5 = 190, giving 190,
                // 200 and 210.
                int k1 = (i1 + arrowsprite.y + (arrowsprite.height >> 1)) - ((l * lines.length) >> 1) + (l >> 1);
                linesX = new int[lines.length];
                linesY = new int[lines.length];
                for(int l1 = 0; l1 < lines.length; l1++)
                {
                    linesX[l1] = j1;
                    linesY[l1] = k1 + l * l1;
                }

                break;
            }
            state = newstate;
            newstate = -1;
            clearInput();
            GameScreen.clearSelection();
            return 0;
        }
        if(updateInputs)
        {
            GameScreen.clearSelection();
            updateInputs = false;
        }
        if(showTimerFg != -1)
        {
            int j = showTimerFg;
            clearInput();
            if(j == 9)
                return 1;
            if(j == 13)
                return 3;
            if(j == 0)
                return 2;
        }
        // Animations advance at most once per 16 time units, and a single step is capped at 333 so
        // a long stall does not skip through whole animations.
        timeSinceLastRedraw += i;
        if(timeSinceLastRedraw < 16)
            return 0;
        i = timeSinceLastRedraw;
        if(i > 333)
            i = 333;
        timeSinceLastRedraw = 0;
        levelBG.advance(i);
        BitmapFont.advanceTick(i);
        // The selection background animates only in state 1 and freezes once back is pressed.
        if(!backPressed && state == 1)
            selBG.advance(i);
        switch(state)
        {
        case 2: // '\002'
            if(seconds > 0)
            {
            	targets[selectedLevel].advance(i);
                seconds -= i;
                if(seconds <= 0)
                    targets[selectedLevel].setFrame(targets[selectedLevel].getFrameCount());
            }
            // The screen exits only after both the animation finishes and back is pressed. Either
            // order works.
            if(seconds <= 0 && backPressed) {
                return 2;
        	}
            break;

        case 0: // '\0'
            // The slide advances by elapsed time and clamps to anchorOutY, so the equality check
            // is reliable.
            anchorInY = Math.min(anchorInY + i, anchorOutY);
            if(anchorInY == anchorOutY)
                newstate = 1;
            break;
        }
        return 0;
    }

    /**
     * Positions sprites for the frame relative to half the screen height and draws the dialog
     * frame, title and state-specific text.
     */
    public final void paint(Graphics g)
    {
        int i = GameScreen.getScreenWidth();
        int j = GameScreen.getScreenHeight();
        int k = j >> 1;
        rope.setPosition(0, k);
        MenuList.drawDialogFrame(g, 0, 0, i, j);
        levelBG.setPosition(0, k);
        for(int l = 0; l < 5; l++)
            if(anchorInY == anchorOutY)
            {
                // Once the slide ends, the selected anchor keeps its last position instead of
                // being reset to its rope slot.
                if(selectedLevel != l)
                    anchorSpr[l].setPosition(ropeX[l], k + ropeY[l]);
            } else
            {
                // Linear interpolation from x 0 and y screenOffY toward the slot position. For
                // example, at half progress (350 of 700), ropeX 80 gives x 40.
                int i1 = 0 + ropeX[l] * anchorInY / anchorOutY;
                int k1 = screenOffY + ((ropeY[l] - screenOffY) * anchorInY) / anchorOutY;
                anchorSpr[l].setPosition(i1, k + k1);
            }

        selTitl.paint(g);
        switch(state)
        {
        case 0: // '\0'
        default:
            break;

        case 1: // '\001'
        	int w = GameScreen2.fontSmall.stringWidth(subsubtext);
            // Text wider than the screen minus a 24 margin is drawn every frame so its scrolling
            // stays continuous. Shorter text blinks with _timer.
            if(_timer < 500 || w > i - 24) {
            	GameScreen2.fontSmall.drawScrollingString(g, subsubtext, i >> 1, j - 30, 17, i - 24);
            }
            break;

        case 2: // '\002'
            if(seconds > 0)
            {
                targets[selectedLevel].setPosition(0, k);
            } else
            {
            	
                targets[selectedLevel].setPosition(0, k);
                for(int j1 = 0; j1 < lines.length; j1++)
                    GameScreen2.fontSmall.drawString(g, lines[j1], linesX[j1], linesY[j1], 65);

                if(_timer < 500)
                    GameScreen2.fontSmall.drawString(g, subtext, i >> 1, j - 30, 17);
            }
            break;
        }
    }

    /**
     * j is the event kind. 0 sets the key's direction bit, 1 clears it, and 3 stores i as the exit
     * value update reads. Digit keys '4', '6', '2', '8' and '5' map to bits 1, 2, 4, 8 and 16.
     */
    public final void handleKey(int i, int j)
    {
        if(j == 0 || j == 1)
        {
            int k = GameScreen.translateKey(i);
            int i1 = 0;
            switch(k)
            {
            case 52: // '4'
                i1 = 1;
                break;

            case 54: // '6'
                i1 = 2;
                break;

            case 56: // '8'
                i1 = 8;
                break;

            case 50: // '2'
                i1 = 4;
                break;

            case 53: // '5'
                i1 = 16;
                break;
			default: break;
            }
            // Releasing '8' or '2' cycles the highlighted slot in gsmsize through 0 to 4 with
            // wraparound. For example, releasing '2' at 0 sets it to 5, then decrements it to 4.
            if(j == 1 && k == 56)
            {
                if(gsmsize < 5)
                    gsmsize++;
                if(gsmsize >= 5)
                    gsmsize = 0;
            } else
            if(j == 1 && k == 50)
            {
                if(gsmsize >= 5)
                    gsmsize--;
                if(gsmsize <= 0)
                    gsmsize = 5;
                gsmsize--;
            }
            // When cheatEnabled is set, '4' and '6' step levelType within its difficulty's range
            // with wraparound and re-wrap the description exactly as update's state 2 does.
            if(GameScreen2.cheatEnabled && j == 0)
            {
                boolean flag = false;
                switch(k)
                {
                case 52: // '4'
                    flag = true;
                    levelType--;
                    break;

                case 54: // '6'
                    levelType++;
                    flag = true;
                    break;
                }
                if(flag)
                {
                    if(Difficulty.getLevel() == 1)
                    {
                        if(levelType > 18)
                            levelType = 0;
                        if(levelType < 0)
                            levelType = 18;
                    } else
                    if(Difficulty.getLevel() == 2)
                    {
                        if(levelType > 31)
                            levelType = 20;
                        if(levelType < 20)
                            levelType = 31;
                    } else
                    if(Difficulty.getLevel() == 3)
                    {
                        if(levelType > 35)
                            levelType = 32;
                        if(levelType < 32)
                            levelType = 35;
                    } else
                    {
                        levelType = 0;
                    }
                    ArrowSprite arrowsprite = rope.getFrames().getFrame(0).getBox(5);
                    int l = GameScreen.getScreenHeight() >> 1;
                    String s = GameScreen.readLevelString(levelTexts[levelType]);
                    lines = MenuList.wrapText(s, GameScreen2.fontSmall, arrowsprite.width);
                    int i2 = GameScreen2.fontSmall.lineHeight();
                    int j1 = arrowsprite.x + (arrowsprite.width >> 1);
                    int k1 = (l + arrowsprite.y + (arrowsprite.height >> 1)) - ((i2 * lines.length) >> 1) + (i2 >> 1);
                    linesX = new int[lines.length];
                    linesY = new int[lines.length];
                    for(int l1 = 0; l1 < lines.length; l1++)
                    {
                        linesX[l1] = j1;
                        linesY[l1] = k1 + i2 * l1;
                    }

                }
            }
            if(j == 0)
                keyState |= i1;
            else
                keyState &= ~i1;
        } else
        if(j == 3)
            showTimerFg = i;
        int k = GameScreen.translateKey(i);
        // && binds tighter than ||, so this means key value 0 or a press of '5'. It selects
        // gsmsize only in state 1. A later press flips doneShowingTip back and marks back in state
        // 2.
        if(i == 0 && !doneShowingTip || j == 0 && k == 53 && !doneShowingTip)
        {
            if(state == 1)
            {
                doneShowingTip = true;
                selectedLevel = gsmsize;
                backPressed = false;
                newstate = 2;
            }
        } else
        if(i == 0 && doneShowingTip || j == 0 && k == 53 && doneShowingTip)
        {
            doneShowingTip = false;
            if(state == 2)
                backPressed = true;
        }
    }

    /**
     * (i, j) is the pointer position. k of 1 is the only kind acted on. In state 1 it selects the
     * anchor whose box contains the point, and in state 2 it marks back.
     */
    public final void handlePointer(int i, int j, int k)
    {
        if(GameScreen2.cheatEnabled && state == 2 && k == 1)
        {
            boolean flag = false;
            int l = GameScreen.getScreenHeight() >> 1;
            ArrowSprite arrowsprite = rope.getFrames().getFrame(0).getBox(5);
            // The hit box is rope frame 0's box 5, shifted down by half the screen height, where
            // the description is drawn.
            boolean flag1 = arrowsprite.x < i && arrowsprite.x + arrowsprite.width > i && l + arrowsprite.y < j && l + arrowsprite.y + arrowsprite.height > j;
            if(flag1)
            {
                levelType++;
                flag = true;
            }
            if(flag)
            {
                if(Difficulty.getLevel() == 1)
                {
                    if(levelType > 18)
                        levelType = 0;
                    if(levelType < 0)
                        levelType = 18;
                } else
                if(Difficulty.getLevel() == 2)
                {
                    if(levelType > 31)
                        levelType = 20;
                    if(levelType < 20)
                        levelType = 31;
                } else
                if(Difficulty.getLevel() == 3)
                {
                    if(levelType > 35)
                        levelType = 32;
                    if(levelType < 32)
                        levelType = 35;
                } else
                {
                    levelType = 0;
                }
                ArrowSprite arrowsprite2 = rope.getFrames().getFrame(0).getBox(5);
                int l1 = GameScreen.getScreenHeight() >> 1;
                String s = GameScreen.readLevelString(levelTexts[levelType]);
                lines = MenuList.wrapText(s, GameScreen2.fontSmall, arrowsprite2.width);
                int i2 = GameScreen2.fontSmall.lineHeight();
                int j2 = arrowsprite2.x + (arrowsprite2.width >> 1);
                int k2 = (l1 + arrowsprite2.y + (arrowsprite2.height >> 1)) - ((i2 * lines.length) >> 1) + (i2 >> 1);
                linesX = new int[lines.length];
                linesY = new int[lines.length];
                for(int l2 = 0; l2 < lines.length; l2++)
                {
                    linesX[l2] = j2;
                    linesY[l2] = k2 + i2 * l2;
                }

                // A cheat tap only changes the description and does not also count as a back
                // press.
                return;
            }
        }
        if(k == 1)
            if(state == 1)
            {
                int i1 = j;
                int j1 = i;
                int i3 = -1;
                int l = GameScreen.getScreenHeight() >> 1;
                for(int k3 = 0; k3 < 5; k3++)
                {
                    // Bounds are strict, so a point on an anchor's edge misses. The first matching
                    // slot wins.
                    boolean flag3 = ropeX[k3] < j1 && ropeX[k3] + ropeW > j1 && l + ropeY[k3] < i1 && l + ropeY[k3] + ropeH > i1;
                    if(!flag3)
                        continue;
                    i3 = k3;
                    break;
                }

                if(i3 != -1)
                {
                    selectedLevel = i3;
                    doneShowingTip = true;
                    newstate = 2;
                }
            } else
            if(state == 2)
                backPressed = true;
    }

    /**
     * Sets the slide span to 1000, but update's state 0 setup replaces it with 700 before the
     * slide runs.
     */
    public final void reset()
    {
        updateInputs = true;
        levelType = 0;
        state = 0;
        anchorInY = 0;
        screenOffY = 0;
        anchorOutY = 1000;
    }

    private int keyState;
    private int showTimerFg = -1;
    private int state;
    private int newstate;
    private int timeSinceLastRedraw;
    private boolean updateInputs;
    private TextLine2 selTitl;
    private int selectedLevel;
    private boolean backPressed;
    private boolean doneShowingTip;
    private int seconds;
    private Sprite rope;
    private Sprite[] anchorSpr;
    private Sprite levelBG;
    private Sprite[] targets;
    private Sprite selBG;
    private int[] levelTypes;
    private int[] ropeX;
    private int[] ropeY;
    private int ropeW;
    private int ropeH;
    private int screenOffY = 100;
    private int anchorInY;
    private int anchorOutY = 700;
    /**
     * Maps each levelType to the string id of its description. Indexes without a level entry, such
     * as 0, 19 and 29, reuse 181.
     */
    private int[] levelTexts = {
        181, 145, 146, 147, 148, 149, 150, 151, 152, 153,
        154, 155, 156, 157, 158, 159, 160, 161, 162, 181,
        165, 166, 167, 168, 169, 170, 171, 172, 173, 181,
        175, 176, 159, 160, 189, 188, 187, 181
    };
    private String lines[] = null;
    private int linesX[] = null;
    private int linesY[] = null;
    private String subsubtext = null;
    private String subtext = null;
    private String selText = null;
    public static int levelType = 0;
    private int _timer;
    private int gsmsize = 0;
    /**
     * Each array holds roll weights for one difficulty. Its length sets how many level types that
     * difficulty can produce.
     */
    private int[] bodySlotWeights = {0, 100, 100, 10, 10, 100, 10, 10, 100, 100, 100, 100, 10, 10, 100, 10, 100, 10, 10, 10};
    private int[] anchorSlotWeights = {0, 100, 100, 10, 10, 100, 10, 10, 100, 100, 100, 100, 10};
    private int[] anchorOffsetWeights = {0, 100, 100, 100, 100, 100};

}
