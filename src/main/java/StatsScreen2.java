/*
 * Draws and drives an end-of-round results screen. setup must run before paint and update. It
 * reads the round's counters from GameScreen and ItemPool, loads the bar sprites, and fills labels
 * through loadLabels. paint and update then index labels by fixed positions that depend on
 * GameScreen.gameMode. The host calls update with elapsed ticks: it counts awardedCount up toward
 * GameScreen.coins while adding to GameScreen.heightScore, advances the text scroll and, once
 * finished, returns a code when a key arrives; onKeyEvent records key state between updates. paint
 * draws from that state each frame, and drawNumber with drawTime renders times as two-digit
 * minutes and seconds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Instance state covers layout measures taken from the screen size at construction, scroll and
 * count-up progress, and key state; the static fields visible, statusText and currentScreen are
 * shared by all instances.
 */
public class StatsScreen2  {

	/**
	 * Bit set of held keypad keys built by onKeyEvent from the values 4, 1, 16, 2 and 8. update
	 * compares it with exact values, so two keys held together match none of the single-key cases.
	 */
	private int keyState;
	/**
	 * Raw key code from the most recent state-3 event, or -1 after clearKeys; update reads it to
	 * leave the screen or to skip the count-up.
	 */
	private int lastKey;
	/**
	 * Ticks gathered since the last full update step; while it is under 16, update returns early.
	 */
	private int frameAccum;
	public static boolean visible;
	public int arrowWidth;
    public int arrowHeight;
    public int arrowGap;
    private final int topY;
    private final int contentOffset;
    private final int leftX;
    private final int rightX;
    private final int unitHeight;
    private final int unitWidth;
    /**
     * Largest recordStacks index found in setup. Bar segment widths are counts scaled by
     * width/maxValue, and a value of 0 leaves every segment at zero width.
     */
    private int maxValue;
    public int barHeight;
    public int padding;
    private final int slotCount;
    private final int slotWidth;
    private final int slotHeight;
    private final int panelWidth;
    /**
     * Elapsed time shifted left 8 bits, so whole steps of 21 can be taken off while the fraction
     * carries over to the next update.
     */
    private int scrollAccum;
    private final int stateIdle;
    private final int stateFirst;
    private final int stateSecond;
    private final int stateThird;
    private final int stateFourth;
    private int horizontalDir;
    private int verticalDir;
    private int sliderPos;
    /**
     * update keeps rightOffset within 0 and rightMax and upOffset within 0 and upMax; paint shows
     * an arrow only while its offset can still move in that direction.
     */
    private int rightOffset;
    private int upOffset;
    private int rightMax;
    private int upMax;
    private boolean hasVerticalScroll;
    private boolean hasHorizontalScroll;
    private SpritePlayer downArrow;
    private SpritePlayer upArrow;
    private SpritePlayer leftArrow;
    private SpritePlayer rightArrow;
    private SpritePlayer barFrame;
    private SpritePlayer barStart;
    private SpritePlayer barEnd;
    private SpritePlayer barTick;
    private SpritePlayer segmentIconOne;
    private SpritePlayer segmentIconTwo;
    private SpritePlayer segmentIconThree;
    private SpritePlayer segmentIconFour;
    private boolean hasInfoText;
    private static String statusText;
    /**
     * Smallest width a non-empty bar segment is given: four digit widths of smallFont, set in
     * setup for mode 1.
     */
    private int minSegment;
    private String titleText;
    private TextBanner titleLabel;
    public static int currentScreen;
    /**
     * drawStatsPanel sets this when the stats rows don't fit below the bar; update then advances
     * scrollOffset, and clipHeight limits the rows that are drawn.
     */
    private boolean isScrolling;
    private int scrollOffset;
    private int clipHeight;
    private int scrollTimer;
    int animTimer;
    int screenWidth;
    int screenHeight;
    int pulseFrame;
    int wobbleTimer;
    private int extraOffset;
    private final int itemNone;
    private final int itemOne;
	private final int itemTwo;
	private final int itemThree;
	private final int itemFour;
	private final int itemFive;
	private final int itemSix;
	private final int itemSeven;
	private final int itemEight;
	private final int itemNine;
	private final int itemTen;
	private final int flagNone;
	private final int flagOne;
	private final int flagTwo;
	private final int flagThree;
	private final int modeZero;
	private final int modeOne;
	private final int modeTwo;
	private final int modeThree;
	private final int modeFour;
	private final int modeFive;
	/**
	 * Strings read by index in paint, drawStatsPanel, drawInfoText and update. loadLabels sizes
	 * the array per game mode at 11, 4, 1 or 6 entries.
	 */
	private String[] labels;
	/**
	 * Coins counted so far in the score count-up; update keeps it at or below GameScreen.coins.
	 */
	private int awardedCount;
	/**
	 * Wall-clock time at which setup armed the count-up; update waits 2000 ms after it. If setup
	 * never set it, it is still 0, so the wait is already over.
	 */
	private long lastTickTime;
	/**
	 * Ticks left over between count-up steps, always under 50 after a step is taken.
	 */
	private int tickAccum;
	/**
	 * Drives the blink of labels[9]. The label is drawn while the timer is above 400, and the
	 * timer is reset after 900, but only while coins remain to be counted.
	 */
	private int hintTimer;
	int idleTimer;
	private int touchCount;
	private int touchX;
	private int touchY;
	private int touchTime;
	private long startTime;
	private int lastX;
	private int lastY;
	private int velocityX;
	private int velocityY;
	/**
	 * Single-digit strings indexed by a value from 0 to 9, so drawing a digit builds no new
	 * string.
	 */
	private static String [] digitStrings = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	/**
	 * Set once the count-up is done or skipped; from then on, update answers the exit keys.
	 */
	boolean finished;

