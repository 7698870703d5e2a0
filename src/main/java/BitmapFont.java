/*
 * Draws text either from a variable-width glyph sheet described by a metrics stream or, when
 * DCInfinity.validated is false or no sheet is given, with a platform Font plus an optional
 * one-pixel outline shadow. The constructor fills per-glyph arrays and an open-addressed hash
 * table that maps each character to its glyph index. Measuring and drawing look glyphs up through
 * glyphIndex, which falls back to the space glyph. The scrolling draw methods clip text to a width
 * and slide it back and forth using the shared static tick, which moves only when callers call
 * advanceTick.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont 
{

	/** This class draws a variable width font image on the canvas. */

		// Global font tick
		private static int tick = 0;
		/**
		 * Glyph sheet; the measuring and drawing methods test it, together with
		 * DCInfinity.validated, to choose between the bitmap path and the native font path.
		 */
		private     javax.microedition.lcdui.Image glyphImage;
		private     Font font;
		/**
		 * Set only in the fallback path; a shadow color of -1 means no shadow, and hasShadow
		 * records that.
		 */
		private     int            textColor, shadowColor;
		private     boolean        hasShadow;
		
		/**
		 * Extra pixels added after each glyph's advance; it may be negative, in which case the
		 * width sums add it back once.
		 */
		private     int             spacing;
		/**
		 * ascent moves a TOP anchor down to the baseline and descent moves a BOTTOM anchor up;
		 * their sum is the bitmap line height.
		 */
		private     int             ascent, descent;
		/**
		 * Per-glyph metrics indexed by the value stored in glyphHashTable; glyphOffsetX is read as
		 * unsigned (masked with 255) when the sheet is positioned.
		 */
		private     byte []        glyphOffsetX, glyphAdvance;
		private     byte []        glyphWidth, glyphHeight;
		/**
		 * Vertical position of each glyph within the sheet, subtracted from the baseline when
		 * drawing.
		 */
		private     short          []   glyphOffsetY;
		/**
		 * Open-addressed table whose length is a power of two; each non-zero entry holds the
		 * character in the high 16 bits and the glyph index in the low 16 bits, and 0 marks an
		 * empty slot.
		 */
		private     int[]           glyphHashTable;
	   
	    /**
	     * Reads the metrics stream in this order: a short glyph count, one byte each for spacing,
	     * ascent and descent, then runs made of a run-length byte and a starting char, each
	     * followed by per-glyph offsetX, a short offsetY, advance, width and height.
	     */
	    public BitmapFont(javax.microedition.lcdui.Image Glyphs, DataInputStream Metrics, Font fallback, int txtColor, int shdwColor ) throws IOException
	    {
	        if (DCInfinity.validated &&
	            (Glyphs != null))
	       {
		        this.glyphImage = Glyphs;
	            
		        int GlyphCount;
		        GlyphCount  = (int)Metrics.readShort();
		        spacing		= (int)Metrics.readByte()*1;
		        ascent      = (int)Metrics.readByte()*1;
		        descent     = (int)Metrics.readByte()*1;
		
		        // +33% for the hash table.
		        int TableSize = 1;
		        while( TableSize< (GlyphCount*4/3) ) TableSize <<= 1;

		        // The table size is the smallest power of two not below four thirds of the glyph
		        // count, so at most three quarters of it is filled; for 100 glyphs, 133 rounds up
		        // to 256.
		        allocateHashTable(TableSize);
	            
		        glyphOffsetX= new      byte[GlyphCount];
		        glyphOffsetY= new short[GlyphCount];
		        glyphAdvance= new      byte[GlyphCount];
		        glyphWidth  = new      byte[GlyphCount];
		        glyphHeight = new      byte[GlyphCount];

		        // Metrics come in runs of consecutive characters.
		        while( GlyphCount>0 )
		        {
		            // Runs are read until every glyph is stored; a run of length n covers n
		            // consecutive characters starting at StartChar.
		            int RunLength = Metrics.read();
		            char StartChar = Metrics.readChar();
		            
		            while( RunLength-->0 )
		            {
		                // Glyph slots are filled from the top down, so with 3 glyphs in one run
		                // starting at 'A', 'A' gets index 2, 'B' gets 1 and 'C' gets 0.
		                GlyphCount--;
		                glyphOffsetX[GlyphCount]= Metrics.readByte();
		                glyphOffsetY[GlyphCount]= (short)(Metrics.readShort()*1);
		                glyphAdvance[GlyphCount]= (byte)(Metrics.readByte()*1);
		                glyphWidth  [GlyphCount]= (byte)(Metrics.readByte()*1);
		                glyphHeight [GlyphCount]= (byte)(Metrics.readByte()*1);
		                insertGlyph( StartChar, (short)GlyphCount );
		                StartChar++;
		            }
		        }
	            
	        } else
	        {
	            // Fall back to a native font.
	            this.font = fallback;
	            // The colors are stored only here; the bitmap path draws the sheet's own pixels.
	            this.textColor = txtColor;
	            this.shadowColor = shdwColor;
	            hasShadow = shdwColor != -1;
	        }
	    }
	
	    //------------------------------------------------------------------------------
	    private int glyphIndex( char Glyph )
	    {
	        // Looks the character up in the hash table and substitutes the space glyph for
	        // characters the font lacks.
	        int Index = findSlot( Glyph );
	        if( Index==-1 ) Index = findSlot( ' ' );
	        return Index;
	    }
	
	    //------------------------------------------------------------------------------
	    public final int measureWidth( String Text )
	    {
	        if (DCInfinity.validated &&
	            (glyphImage != null))
	        {
	            // Each character adds its advance plus spacing; with negative spacing the trailing
	            // spacing is added back, so advances 5 and 6 with spacing -1 give 4+5=9 and then
	            // 10.
	            int WidthSum= 0;
	
	            for( int i= 0; i<Text.length(); i++ )
	            {
	                int g= glyphIndex( Text.charAt(i) );
	                WidthSum+= glyphAdvance[g]+spacing;
	            }
	
	            if( spacing<0 ) WidthSum-= spacing;
	            
	            return WidthSum;
	        } else
	        {
	            // getPadding is added so that the shadow's extra pixels count in the width.
	            return font.stringWidth( Text ) + getPadding();
	        }
	    }

	    //------------------------------------------------------------------------------
	    public int charWidth( char Glyph )
	    {
	        if (DCInfinity.validated &&
	            (glyphImage != null) )
	        {
	            // Includes spacing, but unlike measureWidth it makes no correction for negative
	            // spacing.
	            int g= glyphIndex( Glyph );
	            return glyphAdvance[g] + spacing;
	        } else
	        {
	            return font.charWidth( Glyph );
	        }
	    }

	    public int getPadding()
	    {
	        if (DCInfinity.validated &&
	            (this.glyphImage != null) )
	        {
	            return 0;
	        } else
	        {
	            // Two pixels when a shadow is drawn, since the outline reaches one pixel beyond
	            // the text on each side.
	            return (hasShadow ? 2 : 0);
	        }
	    }
	    
	    //------------------------------------------------------------------------------
	    public final int getLineHeight()
	    {
	        if (DCInfinity.validated &&
	            (this.glyphImage != null) )
	        {
	            return ascent + descent;
	        } else
	        {
	            return font.getHeight() + (hasShadow ? 2 : 0 );
	        }
	    }
	    
	    //------------------------------------------------------------------------------
	    public void drawString( javax.microedition.lcdui.Graphics Dest, String Text, int X, int Y, int Style )
	    {
			if (DCInfinity.validated &&
			    (this.glyphImage != null) )
		    {
				// Horizontal anchors are resolved by shifting X left by all or half of the
				// measured width, so the loop always draws from the left edge.
				if( (Style&Graphics.HCENTER)!=0 )
			        X-= measureWidth( Text )>>1;
		        else if( (Style&Graphics.RIGHT)!=0 )
			        X-= measureWidth( Text );
		
		        // Y is turned into a baseline: TOP adds ascent and BOTTOM subtracts descent; with
		        // neither bit set, Y is already taken as the baseline.
		        if( (Style&Graphics.TOP)!=0 )
		        	Y+= ascent;
		        else if( (Style&Graphics.BOTTOM)!=0 )
		            Y-= descent;
		
		        // With VCENTER set, the bitmap path returns before drawing anything.
		        if( (Style&Graphics.VCENTER)!=0 ) return;

		        int CX, CY, CW, CH;
		        // The caller's clip is saved because each glyph narrows it; it is restored after
		        // the loop.
		        CX= Dest.getClipX();
		        CY= Dest.getClipY();
		        CW= Dest.getClipWidth();
		        CH= Dest.getClipHeight();
		       
				for (int i= 0; i<Text.length(); i++)
				{
					char Letter= Text.charAt( i );
					int g= glyphIndex( Letter);
					byte adv= glyphAdvance[g];
					// Spaces only move the pen forward.
					if( Letter!=' ' )
					{
						byte h= glyphHeight[g];
						byte w= glyphWidth[g];
						int RR= CX+CW;
		                int BB= CY+CH;
		                // The glyph cell starts at X, spans the advance and begins h above the
		                // baseline. Intersecting it with the saved clip, and keeping r>=l and
		                // b>=t, holds the rectangle inside the caller's clip and never lets it go
		                // negative.
		                int l = Math.max(CX, X);
		                int t = Math.max(CY, Y - h);
		                int r = Math.max(l, Math.min(RR, X+ adv));
		                int b = Math.max(t, Math.min(BB, Y- h+ w));
		                // Clip to the glyph cell and draw the whole glyph sheet offset into it.
		                Dest.setClip(l, t, r-l, b-t);
		                int offset = (int)(glyphOffsetX[g]&255);
						// The sheet is placed so that the glyph's sheet position, given by
						// glyphOffsetX and glyphOffsetY, lands on the cell; the mask reads
						// glyphOffsetX as 0 to 255.
						Dest.drawImage( glyphImage, X- offset, Y- glyphOffsetY[g]- h, Graphics.TOP | Graphics.LEFT );
			    	}
			    	X+= adv+spacing;
		    	}
		        Dest.setClip( CX, CY, CW, CH );
		    } else
		    {
			    // Fall back to the platform font.
			    Dest.setFont( font );
			    // The Graphics color is saved and restored so the caller's color survives the
			    // call.
			    int PrevColor= Dest.getColor();
			    if (hasShadow)
			    {
			        // Shifts the anchor point one pixel inward so the outline stays inside the
			        // anchored box; the four shadow copies then surround the text by one pixel
			        // above, left, right and below.
			        if( (Style&Graphics.LEFT)!=0 ) X++; else if( (Style&Graphics.RIGHT)!=0 ) X--;
			        if( (Style&Graphics.TOP)!=0 ) Y++; else if( (Style&Graphics.BOTTOM)!=0 ) Y--;
					Dest.setColor( shadowColor );
			        Dest.drawString( Text, X, Y-1, Style );
			        Dest.drawString( Text, X-1, Y, Style );
			        Dest.drawString( Text, X+1, Y, Style );
			        Dest.drawString( Text, X, Y+1, Style );
			    }
			    Dest.setColor( textColor );
		        Dest.drawString( Text, X, Y, Style );
		        Dest.setColor( PrevColor );
		    }
	    }

	    //------------------------------------------------------------------------------
	    public void drawStringBuffer( javax.microedition.lcdui.Graphics Dest, StringBuffer textBuffer, int x, int y, int anchor )
	    {
	        // Follows the same steps as drawString on a StringBuffer, measuring with measureBuffer
	        // and reading characters in place in the bitmap path.
	        if (DCInfinity.validated &&
	            (this.glyphImage != null) )
	        {
	            if( (anchor&Graphics.HCENTER)!=0 )
	                x-= measureBuffer( textBuffer )>>1;
	            else if( (anchor&Graphics.RIGHT)!=0 )
	                x-= measureBuffer( textBuffer );
	
	            if( (anchor&Graphics.TOP)!=0 )
	                y+= ascent;
	            else if( (anchor&Graphics.BOTTOM)!=0 )
	                y-= descent;
	
	            if( (anchor&Graphics.VCENTER)!=0 ) return;

	            int CX, CY, CW, CH;
	            CX= Dest.getClipX();
	            CY= Dest.getClipY();
	            CW= Dest.getClipWidth();
	            CH= Dest.getClipHeight();
	           
	            for (int i= 0; i<textBuffer.length(); i++)
	            {
	                char Letter= textBuffer.charAt( i );
	                int g= glyphIndex( Letter );
	                byte adv= glyphAdvance[g];
	                
	                if( Letter!=' ' )
	                {
	                    byte h= glyphHeight[g];
	                    byte w= glyphWidth[g];
	                    int RR= CX+CW;
	                    int BB= CY+CH;
	                    int l= Math.max( CX, x );
	                    int t= Math.max( CY, y-h );
	                    int r= Math.max( l, Math.min( RR, x+adv ) );
	                    int b= Math.max( t, Math.min( BB, y-h+w ) );
	                    Dest.setClip( l, t, r-l, b-t );
	                    int offset = (int)(glyphOffsetX[g]&255);
	                    Dest.drawImage( glyphImage, x-offset, y-glyphOffsetY[g]-h, Graphics.TOP | Graphics.LEFT );
	                }
	                
	                x+= adv+spacing;
	            }
	            Dest.setClip( CX, CY, CW, CH );
    
	        } else
	        {
	            // Fall back to the platform font.
	            String text = textBuffer.toString();
	            // The fallback needs a String, so the buffer was converted once above.
	            Dest.setFont( font );
	            int PrevColor= Dest.getColor();

	            if (hasShadow)
	            {
	                if( (anchor&Graphics.LEFT)!=0 ) x++; else if( (anchor&Graphics.RIGHT)!=0 ) x--;
	                if( (anchor&Graphics.TOP)!=0 ) y++; else if( (anchor&Graphics.BOTTOM)!=0 ) y--;
	                Dest.setColor( shadowColor );
	                Dest.drawString( text, x, y-1, anchor );
	                Dest.drawString( text, x-1, y, anchor );
	                Dest.drawString( text, x+1, y, anchor );
	                Dest.drawString( text, x, y+1, anchor );
	            }
	            Dest.setColor( textColor );
	            Dest.drawString( text, x, y, anchor );
	            Dest.setColor( PrevColor );
	        }
	    }

	    /**
	     * Sums from the last character backwards; the total and the negative-spacing correction
	     * match measureWidth. The branch depends on glyphImage alone.
	     */
	    public final int measureBuffer( StringBuffer text )
	    {
	        if (glyphImage!=null)
	        {   
	            int wdth= 0;
	            int i= text.length();
	
	            while (--i>=0)
	            {
	                int g= glyphIndex( text.charAt(i) );
	                wdth+= glyphAdvance[g]+spacing;
	            }
	            
	            if( spacing<0 ) wdth-= spacing;
	            return wdth;
	            
	        } else
	        {
	            return font.stringWidth( text.toString() ) + getPadding();
	        }
	    }    

	    //------------------------------------------------------------------------------
	    private void allocateHashTable(int size)
	    {
	        // size must be a power of two!
	        glyphHashTable= new int[ size ];
	    }

	    /**
	     * Probes at most table-length slots from the hashed position, wrapping with the
	     * power-of-two mask, and writes into the first empty slot.
	     */
	    private void insertGlyph(char Key, short glyphIndex)
	    {
	        // Linear probing; each slot packs the character and the glyph index.
	        int count= glyphHashTable.length;
	
	        int Pos= hashChar(Key);
	        while (count>0)
	        {
	            if( glyphHashTable[Pos&(glyphHashTable.length-1)]==0 )
	            {
	                glyphHashTable[Pos&(glyphHashTable.length-1)]= (Key<<16) | (glyphIndex&0xffff);
	                return;
	            }
	            Pos++;
	            count--;
	        }
	        // This will fail if the table is full. It should not be full!
	    }

	    /**
	     * Follows the same probe sequence as insertGlyph. An empty slot ends the search, since
	     * insertion would have used it, and a match returns the low 16 bits as the glyph index.
	     */
	    private int findSlot(char Key)
	    {
	        int index= hashChar( Key );
	        int count= glyphHashTable.length;
	
	        for( int i= 0; i<count; i++ )
	        {
	            int val= glyphHashTable[index&(glyphHashTable.length-1)];
	            if( val==0 ) return -1;
	            if( (val>>>16)==Key ) return val&0xffff;
	            index++;
	        }
	
	        return -1;
	    }

	    private int hashChar( char Key )
	    {
	        // The product may overflow int and turn negative; callers only use it masked with
	        // length-1, which still gives an index inside the table.
	        return (Key+0x1234)*(Key+0x4321);
	    }
	    
	    public static void advanceTick( int amount )
	    {
	    	tick += amount;
	    	// Wraps to 0 once tick passes 2^30-1, which keeps it positive for the modulo in the
	    	// scrolling methods.
	    	if( tick > (1<<30)-1 )
				tick = 0;
	    }
	    
	    public static void resetTick()
	    {
	    	tick = 0; 
	    }
		
	    //------------------------------------------------------------------------------
		public void drawScrollingString( Graphics g, String str, int x, int y, int anchor, int width )
		{
			// Text size
			int textWidth = this.measureWidth(str);
			
			// If it fits, draw it.
			if ( textWidth <= width )
			{
				// Text that fits is drawn normally with the caller's anchor and no extra clipping.
				this.drawString( g, str, x, y, anchor );
				return;
			}
			
			// Calculate bounds.
			if ( (anchor & Graphics.HCENTER) != 0 )
				x -= width >> 1;
	        else if ( (anchor & Graphics.RIGHT) != 0 )
	            x -= width;
	
	        // The anchor is resolved to a top-left box: HCENTER and RIGHT move x to the box's left
	        // edge, BOTTOM moves y up by a line height, and the draw below uses TOP|LEFT.
	        if ( (anchor & Graphics.BOTTOM) != 0 )
		       	y -= getLineHeight();
	        
	        anchor = Graphics.TOP | Graphics.LEFT;
	        
			// Set clipping rect
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            // Clips only horizontally, to the box width; the vertical clip is kept from the
            // caller.
            g.setClip(x, oldClipY, width, oldClipH);

    		// CalculateOffset (to make it scroll)
    		int displayableSize = textWidth - width;
    		// delay is the period of one scroll cycle, derived from the overflow relative to the
    		// box width. Width 100 and text 105: overflow 5, delay 400, raised to 2000. Text 120:
    		// overflow 20, delay 1600, and since 40<100 it becomes 8000*45/100=3600. Text 150:
    		// overflow 50, delay 4000, raised to 10000.
    		int delay = (8000*displayableSize)/width;
    		
    		// Short overflows get a fixed cycle
    		if( delay < 600 )
    		{
    			delay = 2000;
    		}
    		else if( displayableSize*2 < width )
    		{
    			// If we can't see the whole string, increase the delay
    			int invisibleFraction = width/4 + displayableSize;
    			delay = (8000*invisibleFraction)/width;
    		}
    		else if ( delay < 10000 )
    		// If the delay is under 10000 msec, make it 10000 msec
    			delay = 10000;
    		
    		// Cap the cycle at 12 seconds
    		if( delay > 12000 ) delay = 12000;

    		// The cycle is split into quarters: held at the left end, sliding until the overflow
    		// is shown, held at the right end, then sliding back. With delay 10000, overflow 50
    		// and cycle 3750, the offset is 50*1250/2500=25.
    		int cycle = tick % delay;
    		int offset = 0;
    		
    		// Display at the left end 25% of the time (delay >> 2)
    		if( cycle > delay >> 2 && cycle <= delay >> 1 )
    		{
    			// Animate the scrolling during the second quarter
    			int animationTime = cycle - (delay >> 2);
    			offset = (displayableSize * animationTime) / (delay >> 2);
    		}
    		else if( cycle > delay >> 1 && cycle <= delay*3/4) 
    		{
    			// Display at the right end 25% of the time (delay >> 2)
    			int animationTime = cycle - (delay >> 1);
    			offset = displayableSize;
    		}
    		else if( cycle > delay*3/4 )
    		{
    			// Animate the scrolling during the last 25%
    			int animationTime = cycle - (delay*3/4);
    			offset = (displayableSize - (displayableSize*animationTime) / (delay >> 2));
    		}
			
            // Draw our text
    		this.drawString(g, str, x - offset, y, anchor);
    		
    		// Return clipping rectangle to prior size
    		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}    		
		
	    //------------------------------------------------------------------------------
		public void drawScrollingBuffer( Graphics g, StringBuffer buffer, int x, int y, int anchor, int width  )
		{
			// Text size
			int textWidth = this.measureBuffer(buffer);
			
			// If it fits, draw it.
			if ( textWidth <= width )
			{
				// Uses the same layout and timing as drawScrollingString, with measureBuffer and
				// drawStringBuffer.
				this.drawStringBuffer( g, buffer, x, y, anchor );
				return;
			}
			
			// Calculate bounds.
			if ( (anchor & Graphics.HCENTER) != 0 )
				x -= width >> 1;
	        else if ( (anchor & Graphics.RIGHT) != 0 )
	            x -= width;
	
	        if ( (anchor & Graphics.BOTTOM) != 0 )
		       	y -= getLineHeight();
	        
	        anchor = Graphics.TOP | Graphics.LEFT;
	        
			// Set clipping rect
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.setClip(x, oldClipY, width, oldClipH);

    		// CalculateOffset (to make it scroll)
    		int displayableSize = textWidth - width;
    		int delay = (8000*displayableSize)/width;
    		
    		// Short overflows get a fixed cycle
    		if( delay < 600 )
    		{
    			delay = 2000;
    		}
    		else if( displayableSize*2 < width )
    		{
    			// If we can't see the whole string, increase the delay
    			int invisibleFraction = width/4 + displayableSize;
    			delay = (8000*invisibleFraction)/width;
    		}
    		else if ( delay < 10000 )
    		// If the delay is under 10000 msec, make it 10000 msec
    			delay = 10000;
    		
    		// Cap the cycle at 12 seconds
    		if( delay > 12000 ) delay = 12000;

    		int cycle = tick % delay;
    		int offset = 0;
    		
    		// Display at the left end 25% of the time (delay >> 2)
    		if( cycle > delay >> 2 && cycle <= delay >> 1 )
    		{
    			// Animate the scrolling during the second quarter
    			int animationTime = cycle - (delay >> 2);
    			offset = (displayableSize * animationTime) / (delay >> 2);
    		}
    		else if( cycle > delay >> 1 && cycle <= delay*3/4) 
    		{
    			// Display at the right end 25% of the time (delay >> 2)
    			int animationTime = cycle - (delay >> 1);
    			offset = displayableSize;
    		}
    		else if( cycle > delay*3/4 )
    		{
    			// Animate the scrolling during the last 25%
    			int animationTime = cycle - (delay*3/4);
    			offset = (displayableSize - (displayableSize*animationTime) / (delay >> 2));
    		}
			
            // Draw our text
    		this.drawStringBuffer(g, buffer, x - offset, y, anchor);
    		
    		// Return clipping rectangle to prior size
    		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}    		

}
