import javax.microedition.lcdui.Graphics;

public class NumberPrinter
{
	/** Random generator state */
	public static long seed;

	public static short[] sinTable=null;

	public static String SEPARATOR=",";
	public static String DOLLAR_SIGN="$";	

	public static int[] cacheValues;
	public static String[] cacheStrings;
	public static String[] digitStrings;

	public static boolean cacheHit;

	public static int CACHE_SIZE=10;

	// Sprite frames of the special tokens; digits use frames 0 to 9.
	public static int PLUS_TOKEN=11;
	public static int MINUS_TOKEN=14;
	public static int S_TOKEN=12;
	public static int P_TOKEN=13;
	public static int X_TOKEN=10;
	public static int DOLLAR_TOKEN=15;

	/** Seeds the random generator and builds the sine table */
	public static void initSineTable()
	{
		// Reseeds from the clock on every call, even when the table already exists.
		setSeed(System.currentTimeMillis());
		// computing sine table!
		if(sinTable==null)
		{
			sinTable=new short[256];
			int sinus=0;
			// Fixed point with 1.0 as 1<<10; 256 steps make a full turn, which the 64-step shift
			// in lookupCosine relies on.
			int cosine=1<<10;
			for(int angle=0; angle<256; angle++)
			{
				sinTable[angle]=(short)sinus;
				cosine-=sinus*25>>10;
				// sinus uses the cosine that was just updated; this order keeps the amplitude from
				// growing over the 256 steps.
				sinus+=cosine*25>>10;
			}
		}
	}

	/** Sine lookup table */
	public static final int lookupSine(int angle)
	{
		// The mask wraps any int, negative ones included: -1 reads entry 255 and 256 reads entry
		// 0.
		return sinTable[angle & (256-1)];
	}

	/** Cosine lookup table */
	public static final int lookupCosine(int angle)
	{
		// Shifts the angle by a quarter turn, 64 of 256 steps.
		return lookupSine(angle-(256>>2));
	}

	/** Set the current seed */
	public static final void setSeed(long seed_)
	{
		// Only the low 48 bits of state are kept.
		seed=(seed_^0x5DEECE66DL) & ((long)1<<48)-1;
	}

	/** Get a random number. */
	public static final int nextRandom()
	{
		seed=seed*25214903917L+11L & ((long)1<<48)-1 ;
		// Takes bits 16 to 39 of the state, so the result is always in 0..0xFFFFFF and never
		// negative.
		return (int)(seed >>> 16) & 0xFFFFFF ;
	}

	/** Get a random number below an int. */
	public static final int nextRandomBelow(int below)
	{
		seed=seed*25214903917L+11L & ((long)1<<48)-1 ;
		// below must not be zero; for a positive below the result is in 0..below-1.
		return ((int)(seed >>> 16) & 0xFFFFFF)%below;
	}

	/** Scales a length in pixels to world units, 256 for every 15 pixels. */
	public static int scaleToFixed(int value)
	{
		// 15 maps to 256, 8 maps to 136 (2048/15), and 0 maps to 0.
		return (value <<8)/15;
	}
	
