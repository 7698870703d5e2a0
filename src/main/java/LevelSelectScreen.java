/*
 * Runs a level-select screen in three states: an interlude where five level tiles slide into
 * place, a lobby where a cursor picks a tile, and a briefing that plays the picked tile's
 * animation and shows its wrapped description. setup is called for screens 0, 1 and 2 to build the
 * title, load sprites and roll five weighted random level ids, then load the button labels. onKey
 * records input and requests states through nextState, which update applies on its next tick
 * before turning a queued key into a CMD code and animating with a clamped time step. paint places
 * sprites and text for the current state, and the shared static levelNum holds the chosen level
 * id.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen
{
    // constants
    // state
    private static final byte STATE_INTERLUDE = 0;
    /**
     * States change only through nextState in update; nextState is an int field that starts at 0,
     * which is STATE_INTERLUDE, so the first update runs the interlude setup.
     */
    private static final byte STATE_LOBBY = 1;
    private static final byte STATE_BRIEFING = 2;
    // return codes
    public static final int CMD_NONE = 0;
    /**
     * Codes returned by update to the caller; CMD_NONE means keep running.
     */
    public static final int CMD_LEFT = 1;
    public static final int CMD_OKYES = 2;
    public static final int CMD_RIGHT = 3;
    // key mask bits
    private static final int KEYMOD_LEFT = 0x1;
    private static final int KEYMOD_RIGHT = 0x2;
    private static final int KEYMOD_UP = 0x4;
    private static final int KEYMOD_DOWN = 0x8;
    private static final int KEYMOD_FIRE = 0x10;

    // data for keyboard input
    private int pendingKey = -1;
    /**
     * Bits are set on a press and cleared on a release of keys 2, 4, 5, 6 and 8; clearKeys zeroes
     * it on every state change.
     */
    private int keyMask;

    // member vars
    private int state;
    /**
     * -1 means no transition pending; any other value is applied and reset at the start of the
     * next update.
     */
    private int nextState;
    private int elapsed;
    private TitleBar titleBar;
    private String btnSelect = null;
    private String btnStart = null;
    private String title = null;
    /**
     * -1 in the lobby so paint skips no tile; in the briefing it indexes the picked tile in
     * selectedLevels and levelIds.
     */
    private int selectedIndex;
    /**
     * Kept in 0..4 by the wrap logic in onKey.
     */
    private int cursorIndex = 0;
    /**
     * Set by a second fire press during the briefing; once the tile animation ends, update then
     * returns CMD_OKYES.
     */
    private boolean leavingEnabled;
    /**
     * Toggles on each fire press, so the first press picks a tile and the second confirms it.
     */
    private boolean selectEnabled;
    /**
     * Milliseconds left of the picked tile's animation, counted down in update.
     */
    private int selectDuration;
    private Sprite spriteLevels;
    private Sprite[] levelSprites;
    private Sprite spriteBackground;
    private Sprite[] selectedLevels;
    private Sprite spriteSelect;
    private int[] levelIds;
    private int[] xpos;
    private int[] ypos;
    /**
     * Tiles interpolate from (0, scrollY_top) to their frame position as scrollY goes from 0 to
     * scrollY_bottom.
     */
    private int scrollY_top = 100;
    private int scrollY;
    private int scrollY_bottom = 700;
    /**
     * Runs from 0 up past 700 and wraps; labels show while it is below 500, about five sevenths of
     * each cycle.
     */
    private int blinkTime;
    /**
     * Public and static, so it carries the chosen level id out of this screen; it also indexes
     * wellList.
     */
    public static int levelNum = 0;

    // text ids of the level descriptions
    private int[] wellList =
    {
        181, 145, 146, 147, 148, 149, 150, 151, 152, 153,
        154, 155, 156, 157, 158, 159, 160, 161, 162, 181,
        165, 166, 167, 168, 169, 170, 171, 172, 173, 181,
        175, 176, 159, 160, 189, 188, 187, 181
    };

    // level weights for random selection in mode 1
    private int levels_d[] =
    {
        0,
        100, 100, 10, 10, 100, 10, 10, 100, 100, 100,
        100, 10, 10, 100, 10, 100, 10, 10, 10
    }; // 20

    // mode 2
    private int[] levels_rand2 =
    {
        0,
        100, 100, 10, 10, 100, 10, 10, 100, 100, 100,
        100, 10
    }; // 13

    // other modes
    private int[] levels_rand3 = { 0, 100, 100, 100, 100, 100 }; // 6

    /**
     * Stage 1 draws each of five ids from a weight table chosen by Game.getMode(): levels_d sums
     * to 1000, levels_rand2 to 750, levels_rand3 to 500, and wellList holds description text ids
     * for level ids 0 to 37.
     */
    public final void setup( int screen )
    {
        if( screen == 0 )
        {
            leavingEnabled = false;
            selectEnabled = false;
            cursorIndex = 0;

            title = Screen.getString( 184 );
            titleBar = new TitleBar( title, Screen.getWidth() >> 1, 6, 1, Screen.getWidth() );
        }
        else if( screen == 1 )
        {
            // Screen 1 must run before update or paint, since both dereference these sprites and
            // the position arrays.
            spriteSelect = new Sprite( ImageLoader.loadImage( 262252, false ) );
            spriteLevels = new Sprite( ImageLoader.loadImage( 262149, false ) );
            spriteBackground = new Sprite( ImageLoader.loadImage( 262147, false ) );

            // levels
            levelSprites = new Sprite[ 5 ];
            levelSprites[ 0 ] = new Sprite( ImageLoader.loadImage( 262161, false ) );
            levelSprites[ 1 ] = new Sprite( ImageLoader.loadImage( 262158, false ) );
            levelSprites[ 2 ] = new Sprite( ImageLoader.loadImage( 262148, false ) );
            levelSprites[ 3 ] = new Sprite( ImageLoader.loadImage( 262150, false ) );
            levelSprites[ 4 ] = new Sprite( ImageLoader.loadImage( 262157, false ) );

            selectedLevels = new Sprite[ 5 ];
            selectedLevels[ 0 ] = new Sprite( ImageLoader.loadImage( 262162, false ) );
            selectedLevels[ 1 ] = new Sprite( ImageLoader.loadImage( 262159, false ) );
            selectedLevels[ 2 ] = new Sprite( ImageLoader.loadImage( 262156, false ) );
            selectedLevels[ 3 ] = new Sprite( ImageLoader.loadImage( 262155, false ) );
            selectedLevels[ 4 ] = new Sprite( ImageLoader.loadImage( 262160, false ) );

            xpos = new int[ 5 ];
            ypos = new int[ 5 ];
            // Frame rects 0 to 4 of spriteLevels give each tile's final position; paint adds the
            // screen's half height to y.
            for( int i = 0; i < 5; i++ )
            {
                Cursor cursor = spriteLevels.getFrameRect( i );
                xpos[ i ] = cursor.x;
                ypos[ i ] = cursor.y;
            }

            levelIds = new int[ 5 ];
            // The totals bound each roll passed to MathUtil.levelFor.
            int sum1 = 0;
            for( int i = 0; i < levels_d.length; i++ )
            {
                sum1 += levels_d[ i ];
            }
            int sum2 = 0;
            for( int i = 0; i < levels_rand2.length; i++ )
            {
                sum2 += levels_rand2[ i ];
            }
            int sum3 = 0;
            for( int i = 0; i < levels_rand3.length; i++ )
            {
                sum3 += levels_rand3[ i ];
            }

            for( int i = 0; i < 5; i++ )
            {
                int selectedLevel = 0;
                if( Game.getMode() == 1 )
                {
                    // A roll below 100 stops at pos 0 because the check already adds levels_d[1];
                    // a roll of 150 passes pos 0 (0 + 100 is not above 150), then stops at pos 1
                    // since 100 + 100 is above 150.
                    int roll = MathUtil.levelFor( sum1 );
                    int sum = 0;
                    int pos = 0;
                    // Stops at the first pos whose running sum plus the next weight is past the
                    // roll.
                    while( pos < levels_d.length - 1 )
                    {
                        sum += levels_d[ pos ];
                        if( sum + levels_d[ pos + 1 ] > roll )
                            break;
                        pos++;
                    }
                    selectedLevel = pos;
                }
                else if( Game.getMode() == 2 )
                {
                    // For example a roll of 205 passes pos 0 and 1, then stops at pos 2 because
                    // 200 + 10 is above 205, giving id 22.
                    int roll = MathUtil.levelFor( sum2 );
                    int sum = 0;
                    int pos = 0;
                    while( pos < levels_rand2.length - 1 )
                    {
                        sum += levels_rand2[ pos ];
                        if( sum + levels_rand2[ pos + 1 ] > roll )
                            break;
                        pos++;
                    }
                    // Mode 2 levels start at id 20, so pos 0..11 maps to ids 20..31.
                    selectedLevel = 20 + pos;
                }
                else
                {
                    // After the leading 0, every weight here is 100, so each 100-wide band of the
                    // roll moves the result up one id from 32.
                    int roll = MathUtil.levelFor( sum3 );
                    int sum = 0;
                    int pos = 0;
                    while( pos < levels_rand3.length - 1 )
                    {
                        sum += levels_rand3[ pos ];
                        if( sum + levels_rand3[ pos + 1 ] > roll )
                            break;
                        pos++;
                    }
                    // Other modes start at id 32, so pos 0..4 maps to ids 32..36.
                    selectedLevel = 32 + pos;
                }

                // store selection
                levelIds[ i ] = selectedLevel;
            }
        }
        else if( screen == 2 )
        {
            // Screen 2 labels are read by paint in the lobby and briefing, so it must run before
            // those states are painted.
            btnStart = Screen.getString( 206 );
            btnSelect = Screen.getString( 182 );
        }
    }

    public final void release( )
    {
        if( spriteLevels != null )
            spriteLevels.release();
        spriteLevels = null;

        if( spriteBackground != null )
            spriteBackground.release();
        spriteBackground = null;

        if( spriteSelect != null )
            spriteSelect.release();
        spriteSelect = null;

        // Both arrays are built together in setup(1), so a non-null levelSprites means
        // selectedLevels holds five sprites too.
        if( levelSprites != null )
        {
            for( int i = 0; i < 5; i++ )
            {
                levelSprites[ i ].release();
                selectedLevels[ i ].release();
            }
            levelSprites = null;
            selectedLevels = null;
        }

        btnStart = null;
        btnSelect = null;
    }

    public final int update( int time_ms )
    {
        // blink timer
        blinkTime += time_ms;
        if( blinkTime > 700 )
        {
            blinkTime = 0;
        }

        // A pending transition takes the whole tick: it sets up the new state, clears queued
        // input, repaints and returns CMD_NONE without animating.
        if( nextState != -1 )
        {
            switch( nextState )
            {
                case STATE_INTERLUDE:
                {
                    // Restarts the slide with a 700 ms span.
                    scrollY_top = 0;
                    scrollY = 0;
                    scrollY_bottom = 700;
                }
                break;

                case STATE_LOBBY:
                {
                    // -1 keeps paint from skipping any tile while the player chooses.
                    selectedIndex = -1; // current selection
                }
                break;

                case STATE_BRIEFING:
                {
                    // Frame rect 5 of the board's first sequence is the text box; the description
                    // wraps to its width and centres in it.
                    Cursor cursor = spriteLevels.getSequences().getSequence( 0 ).getFrameRect( 5 );
                    int ycenter = Screen.getHeight() >> 1;

                    selectedLevels[ selectedIndex ].setPhase( 0 );
                    // The phase length becomes the countdown that update and paint use to know
                    // when the animation has finished.
                    selectDuration = selectedLevels[ selectedIndex ].getPhaseLength();

                    levelNum = levelIds[ selectedIndex ];
                    String s = Screen.getString( wellList[ levelNum ] );
                    int textwidth = cursor.width;
                    slist = Painter.wrap( s, Fonts.font_big, textwidth );
                    int lineheight = Fonts.font_big.getHeight();
                    int xcenter = cursor.x + ( cursor.width >> 1 );
                    // Centres the text block vertically in the box; with ycenter 160, box y 40 and
                    // height 100, a line height of 20 and 3 lines, textposy is 160 + 40 + 50 - 30
                    // + 10 = 230, so baselines fall at 230, 250 and 270.
                    int textposy = ycenter + cursor.y + ( cursor.height >> 1 ) - ( ( lineheight * slist.length ) >> 1 ) + ( lineheight >> 1 );
                    xpos2 = new int[ slist.length ];
                    ypos2 = new int[ slist.length ];
                    for( int i = 0; i < slist.length; i++ )
                    {
                        xpos2[ i ] = xcenter;
                        ypos2[ i ] = textposy + lineheight * i;
                    }
                }
                break;
            }

            state = nextState;
            nextState = -1;

            // clear input buffers
            clearKeys();

            // repaint after state change
            Screen.flush();
            return CMD_NONE;
        }

        // check for input
        {
            // Set by reset so the first tick after it forces a repaint.
            if( dirty )
            {
                Screen.flush();
                dirty = false;
            }

            // process a single input key event in synch with game ticks
            if( pendingKey != -1 )
            {
                int scancode = pendingKey;
                // The key is consumed even when it matches none of the codes, so at most one
                // queued key is handled per tick.
                clearKeys();

                // pendingKey holds the raw keycode from onKey, so these compare untranslated
                // codes: 9 left, 13 right, 0 confirm.
                if( scancode == 9 )
                    return CMD_LEFT;
                else if( scancode == 13 )
                    return CMD_RIGHT;
                else if( scancode == 0 )
                    return CMD_OKYES;
            }
        }

        elapsed += time_ms;
        // Short ticks build up in elapsed: 10 ms returns early, and the next 10 ms call animates
        // with 20; a 500 ms gap is capped to 333.
        if( elapsed < 16 ) // min delta
        {
            return CMD_NONE;
        }
        if( elapsed > 333 ) // max delta
        {
            elapsed = 333;
        }

        time_ms = elapsed;
        elapsed = 0;

        // update shared background sprite
        spriteBackground.advance( time_ms );

        // update shared font animation
        Font.tick( time_ms );

        // animate the select cursor
        if( !leavingEnabled && state == STATE_LOBBY )
        {
            // The cursor animates only while choosing in the lobby.
            spriteSelect.advance( time_ms );
        }

        // state dependent update
        switch( state )
        {
            case STATE_INTERLUDE:
            {
                // scrollY gains one unit per clamped millisecond, so a 700 bottom ends the slide
                // after about 700 ms and requests the lobby.
                scrollY = Math.min( scrollY + time_ms, scrollY_bottom );

                if( scrollY == scrollY_bottom )
                {
                    nextState = STATE_LOBBY;
                }
            }
            break;

            case STATE_LOBBY:
            {
                // selection waits for user interaction
            }
            break;

            case STATE_BRIEFING:
            {
                // While the countdown runs the picked tile animates; on reaching zero it is pinned
                // on its last phase.
                if( selectDuration > 0 )
                {
                    // animate the selected level
                    selectedLevels[ selectedIndex ].advance( time_ms );

                    selectDuration -= time_ms;
                    if( selectDuration <= 0 )
                    {
                        selectedLevels[ selectedIndex ].setPhase( selectedLevels[ selectedIndex ].getPhaseLength() );
                    }
                }

                // Leaving needs both the finished animation and the confirming second fire press,
                // in either order.
                if( selectDuration <= 0 && leavingEnabled )
                    return CMD_OKYES;
            }
            break;
        }

        // nothing yet
        return CMD_NONE;
    }
    /**
     * Repaint request consumed at the start of update's input step.
     */
    private boolean dirty;

    public final void paint( Graphics graphics )
    {
        final int w = Screen.getWidth();
        final int h = Screen.getHeight();
        // Everything is placed relative to the vertical middle of the screen.
        final int yOffset = h >> 1;

        // board
        spriteLevels.moveTo( 0, yOffset );
        Painter.paintBackground( graphics, 0, 0, w, h );

        // background
        spriteBackground.moveTo( 0, yOffset );

        // levels
        for( int i = 0; i < 5; i++ )
        {
            // Once the slide is done, tiles sit at their frame positions, and the picked one is
            // skipped because the briefing shows its selectedLevels sprite instead.
            if( scrollY == scrollY_bottom )
            {
                if( selectedIndex != i )
                {
                    levelSprites[ i ].moveTo( xpos[ i ], yOffset + ypos[ i ] );
                }
            }
            else
            {
                // Linear slide: with xpos 120, ypos 300, scrollY_top 0, scrollY_bottom 700 and
                // scrollY 350, the tile sits at dx 60, dy 150.
                int dx = ( 0 + xpos[ i ] * scrollY ) / scrollY_bottom;
                int dy = scrollY_top + ( ( ypos[ i ] - scrollY_top ) * scrollY ) / scrollY_bottom;
                levelSprites[ i ].moveTo( dx, yOffset + dy );
            }

            // select cursor
            if( i == cursorIndex )
            {
                // The cursor is placed only in the lobby before a pick, at the final tile
                // position.
                if( !selectEnabled && !leavingEnabled && state == STATE_LOBBY )
                {
                    spriteSelect.moveTo( xpos[ i ], yOffset + ypos[ i ] );
                }
            }
        }

        titleBar.paint( graphics );

        // state dependent painting
        switch( state )
        {
            case STATE_INTERLUDE:
            {
                // nothing more to paint
            }
            return;

            case STATE_LOBBY:
            {
                int width = Fonts.font_big.stringWidth( btnSelect );
                int maxWidth = w - 24;
                // A label wider than the screen minus 24 is always shown instead of blinking;
                // showing it returns early and skips the rest.
                if( blinkTime < 500 || width > maxWidth )
                {
                    Fonts.font_big.drawText( graphics, btnSelect, w >> 1, h - 30, Graphics.HCENTER | Graphics.TOP, maxWidth );
                    return;
                }
            }
            break;

            case STATE_BRIEFING:
            {
                // While the animation runs only the tile is placed; the text and start label come
                // after it ends.
                if( selectDuration > 0 )
                {
                    selectedLevels[ selectedIndex ].moveTo( 0, yOffset );
                    return;
                }

                // paint selected level
                selectedLevels[ selectedIndex ].moveTo( 0, yOffset );

                // paint text    
                for( int i = 0; i < slist.length; i++ )
                {
                    // Positions come from the line arrays built when the briefing began or when
                    // levelNum last changed.
                    Fonts.font_big.drawText( graphics, slist[ i ], xpos2[ i ], ypos2[ i ], Graphics.HCENTER | Graphics.BASELINE );
                }

                // Start label blinks on the same cycle as the lobby label.
                if( blinkTime < 500 )
                {
                    Fonts.font_big.drawText( graphics, btnStart, w >> 1, h - 30, Graphics.HCENTER | Graphics.TOP );
                }
            }
            break;
        }
    }

    public final void onKey( int keycode, int event )
    {
        // convert standard keys into actions
        if( event == 0 || event == 1 )
        {
            // Events 0 and 1 are handled as press and release; the mask is set on 0 and cleared
            // otherwise.
            int scancode = Screen.translateKey( keycode );

            // key mask bits
            int keymod = 0;
            switch( scancode )
            {
                case Canvas.KEY_NUM2:
                    keymod |= KEYMOD_UP;
                    break;
                case Canvas.KEY_NUM4:
                    keymod |= KEYMOD_LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    keymod |= KEYMOD_FIRE;
                    break;
                case Canvas.KEY_NUM6:
                    keymod |= KEYMOD_RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    keymod |= KEYMOD_DOWN;
                    break;
            }

            // move the cursor on key release
            if( event == 1 && scancode == Canvas.KEY_NUM8 )
            {
                // On release of 8 the cursor moves down and wraps, so 4 goes to 5 and then to 0.
                if( cursorIndex < 5 )
                {
                    cursorIndex++;
                }
                if( cursorIndex >= 5 )
                {
                    cursorIndex = 0;
                }
            }
            else if( event == 1 && scancode == Canvas.KEY_NUM2 )
            {
                // On release of 2 the cursor moves up: from 0 it is set to 5 and then decremented
                // to 4, and 3 becomes 2.
                if( cursorIndex >= 5 )
                {
                    cursorIndex--;
                }
                if( cursorIndex <= 0 )
                {
                    cursorIndex = 5;
                }
                cursorIndex--;
            }

            // cycle through levels
            if( Fonts.navEnabled && event == 0 )
            {
                // With Fonts.navEnabled, pressing 4 or 6 steps levelNum directly and rebuilds the
                // description lines.
                boolean levelchanged = false;
                switch( scancode )
                {
                    case Canvas.KEY_NUM4:
                    {
                        levelchanged = true;
                        levelNum -= 1;
                        break;
                    }
                    case Canvas.KEY_NUM6:
                    {
                        levelNum += 1;
                        levelchanged = true;
                        break;
                    }
                }
                if( levelchanged )
                {
                    // Each mode wraps within its id range; in mode 2, 31 + 1 becomes 20 and 20 - 1
                    // becomes 31, while an unknown mode always resets to 0.
                    if( Game.getMode() == 1 )
                    {
                        if( levelNum > 18 )
                            levelNum = 0;
                        if( levelNum < 0 )
                            levelNum = 18;
                    }
                    else if( Game.getMode() == 2 )
                    {
                        if( levelNum > 31 )
                            levelNum = 20;
                        if( levelNum < 20 )
                            levelNum = 31;
                    }
                    else if( Game.getMode() == 3 )
                    {
                        if( levelNum > 35 )
                            levelNum = 32;
                        if( levelNum < 32 )
                            levelNum = 35;
                    }
                    else
                    {
                        levelNum = 0;
                    }

                    // Same layout as on entering the briefing, so the shown text follows the new
                    // levelNum.
                    Cursor cursor = spriteLevels.getSequences().getSequence( 0 ).getFrameRect( 5 );
                    int ycenter = Screen.getHeight() >> 1;

                    String s = Screen.getString( wellList[ levelNum ] );
                    int textwidth = cursor.width;
                    slist = Painter.wrap( s, Fonts.font_big, textwidth );
                    int lineheight = Fonts.font_big.getHeight();
                    int xcenter = cursor.x + ( cursor.width >> 1 );
                    int textposy = ycenter + cursor.y + ( cursor.height >> 1 ) - ( ( lineheight * slist.length ) >> 1 ) + ( lineheight >> 1 );
                    xpos2 = new int[ slist.length ];
                    ypos2 = new int[ slist.length ];
                    for( int i = 0; i < slist.length; i++ )
                    {
                        xpos2[ i ] = xcenter;
                        ypos2[ i ] = textposy + lineheight * i;
                    }
                }
            }

            // update input mask
            if( event == 0 )
            {
                // Press sets bits and release clears them, so the mask reflects keys still held.
                keyMask |= keymod;
            }
            else
            {
                keyMask &= ~keymod;
            }
        }
        else if( event == 3 )
        {
            // Event 3 queues the raw keycode for update to turn into a CMD code on its next tick.
            pendingKey = keycode;
        }

        // update inputs for this button press
        int scancode = Screen.translateKey( keycode );
        // Keycode 0 with any event, or a press of 5, counts as fire; the first fire picks only in
        // the lobby, and elsewhere it changes nothing and leaves selectEnabled false.
        if( ( keycode == 0 && !selectEnabled )
            || ( event == 0 && scancode == Canvas.KEY_NUM5 && !selectEnabled ) )
        {
            if( state == STATE_LOBBY )
            {
                // picked level
                selectEnabled = true;
                selectedIndex = cursorIndex;
                leavingEnabled = false;
                nextState = STATE_BRIEFING;
            }
        }
        else if( ( keycode == 0 && selectEnabled ) || ( event == 0 && scancode == Canvas.KEY_NUM5 && selectEnabled ) )
        {
            // The second fire clears the flag; only in the briefing does it also allow leaving.
            selectEnabled = false;

            // release enter
            if( state == STATE_BRIEFING )
            {
                leavingEnabled = true;
            }
        }
    }

    private String[] slist = null;
    private int[] xpos2 = null;
    private int[] ypos2 = null;

    // internal use only
    private void clearKeys( )
    {
        // Both the queued key and the held-key mask are dropped, so input from before a state
        // change is not carried over.
        pendingKey = -1;
        keyMask = 0x0;
    }

    public final void reset( )
    {
        // Marks a repaint and puts the screen back in the interlude with a 1000 span; the
        // interlude case in update sets its own span when applied through nextState.
        dirty = true;
        levelNum = 0;
        state = STATE_INTERLUDE;

        scrollY_top = 0;
        scrollY = 0;
        scrollY_bottom = 1000;
    }
}
