/*
 * Plays an array of Animation sequences over time and paints the current part. Time within a part
 * is kept in fixed point with fixedShift fractional bits and moved by advance, forward or, after
 * setReversed, backward. direction counts the passes left, with -1 looping forever and 0 meaning
 * finished. selectSequence, resetTo and seekTo reposition playback, and paintAt draws through the
 * shared Display widget, either directly or by rendering into an ImageBuffer taken from the part
 * or from a static pool.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

   public class SpritePlayer
   {
      // Animation data
      private   Animation[]         frames;
      /**
       * The sequence now playing; indexOfSequence relies on it being one of frames.
       */
      private   Animation            data;
      /**
       * Index of the current part within data; subFrameTime below is the time spent in it, scaled
       * by fixedOne.
       */
      private   int      frameIndex;
      private   int    subFrameTime;
      // Tick state
      private   boolean   wrapping;
      /**
       * Mode given to selectSequence: -2 takes looping from the animation, -1 loops forever, and a
       * positive value is the number of passes.
       */
      private   int      playMode;
      /**
       * Passes left, counted down at each end of the sequence; -1 never reaches 0, and 0 means
       * finished.
       */
      private   int      direction;
      /**
       * When set, playback starts at the last part and advance moves time backwards.
       */
      private   boolean   reversed;
      
      private static boolean enabled = true;
      
      /**
       * Static pool shared by all players: buffers from acquireBuffer stay in activeBuffers while
       * in use and move to freeBuffers once paintAt has drawn them.
       */
      private static Vector activeBuffers;
      private static Vector freeBuffers;
      // Fixed-point precision
      public static int  fixedShift= 10;

      /**
       * 1024 with a shift of 10, the fixed-point 1.0 used for speed and for the scale values in
       * paintAt.
       */
      public static int fixedOne    = 1<<fixedShift;
      
      /**
       * Playback rate in fixed point; elapsed time is multiplied by it, so fixedOne plays at
       * normal speed and 2*fixedOne twice as fast.
       */
      private int           speed = fixedOne;
      private int         loopCount;

      // Convenience constructors
      public SpritePlayer( int Art )
      {
         this( ImageLoader.loadImageById( Art ) );
      }
      
      public SpritePlayer( Animation[] Frames )
      {
         // Mode -2 lets each sequence's own isLooping flag choose between looping and a single
         // pass.
         setFrames( Frames, -2 );
      }

      public SpritePlayer( Animation frame )
      {
         this( new Animation[] { frame } );
      }

      // Wrap selects endless looping (-1) over a single pass (1).
      public SpritePlayer( Animation[] Frames, boolean Wrap )
      {
         setFrames( Frames, Wrap? -1 : 1 );
      }
      
      public SpritePlayer( Animation frame, boolean Wrap )
      {
         this( new Animation[] { frame },Wrap );
      }

      public SpritePlayer()
      {
      }

      //----------------------------------------------------------------------------------------
      public SpritePlayer copy()
      {
         // A copy gets the same frames and mode but starts from the beginning, at default speed
         // and without reversal.
         if (playMode==-2) return new SpritePlayer( frames );
         SpritePlayer p= new SpritePlayer();
         p.setFrames( frames, playMode );
         return p;
      }

      private void setFrames( Animation[] Frames, int Direction )
      {
         // release current frames before swapping out
    	  if (this.frames != null)
         {
            dispose();
         }
         
         this.frames= Frames;
         
         // Allocate all now:
         int i = Frames.length;
         while (--i >= 0)
         {
        	// Each animation is prepared through ImageLoader before the first sequence is
        	// selected.
        	ImageLoader.applyAnimation(Frames[i], 1);
         }
         selectSequence( 0, Direction, true );
      }

      //----------------------------------------------------------------------------------------
      public int getFrameCount()
      {
         return data.getPartCount();
      }

      public int getDuration()
      {
         return data.getTotalLength();
      }

      public int getCurrentTime()
      {
         // Whole time units are the part's start time plus the integer part of subFrameTime.
         return data.getStartTime( frameIndex ) + (subFrameTime>>fixedShift);
      }

      public Animation getData()
      {
         return data;
      }

      public Frame getFrame( int Index )
      {
         // Reads the frame from the current part of the current sequence, so the result changes as
         // playback advances.
         return data.getPart( frameIndex ).getFrame( Index );
      }

      //----------------------------------------------------------------------------------------
      public void selectSequence( int Index, int Direction, boolean Wrapping )
      {
         this.data= frames[Index];
         this.playMode  = Direction;
         this.wrapping  = Wrapping;
         if (!reversed) resetTo( 0 );
         else           resetTo( getFrameCount()-1 );
      }

      //----------------------------------------------------------------------------------------
      public void resetTo( int Frame )
      {
         frameIndex= Frame;
         loopCount= 0;
         // Mode -2 maps the animation's looping flag to -1 (forever) or 1 (one pass); any other
         // mode is copied as the pass count.
         if (playMode==-2)
         {
            if (data.isLooping()) direction=-1;   // loop forever
            else                  direction= 1;   // play once
         } else direction= playMode;
         // Reversed playback starts at the last sub-unit of the part, one below its length shifted
         // into fixed point.
         if (!reversed) subFrameTime= 0;
         else subFrameTime= (data.getDuration(Frame)<<fixedShift)-1;
      }

      public int getFrameIndex()
      {
         return frameIndex;
      }

      public boolean isFinished()
      {
         return direction==0;
      }

      //----------------------------------------------------------------------------------------
      public int getBoundX()
      {
         return data.getBoundX();
      }

      public int getBoundY()
      {
         return data.getBoundY();
      }

      public int getSequenceCount()
      {
         return frames.length;
      }

      public int getOffsetX()
      {
         // Track 1 holds the X offset and track 2 the Y offset, read at the current time; without
         // tracks the offset is 0.
         if (hasSubFrames()) return data.getTrackValue(1, getCurrentTime(),isBackward());
         return 0;
      }

      public int getOffsetY()
      {
         if (hasSubFrames()) return data.getTrackValue(2, getCurrentTime(),isBackward());
         return 0;
      }

      public void seekTo( int iTime )
      {
         int rTime= iTime, aTime= getDuration();
         boolean bw= isBackward();
         // A repeating play takes the time modulo the duration and records whole laps in
         // loopCount; a single pass clamps to the last unit. Duration 300 and time 700 give
         // position 100 and loopCount 2.
         if (bw) rTime%=aTime; else if (rTime>=aTime) rTime= aTime-1;
         resetTo( 0 );

         boolean wrap= wrapping;
         int spd= speed;
         // Wrapping and speed are set aside so that advance moves exactly rTime units, with
         // leftovers carried into later parts.
         wrapping= false;
         speed= fixedOne;
         advance( rTime );
         speed= spd;
         wrapping= wrap;
         
         if (bw) loopCount= iTime/aTime;
      }

      //----------------------------------------------------------------------------------------
      public void advance( int Elapsed )
      {
         // Only positive elapsed values are scaled by speed.
         if (Elapsed>0)
         {
            Elapsed*= speed;
            if (Elapsed==0 && speed>0) Elapsed= 1;
         }
         
         if (!reversed)
         {
            int frameLength = data.getDuration( frameIndex ), ttt= frameLength<<fixedShift;
            
            subFrameTime+= Elapsed;
            // Each pass of the loop consumes one whole part. With 3 parts of 100 units, one pass
            // left and time 90 in the last part, advancing 20 ends the sequence: direction becomes
            // 0 and time is held at 100*1024-1 in that part.
            while ((subFrameTime>>fixedShift)>=frameLength)
            {
               subFrameTime-= ttt;
               // With wrapping, time left over past the part's end is dropped and the next part
               // starts at 0.
               if (wrapping) subFrameTime= 0;
               
               int nFrames= data.getPartCount();
               
               frameIndex++;
               if (frameIndex>=nFrames)
               {
                  if (direction>0) direction--;
                  if (direction==0)
                  {
                     // Stop on the last frame
                     frameIndex   = nFrames-1;
                     subFrameTime = ttt - 1;  // last time for last frame
                     break;
                  }
                  // Another pass: restart at the first part and count the lap.
                  frameIndex=0;
                  loopCount++;
               }
               frameLength= data.getDuration( frameIndex );
               ttt= frameLength<<fixedShift;
            }
         } else
         {
            subFrameTime-= Elapsed;
            while (subFrameTime<0)
            {
               frameIndex--;
               if (frameIndex==-1)
               {
                  if (direction>0) direction--;
                  if (direction==0)
                  {
                     frameIndex= 0;
                     subFrameTime= 0;
                     break;
                  }
                  frameIndex= data.getPartCount()-1;
                  loopCount++;
               }
               int frameLength= data.getDuration( frameIndex );
               // A part of Integer.MAX_VALUE is left unshifted, since shifting it would overflow.
               if (frameLength!=Integer.MAX_VALUE) frameLength<<=fixedShift;
               subFrameTime+= frameLength;
               // With wrapping, the part is entered at its last sub-unit instead of carrying the
               // overshoot.
               if (wrapping) subFrameTime= frameLength-1;
            }
         }

         // Keep the sub-frame time from overflowing
         if (subFrameTime>=(1<<30)-1)
            subFrameTime = 0;
      }

      //----------------------------------------------------------------------------------------
      public boolean hasSubFrames()
      {
         return data.hasTracks();
      }

      public int getFrameWidth( int Frame )
      {
         return data.getPart(Frame).getWidth();
      }

      public int getFrameHeight( int Frame )
      {
         return data.getPart(Frame).getHeight();
      }

      public int getCurrentWidth()
      {
         return getFrameWidth( frameIndex );
      }
      
      public int getCurrentHeight()
      {
         return getFrameHeight( frameIndex );
      }

      //----------------------------------------------------------------------------------------
      public void dispose()
      {
         int i;
         if( frames!=null) 
         {
        	 i = frames.length;
        	 while (--i >=0)
        	 {
        		 frames[i].release();
        	 }
        	 // frames is set to null afterwards, so repeated calls and a later setFrames skip the
        	 // release.
        	 ImageLoader.releaseUnused();
         
        	 frames = null;
         }
      }

      //----------------------------------------------------------------------------------------
      public static void setFiltering( boolean On )
      {
    	  Display.getWidget().setVisible( 3, On );
      }

      public void setReversed( boolean Backwards )
      {
         this.reversed= Backwards;
      }

      public boolean isBackward()
      {
    	  // True while the play repeats: looping forever (-1) or more than one pass left.
    	  if( direction == -1 )
    		  return true;
    	  else
    		  return (direction>1);
      }
      
	public static boolean isEnabled() {
		return enabled;
	}

	public void restartAt( int rmode )
	{
		 // The current time is kept so the sequence can restart in the new mode at the same point.
		 int ttt= getCurrentTime();
		 selectSequence( indexOfSequence(), rmode, wrapping );
		 seekTo( ttt );
	}

	//----------------------------------------------------------------------------------------
	public int indexOfSequence()
	{
		int indx=0;
		// Linear search by reference; data must be one of frames.
		for(; data != frames[ indx ] ;indx++);
		return indx;
	}

	public int getBoundWidth()
	{
		return data.getBoundWidth();
	}
	
	public int getBoundHeight()
	{
		return data.getBoundHeight();
	}
	
	public int getLoopCount()
	{
		return loopCount;
	}

	//------------------
	public void paint( Graphics dest, int atX, int atY )
	{
		// paintAt takes no Graphics, so dest reaches the drawing only through this widget call.
		Display.getWidget().paint( dest );
		paintAt( atX, atY );
	}

