/*
 * Simulates the swinging rope that carries a block and draws it with its hook. update moves a
 * pendulum from elapsed time into ropeX, ropeY and angle in world units, and while the tower is in
 * state 1 or 6 it pushes position, velocity and tilt to the tower. start, applyScale and
 * computePivot set the swing size, speed and pivot before updates, and drawRope maps world units
 * to pixels by multiplying by 15 and shifting right by 8. drawPanel is a static helper that tiles
 * a nine-piece panel from frames 0 to 8 of panelSprite.
 */
import javax.microedition.lcdui.Graphics;

public final class RopeSwinger
{
    private int swingOffset;
    private int pivotY;
    private int ropeX;
    private int ropeY;
    private int angle;

    private int ropeOffset;
    private int ropeLength;
    private int swingWidth;
    private int swingHeight;

    public Sprite ropeSprite;
    private Sprite hookSprite;

    /**
     * Static and filled again by each constructor, so every instance shares the last loaded labels
     * and frames.
     */
    public static String[] labels = new String[ 14 ];
    private static Sprite[] frames = new Sprite[ 14 ];
    private int ropeX_prev = 0;
    private int ropeY_prev = 0;
    private int time = 0;
    private int screenOffset;

    public static Sprite panelSprite;

    RopeSwinger( )
    {
        int[] labelIds = new int[]
        {
            285, 293, 288, 287, 294, 292, 290, 295, 285, 286, 289, 291, 285, 285
        };

        for( int i = 0; i < labels.length; i++ )
            labels[ i ] = new String( Screen.getString( labelIds[ i ] ) );

        int[] frameIds = new int[]
        {
            196671, 196673, 196663, 196666, 196668, 196664, 196669,
            196668, 196667, 196675, 196676, 262272, 196668, 262272
        };

        for( int i = 0; i < frames.length; i++ )
            frames[ i ] = ImageBank.getSprite( frameIds[ i ] );

        // rope
        ropeSprite = ImageBank.getSprite( 196774 );
        ImageBank.getSprite( 196774 );

        // hook
        hookSprite = ImageBank.getSprite( 196750 );

        // panel sprite
        panelSprite = new Sprite( ImageLoader.loadImage( 196777, true ), false );

        // hook starts at its last phase
        hookSprite.setPhase( hookSprite.getPhaseLength() );
    }

    public final void drawRope( Graphics graphics, int xpos, int yShift, int reserved, int rope_render_offset_y_sub_cur )
    {
        int xA = xpos;
        // World to screen is *15 >> 8: a pivot 512 world units above the render offset sits 30
        // pixels above yShift.
        int yA = yShift - ( ( ( pivotY - rope_render_offset_y_sub_cur ) * 15 ) >> 8 );

        int xB = xpos + ( ( ( ropeX ) * 15 ) >> 8 );
        int yB = yShift - ( ( ( ropeY - rope_render_offset_y_sub_cur ) * 15 ) >> 8 );

        int xC = 0;
        int yC = 0;

        int ropeWidth = ropeSprite.getFrameWidth( 0 );
        // The sine term, turned back into world units with << 8 / 15, sets C's height; the cosine
        // term then moves C sideways from the hook, so C lies about one rope frame width from B
        // along the tilt.
        xC = ( ropeWidth * MathUtil.sin( angle ) ) >> 10;
        yC = ropeY - ( ( xC << 8 ) / 15 );

        xC = ( ropeWidth * MathUtil.cos( angle ) ) >> 10;
        xC = ropeX + ( ( xC << 8 ) / 15 );
        xC = xpos + ( ( xC * 15 ) >> 8 );
        yC = yShift - ( ( ( yC - rope_render_offset_y_sub_cur ) * 15 ) >> 8 );

        // Two lines one pixel apart in a darker and a lighter colour draw the rope from the pivot
        // to 4 pixels below C.
        int y1 = yC + 4;
        graphics.setColor( 0x4F6269 );
        graphics.drawLine( xA, yA, xC, y1 );

        int x1 = xA + 1;
        int y2 = yA;
        xC++;
        yC = y1;
        graphics.setColor( 0x69848C );
        graphics.drawLine( x1, y2, xC, yC );

        Screen.resetClip();

        hookSprite.draw( graphics, xB, yB );
        ropeSprite.draw( graphics, xB, yB );
        // TowerGame.popupShown picks one of the 14 frames, so it must stay in 0..13.
        frames[ TowerGame.popupShown ].draw( graphics, xB, yB );

        Screen.resetClip();
    }