	/**
	 * Takes layout measures from the current screen size. For a 240 by 320 screen, topY is 80,
	 * contentOffset is 5*10-16 = 34, leftX is 48 and rightX is 192. The item, flag and mode fields
	 * are fixed small integers used as label indices and direction codes.
	 */
	public StatsScreen2()
	{
        lastKey						= -1;
        arrowWidth  				= 15;
        arrowHeight  				= 15;
        arrowGap					= arrowWidth/3;
        topY						= Display.getScreenHeight()>>2;
        contentOffset			    = 5*(Display.getScreenHeight()>>5) - 1 - 10 - 5;
        leftX						= Display.getScreenWidth()/5;
        rightX						= Display.getScreenWidth()-leftX;
        unitHeight					= Display.getScreenHeight()>>5;
        unitWidth 					= Display.getScreenWidth()>>4;
        barHeight					= 45;
        padding						= 6;
        slotCount					= 8;
        slotWidth					= 46;
        slotHeight					= 21;
        panelWidth					= 116;
        stateIdle 					= 0;
        stateFirst  				= 1;
        stateSecond  				= 2;
        stateThird  				= 3;
        stateFourth					= 4;
        horizontalDir 				= 0;
        verticalDir 				= 0;
        hasInfoText					= false;
        titleText					= null;
        screenWidth	   				= Display.getScreenWidth();
        screenHeight				= Display.getScreenHeight();
        pulseFrame					= 0;
        itemNone					= 0;
        itemOne						= 1;
        itemTwo  					= 2;
        itemThree					= 3;
        itemFour  					= 4;
        itemFive 					= 5;
        itemSix						= 6;
        itemSeven					= 7;
        itemEight					= 8;
        itemNine					= 9;
        itemTen  					= 10;
        flagNone					= 0;
        flagOne 					= 1;
        flagTwo						= 2;
        flagThree 					= 3;
        modeZero  					= 0;
        modeOne		 				= 1;
        modeTwo						= 2;
        modeThree 					= 3;
        modeFour					= 4;
        modeFive	 				= 5;
        touchCount	  				= 0;
        touchX						= 0;
        touchY	 					= 0;
        touchTime					= 0;
        startTime  					= 0;
        lastX						= 0;
        lastY	 					= 0;
        velocityX  					= 0;
        velocityY 					= 0;
	}
	
//------------------------------------------------------------------
	
