/*
 * Singleton store for saved game progress, kept as one flat int array of 15 +
 * GameScreen.maxStackSize + 7 entries. getInstance builds it on first use, and the constructor
 * sizes the array before calling reset so the defaults land in an allocated array. save and load
 * walk the array in the same index order, so a stream written by one reads back entry for entry in
 * the other. valueAt and clearSlot index the array directly.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameProgression
{
    private static GameProgression instance = null; // singleton

    // progress values
    private int[] progress;
    /**
     * Layout is 15 leading ints, one per block up to GameScreen.maxStackSize, then 7 trailing ints
     * starting at base_index.
     */
    private static int saveSize = 15 + GameScreen.maxStackSize + 7;
    private static int base_index = 15 + GameScreen.maxStackSize;
    private static int stage_index = base_index + 0;
    private static int slot0 = base_index + 1;
    private static int slot1 = base_index + 2;
    private static int slot2 = base_index + 3;
    private static int slot3 = base_index + 4;
    private static int slot4 = base_index + 5;

    // protected constructor, singleton
    protected GameProgression( )
    {
        // Recomputed here because GameScreen.maxStackSize may not be set when the static initializer
        // runs.
        saveSize = 15 + GameScreen.maxStackSize + 7;
        progress = new int[ saveSize ];

        reset();
    }

    public static GameProgression getInstance( )
    {
        if( instance == null )
            instance = new GameProgression();
        return instance;
    }

    // reset data to default
    public final void reset( )
    {
        // Stage starts at 2 and the five trailing slots at 0; leading entries 0 to 8 are each set
        // to 1 or 0.
        progress[ stage_index ] = 2;

        progress[ slot0 ] = 0;
        progress[ slot1 ] = 0;
        progress[ slot2 ] = 0;
        progress[ slot3 ] = 0;
        progress[ slot4 ] = 0;
        progress[ 0 ] = 1;
        progress[ 1 ] = 0;
        progress[ 2 ] = 0;
        progress[ 4 ] = 0;
        progress[ 5 ] = 1;
        progress[ 6 ] = 1;
        progress[ 7 ] = 1;
        progress[ 8 ] = 1;
    }

    // load savegame
    public final void load( DataInputStream inputstream )
    {
        try
        {
            // Reads exactly saveSize ints in index order; the first exception ends the loop, and
            // later entries keep their earlier values.
            for( int i = 0; i < saveSize; i++ )
            {
                progress[ i ] = inputstream.readInt();
            }
        }
        catch( Exception exception )
        {
        }
    }

    public final void save( DataOutputStream outputstream )
    {
        try
        {
            for( int i = 0; i < saveSize; i++ )
            {
                outputstream.writeInt( progress[ i ] );
                new StringBuffer().append( "GameProgression save " + i ).append( " = " + progress[ i ] ).toString();
            }
        }
        catch( Exception exception )
        {
        }
    }

    // methods to get progress data
    public final void clearSlot( int slot )
    {
        // Takes a raw array index, not a slot number; an index outside 0..saveSize-1 throws
        // ArrayIndexOutOfBoundsException.
        progress[ slot ] = 0;
    }

    public final int valueAt( int index )
    {
        return progress[ index ];
    }
}