    public static boolean drawPanel( Graphics g, int xpos, int yShift, int w, int h )
    {
        // The sun flag is set even when no panel sprite exists, and a null panel returns true
        // without drawing.
        Sky.sunShown = true;

        if( panelSprite != null )
        {
            panelSprite.setFrame( 6 );
            int bottomHeight = panelSprite.getHeight();
            panelSprite.setFrame( 0 );
            int topHeight = panelSprite.getHeight();
            // Returns false and draws nothing when the area is under twice the top-left piece's
            // width or twice its height.
            if( w < ( panelSprite.getWidth() << 1 ) || h < ( topHeight << 1 ) )
                return false;
            drawPanelSlice( g, 0, xpos, yShift, w );
            int middleHeight = h - topHeight - bottomHeight;
            int y = yShift + topHeight;
            panelSprite.setFrame( 3 );
            int rowHeight = panelSprite.getHeight();
            // Middle rows repeat frame 3's height until they cover middleHeight; with 50 to fill
            // and 20-pixel rows, rows start at 0, 20 and 40, and the bottom slice then goes at
            // topHeight + middleHeight.
            for( int offset = 0; offset < middleHeight; offset += rowHeight )
                drawPanelSlice( g, 3, xpos, y + offset, w );

            drawPanelSlice( g, 6, xpos, yShift + ( middleHeight + topHeight ), w );
            g.setClip( 0, 0, Screen.getWidth(), Screen.getHeight() );
        }
        return true;
    }

    private static void drawPanelSlice( Graphics g, int border, int xpos, int yShift, int w )
    {
        panelSprite.setFrame( border );
        int leftWidth = panelSprite.getWidth();
        // Frames border, border + 1 and border + 2 are the left piece, the repeating middle tile
        // and the right piece; twice the left width is kept for the two edges.
        int middleWidth = w - ( panelSprite.getWidth() << 1 );

        panelSprite.draw( g, xpos, yShift );
        int x = xpos + leftWidth;
        panelSprite.setFrame( border + 1 );
        int tileWidth = panelSprite.getWidth();
        for( int offset = 0; offset < middleWidth; offset += tileWidth )
        {
            panelSprite.draw( g, x + offset, yShift );
        }
        panelSprite.setFrame( border + 2 );
        panelSprite.draw( g, ( x + w ) - panelSprite.getWidthOf( 0 ), yShift );
    }

    public final void update( Tower tower, int deltaMsec )
    {
        time += deltaMsec;
        if( tower.getState() == 6 )
        {
            // Raise speed is two thirds of a unit per millisecond: 30 ms adds 20. At the limit,
            // 1904 when the tower is blocking and 2720 otherwise, it is pinned and the tower goes
            // to state 1.
            swingOffset += ( deltaMsec << 1 ) / 3;
            int limit = 2720;
            if( tower.isBlocking() )
            {
                limit = 1904;
            }

            if( swingOffset >= limit )
            {
                swingOffset = limit;
                tower.setState( 1 );
            }
        }
        if( hookSprite != null )
        {
            hookSprite.advance( ( deltaMsec ) );
        }

        // Phase is 200 * time / ropeLength mod 256, so a longer rope swings slower; with
        // ropeLength 800, time 1000 gives phase 250.
        ropeX = ( swingWidth * MathUtil.sin( ( ( 200 * time ) / ropeLength ) % 256 ) ) >> 8;
        // Tilt follows the sideways offset: ropeX 112 gives angle -2.
        angle = -ropeX / 56;

        int i = -( ( swingHeight * MathUtil.cos( ( ( 200 * time ) / ropeLength ) % 256 ) ) >> 8 );
        ropeY = pivotY - ropeOffset - ( swingOffset + screenOffset ) + i;

        int dt = deltaMsec;
        // dt of at least 1 keeps the velocity divisions from dividing by zero.
        if( dt <= 0 )
            dt = 1;

        if( tower.getState() == 1
            || tower.getState() == 6 )
        {
            // upward velocity only
            int vy = Math.min( 0, ( ( ropeY - ropeY_prev ) << 8 ) / dt );
            // vy keeps only upward motion, scaled by 256; vx is dx * 8 * 13 / dt, so a 10-unit
            // move over 20 ms gives 52.
            int vx = ( ( ropeX - ropeX_prev ) << 3 ) * 13 / dt;

            // The tower gets 80 percent of the rope's tilt.
            int avel = angle * 80 / 100;

            tower.setBounds( vx, vy );
            tower.setPosition( ropeX, ropeY );
            tower.setDirectionFixed( avel );
        }

        ropeX_prev = ropeX;
        ropeY_prev = ropeY;
    }