	/*-------------------------------------------------------------------------
	 * Draw a number with sprite glyphs.  Returns the x position after the
	 *  last drawn glyph, or the left edge of the number when right aligned.
	 * x and y are assumed to be the top left corner.  If the alignment tells
	 * us otherwise, it is corrected.
	 */
	public static int drawNumber (Graphics g, SpritePlayer sprs, int number, int digits, char prefix, boolean leadingSign, int x, int y, int scale, int alignment)
	{
		int digit, divisor, gmy, gmx;
		int left_x=-1;
		int separator_interval=-1;
		int value, cx, cy;
		String num_string;

		if (cacheStrings==null)
		{
			cacheStrings=new String[CACHE_SIZE];
		}
		if (cacheValues==null)
		{
			cacheValues=new int[CACHE_SIZE];
		}

		if (digitStrings==null) 
		{
			// Strings for 0 to 60 are built once, and values in that range never touch the cache.
			digitStrings=new String[61];
			for (int i=0;i<digitStrings.length;i++)
				digitStrings[i]=Integer.toString(i);
		}		

		cacheHit=false;

		int absValue=Math.abs(number);

		num_string=cacheStrings[0];                         // default, replaced below
		if (absValue<digitStrings.length) num_string=digitStrings[absValue]; // fetch from digitStrings
		else { // use cacheStrings/cacheValues
			// The cache holds only values of 61 or more, most recent first, so its initial zeros
			// never match.
			for (int i=0; (i<CACHE_SIZE) && (!cacheHit); i++)
			{
				if (cacheValues[i] == Math.abs(number))
				{
					num_string = cacheStrings[i];
					cacheHit = true;
				}
			}

			if (!cacheHit)
			{    // calculate and store

				num_string = Integer.toString(Math.abs(number));

				// On a miss every entry moves down one slot and the oldest one is dropped.
				for (int i=CACHE_SIZE-1; i>0; i--)
				{
					cacheValues[i]=cacheValues[i-1];
					cacheStrings[i]=cacheStrings[i-1];
				}
				cacheValues[0]=Math.abs(number);
				cacheStrings[0]=num_string;
			}
		}

		// first we compute the total width of the number so that alignment
		//  may shift the value as needed.
		cx = 0;
		cy = 0;

		int len = num_string.length();

		// first do numbers
		for (int index = len-1; index >= 0; index--)
		{
			// Digit glyphs use the digit itself as their frame index.
			sprs.resetTo((int)(num_string.charAt(index)-'0')); // digit - char '0'

			cx += sprs.getFrame(0).getWidth();
		}

			// separator
			if (separator_interval != -1)    // interval==-1 means no separator
			{
				if (len > 3)    // only if more than 3 digits when OK
				{
					sprs.resetTo(separator_interval); // separator sprite
		
					cx += len /3 * sprs.getFrame(0).getWidth();
				}
			}
	
			// dollar if needed
			if (prefix == '$')
			{
				sprs.resetTo(DOLLAR_TOKEN);
				cx += sprs.getFrame(0).getWidth();
			}
			else
				// x if needed
				if (prefix == 'x')
				{
					sprs.resetTo(X_TOKEN);
					cx += sprs.getFrame(0).getWidth();
				}
				else
					// s if needed (stars)
					if (prefix == 's')
					{
						sprs.resetTo(S_TOKEN);
						cx += sprs.getFrame(0).getWidth();
					}
					else
						// p if needed (percentage)
						if (prefix == 'p')
						{
						sprs.resetTo(P_TOKEN);
						cx += sprs.getFrame(0).getWidth();
					}
	
			// plus/minus if needed
			if (leadingSign)
			{
				if (number >= 0)
					sprs.resetTo(PLUS_TOKEN);  // plus sprite
				else
					sprs.resetTo(MINUS_TOKEN);   // minus sprite
				cx += sprs.getFrame(0).getWidth();
			}

		// adjust the position acording to the alignment bits set
		if ((alignment & Graphics.HCENTER) != 0)
		{ // horizontal align is set to center
			// Centering uses the width from the measuring pass, so both passes must pick the same
			// glyphs.
			x -= cx>>1;
		}
		else if ((alignment & Graphics.RIGHT) != 0)
		{ // horizontal align is set to right; the left edge is returned
			x -= cx;
			left_x = x;
		}

		if ((alignment & Graphics.TOP) != 0)
		{ // top flag: shift down by the full glyph height
			y += sprs.getBoundHeight();
		}
		else if ((alignment & Graphics.VCENTER) != 0)
		{ // vertical center flag: shift down by half the glyph height
			y += sprs.getBoundHeight()>>1;
		}

		gmy = sprs.getBoundHeight(); // glyph height

		cx = 0;
		cy = 0;

		// First grab up the sign.
		if (leadingSign)
		{
			if (number >= 0)
				sprs.resetTo(PLUS_TOKEN);   // plus sprite
			else
				sprs.resetTo(MINUS_TOKEN);  // minus sprite
			sprs.paint(g, x + cx, y + cy);
			cx += sprs.getFrame(0).getWidth();
		}

		value = Math.abs(number);

		divisor = 1;
		// A non-negative digits pads with zeros: digits 3 and value 7 give divisor 100 and draw
		// 007, while 0 or 1 gives divisor 1. Otherwise divisor is the highest power of ten not
		// above value, so 4521 gives 1000 and 0 keeps 1.
		if (digits >= 0)
		{
			while (--digits > 0) divisor *= 10; // turn into number
		}
		// Calculate the number of digits we need in order to print out the
		//  value correctly.
		else
			for (; divisor*10 <= value; divisor *= 10)
				;

		// Each step draws the leading digit and removes it from value; the loop ends once the ones
		// digit is drawn and divisor drops to 0.
		for (; divisor != 0; divisor /= 10, len--)
		{
			digit = value/divisor;

			sprs.resetTo(digit);
			gmx = sprs.getFrame(0).getWidth();
			sprs.paint(g, x + cx, y + cy);
			cx += gmx;

			// subtract found val
			value -= (digit*divisor);

			// draw separator if needed and possible
			if ((separator_interval != -1) && (len > 3) && (len%3 == 1))
			{
				sprs.resetTo(separator_interval); // separator sprite
				sprs.paint(g, x + cx, y + cy);
				cx += sprs.getFrame(0).getWidth();
			}
		}

		// trailing token if needed
		if (prefix != ' ')
		{
			if (prefix == 'x')
				sprs.resetTo(X_TOKEN);
			else if (prefix == 's')
				sprs.resetTo(S_TOKEN);
			else if (prefix == 'p')
				sprs.resetTo(P_TOKEN);
			else if (prefix == '$')
				sprs.resetTo(DOLLAR_TOKEN);

			// only frames above 9 are token glyphs; a digit frame is not drawn again
			if (sprs.getFrameIndex() > 9)
			{
				sprs.paint(g, x + cx, y + cy);
				cx += sprs.getFrame(0).getWidth();
			}
		}

		return left_x == -1 ? x + cx : left_x;
	}

	
}
