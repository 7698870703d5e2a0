import javax.microedition.lcdui.Graphics;

/**
 * Paints one backdrop layer with vertical parallax. Offsets are scaled by 15/256.
 */
public class BackdropRenderer
{
   // Sprites
   SpritePlayer[] players;
   
   private static int[] frameIds;
   
   // Animation duration of each layer (for offsets)
   public static final int[] layerDurations = { 
      1000,400,400,400,400,400,400
      };

   // Scroll position and destination
   private int scrollPos;
   private int baseHeight;
   private int scrollTarget;
   private   int      speedOffset;
   private int slotCount = 6;
   private int[] slotOffsets;
   private static final int[] palette = {
		   12116991,
		   5620223,
		   4548312,
		   1712458,
		   1249337,
		   12116991
		   };

   // Constructor
   BackdropRenderer()
   {
	  scrollTarget = -1;

	  // frameIds is static and is replaced on each construction. It has one entry, so one player
	  // is loaded.
	  frameIds = new int[] { 65599 };
		
	  players = new SpritePlayer[frameIds.length];

	  for(int i = 0; i < frameIds.length; i++)
	    {
	       // Only the first layer is loaded
	       if (i == 0 && players[i] == null)
     		 	players[i] = new SpritePlayer(ImageLoader.loadImageById(frameIds[i]));
	    }
	  
	  // Initialize the layer offset
	  baseHeight = this.players[0].getFrame(0).getY();
	  
	  // Initialize slot offsets
	  slotOffsets = new int[slotCount];
	  
	  // Player holding one frame per slot
	  SpritePlayer slotPlayer;
	  slotPlayer = new SpritePlayer(ImageLoader.loadImageById( 65595 ));
	  
	  // Take initial readings of offsets
	  for ( int i = 0; i < slotCount; i++ )
	  {
	     Frame f = slotPlayer.getFrame(i);
	     // Missing frames are marked -1 and present ones store the negated Y offset.
	     if ( f == null )
	        slotOffsets[i] = -1;
	     else
	        slotOffsets[i] = -f.getY();
	  }
	  
   }
   
   public void release()
   {
	  players = null;
	  slotOffsets = null;
   }

   //------------------------------------------------------------------------------
   public void render(Graphics grx, int trX, int trY, int ticks, int mnX)
    {
	  int bX, bY;

	  grx.setColor(palette[2]);
	  grx.fillRect(0, 0, Display.getScreenWidth( ), Display.getScreenHeight( ));

	  System.currentTimeMillis( );

	  int cx = Display.getScreenWidth( );
	  int cy = Display.getScreenHeight( );

	  scrollPos = 0;

	  // Get base offsets from anchor position
	  bX = trX + 0;
	  // * binds tighter than >>, so this is (15*(scrollPos-mnX))>>8.
	  bY = trY - (15 * (scrollPos - mnX) >> 8);

	  scrollTarget = mnX;
	  
	  // Clear screen
	  grx.setColor(12116991);
	  grx.fillRect(0, 0, cx, cy);
	  
	  int p = 0;
	  if(players[p] != null)
	  {
		  // Parallax offset of this layer
		  int ttm = layerDurations[p] - 50;
		  // For layer 0, ttm is 950, so Y = -s + (s-target)*950/1000.
		  int Y = -speedOffset + ( (speedOffset - scrollTarget) * ttm ) / 1000;
		  bY = trY - (15 * Y >> 8);
		  
		  // While the menu settles, draw the first layer twice to cover the scroll
		  if( GameScreen.phase == GameScreen.phaseSettling && p==0 )
		  {
			  players[0].paint( grx, bX + GameScreen.scrollX, bY );
			  // The second copy sits 1.5 screen widths to the right, so the scrolled gap stays
			  // covered.
			  players[0].paint( grx, Display.getScreenWidth() + Display.getScreenWidth() / 2 + GameScreen.scrollX , bY );
		  }
		  else
			  players[p].paint( grx, bX, bY );
	  }
    }

   public int getSlot( int m )
   {
	  return -1;
   }
   
   public int getHeightOffset()
   {
	  return -this.baseHeight;
   }
   
   public int getScrollRange()
   {
	  // Inverse of the 15/256 scaling. A baseHeight of -30 gives 512, and 15*512>>8 = 30.
	  return (-this.baseHeight << 8) / 15;
   }
   
   public void setSpeedOffset( int os )
   {
	  speedOffset = os;
   }
 }