    public final void start( int yPos, int ropeIndex )
    {
        computePivot( yPos );
        swingOffset = 2720;
        angle = 0;
        time = 0;

        ropeOffset = 0;

        ropeLength = Tuning.ropeLengths[ ropeIndex ];

        swingWidth = 128;
        swingHeight = 64;

        // time is 0 here, so the phase starts at 0.
        ropeX = ( swingWidth * MathUtil.sin( ( ( 200 * time ) / ropeLength ) % 256 ) ) >> 8;
        int i = -( ( swingHeight * MathUtil.cos( ( ( 200 * time ) / ropeLength ) % 256 ) ) >> 8 );
        ropeY = pivotY - ropeOffset - ( swingOffset + screenOffset ) + i;

        screenOffset = MathUtil.scaleOffset( Screen.getHeight() - 340 );
    }

    public final void resetHook( )
    {
        hookSprite.setFrame( 0 );
    }

    public final void applyScale( int ropeScale, final int hookLevel )
    {
        // Both swing sizes grow by hookLevel / 3 percent: hookLevel 150 makes them 150 percent of
        // the table value.
        swingWidth = ( Tuning.swingWidths[ 0 ] * ( 100 + ( hookLevel * 100 ) / 300 ) ) / 100;
        swingHeight = ( Tuning.swingHeights[ ropeScale ] * ( 100 + ( hookLevel * 100 ) / 300 ) ) / 100;

        if( hookLevel < 100 )
        {
            // Below hookLevel 100 the length moves in a straight line from ropeLengths[0] toward
            // ropeLengths[ropeScale + 2]; hookLevel 50 lands halfway, and Math.max keeps it from
            // passing the target.
            ropeLength = Math.max( Tuning.ropeLengths[ ropeScale + 2 ], Tuning.ropeLengths[ 0 ] - ( hookLevel * ( Tuning.ropeLengths[ 0 ] - Tuning.ropeLengths[ ropeScale + 2 ] ) ) / 100 );
        }

        // The rope rises with hookLevel: hookLevel 100 gives an offset of -443.
        int offset = -( ( hookLevel * 887 ) / 200 );

        new StringBuffer().append( "setRopeOffset " + offset ).toString();

        ropeOffset = offset;
    }

    public final void computePivot( int blockOffset )
    {
        // The pivot sits 443 units past the block offset, plus the scaled value of 23 percent of
        // the screen height.
        pivotY = ( blockOffset - MathUtil.scaleOffset( ( Screen.getHeight() * -23 ) / 100 ) + 443 );
    }

    public final void setPosition( int xpos, int yShift )
    {
        ropeX = xpos;
        ropeY = yShift;
    }

    public final void resetLength( )
    {
        ropeLength = Tuning.ropeLengths[ 1 ];
    }

    public final void setSwing( int swingOffset )
    {
        this.swingOffset = swingOffset;
    }

    public final int getRopeX( )
    {
        return ropeX;
    }

    public final int getRopeY( )
    {
        return ropeY;
    }

    public final int getAngle( )
    {
        return angle;
    }

    public final int getPivotY( )
    {
        return pivotY;
    }
}