	public void paint(Graphics g)
	{
		// Covers the whole screen with a solid colour and the shared background first, so the
		// previous frame doesn't show through.
		g.setColor(0x129DCF);
		g.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
		GameState.drawBackground(0, 800, 1000, g);
		
		// Resets the clip to the full screen; drawStatsPanel narrows it while scrolling and then
		// restores it.
		g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
		ListMenu.drawFrameBox(g, 0, 0, Display.getScreenWidth(), Display.getScreenHeight());
		// Records this screen's number in the shared static on every paint.
		currentScreen = 8;

			// setup must have run before this call, because titleLabel is created there.
			titleLabel.paint(g);

		if (statusText != null) {
		}
		
		// Info text replaces the arrows when setup found no active items; mode 3 never takes this
		// path.
		if (hasInfoText  && GameScreen.gameMode != 3)
		{
			g.setColor(0x00FFFF);
			
			//Print info text
			if (GameScreen.gameMode != 3)
			{
					//Check if text is larger than banner
					if(GameState.font.measureWidth(labels[0]) > 4*Display.getScreenWidth()/5)
					{
						String[] tmpString = null;
						// Text wider than four fifths of the screen is split by wrapText and drawn
						// one font line apart. The loop stops at the first null, because wrapText
						// can leave trailing slots empty.
						tmpString = wrapText(labels[0], GameState.font, 4*Display.getScreenWidth()/5);
						for(int i=0; i<tmpString.length && tmpString[i]!=null; i++)
						{
							GameState.font.drawString(g, tmpString[i], Display.getScreenWidth()>>1, topY-contentOffset+i*(GameState.font.getLineHeight()), Graphics.TOP | Graphics.HCENTER);
						}
					}
					else
						GameState.font.drawString(g, labels[itemNone], Display.getScreenWidth()>>1, topY-contentOffset, Graphics.TOP | Graphics.HCENTER);	
			}
		}
		else if (GameScreen.gameMode != 3)
		{
			// hasVerticalScroll and hasHorizontalScroll choose which pairs of arrows appear,
			// placed above and below or left and right of the content.
			if (hasVerticalScroll)
			{
				g.setColor(0, 0, 0);

				if (upOffset < upMax)
				{ 
					// Draw top arrow
					drawDownArrow(g, (Display.getScreenWidth()-arrowWidth)>>1, (contentOffset) - arrowHeight*2, arrowWidth, arrowHeight);
				}

				if (upOffset > 0)
				{
					// Draw bottom arrow
					drawUpArrow(g, (Display.getScreenWidth()-arrowWidth)>>1, topY+arrowHeight, arrowWidth, arrowHeight);
				}
			}
			
			if (hasHorizontalScroll)
			{
				g.setColor(0, 0, 0);

				if (rightOffset < rightMax)
				{ 
					// Draw left arrow
					drawDownArrow(g, leftX - arrowWidth*2, (Display.getScreenHeight()-arrowHeight)>>1, arrowWidth, arrowHeight);
				}

				if (rightOffset > 0)
				{
					// Draw right arrow
					drawUpArrow(g, rightX+arrowHeight, (Display.getScreenHeight()-arrowHeight)>>1, arrowWidth, arrowHeight);
				}
			}
		}
		// With active items, the body depends on the game mode. Mode 1 gets the stats bar panel,
		// starting at one eighth of the screen width and three quarters wide; mode 2 gets the play
		// time block. Other modes draw nothing here.
		if (ItemPool.activeCount > 0)
		{
			switch (GameScreen.gameMode )
			{
				case 1:
					drawStatsPanel(g, Display.getScreenWidth()>>3, 0+topY+contentOffset/2, 3*Display.getScreenWidth()/4, Display.getScreenHeight()>>5);
					break;
				case 2:
					drawInfoText(g, Display.getScreenWidth()/4, 0+topY+(topY>>3));
					break;
			}
		}
		else
		{
			// Mode 3 with no active items lays out three rows. Labels 0, 2 and 4 go at one sixth
			// of the width, and labels 1 and 5 end at five sixths. The second row's value comes
			// from GameScreen.puzzleTime through drawNumber, not from labels[3].
			if (GameScreen.gameMode == 3)
			{
				int pipe  = Display.getScreenWidth()/6;				
				int right = Display.getScreenWidth() - pipe;
				int ty = Display.getScreenHeight() >> 1;
				int lh = GameEngine.timer.getLineHeight();
				int tw = GameEngine.timer.measureWidth(labels[0]);
				
				// Drawing an HCENTER string at the left edge plus half its width left-aligns it;
				// at the right edge minus half its width it is right-aligned.
				GameEngine.timer.drawString(g, labels[0], pipe + tw/2, ty, Graphics.TOP | Graphics.HCENTER);
				tw = GameEngine.timer.measureWidth(labels[1]);
				GameEngine.timer.drawString(g, labels[1], right - tw/2, ty, Graphics.TOP | Graphics.HCENTER);
				
				tw = GameEngine.timer.measureWidth(labels[2]);
				GameEngine.timer.drawString(g, labels[2], pipe + tw/2, ty + lh, Graphics.TOP | Graphics.HCENTER);
				// The width of "00:00" is the span drawNumber fills, so subtracting it from right
				// right-aligns the time.
				tw = GameEngine.timer.measureWidth("00:00");
				drawNumber(g,GameState.font,GameScreen.puzzleTime, right - tw, ty + lh, true);
				
				tw = GameEngine.timer.measureWidth(labels[4]);
				GameEngine.timer.drawString(g, labels[4], pipe + tw/2, ty + 2*lh, Graphics.TOP | Graphics.HCENTER);
				tw = GameEngine.timer.measureWidth(labels[5]);
				GameEngine.timer.drawString(g, labels[5], right - tw/2, ty + 2*lh, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// Footer text, centred, 30 pixels above the bottom edge.
		GameState.font.drawString(g, Display.getText(207), Display.getScreenWidth()>>1, Display.getScreenHeight()-30, Graphics.TOP | Graphics.HCENTER);
	}
	   
	
  /**
   * Breaks text into lines for a target pixel width. The array gets textWidth/width + 1 slots, and
   * the characters per line are width divided by the width of "0". Each line takes at least that
   * many characters and runs on to the next space, or cuts at that count when no space follows. A
   * line can therefore exceed width, and slots not reached stay null. Example with 10 per line and
   * "one two three four": the search starts at index 9 and the next space is at 13, giving "one
   * two three"; the second search finds no space and ends at the text length, giving "four".
   */
  public static String[] wrapText(String text, BitmapFont _font, int width) {
	   char ch[] = text.toCharArray();
	   String[] temp;
	   int textWidth = _font.measureWidth(text);
	   int arraySize = (textWidth / width)+1;
	   temp = new String[arraySize];
	   
	   int currentLineEnd = 0;
	   int currentLineStart = 0;
	   int lastSpaceCharacter = 0;
	   // The font must give "0" a non-zero width, or this integer division throws an
	   // ArithmeticException.
	   int charactersPerLine = width / (_font.measureWidth("0"));
	   lastSpaceCharacter = -1;
	   for (int i = 0; i < temp.length; i++) {
		   // Stops once the previous line used the last character, leaving the later slots null.
		   if (lastSpaceCharacter + 1 >= ch.length) break;
		   // end the line at the first space after a full line of characters, if there is one further on
		   if(lastSpaceCharacter+1 + charactersPerLine-1 > text.indexOf(" ",lastSpaceCharacter+1+charactersPerLine-1))
		   currentLineEnd = lastSpaceCharacter+1+charactersPerLine-1;
		   else
		   {
			   currentLineEnd = text.indexOf(" ",lastSpaceCharacter+1+charactersPerLine-1);
		   }
		   // Clamps the end to the text length when the cut point runs past it.
		   if(currentLineEnd > ch.length)
		   {
			   currentLineEnd = ch.length;
		   }
		   // The next line starts one past the space the line broke on, or at the cut when there
		   // was no space.
		   currentLineStart = lastSpaceCharacter + 1;
		   temp[i] = text.substring(currentLineStart, currentLineEnd);
		   lastSpaceCharacter = (currentLineEnd < ch.length && ch[currentLineEnd] == ' ') ? currentLineEnd : currentLineEnd - 1;
		   }
	   return temp;
	   }
	   

	/**
	 * Draws the mode 1 results. A title sits above a horizontal bar split into four coloured
	 * segments, sized by GameScreen.secondColorCount, firstColorCount, thirdColorCount and
	 * specialCount and laid left to right in that order. A sprite frame is drawn over the bar,
	 * with count labels and icons at each segment's end. Below come three rows of label pairs,
	 * which scroll when they don't fit.
	 */
	private void drawStatsPanel(Graphics g, int x, int y, int width, int height)
	{
		int startX = 0;
		int startY = 0;
		
		int perfectBarWidth = 0;
		int goodBarWidth = 0;
		int okBarWidth = 0;
		int badBarWidth = 0;
		
		int totalBarWidth = 0;
		
		//Title string
		GameState.font.drawString(g, labels[0], x+GameState.font.measureWidth(labels[0])/2, y-GameState.font.getLineHeight(), Graphics.TOP | Graphics.HCENTER);

		if (maxValue > 0)
		{
			// Each width is count*width/maxValue; with width 180, maxValue 10 and a count of 3,
			// that is 54. A small non-zero count can divide down to 0, and such a segment stays at
			// 0.
			perfectBarWidth	= (GameScreen.thirdColorCount * width)/maxValue;
			goodBarWidth	= (GameScreen.secondColorCount * width)/maxValue;
			okBarWidth		= (GameScreen.firstColorCount * width)/maxValue;
			badBarWidth		= (GameScreen.specialCount * width)/maxValue;
		}
		int extraUnit = 0;
		int extraTotal = 0;
		//Calculate Distribution
		//Too small
				if (perfectBarWidth > 0)
				{
					// Segments below minSegment are raised to it, and the raise is summed in
					// extraUnit. Larger segments add their excess over minSegment to extraTotal,
					// against which the next step shares out the raise.
					if (perfectBarWidth < minSegment)
					{
						extraUnit = (minSegment - (perfectBarWidth));
						perfectBarWidth = minSegment;
					}
					else extraTotal += (perfectBarWidth-minSegment);
				}
				if (goodBarWidth > 0)
				{
					if (goodBarWidth < minSegment)
					{
						extraUnit += (minSegment - (goodBarWidth));
						goodBarWidth = minSegment;
					}
					else extraTotal += (goodBarWidth-minSegment);
				}
				if (okBarWidth > 0)
				{
					if (okBarWidth < minSegment)
					{
						extraUnit += (minSegment - (okBarWidth));
						okBarWidth = minSegment;
					}
					else extraTotal += (okBarWidth-minSegment);
				}
				if (badBarWidth > 0)
				{
					if (badBarWidth < minSegment)
					{
						extraUnit += (minSegment - (badBarWidth));
						badBarWidth = minSegment;
					}
					else extraTotal += (badBarWidth-minSegment);
				}
				
				//Level to the extra units
				if (extraUnit > 0)
				{
					// Each segment above minSegment gives back a share of extraUnit in proportion
					// to its excess. Example with width 100 and minSegment 20: good 10 and ok 90
					// become good 20 (extraUnit 10) and ok 90 - 70*10/70 = 80, for a total of 100.
					if (extraTotal > 0)
					{
						//Level the entities
						if ((perfectBarWidth > minSegment)) perfectBarWidth	-= ((perfectBarWidth-minSegment)*extraUnit)/extraTotal;
						if ((goodBarWidth > minSegment)) goodBarWidth	-= ((goodBarWidth-minSegment)*extraUnit)/extraTotal;
						if ((okBarWidth > minSegment)) okBarWidth		-= ((okBarWidth-minSegment)*extraUnit)/extraTotal;
						if ((badBarWidth > minSegment)) badBarWidth		-= ((badBarWidth-minSegment)*extraUnit)/extraTotal;
					}
				}
				
		
		//Fit the total width of the segments to the bar
		totalBarWidth = perfectBarWidth+goodBarWidth+okBarWidth+badBarWidth;
			// When any count is non-zero, both branches set the sum to width + 3. A short total
			// grows the first non-empty segment in the order second, first, third, special. A long
			// total shrinks the segment with the largest count, using the same order to break
			// ties. Continuing the example, 100 < 103, so good becomes 23 and the sum becomes 103.
			// The else branch is reached only with a total of at least width + 3, so its test
			// always holds.
			if(totalBarWidth<width+3)
			{
				if(GameScreen.secondColorCount!=0)
				goodBarWidth += width-(totalBarWidth)+3;
				else if(GameScreen.firstColorCount!=0)
					okBarWidth += width-(totalBarWidth)+3;
				else if(GameScreen.thirdColorCount!=0)
					perfectBarWidth += width-(totalBarWidth)+3;
				else if(GameScreen.specialCount!=0)
					badBarWidth += width-(totalBarWidth)+3;
			}
			else if(totalBarWidth>width-3)
			{
				int largestCount;
				// maxOf gives the largest of the four counts, which is then matched back to a
				// segment in the same priority order.
				largestCount = this.maxOf(new int[]{GameScreen.secondColorCount,GameScreen.firstColorCount,GameScreen.thirdColorCount,GameScreen.specialCount});
				if(GameScreen.secondColorCount == largestCount)
					goodBarWidth -= totalBarWidth-width-3;
				else if(GameScreen.firstColorCount == largestCount)
					okBarWidth -= totalBarWidth-width-3;
				else if(GameScreen.thirdColorCount == largestCount)
					perfectBarWidth -= totalBarWidth-width-3;
				else 
					badBarWidth -= totalBarWidth-width-3;
			}
		
		//Set Height and offset to frame
		int frameHeight = height;
		// The bar's vertical placement uses frame 0 of barStart when it exists, taking that
		// frame's height and y offset; otherwise it falls back to barEnd's bound height and the
		// height argument.
		startY = y+(barEnd.getBoundHeight() - height)/3;
		Frame temp = barStart.getFrame(0);
		if (temp != null)
		{
			frameHeight = temp.getHeight();
			startY = y+temp.getY(); 
		}
		
		int ofTitleX = 0;
				
		//Make bar
		int barElement = 0;
		startX = x;
		
		g.setColor(100, 64, 64);
		barElement = GameState.smallFont.measureWidth(labels[1]);
		
		if(GameScreen.secondColorCount!=0)
		{
			// Fills are drawn in the same order their x offsets accumulate. Zero-count segments
			// have zero width here, so skipping their fill doesn't shift the later segments.
			ListMenu.drawGradient(g,
					(startX+ofTitleX),
					startY,
					goodBarWidth,
					frameHeight,
					0x0048FF,
					0x002174,
					1);
		}
		
		//mark width of letters
		g.setColor(100, 64, 64);
		barElement = GameState.smallFont.measureWidth(labels[2]);
		
		if(GameScreen.firstColorCount!=0)
		{
			ListMenu.drawGradient(g,
					(startX+ofTitleX+goodBarWidth),
					startY,
					okBarWidth,
					frameHeight,
					0x00E23E,
					0x007A21,
					1);
		}
		
		//mark width of letters
		g.setColor(100, 64, 64);
		barElement = GameState.smallFont.measureWidth(labels[3]);
		
		if(GameScreen.thirdColorCount!=0)
		{
			ListMenu.drawGradient(g,
					(startX+ofTitleX+okBarWidth+goodBarWidth),
					startY,
					perfectBarWidth,
					frameHeight,
					0xE70800,
					0x790500,
					1);
		}
		
		//mark width of letters
		g.setColor(100, 64, 64);
		barElement = GameState.smallFont.measureWidth(labels[4]);
		
		if(GameScreen.specialCount!=0)
		{
			ListMenu.drawGradient(g,
					(startX+ofTitleX+okBarWidth+goodBarWidth+perfectBarWidth),
					startY,
					badBarWidth,
					frameHeight,
					0xFFEC68,
					0xFF176C,
					1);
		}			

		
		//Bar frame: start, repeated ticks, end
		barStart.paint(g, x-barStart.getBoundWidth()/3, y); 

		// tick is declared outside the loop because the end piece uses its final value.
		int tick;
		// Ticks are spaced by barTick's getBoundWidth, giving width/spacing - 1 of them. The end
		// piece goes at the position after the last tick.
		for(tick=1; tick<(width/barTick.getBoundWidth()); tick++)
		{
			barTick.paint(g, x+tick*barTick.getBoundWidth()-barTick.getBoundWidth()/3, y);
		}
		
		// With width 180 and ticks 20 wide, ticks sit at steps 1 to 8 and the end piece at step 9,
		// 180 pixels from x; each piece is pulled left by a third of its own width.
		barEnd.paint(g, x+tick*barTick.getBoundWidth()-barEnd.getBoundWidth()/3, y);

		
		//Repaint Graph stats text
		ofTitleX -= 4;
		
		// Labels sit just below the bar and icons just above it, at each segment's right end. The
		// last non-empty segment, in the order second, first, third, special, is pulled left by
		// half its label width and a full icon width, so both stay inside the bar. Earlier
		// segments are centred on their boundary. Every icon offset uses segmentIconOne's frame 0
		// width.
		if(GameScreen.secondColorCount!=0)
		{
			barElement = GameState.labelFont.measureWidth(labels[1]);
			if(GameScreen.specialCount==0&&GameScreen.thirdColorCount==0&&GameScreen.firstColorCount==0)
			{
				GameState.labelFont.drawString(g, labels[1], x-2+ofTitleX+goodBarWidth-barElement/2, startY+1+frameHeight, Graphics.TOP | Graphics.HCENTER);
				segmentIconTwo.paint(g, x+ofTitleX+goodBarWidth-segmentIconOne.getFrameWidth(0), startY-2);
			}
			else
			{
				GameState.labelFont.drawString(g, labels[1], x-2+ofTitleX+goodBarWidth, startY+1+frameHeight, Graphics.TOP | Graphics.HCENTER);
				segmentIconTwo.paint(g, x+3+ofTitleX+goodBarWidth-3*segmentIconOne.getFrameWidth(0)/4, startY-2);
			}
		}
		if(GameScreen.firstColorCount!=0)
		{
			//mark width of letters
			barElement = GameState.labelFont.measureWidth(labels[2]);
			if(GameScreen.specialCount==0&&GameScreen.thirdColorCount==0)
			{
				GameState.labelFont.drawString(g, labels[2], x-2+ofTitleX+goodBarWidth+okBarWidth-barElement/2, startY+1+frameHeight, Graphics.TOP | Graphics.HCENTER);
				segmentIconThree.paint(g, x+ofTitleX+goodBarWidth+okBarWidth-segmentIconOne.getFrameWidth(0), startY-2);
			}
			else
			{
				GameState.labelFont.drawString(g, labels[2], x-2+ofTitleX+goodBarWidth+okBarWidth, startY+1+frameHeight, Graphics.TOP | Graphics.HCENTER);
				segmentIconThree.paint(g, x+3+ofTitleX+goodBarWidth+okBarWidth-3*segmentIconOne.getFrameWidth(0)/4, startY-2);
			}
		}
		if(GameScreen.thirdColorCount!=0)
		{
			//mark width of letters
			barElement = GameState.labelFont.measureWidth(labels[3]);
			if(GameScreen.specialCount!=0)
			{
				GameState.labelFont.drawString(g, labels[3], x-2+ofTitleX+goodBarWidth+perfectBarWidth+okBarWidth, startY+1+frameHeight, Graphics.TOP | Graphics.HCENTER);
				segmentIconOne.paint(g, x+3+ofTitleX+goodBarWidth+okBarWidth+perfectBarWidth-3*segmentIconOne.getFrameWidth(0)/4, startY-2);
			}
			else
			{
				GameState.labelFont.drawString(g, labels[3], x-2+ofTitleX+goodBarWidth+perfectBarWidth+okBarWidth-barElement/2, startY+1+frameHeight, Graphics.TOP | Graphics.HCENTER);
				segmentIconOne.paint(g, x+ofTitleX+goodBarWidth+okBarWidth+perfectBarWidth-segmentIconOne.getFrameWidth(0), startY-2);
			}
		}
		if(GameScreen.specialCount!=0)
		{
			//mark width of letters
			barElement = GameState.labelFont.measureWidth(labels[4]);
			GameState.labelFont.drawString(g, labels[4], x-2+ofTitleX+goodBarWidth+perfectBarWidth+okBarWidth+badBarWidth-barElement/2, startY+1+frameHeight, Graphics.TOP | Graphics.HCENTER);
			segmentIconFour.paint(g, x+ofTitleX+goodBarWidth+okBarWidth+perfectBarWidth+badBarWidth-segmentIconOne.getFrameWidth(0), startY-2);
		}

		
		// Stats rows start one barStart bound height below the bar's top.
		startY += barStart.getBoundHeight(); 
		
		//Possibility to scroll?
		if(isScrolling == false && Display.getScreenHeight() - startY < 4*GameState.font.getLineHeight())
		{
			isScrolling = true;				//Start scrolling
			scrollOffset = 0;				//Shift content vertically. set offset to zero
			
			// The clip holds the whole font lines that fit below startY, less one. Example: 60
			// pixels left with 16-pixel lines gives 60 < 64, so clipHeight is 3*16 - 16 = 32. Once
			// isScrolling is set, this block is skipped, so clipHeight keeps its first value.
			scrollTimer = 0;
			
			//set new clip height
			clipHeight = ((Display.getScreenHeight() - startY)/GameState.font.getLineHeight())*GameState.font.getLineHeight()- GameState.font.getLineHeight();
		}			

		if(isScrolling == false)
		{
			scrollOffset = 0;
		}
		else
		{
			// Confines the rows to the panel width and clipHeight while they move up by
			// scrollOffset.
			g.setClip(x, startY, width, clipHeight);
		}
		
		//Set start point for stats
		barElement = GameState.font.measureWidth(labels[5]);
		// Each row pairs a label left-aligned at x with one right-aligned at x + width, one font
		// line apart.
		GameState.font.drawString(g, labels[5], x+barElement/2, startY-scrollOffset, Graphics.TOP | Graphics.HCENTER);
		barElement = GameState.font.measureWidth(labels[6]);
		GameState.font.drawString(g, labels[6], x+width-barElement/2, startY-scrollOffset, Graphics.TOP | Graphics.HCENTER);
		
		startY += GameState.font.getLineHeight();
		barElement = GameState.font.measureWidth(labels[7]);
		GameState.font.drawString(g, labels[7], x+barElement/2, startY-scrollOffset, Graphics.TOP | Graphics.HCENTER);
		barElement = GameState.font.measureWidth(labels[8]);
		GameState.font.drawString(g, labels[8], x+width-barElement/2, startY-scrollOffset, Graphics.TOP | Graphics.HCENTER);
		
		startY += GameState.font.getLineHeight();
		barElement = GameState.font.measureWidth(labels[9]);
		// labels[9] blinks by hintTimer while the count-up runs, and stays shown once it ends.
		if (hintTimer>400) GameState.font.drawString(g, labels[9], x+barElement/2, startY-scrollOffset, Graphics.TOP | Graphics.HCENTER);
		barElement = GameState.font.measureWidth(labels[10]);
		GameState.font.drawString(g, labels[10], x+width-barElement/2, startY-scrollOffset, Graphics.TOP | Graphics.HCENTER);
		
		//Restore full clip
		if(isScrolling)
			g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
	}
	
	/**
	 * Returns the largest element, or -1 for a null array. It reads element 0 first, so an empty
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	private int maxOf(int[] anArray)
    {
		int temp = -1;
    	if (anArray != null)
  		{
        	temp = anArray[0];
    	   	for (int i = 1; i < anArray.length; i++)
    	   	{
    	   		if (temp < anArray[i]) temp = anArray[i];
    	   	}
    	}

        return temp;
    };
	
	
	
	
	/**
	 * Draws the mode 2 block. Labels 0 and 1 form a pair at leftX and rightX on row y. One line
	 * lower come labels[2] and GameScreen.playTime as minutes and seconds, right-aligned by the
	 * width of "00:00".
	 */
	private void drawInfoText(Graphics g, int x, int y)
	{
		int startX = 0;
		int vSpace = 0;
		
		g.setColor(0xFFFFFF);
		//Fixed Legend
		int tw = GameState.font.measureWidth(labels[0]);
		GameState.font.drawString(g, labels[0], (leftX) + tw/2, y, Graphics.TOP | Graphics.HCENTER);
		tw = GameState.font.measureWidth(labels[1]);
		GameState.font.drawString(g, labels[1], (rightX) - tw/2, y, Graphics.TOP | Graphics.HCENTER);
		
		vSpace = y +GameState.font.getLineHeight();
		tw = GameState.font.measureWidth(labels[2]);
		GameState.font.drawString(g, labels[2], (leftX) + tw/2, vSpace, Graphics.TOP | Graphics.HCENTER);
		tw = GameState.font.measureWidth("00:00");
		drawNumber(g,GameState.font,GameScreen.playTime, rightX-tw, vSpace, true);
	}
	
	
	
	/**
	 * Fills a triangle row by row in 10-bit fixed point. delta is w/h scaled by 1024, and each
	 * row's half-width is spaceLeft >> 10, growing by delta/2 per row: a point at the top widening
	 * to about w at the bottom. With w = h = 15, delta is 1024; row 0 has half-width 0, and row 14
	 * has 7680 >> 10 = 7, giving a 15-pixel line.
	 */
	private void drawDownArrow(Graphics g, int x, int y, int w, int h)
	{
		int center    = x + w/2;
		int delta	  = (w<<10)/h;
		int spaceLeft = delta/2;

		for (int i=0; i<h; i++)
		{
			g.drawLine(center-(spaceLeft>>10), y+i, center+(spaceLeft>>10), y+i);
			spaceLeft += delta/2;
		}
	}

	/**
	 * Mirror of drawDownArrow: the half-width starts at w/2 in the same fixed point and shrinks by
	 * delta/2 per row, so the widest line is at the top. With w = h = 15, the first row spans the
	 * centre ± 7 and the last row shrinks to 0.
	 */
	private void drawUpArrow(Graphics g, int x, int y, int w, int h)
	{
		int center    = x + w/2;
		int delta	  = (w<<10)/h;
		int spaceLeft = (w<<10)/2;

		for (int i=0; i<h; i++)
		{
			g.drawLine(center-(spaceLeft>>10), y+i, center+(spaceLeft>>10), y+i);
			spaceLeft -= delta/2;
		}
	}

	//----------------------------------------------------------------------------------------------- 
		
	public void setup() 
	{
		// Prepares a new showing. It builds the title banner and, when ItemPool has active items,
		// finds maxValue, resets the scroll and count-up state and loads the mode 1 sprites;
		// otherwise it switches to the info text. loadLabels runs last because the mode 1 labels
		// read awardedCount, which this method resets.
		titleText = Display.getText(76);
		titleLabel = new TextBanner(titleText,Display.getScreenWidth()>>1, 6, 1, Display.getScreenWidth());
		if (ItemPool.activeCount > 0)
		{
			hasInfoText	= false;
			
			//Calc biggest
			int temp1 = 0;
			// Both branches leave the value at 0 or more: a single item clamps its index with
			// Math.max, and several items start the search from 0.
			if (ItemPool.activeCount == 1)
			{
				temp1 = Math.max(0, GameScreen.recordStacks[itemNone].getIndex());
			}
			else
			{
				temp1 = 0;
				for (int i=0; i<ItemPool.activeCount; i++)
				{
					if (temp1 < GameScreen.recordStacks[i].getIndex())
					{
						temp1 = GameScreen.recordStacks[i].getIndex();
					}
				}
			}
			
			maxValue 	= temp1;
			sliderPos	= 0;
			rightMax  	= 0;
			rightOffset = 0;
			extraOffset	= 0;					
			
			hasHorizontalScroll		= false;
			
			barFrame	   		= ImageCache.getResource(65714);

			
			//Statistics bar
			if (GameScreen.gameMode == itemOne)
			{
				barStart  = ImageCache.getResource(65711);
				barEnd   = ImageCache.getResource(65712);
				barTick   = ImageCache.getResource(65710);
				segmentIconOne = ImageCache.getResource(65824);
				segmentIconTwo = ImageCache.getResource(65825);		
				segmentIconThree = ImageCache.getResource(65823);
				segmentIconFour = ImageCache.getResource(65826);
				minSegment = (4*GameState.smallFont.measureWidth("0"));
				extraOffset = 0;
			}
			
			
			if (hasVerticalScroll)
			{
				upArrow   = ImageCache.getResource(65835);
				downArrow   = ImageCache.getResource(65836); 
			 }
			 if (hasHorizontalScroll)
			 {
				leftArrow  = ImageCache.getResource(65838);
				rightArrow 	 = ImageCache.getResource(65837);
			 }
			
			//for stack growth
			if (GameScreen.gameMode == 1)
			{
				// Arms the count-up: update waits 2000 ms after lastTickTime before awarding
				// coins.
				awardedCount = 0;
				lastTickTime = System.currentTimeMillis();									
			}
			
		}
		else
		{
			hasInfoText		= true;
		}
				
		loadLabels();
			
	}
	
	private void loadLabels()
	{
		// Fills labels for the current game mode, at the indexes paint and drawStatsPanel read.
		// Counts are stored as strings, texts come from Display.getText, and heightScore gets a
		// "$" prefix. Values are captured now, so update rewrites labels 8 and 10 as the count-up
		// changes them. A game mode other than 1, 2 or 3 leaves labels as it was.
		if (GameScreen.gameMode == itemOne)
		{		
			labels			= new String[11];
			labels[itemNone]	= Display.getText(195);
			// Indexes 1 to 4 follow the bar order: the second, first and third colour counts, then
			// specialCount.
			labels[itemOne]		= ""+GameScreen.secondColorCount;
			labels[itemTwo]		= ""+GameScreen.firstColorCount;
			labels[itemThree]	= ""+GameScreen.thirdColorCount;
			labels[itemFour]	= ""+GameScreen.specialCount;
			labels[itemFive]	= Display.getText(191);
			labels[itemSix]		= ""+GameScreen.recordStacks[0].getIndex();
			labels[itemSeven]	= Display.getText(194);
			labels[itemEight]	= ""+awardedCount;
			labels[itemNine]	= Display.getText(192);
			labels[itemTen]	= "$"+GameScreen.heightScore;
		}
		else if (GameScreen.gameMode == itemTwo)
		{
			// Mode 2 keeps four entries with active items and one message otherwise, matching the
			// hasInfoText set in setup.
			if (!hasInfoText)
			{
				//Scroll Info
				labels			= new String[4];
				labels[itemNone]	= Display.getText(196);
				labels[itemOne]	= ""+ItemPool.activeCount;
				labels[itemTwo]		= Display.getText(197);
				labels[itemThree]		= ""+GameScreen.playTime;
			}
			else
			{
					//Fixed Info
					labels			= new String[1];
					labels[itemNone]= Display.getText(74);
				
			}
		}
		else if (GameScreen.gameMode == 3)
		{
			labels			= new String[6];
			labels[itemNone]	= Display.getText(199);
			labels[itemOne]	= ""+GameScreen.matches;
			labels[itemTwo]		= Display.getText(200);
			labels[itemThree]		= ""+GameScreen.puzzleTime;
			labels[itemFour]	= Display.getText(201);
			labels[itemFive]	= ""+GameScreen.rowsCleared;
		}
	}
	
	
	//----------------------------------------------------------------------------------------------- 
	private void clearKeys() {
		// Forgets both the last key event and the held keys, so one press is not acted on twice.
		lastKey = -1;
		keyState = 0;
	}	
	
	/**
	 * Advances the screen by ticks and returns a code. It returns 0 while fewer than 16 ticks have
	 * gathered since the last full step, 39, 40 or 41 when a key leaves the finished screen, and
	 * -1 otherwise. Timers, the count-up and the text scroll run on every call; key handling and
	 * offset scrolling run only on full steps.
	 */
	public int update(int ticks) 
	{
        hintTimer += ticks;
        // hintTimer restarts after 900 only while coins remain uncounted. Once the count-up ends,
        // it passes 400 and keeps growing, so labels[9] stays drawn.
        if (hintTimer > 900 && awardedCount < GameScreen.coins) hintTimer = 0;
        
        animTimer += ticks;
        if (animTimer > 700) animTimer = 0;
        
        idleTimer += ticks;
        if (idleTimer > 700) idleTimer = 0;
        
        // The count-up waits until 2000 ms after lastTickTime, then takes one step per 50 ticks
        // and keeps the remainder in tickAccum. Example: 120 ticks gives inc 2 and leaves 20.
        if (System.currentTimeMillis() - lastTickTime > 2000)
        {
        	tickAccum += ticks;
        	int inc = (tickAccum/50);
        	if (inc > 0) 
        	{
        		tickAccum -= inc*50;
        		// Only mode 1 counts coins; any other mode sets finished on the first step after
        		// the wait.
        		if (GameScreen.gameMode==itemOne)
    	        {
        			//Count the score up step by step
        			if (GameScreen.coins > awardedCount)
        			{
		        		// Each step awards one unit and 10 points, capped at what is left so
		        		// awardedCount never passes coins.
		        		GameScreen.heightScore += Math.min(inc, (GameScreen.coins-awardedCount))*10;
		        		awardedCount += Math.min(inc, (GameScreen.coins-awardedCount));
	    				labels[itemTen]	= "$"+GameScreen.heightScore;
	    				labels[itemEight]	= ""+awardedCount;             			
        			}
	        		else finished = true;  
    	        }
    	        else finished = true;
        	}
        }
	    // Advances scrollOffset by one per 100 ticks and restarts it at -5 once it passes three
	    // font lines, the height of the three stats rows.
	    if (isScrolling)
	    {
	    	scrollTimer  += ticks;
		    int trickle = scrollTimer/100;
			if (trickle > 0) 
		    {
				scrollTimer -= trickle*100;
				scrollOffset += 1*(trickle);
				
				if(scrollOffset > 3 * GameState.font.getLineHeight())
				{
					scrollOffset = -5; //Restart
				}
		    }
		}
	    
	    frameAccum += ticks;
		// Under 16 gathered ticks, the rest waits for a later call; a long gap is clamped to 333
		// so the offsets can't jump far in one step.
		if (frameAccum < 16) return 0;
		int deltaTime = frameAccum;
		if (deltaTime > 333) deltaTime = 333;
		frameAccum = 0;
		if (finished)
		{
	    	// While finished, newRank is recomputed on each full step from GameEngine.mode and its
	    	// threshold (stackSize 8, one active item, rowsCleared 20), then stored into
	    	// GameState.modeFlags for the current mode.
	    	boolean newRank =  true;
	        if (GameEngine.mode == 1 && GameScreen.stackSize < 8)
	        	newRank = false;
	        else if (GameEngine.mode == 2 && ItemPool.activeCount < 1)
	        	newRank = false;
	        if (GameEngine.mode == 3 && GameScreen.rowsCleared < 20)
	        	newRank = false;
	            			        	
	        GameState.modeFlags[GameEngine.getMode()] =  newRank;
	    	// lastKey 23, keypad 5 held, or keyState 53 sets pending state 1 and returns 39 or 41
	    	// depending on newRank. lastKey 7 or 13 returns 40 without a pending state. Each exit
	    	// first clears keys, commands, and the race and game-over flags.
	    	if (lastKey == 23 || keyState == 16 || keyState == 53)
	        {
	            
	            GameEngine.setPendingState(1);
	            clearKeys();
	            Display.clearCommands();                	
	        	RaceScreen.raceActive	= false;
	        	GameScreen.gameOver = false;
	            if (newRank) return 39;
	            else return 41;
	        }
	        else if (lastKey == 7)
    		{
	            clearKeys();
	            Display.clearCommands();
	        	RaceScreen.raceActive	= false;
	        	GameScreen.gameOver = false;
	            return 40;
    		}
	    	else if (lastKey == 13)
			{
	            clearKeys();
	            Display.clearCommands();
	        	RaceScreen.raceActive	= false;
	        	GameScreen.gameOver = false;
	            return 40;
			}

		}
	    // Before finishing, in mode 1, lastKey 23 or 13 or a held keypad 5 awards the remaining
	    // coins at once, at 10 points each. This runs after the finished block and clears keys, so
	    // the same press can't also leave the screen; leaving takes a later press.
	    if (!finished && (lastKey == 23 || lastKey == 13 ||
	            keyState == 16) && GameScreen.gameMode == 1 && awardedCount != GameScreen.coins)
	    {
	    	//jump to end of score countup
	        GameScreen.heightScore += (GameScreen.coins-awardedCount)*10;
	        awardedCount += GameScreen.coins-awardedCount;
			labels[itemTen]	= "$"+GameScreen.heightScore;
			labels[itemEight]	= ""+awardedCount; 
			finished = true;
	        clearKeys();
	    }
	    
		// A direction is set only when keyState equals a single bit: 8 selects verticalDir 2 and 4
		// selects 1. Anything else, including several keys together, stops the movement.
		if (hasVerticalScroll)
		{
			if (keyState == 8)		verticalDir = itemTwo;
			else if (keyState == 4)	verticalDir = itemOne;
			else                               		verticalDir = modeZero;
		}

		if (hasHorizontalScroll)
		{
			if (keyState == 2)		horizontalDir = itemFour;
			else if (keyState == 1)	horizontalDir = itemThree;
			else                               		horizontalDir = modeZero;
		}
		
  		if (hasVerticalScroll || hasHorizontalScroll)
  		{
			// Offsets move one unit per 21 units of deltaTime, tracked with 8 fraction bits.
			// Example: deltaTime 50 adds 12800; 12800/21 = 609, and >> 8 gives 2 steps, with 2048
			// (8 time units) carried over.
			scrollAccum += deltaTime << 8;
			int trickle = (scrollAccum/21)>>8;
			if (trickle > 0) 
   			{
				scrollAccum -= (trickle*21)<<8;
				
				//scroll vertical
				if(verticalDir == itemTwo)
				{
					// Each move is capped by the distance left, which keeps the offset inside its
					// range even when trickle is large.
					if(upOffset > 0)
						upOffset -= Math.min(trickle,upOffset);
				}
				else if(verticalDir == itemOne)
				{
					if(upOffset < upMax)
						upOffset += Math.min(trickle, upMax - upOffset);
				}
				
				//scroll horizontal
				if(horizontalDir == itemFour)
				{
					if(rightOffset>0)
						rightOffset -= Math.min(trickle, rightOffset);
				}
				else if(horizontalDir == itemThree)
				{
					if(rightOffset < rightMax)
						rightOffset += Math.min(trickle,  Math.abs(rightMax - rightOffset));
				}
   			}
				             
   		}
  		
  		return -1;
	}

    
    /**
     * State 0 sets the key's bit in keyState and state 1 clears it; state 3 stores the raw keyCode
     * in lastKey for update. Keys outside the five mapped ones give internalCode 0 and leave
     * keyState unchanged. A state-1 event with keyCode -8 does not clear any bit.
     */
    public void onKeyEvent(int keyCode, int state)
    {
    	int internalCode = 0;

 		if (state == 0 || state == 1)
		{
			int mappedCode = Display.mapKey(keyCode);
			// numeric keypad keys 2, 4, 5, 6 and 8 map to single bits
			switch (mappedCode)
			{
	    		case 50: 	internalCode = 4; break;
	    		case 52: 	internalCode = 1; break;
	    		case 53: 	internalCode = 16; break;
	    		case 54: 	internalCode = 2; break;
	    		case 56: 	internalCode = 8; break;
			}
			
    		if (state == 0)  keyState |= internalCode;
    		if (state == 1 && keyCode != -8)  keyState &= ~internalCode;
		}
 		else if (state == 3)
 		{
 			lastKey = keyCode;
 		}
    }

	
	//----------------------------------------------------------------------------------------------- 
	public static String getStatusText() {
		// statusText is static, so every instance reads the same value.
		return statusText;
	}

	//----------------------------------------------------------------------------------------------- 
	public static void setStatusText(String _statusText) {
		statusText = _statusText;

	}

    /**
     * Draws num right-aligned in a field of digits columns, least significant digit first. Zeros
     * pad the field until digits have been drawn, and digits beyond the field are dropped. x is
     * first moved to the field's right edge; each step then moves left by one digit width. That
     * width is the width of "0" when cap is true, so columns line up, or else the glyph's own
     * width. Example: num 7 with digits 2 and cap true draws "7" at x + w and "0" at x.
     * wobbleTimer grows by each step's width.
     */
    public void drawTime(Graphics g, BitmapFont f, int num, int digits, int x, int y, boolean cap)
    {
    	int cur = 0;
    	x = x + f.measureWidth("0")*digits;
    	boolean reached = false;
    	int mark = 0;
    	
    	//Count the digits of num
    	for(int i=1; mark<=digits && num>=i; i*=10, mark++)
    	{
    	}
    	
    	int trackMark = digits;
    	
    	if(num == 0)
    		mark = 1;
    	
	    while (reached == false)
	    {
	    	if (cap) {x-=f.measureWidth(digitStrings[0]);wobbleTimer += GameState.font.measureWidth("0");}
	    	else {x-=f.measureWidth(digitStrings[(num % 10)]);wobbleTimer += GameState.font.measureWidth(""+(num % 10));}
	    		
	    	if(trackMark > cur)
	    	{
	    		f.drawString(g, digitStrings[(num % 10)], x, y, Graphics.TOP | Graphics.LEFT);
	    	}
	    	else
	    	{
	    		f.drawString(g, " ", x, y, Graphics.TOP | Graphics.LEFT);
	    	}
			num /= 10;
		    cur++;
		    
		    if(digits == -1)
		    	reached = (num == 0 ? true : false);
		    else
		    	reached = (digits == cur ? true : false);
	    }
    }

	/**
	 * Formats val as two-digit minutes, a colon and two-digit seconds, starting at x. val is
	 * divided by 1000 and then split by 60. The clamp keeps minutes at two digits: 5999900 becomes
	 * 5999, which gives 99 and 59. The colon sits at x plus half the width of "00/00", and the
	 * seconds follow after the colon's width.
	 */
	public void drawNumber(Graphics g, BitmapFont f, int val, int x, int y, boolean cap)
    {
		if (val > 5999900) val = 5999900;
	    int tempSec = (val)/1000;
        int tempCents = (val - tempSec*1000)/10;

        int tempMin = tempSec / 60;
        tempSec = (tempSec % 60);
        
        int wFlip = f.measureWidth("00/00")/4;
        int wFlip2   = f.measureWidth(":");

        drawTime(g,f,tempMin, 2 , x, y, cap);
        
        f.drawString(g, ":", (x)+2*wFlip, y, Graphics.TOP | Graphics.LEFT);

        drawTime(g,f,tempSec, 2, x+wFlip*2+wFlip2, y, cap);
    }
	
//---------------------------------------------------------------------------------------------------------------------------------




}