//	----------------------------------------------------------------------------------------
	public void paintAt( int atX, int atY )
	{
		SpritePart       layer= data.getPart( frameIndex );
		int[][]           cmds= layer.getRows();
		
		int count= cmds.length;

		if (count==0) return;

		Widget ctx= Display.getWidget();

		// Context defaults are tint -8355712, scale 1024 on each axis (1.0 in fixed point) and
		// effect index 0.
		int clrTint= ctx.getCount();	
		int       fx= ctx.getIndex();
		int[]  scale= { ctx.getOffsetY(), ctx.getOffsetX() };

		int thisTime= getCurrentTime();
		boolean tweening= hasSubFrames();
		
		if (tweening)
		{
			// Tracks 1 and 2 offset the position, track 0 replaces the tint only when the context
			// tint is the default, tracks 3 and 4 scale in fixed point, and track 5 is added to
			// the effect index. A scale track of 512 halves a context scale of 1024 to 512.
			atX+= getOffsetX();
			atY+= getOffsetY();

			boolean bwd= isBackward();

			int fxTrack= data.getTrackValue( 5, thisTime, bwd );
			if (clrTint==-8355712) clrTint= data.getTrackValue( 0, thisTime, bwd );
			
			int scaleXTrack= data.getTrackValue( 3, thisTime, bwd );
			int scaleYTrack= data.getTrackValue( 4, thisTime, bwd );
			fx+= fxTrack;
			
			scale[0] = ( scaleXTrack * scale[0] ) >> 10;
			scale[1] = ( scaleYTrack * scale[1] ) >> 10;
		} 

		// Fully transparent: nothing to draw
		if( ( clrTint & 0xFF000000) == 0 ) 
			return;

		if( tweening )
		{
			// Track values are pushed into the context between start and stop; both exits below
			// that follow this start call stop.
			ctx.start();
			ctx.setScroll( clrTint );
			ctx.setIndex( fx );
			ctx.setSize( scale[0], scale[1] );
		}

		int centerX = data.getBaseX();
		int centerY = data.getBaseY();
		
		boolean alpha= false;
		int     flags= 0;
		boolean fast = false;
	
		ImageBuffer imgbuf= null;
		
		// A non-default context may need the layer rendered through a buffer.
		if (ctx.getCount() !=-8355712 ||
			 ctx.getOffsetY() !=  1024 ||
			 ctx.getOffsetX() !=  1024 ||
			 ctx.getIndex()   !=     0 ||
			 ctx.getFrame()   !=     0 ||
			 ctx.getLength() >   1 ||
			 ctx.getThickness() > 1)
		{
			// A context length or thickness above 1 always needs the buffered path.
			if (ctx.getLength() > 1 || ctx.getThickness() > 1)
				fast= true;

			// The scan stops at the first command of type 1, 5, 7 or 9, which forces the buffered
			// path; other types are skipped. If the only command is type 1 or 5, its cached image,
			// origin and flip bits are used directly, with no intermediate buffer.
			for (int k= 0; k<count; k++)
			{
				int[] command= cmds[k];
				switch (command[0])
				{
					case 1:
					case 5:
					{
						// A single image is drawn straight from the image cache.
						if (count==1)
						{
							alpha     = true;
							centerX= -command[1];
							centerY= -command[2];
							imgbuf = ImageLoader.getCachedImage( command[3] );
							int   cmdflags= command[4];
							
							if (( cmdflags&1)!=0) flags  = 1;
							if (( cmdflags&2)!=0) flags |= 2;
						}
					} break;
					case 7:
					case 9:
						break;
					default:
						continue;
				}
				fast= true;
				k= count;
			}
		}
		// A non-default tint, from the context or from track 0, forces buffering.
		if( clrTint != -8355712 )
			fast= true;
		
		// process future iterations of this anim
		int ttt= thisTime + getLoopCount()*data.getTotalLength();

		// ttt adds completed laps to the time, so the animation sees time keep rising across
		// loops.
		if (!fast)
		{
			data.paint( atX, atY, ttt );
			if( tweening )
				ctx.stop();
			return;
		}

		// When isEnabled and data.isEnabled are both true, the part's own buffer is used and
		// redrawn only if it is shared or the widget does not hold it; otherwise a buffer is taken
		// from the static pool and always redrawn.
		boolean usePool= isEnabled() && data.isEnabled();

		if( !alpha )
		{
			int bufsizeX= data.getBaseWidth(),
					bufsizeY= data.getBaseHeight();
			boolean draw= false;
			
			if( usePool )
			{
				imgbuf= layer.getBuffer();
				
				if( layer.isShared() ) draw=true;
				else if( !ctx.contains( imgbuf)) draw = true;
			}
			else
			{
				// a buffer of sufficient size from the pool
				imgbuf= acquireBuffer( bufsizeX, bufsizeY );
				draw = true;
			}
			
			if( draw )
			{
				ctx.start();

				// The widget is reset for offscreen drawing with its mode carried over, then
				// pointed at the buffer, so the animation paints at its base point inside it.
				int mode= ctx.getMode();
				ctx.reset();
				ctx.setFrame( mode );

				ctx.attach( imgbuf, bufsizeX, bufsizeY );

				ctx.setPosition(0,0);
				ctx.setModel( imgbuf );
				
				data.paint( centerX, centerY, ttt );
				
				ctx.stop();
			}
		}

		// The widget position is saved, set to the target point for the blit, then restored.
		int oldX= ctx.getWidth();
		int oldY= ctx.getHeight();
		ctx.setPosition( atX, atY );
		// Negated base coordinates place the buffer relative to the target point; flags carry the
		// flip bits found on the single-image path.
		ctx.setModelArea(imgbuf, -centerX, -centerY, flags, Graphics.TOP | Graphics.LEFT);
		ctx.setPosition( oldX, oldY );
		
		// Hand a pooled buffer back for reuse
		if( !usePool && !alpha )
		{
			// Buffers from acquireBuffer go back to the free list once drawn.
			activeBuffers.removeElement( imgbuf );
			freeBuffers.addElement( imgbuf );
		}
		if( tweening )
			ctx.stop();
	}

	/**
	 * The pool is created on first use. Free buffers are scanned from the end and the first one at
	 * least minX by minY is taken; each buffer examined has its clip cleared. If none fits, a new
	 * buffer 20% larger is made, so 50x30 becomes 60x36.
	 */
	private static ImageBuffer acquireBuffer( int minX, int minY )
	{
		if( activeBuffers == null)
		{
			activeBuffers = new Vector();
			freeBuffers = new Vector();
		}
		
		boolean found = false;
		
		ImageBuffer best = null;

		int i = freeBuffers.size();
		while( --i >= 0 )
		{
			best = (ImageBuffer)freeBuffers.elementAt(i);
			best.clearClip();
			if( minX <= best.getWidth( ) 		
		        && minY <= best.getHeight( ) )
			{
				freeBuffers.removeElementAt(i);
				found = true;
				break;
			}
		}
		
		if ( found == false )
		{
			// Leave some headroom so slightly larger requests can reuse the buffer
			int bufsizeX= minX * 12 / 10;
			int bufsizeY= minY * 12 / 10;
			
			best= new ImageBuffer( bufsizeX, bufsizeY );
		}
		
		// A buffer larger than requested is clipped to the requested size so drawing stays within
		// it.
		if ( minX != best.getWidth( ) || minY != best.getHeight( ) )
		{
			best.setClip( 0, 0, minX, minY );
		}
		
		activeBuffers.addElement( best );
		
		return best;
	}
}
