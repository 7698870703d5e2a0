/*
 * Runs an animated ranking screen that compares a player slot against four other slots in one of
 * three value sets, the set being chosen by Game.getMode() minus one. The host calls init once,
 * then startIntro or startRound, and afterwards calls update and paint every frame while
 * forwarding input to onKeyEvent. update applies a queued pendingState at the start of a frame and
 * returns 0 for that frame, -1 while running, 24 when the screen closes and 43 on key 5.
 * shuffleCards raises the other slots' values toward per-set targets, re-sorts the rankings and
 * updates the leader counters through checkRoundEnd. save and load write and read the values,
 * identities, thresholds and bonus as a fixed sequence of ints.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RankScreen
{
	/**
	 * Set whenever a new phase is entered; the next update consumes it to configure soft keys for
	 * that phase and then clears it.
	 */
	private boolean enterPending;
	/**
	 * Current screen phase, 1 to 6 or NO_STATE: 1 shows the text panel, 2 and 3 slide the borders
	 * and column in, 4 waits, 5 looks for a reorder and 6 animates one. update sets it from
	 * pendingState, and startIntro and startRound reset it to NO_STATE.
	 */
	private int state;
	/**
	 * Phase to switch to at the start of the next update; NO_STATE means stay. onKeyEvent, the
	 * phase timers in update, startIntro, startRound and setPendingState only write here, so every
	 * switch happens between frames.
	 */
	private int pendingState;
	/**
	 * Sentinel used by both state and pendingState to mean no phase.
	 */
	public static int NO_STATE = -1;
	/**
	 * Leaves a 12-pixel margin on each side, matching panelX; on a 240-pixel screen it is 216.
	 */
	private static int panelWidth = MainCanvas.screenWidth() - 24;
	private int panelX = 12;
	/**
	 * Key code from the last eventType 3 event, or -1; update acts on 5, 0 and 1, and resetCursor
	 * clears it.
	 */
	private int pendingKey = -1;
	/**
	 * Held-key bits that onKeyEvent sets on press and clears on release; resetCursor zeroes them
	 * on every phase change.
	 */
	private int keyMask;
	/**
	 * Number of slots in every set; each per-slot table here has this many entries.
	 */
	private int slotCount = 5;
	private int screenWidth = MainCanvas.screenWidth();
	/**
	 * Vertical slide offset for phases 2 and 3, running linearly from minus a sprite height up to
	 * 0.
	 */
	private int offsetY;
	/**
	 * Elapsed milliseconds of the phase 6 move, capped at moveDuration.
	 */
	private int moveProgress;
	private int moveDuration;
	/**
	 * Per-slot x offsets captured when phase 6 is entered, so the move starts from where each slot
	 * was drawn.
	 */
	private int[] startPosA;
	private int[] startPosB;
	private int[] startPosC;
	/**
	 * Set by releasing key 5 in phase 5; the end of update then restores the sorted layout and
	 * returns 24.
	 */
	private boolean commitPending;
	private int pauseLimit;
	private int pauseTimer;
	/**
	 * Elapsed time of the phase 2 slide, capped at slideDuration; slideTimeB and slideDurationB do
	 * the same for phase 3.
	 */
	private int slideTime;
	private int slideDuration;
	private int slideTimeB;
	private int slideDurationB;
	/**
	 * Numbered overlay sprites, one per slot index; drawColumn sets frame i on entry i.
	 */
	private static Sprite[] slotSprites;
	/**
	 * Image resource ids for each slot's icon, indexed by the slot's col; load relies on that
	 * indexing to rebuild icons.
	 */
	private int[] spriteIdsA;
	private int[] spriteIdsB;
	private int[] spriteIdsC;
	/**
	 * Starting values of each set, indexed by col; entry 3 belongs to the player slot.
	 */
	private int[] startValuesA;
	private int[] startValuesB;
	private int[] startValuesC;
	/**
	 * Display names indexed by col; entry 3 comes from MainCanvas.getText(85) in init.
	 */
	private String[] namesA;
	private String[] namesB;
	private String[] namesC;
	/**
	 * Resting x offset of each ranking position: position i sits at i times the slotSprite frame
	 * width.
	 */
	int[] targetPos;
	private Sprite leftTrack;
	private Sprite trackTile;
	private Sprite rightTrack;
	/**
	 * Displayed order of each set. Each array holds the same five Slot objects as the matching
	 * initial array, so a change to a slot's fields shows through both.
	 */
	Slot[] columnA;
	Slot[] columnB;
	Slot[] columnC;
	/**
	 * Indexed by Game.getMode() - 1: entry 0 is set A, 1 is B and 2 is C.
	 */
	Slot[][] columnSets;
	/**
	 * Sorted counterparts of columnSets with the same indexing.
	 */
	Slot[][] baseColumnSets;
	/**
	 * Point at startPosA, startPosB and startPosC with the same indexing; phase 6 interpolates
	 * from these.
	 */
	private int[][] startPositions;
	/**
	 * Ranking order: sortByValue keeps each array descending by row, and closing the screen copies
	 * this order into the displayed columns.
	 */
	Slot[] initialA;
	Slot[] initialB;
	Slot[] initialC;
	private Sprite labelSprite;
	public Sprite slotSprite;
	public Sprite headerSprite;
	private Sprite trackFill;
	private Sprite trackEnd;
	private Sprite panelTop;
	/**
	 * Saved and loaded with the ranking and zeroed by resetCards; getBonusScore returns it.
	 */
	public int bonusScore;
	/**
	 * The slot whose col is 3 in each set; init, load and resetCards reassign these, so they stay
	 * null until init runs.
	 */
	static Slot playerCardA;
	static Slot playerCardB;
	static Slot playerCardC;
	/**
	 * Value each non-player slot is raised toward by shuffleCards.
	 */
	int thresholdA;
	int thresholdB;
	int thresholdC;
	/**
	 * Per-col alternative targets for sets B and C: a non-player slot counts as settled once its
	 * row reaches either the threshold or its own limit.
	 */
	private int[] limitsB;
	private int[] limitsC;
	/**
	 * True when some non-player slot in the set is below its target; each shuffleCards call
	 * computes it again.
	 */
	private boolean needsFixA;
	private boolean needsFixB;
	private boolean needsFixC;
	/**
	 * Loop flags for the adjustment passes in shuffleCards; each is reset to false after its loop
	 * so the next call loops again.
	 */
	private boolean doneA;
	private boolean doneB;
	private boolean doneC;
	/**
	 * Milliseconds spent in phase 1; once past introDuration the screen queues phase 2.
	 */
	private int introTimer;
	private int introDuration;
	/**
	 * Guards the scan in checkRoundEnd; set when the player beats every other slot and cleared
	 * once the leader counter is bumped.
	 */
	boolean scoreCounted;
	/**
	 * Column index passed to update on the previous phase 6 frame, or -1; a different index aborts
	 * the move.
	 */
	private int touchedIndex = -1;
	private String titleLine;
	private String infoLine1;
	private String infoLine2;
	/**
	 * Reused for every value label: each draw clears it and appends the text to measure and draw.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	private String separator = "$";

	static
	{
		MainCanvas.screenHeight();
		slotSprites = new Sprite[10];
	}

	/**
	 * Allocates the three displayed columns with fresh slots and points the initial arrays at the
	 * same objects; values, names, icons and positions are filled later by init.
	 */
	public RankScreen()
	{
		MainCanvas.screenHeight();
		// Phase 6 moves take 2000 ms and phase 4 waits 1000 ms, while the two border slides take
		// 500 and 1000 ms.
		this.moveDuration = 2000;
		this.pauseLimit = 1000;
		this.slideDuration = 500;
		this.slideDurationB = 1000;
		this.startValuesA = new int[] { 7800, 5800, 4550, 1000, 3200 };
		this.startValuesB = new int[] { 7, 6, 4, 0, 3 };
		this.startValuesC = new int[] { 72, 101, 44, 0, 154 };

		this.columnA = new Slot[this.slotCount];
		this.columnB = new Slot[this.slotCount];
		this.columnC = new Slot[this.slotCount];

		this.columnSets = new Slot[3][];
		this.baseColumnSets = new Slot[3][];
		this.startPositions = new int[3][];

		this.initialA = new Slot[this.slotCount];
		this.initialB = new Slot[this.slotCount];
		this.initialC = new Slot[this.slotCount];

		this.thresholdA = 3000;
		this.thresholdB = 3;
		this.thresholdC = 35;

		// Indexed by col like the start values; entry 3 is the player slot, which the checks skip.
		this.limitsB = new int[] { 35, 29, 31, 0, 19 };
		this.limitsC = new int[] { 690, 570, 540, 0, 400 };

		this.introDuration = 3000;

		for (int i = 0; i < this.slotCount; i++) {
			this.columnA[i] = new Slot();
			this.columnB[i] = new Slot();
			this.columnC[i] = new Slot();
			// The objects are shared rather than copied, which lets the restore step and load keep
			// both arrays in step.
			this.initialA[i] = this.columnA[i];
			this.initialB[i] = this.columnB[i];
			this.initialC[i] = this.columnC[i];
		}
	}

	/**
	 * Draws the current phase. x, y and rowIndex only matter in phases 3 to 6; in phases 5 and 6 a
	 * rowIndex other than -1 draws just the column at (x, y) with values from columnSets[rowIndex]
	 * and skips the borders.
	 */
	public final void paint(Graphics g, int x, int y, Slot[] cards, int rowIndex)
	{
		int screenWidth = MainCanvas.screenWidth();
		int screenHeight = MainCanvas.screenHeight();
		int titleHeight = Fonts.titleFont.getHeight();
		int panelAreaWidth = screenWidth - 24;

		// The background is painted first except when Fonts.screenId is 15, in which case the
		// column is drawn over whatever is already there.
		if (Fonts.screenId != 15) {
			Painter.drawBackground(g, 0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
		}
		switch (this.state)
		{
		case 1:
			// Phase 1 draws an 80-pixel framed panel with four corner sprites; the upper corners
			// follow Layout.panelY while the lower ones sit at a fixed y of 73.
			ResultScreen.drawFrame(g, this.panelX, Layout.panelY, panelWidth, 80);

			ResultScreen.cornerSprites[0].draw(g, this.panelX, Layout.panelY);
			ResultScreen.cornerSprites[1].draw(g, this.panelX + panelWidth, Layout.panelY);
			ResultScreen.cornerSprites[2].draw(g, this.panelX, 73);
			ResultScreen.cornerSprites[3].draw(g, this.panelX + panelWidth, 73);

			// Mode 1 shows three lines stacked 15 pixels apart; other modes show only the title,
			// vertically centred in the 80-pixel panel.
			if (Game.getMode() == 1)
			{
				// Anchor 17 has the value of Graphics.HCENTER | Graphics.TOP, and x is the centre
				// of the panel.
				Fonts.panelFont.drawString(g, this.infoLine1, this.panelX + panelWidth / 2, Layout.panelY + 15, 17);
				Fonts.panelFont.drawString(g, this.infoLine2, this.panelX + panelWidth / 2, Layout.panelY + 30, 17);
				Fonts.panelFont.drawString(g, this.titleLine, this.panelX + panelWidth / 2, Layout.panelY + 45, 17);
			}
			else
			{
				Fonts.panelFont.drawString(g, this.titleLine, this.panelX + panelWidth / 2, Layout.panelY + 40 - Fonts.panelFont.getHeight() / 2, 17);
			}
			break;
		case 2:
			// Phase 2 slides the bottom border and the mode title down from above; the title is
			// centred on the header sprite's height.
			drawBottomBorder(g, 12, 0 + this.offsetY, panelAreaWidth);
			Fonts.titleFont.drawString(g, Fonts.modeTitles[(Game.getMode() - 1)], this.screenWidth >> 1, 0 + this.offsetY + this.headerSprite.getFrameHeight(0) / 2 - titleHeight / 2, 17);

			break;
		case 3:
			// Phase 3 places the border below the panelTop strip and slides both by offsetY, which
			// runs from minus the panelTop height to 0.
			int trackY = this.panelTop.getFrameHeight(0) + 11;
			drawBottomBorder(g, 12, trackY + this.offsetY, panelAreaWidth);
			Fonts.titleFont.drawString(g, Fonts.modeTitles[(Game.getMode() - 1)], this.screenWidth >> 1, trackY + this.offsetY + this.headerSprite.getFrameHeight(0) / 2 - titleHeight / 2, 17);

			drawColumn(g, 12, 0 + this.offsetY + 11, cards, rowIndex);
			break;
		case 4:
			// Phase 4 draws the same layout fixed at offset 0.
			int finalTrackY = this.panelTop.getFrameHeight(0) + 11;
			drawBottomBorder(g, 12, finalTrackY, panelAreaWidth);
			Fonts.titleFont.drawString(g, Fonts.modeTitles[(Game.getMode() - 1)], this.screenWidth >> 1, finalTrackY + this.headerSprite.getFrameHeight(0) / 2 - titleHeight / 2, 17);

			drawColumn(g, 12, 11, cards, rowIndex);
			break;
		case 5:
		case 6:
			if (rowIndex != -1) { drawColumn(g, x, y, cards, rowIndex); return; }

			int roundTrackY = this.panelTop.getFrameHeight(0) + 11;
			drawBottomBorder(g, 12, roundTrackY, panelAreaWidth);
			Fonts.titleFont.drawString(g, Fonts.modeTitles[(Game.getMode() - 1)], this.screenWidth >> 1, roundTrackY + this.headerSprite.getFrameHeight(0) / 2 - titleHeight / 2, 17);

			drawColumn(g, 12, 11, cards, rowIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws one ranking column: a strip of panelTop placements, then for each slot a label sprite,
	 * its icon, a second label sprite, the player highlight, a numbered overlay and the slot's
	 * name. Each slot's x comes from cards[i].cost, while its value text is read from a column set
	 * at the same index i.
	 */
	private void drawColumn(Graphics g, int x, int y, Slot[] cards, int rowIndex)
	{
		int slotHeight = Fonts.labelFont.getHeight();
		int panelRight = this.screenWidth - 12;

		// panelTop is placed at every pixel from x up to 12 pixels before the right screen edge.
		for (int i = x; i < panelRight; i++) {
			this.panelTop.place(i, y);
		}

		// Slots are inset 4 pixels from the strip.
		x += 4;

		// Slots are drawn from last to first, so slot 0 is placed last.
		for (int i = this.slotCount - 1; i >= 0; i--)
		{
			labelSprite.place(x + cards[i].cost, y + 1 + 7);
			cards[i].icon.place(x + cards[i].cost, y + labelSprite.getFrameHeight(0) + 1 + 7);
			labelSprite.place(x + cards[i].cost, y + labelSprite.getFrameHeight(0) + cards[i].icon.getFrameHeight(0) + 2 + 7);

			// col 3 marks the player slot, which gets the slotSprite highlight over its icon.
			if (cards[i].col == 3)
			{
				slotSprite.place(x + cards[i].cost, y + labelSprite.getFrameHeight(0) + 1 + 7);
			}

			slotSprites[i].setFrame(i);
			slotSprites[i].place(x + cards[i].cost, y + labelSprite.getFrameHeight(0) + 1 + 7);

			int labelWidth = Fonts.labelFont.stringWidth(cards[i].label);
			// The name is centred in the top label; anchor 20 has the value of Graphics.TOP |
			// Graphics.LEFT.
			Fonts.labelFont.drawString(g, cards[i].label, x + cards[i].cost + labelSprite.getWidth() / 2 - labelWidth / 2, y + labelSprite.getFrameHeight(0) / 2 - slotHeight / 2 + 1 + 7, 20);

			if (rowIndex != -1)
			{
				// Set 0 is shown as the separator followed by the value. If that is wider than the
				// label's cursor area, or than the frame width when there is no cursor, it is
				// clipped to that width starting at the cursor's left edge; otherwise it is
				// centred.
				if (rowIndex == 0)
				{
					this.textBuffer.delete(0, this.textBuffer.length());
					this.textBuffer.append(this.separator);
					this.textBuffer.append(this.columnSets[rowIndex][i].row);

					int bufferWidth = Fonts.labelFont.bufferWidth(this.textBuffer);
					Cursor cursor = labelSprite.getCursor(0);
					int leftPadding = 0;
					int availableWidth;
					if (cursor != null)
					{
						availableWidth = cursor.width;
						leftPadding = cursor.left;
					}
					else
					{
						availableWidth = labelSprite.getFrameWidth(0);
					}

					if (bufferWidth > availableWidth)
					{
						Fonts.labelFont.drawBufferClipped(g, this.textBuffer, x + cards[i].cost + leftPadding, y + labelSprite.getFrameHeight(0) + this.columnA[i].icon.getFrameHeight(0) + labelSprite.getFrameHeight(0) / 2 - slotHeight / 2 + 1 + 7, 0, availableWidth);
					}
					else
					{
						Fonts.labelFont.drawBuffer(g, this.textBuffer, x + cards[i].cost + labelSprite.getWidth() / 2 - bufferWidth / 2, y + labelSprite.getFrameHeight(0) + this.columnA[i].icon.getFrameHeight(0) + labelSprite.getFrameHeight(0) / 2 - slotHeight / 2 + 1 + 7, 20);
					}

				}
				else
				{
					// Other sets show the bare value, centred with no clipping.
					this.textBuffer.delete(0, this.textBuffer.length());
					this.textBuffer.append(this.columnSets[rowIndex][i].row);

					int bufferWidth = Fonts.labelFont.bufferWidth(this.textBuffer);
					Fonts.labelFont.drawBuffer(g, this.textBuffer, x + cards[i].cost + labelSprite.getWidth() / 2 - bufferWidth / 2, y + labelSprite.getFrameHeight(0) + this.columnA[i].icon.getFrameHeight(0) + labelSprite.getFrameHeight(0) / 2 - slotHeight / 2 + 1 + 7, 20);

				}

			}
			else if (Game.getMode() == 1)
			{
				// With rowIndex -1 the set comes from the current mode, and mode 1 gets the same
				// prefixed, clipped format as set 0.
				this.textBuffer.delete(0, this.textBuffer.length());
				this.textBuffer.append(this.separator);
				this.textBuffer.append(this.columnSets[(Game.getMode() - 1)][i].row);

				int bufferWidth = Fonts.labelFont.bufferWidth(this.textBuffer);
				Cursor cursor = labelSprite.getCursor(0);
				int leftPadding = 0;
				int availableWidth;
				if (cursor != null)
				{
					availableWidth = cursor.width;
					leftPadding = cursor.left;
				}
				else
				{
					availableWidth = labelSprite.getFrameWidth(0);
				}

				if (bufferWidth > availableWidth)
				{
					Fonts.labelFont.drawBufferClipped(g, this.textBuffer, x + cards[i].cost + leftPadding, y + labelSprite.getFrameHeight(0) + this.columnA[i].icon.getFrameHeight(0) + labelSprite.getFrameHeight(0) / 2 - slotHeight / 2 + 1 + 7, 0, availableWidth);
				}
				else
				{
					Fonts.labelFont.drawBuffer(g, this.textBuffer, x + cards[i].cost + labelSprite.getWidth() / 2 - bufferWidth / 2, y + labelSprite.getFrameHeight(0) + this.columnA[i].icon.getFrameHeight(0) + labelSprite.getFrameHeight(0) / 2 - slotHeight / 2 + 1 + 7, 20);
				}

			}
			else
			{
				// Modes 2 and 3 show the bare value centred.
				this.textBuffer.delete(0, this.textBuffer.length());
				this.textBuffer.append(this.columnSets[(Game.getMode() - 1)][i].row);

				int bufferWidth = Fonts.labelFont.bufferWidth(this.textBuffer);
				Fonts.labelFont.drawBuffer(g, this.textBuffer, x + cards[i].cost + labelSprite.getWidth() / 2 - bufferWidth / 2, y + labelSprite.getFrameHeight(0) + this.columnA[i].icon.getFrameHeight(0) + labelSprite.getFrameHeight(0) / 2 - slotHeight / 2 + 1 + 7, 20);
			}
		}
	}

	/**
	 * Clears the pending key code and the held-key bits; update calls it on every phase change so
	 * input does not carry over.
	 */
	public final void resetCursor()
	{
		this.pendingKey = -1;
		this.keyMask = 0;
	}

	/**
	 * Advances one frame by dt milliseconds. It configures soft keys for a freshly entered phase,
	 * applies any queued phase (returns 0), handles key 5 (returns 43) or keys 0 and 1 (restores
	 * the sorted layout, returns 24), runs the phase timers and finally handles a commit from key
	 * release (returns 24); otherwise it returns -1. cards is the displayed set, otherCards the
	 * order to reach and touchedColumn a column index or -1.
	 */
	public final int update(int dt, Slot[] cards, Slot[] otherCards, int touchedColumn)
	{
		Font.tick(dt);

		// Runs on the first update after a phase switch; only phase 5 sets soft keys, using slot 0
		// when Fonts.screenId is 15 and slot 1 otherwise, plus slot 5 when a column is touched.
		if (this.enterPending)
		{
			int col = touchedColumn;
			switch (this.state)
			{
			case 5:
				if (Fonts.screenId == 15) {
					MainCanvas.setSoftKey(0, 3, null, 0);
					MainCanvas.setSoftKeyState(0, 1);
				} else {
					MainCanvas.setSoftKey(1, 2, null, 0);
					MainCanvas.setSoftKeyState(1, 1);
				}

				if (col != -1) {
					MainCanvas.setSoftKey(5, 5, null, 2);
					MainCanvas.setSoftKeyState(5, 3);
				}

			}

			this.enterPending = false;
		}

		// A queued phase is applied here, before any timer runs, and the frame ends with 0 so the
		// new phase first advances on the next call.
		if (this.pendingState != NO_STATE) {
			RankScreen sr = this;
			switch (this.pendingState)
			{
			case 1:
				// Entering phase 1 builds the panel text; infoLine1 shows roundScore times 10, so
				// a roundScore of 12 reads as 120 after the colon.
				Game.controller.handle(null, 0);
				sr.titleLine = MainCanvas.getText(84);
				sr.infoLine1 = (MainCanvas.getText(193) + ":" + TowerGame.roundScore * 10);
				sr.infoLine2 = (MainCanvas.getText(191) + ":" + playerCardA.row);
				break;
			case 2:
				// Entering phase 2 restarts its timer and puts offsetY at minus the border height,
				// so the first paint already matches the start of the slide.
				sr.slideTime = 0;
				sr.offsetY = (-sr.leftTrack.getFrameHeight(0));
				break;
			case 3:
				sr.slideTimeB = 0;
				sr.offsetY = (-sr.panelTop.getFrameHeight(0));
				break;
			case 6:
				for (int i = 0; i < sr.slotCount; i++) {
					// Entering phase 6 snapshots each slot's current x so the move starts from
					// what is on screen.
					sr.startPosA[i] = sr.columnA[i].cost;
					sr.startPosB[i] = sr.columnB[i].cost;
					sr.startPosC[i] = sr.columnC[i].cost;
				}
				sr.moveProgress = 0;
			}

			sr.state = sr.pendingState;
			sr.pendingState = NO_STATE;
			sr.resetCursor();
			// Set again so the next update configures soft keys for the phase just entered.
			this.enterPending = true;

			return 0;
		}

		int switchColumn = -1;

		// A pending key 5 ends the frame with 43 before any phase logic; keys 0 and 1 close the
		// screen instead.
		if (this.pendingKey == 5) {
			resetCursor();
			MainCanvas.clearSoftKeys();
			return 43;
		}if ((this.pendingKey == 1) || (this.pendingKey == 0))
		{
			resetCursor();
			MainCanvas.clearSoftKeys();
			Fonts.rankingClosed = true;
			this.commitPending = false;

			// Closing snaps every set back to the sorted order of the initial arrays at the
			// resting positions, the same as restoreColumns.
			for (int i = 0; i < this.slotCount; i++)
			{
				this.columnA[i] = this.initialA[i];
				this.columnA[i].cost = this.targetPos[i];
				this.columnB[i] = this.initialB[i];
				this.columnB[i].cost = this.targetPos[i];
				this.columnC[i] = this.initialC[i];
				this.columnC[i].cost = this.targetPos[i];
			}

			return 24;
		}

		// The highlight and the three player icons animate every frame regardless of phase.
		slotSprite.update(dt);
		playerCardA.icon.update(dt);
		playerCardB.icon.update(dt);
		playerCardC.icon.update(dt);
		switch (this.state)
		{
		case 1:
			// Phase 1 ends after introDuration (3000 ms) or on release of key 5.
			this.introTimer += dt;
			if (this.introTimer > this.introDuration) {
				this.introTimer = 0;
				this.pendingState = 2;
			}
			break;
		case 2:
			this.slideTime = Math.min(this.slideTime + dt, this.slideDuration);
			// Linear slide: offsetY = -h + h * t / duration; with h = 40 and 250 of 500 ms it is
			// -20, reaching 0 when t hits the duration.
			this.offsetY = (-this.leftTrack.getFrameHeight(0) + (0 - -this.leftTrack.getFrameHeight(0)) * this.slideTime / this.slideDuration);
			if (this.slideTime >= this.slideDuration) {
				this.pendingState = 3;
			}
			break;
		case 3:
			this.slideTimeB = Math.min(this.slideTimeB + dt, this.slideDurationB);
			this.offsetY = (-this.panelTop.getFrameHeight(0) + (0 - -this.panelTop.getFrameHeight(0)) * this.slideTimeB / this.slideDurationB);
			if (this.slideTimeB >= this.slideDurationB) {
				this.pendingState = 5;
			}
			break;
		case 4:
			this.pauseTimer += dt;
			if (this.pauseTimer > this.pauseLimit)
			{
				this.pendingState = 5;
			}

			break;
		case 5:
			switchColumn = -1;
			// In mode 2, once TowerGame.timeLeft is zero or less, sessionCount is set back to
			// SavedTower.defaultSessionCount.
			if ((TowerGame.timeLeft <= 0) && (Game.getMode() == 2)) {
				TowerGame.sessionCount = SavedTower.defaultSessionCount;
			}

			// Finds the first index where the displayed order and the order to reach differ by
			// col.
			for (int i = 0; i < this.slotCount; i++) {
				if (otherCards[i].col != cards[i].col)
				{
					switchColumn = i;
					break;
				}
			}

			if (switchColumn != -1)
			{
				// Moves the slot that belongs at switchColumn there and shifts the ones between it
				// and its old place right by one. With cols [0,1,2,3,4] against [0,2,1,3,4],
				// switchColumn is 1 and match is 2, giving [0,2,1,3,4]; phase 6 then animates the
				// moved slots. If the col is not found nothing changes.
				int match = -1;
				for (int j = 0; j < this.slotCount; j++) {
					if (otherCards[switchColumn].col == cards[j].col)
					{
						match = j;
						break;
					}
				}
				if (match != -1)
				{
					Slot temp = cards[match];

					for (int j = match; j > switchColumn; j--) {
						cards[j] = cards[(j - 1)];
					}
					cards[switchColumn] = temp;
					this.pendingState = 6;
				}

			}

			break;
		case 6:
			this.moveProgress = Math.min(this.moveProgress + dt, this.moveDuration);

			// With a touched column, only that set is animated through moveColumn; touching a
			// different column than on the last frame restores the sorted layout and returns to
			// phase 5.
			if (touchedColumn != -1) {
				if ((this.touchedIndex != -1) && (touchedColumn != this.touchedIndex)) {
					restoreColumns();
					this.pendingState = 5;
				}
				else {
					moveColumn(touchedColumn);
				}
				this.touchedIndex = touchedColumn;
			} else
				for (int i = 0; i < this.slotCount; i++) {
					// Untouched, the current mode's set is interpolated as start + (target -
					// start) * progress / duration, so a slot moving from 160 toward 40 sits at
					// 100 after 1000 of 2000 ms.
					cards[i].cost = (this.startPositions[(Game.getMode() - 1)][i] + (this.targetPos[i] - this.startPositions[(Game.getMode() - 1)][i]) * this.moveProgress / this.moveDuration);
				}

			// The move ends with phase 5, which then looks for the next difference.
			if (this.moveProgress >= this.moveDuration) {
				this.pendingState = 5;
			}

			break;
		}

		if (this.commitPending) {
			Fonts.rankingClosed = true;
			this.commitPending = false;

			for (int i = 0; i < this.slotCount; i++)
			{
				this.columnA[i] = this.initialA[i];
				this.columnA[i].cost = this.targetPos[i];
				this.columnB[i] = this.initialB[i];
				this.columnB[i].cost = this.targetPos[i];
				this.columnC[i] = this.initialC[i];
				this.columnC[i].cost = this.targetPos[i];
			}

			return 24;
		}

		return -1;
	}

	/**
	 * Handles event types 0 (press), 1 (release) and 3; other types are ignored. Presses and
	 * releases are mapped through MainCanvas.toKeyCode into keyMask bits, while type 3 stores the
	 * raw keyCode in pendingKey for update.
	 */
	public final void onKeyEvent(int keyCode, int eventType)
	{
		if ((eventType == 0) || (eventType == 1))
		{
			int keyIndex = MainCanvas.toKeyCode(keyCode);
			int keyBit = 0;
			// keypad digits 4, 6, 2, 8 and 5 each own one bit of the key mask
			switch (keyIndex)
			{
			case 52:
				keyBit = 1;
				break;
			case 54:
				keyBit = 2;
				break;
			case 50:
				keyBit = 4;
				break;
			case 56:
				keyBit = 8;
				break;
			case 53:
				keyBit = 16;
			}

			// A release of key 53 leaves keyMask alone; it advances phase 1 to 2 and phase 2 to 3,
			// or in phase 5 asks update to close through commitPending, and does nothing in other
			// phases. Keys with no bit clear nothing.
			if (eventType == 0)
				this.keyMask |= keyBit;
			else if ((eventType != 1) || (keyIndex != 53))
				this.keyMask &= (keyBit ^ 0xFFFFFFFF);
			else if (this.state == 1)
				this.pendingState = 2;
			else if (this.state == 2)
				this.pendingState = 3;
			else if (this.state == 5)
				this.commitPending = true;
		}
		else if (eventType == 3) {
			this.pendingKey = keyCode;
		}
	}

	/**
	 * Loads every sprite and fills the three sets: slot i gets start value i, col i, name i and
	 * icon i, and sits at i slot widths as both its start and target position. The slot with col 3
	 * becomes its set's player slot. It must run before update, paint, load, resetCards or
	 * shuffleCards, which use the arrays and sprites made here.
	 */
	public final void init()
	{
		this.spriteIdsA = new int[] { 196695, 196692, 196685, 196696, 196701 };
		this.spriteIdsB = new int[] { 196700, 196690, 196697, 196696, 262165 };
		this.spriteIdsC = new int[] { 196690, 196695, 196692, 196696, 196700 };

		// Every overlay slot loads the same image; drawColumn tells them apart by the frame it
		// sets.
		int[] slotSpritePairs = { 196772, 196772, 196772, 196772, 196772, 196772, 196772, 196772, 196772, 196772 };

		for (int i = 0; i < this.slotCount; i++) {
			slotSprites[i] = new Sprite(ImageLoader.load(slotSpritePairs[i], true));
		}
		this.labelSprite = new Sprite(ImageLoader.load(196699, false));
		this.slotSprite = new Sprite(ImageLoader.load(196688, false));
		this.headerSprite = new Sprite(ImageLoader.load(196693, false));
		this.trackFill = new Sprite(ImageLoader.load(262172, false));
		this.trackEnd = new Sprite(ImageLoader.load(262173, false));
		this.panelTop = new Sprite(ImageLoader.load(196698, false));
		this.leftTrack = new Sprite(ImageLoader.load(262169, false));
		this.trackTile = new Sprite(ImageLoader.load(262170, false));
		this.rightTrack = new Sprite(ImageLoader.load(262171, false));

		this.namesA = new String[] { "Taz", "Cindy", "Blob", MainCanvas.getText(85), "Jade" };
		this.namesB = new String[] { "Lizy", "Ronald", "Smile", MainCanvas.getText(85), "Dash" };
		this.namesC = new String[] { "Ronald", "Taz", "Cindy", MainCanvas.getText(85), "Lizy" };

		this.targetPos = new int[this.slotCount];
		this.startPosA = new int[this.slotCount];
		this.startPosB = new int[this.slotCount];
		this.startPosC = new int[this.slotCount];

		for (int i = 0; i < this.slotCount; i++) {
			this.columnA[i].row = this.startValuesA[i];
			this.columnA[i].col = i;
			this.columnA[i].label = this.namesA[i];

			if (this.columnA[i].col == 3) {
				playerCardA = this.columnA[i];
			}
			this.columnB[i].row = this.startValuesB[i];
			this.columnB[i].col = i;
			this.columnB[i].label = this.namesB[i];

			if (this.columnB[i].col == 3) {
				playerCardB = this.columnB[i];
			}
			this.columnC[i].row = this.startValuesC[i];
			this.columnC[i].col = i;
			this.columnC[i].label = this.namesC[i];

			if (this.columnC[i].col == 3) {
				playerCardC = this.columnC[i];
			}
			this.columnA[i].icon = new Sprite(ImageLoader.load(this.spriteIdsA[i], true));
			this.columnB[i].icon = new Sprite(ImageLoader.load(this.spriteIdsB[i], true));
			this.columnC[i].icon = new Sprite(ImageLoader.load(this.spriteIdsC[i], true));
			// With a 40-pixel slotSprite frame the slots rest at 0, 40, 80, 120 and 160.
			this.columnA[i].cost = (i * this.slotSprite.getFrameWidth(0));
			this.columnB[i].cost = (i * this.slotSprite.getFrameWidth(0));
			this.columnC[i].cost = (i * this.slotSprite.getFrameWidth(0));
			this.targetPos[i] = (i * this.slotSprite.getFrameWidth(0));
			this.startPosA[i] = this.columnA[i].cost;
			this.startPosB[i] = this.columnB[i].cost;
			this.startPosC[i] = this.columnC[i].cost;
		}

		// Sorting reorders only the initial arrays; with set A's values the ranking becomes cols
		// 0, 1, 2, 4, 3 (7800, 5800, 4550, 3200, 1000).
		sortByValue(this.initialA);
		sortByValue(this.initialB);
		sortByValue(this.initialC);

		this.columnSets[0] = this.columnA;
		this.columnSets[1] = this.columnB;
		this.columnSets[2] = this.columnC;
		this.baseColumnSets[0] = this.initialA;
		this.baseColumnSets[1] = this.initialB;
		this.baseColumnSets[2] = this.initialC;
		this.startPositions[0] = this.startPosA;
		this.startPositions[1] = this.startPosB;
		this.startPositions[2] = this.startPosC;
	}

	/**
	 * Writes 35 ints: for each of the five displayed positions the row and col of sets A, B and C
	 * in turn, then the three thresholds, the A player's depth and bonusScore. load must read the
	 * same sequence.
	 */
	public final void save(DataOutputStream out)
			throws IOException
	{
		for (int i = 0; i < this.slotCount; i++) {
			out.writeInt(this.columnA[i].row);
			out.writeInt(this.columnA[i].col);
			out.writeInt(this.columnB[i].row);
			out.writeInt(this.columnB[i].col);
			out.writeInt(this.columnC[i].row);
			out.writeInt(this.columnC[i].col);
		}

		out.writeInt(this.thresholdA);
		out.writeInt(this.thresholdB);
		out.writeInt(this.thresholdC);
		out.writeInt(playerCardA.depth);
		out.writeInt(this.bonusScore);
	}

	/**
	 * Reads the sequence written by save into the slots in displayed order, then rebuilds each
	 * slot's icon and name from its col, which must be 0 to 4 to index those tables. The player
	 * slots are reassigned before playerCardA's depth is read, and the initial arrays are sorted
	 * again since the rows changed.
	 */
	public final void load(DataInputStream in)
			throws IOException
	{
		for (int i = 0; i < this.slotCount; i++) {
			this.columnA[i].row = in.readInt();
			this.columnA[i].col = in.readInt();
			this.columnB[i].row = in.readInt();
			this.columnB[i].col = in.readInt();
			this.columnC[i].row = in.readInt();
			this.columnC[i].col = in.readInt();
		}

		for (int i = 0; i < this.slotCount; i++) {
			this.columnA[i].icon = new Sprite(ImageLoader.load(this.spriteIdsA[this.columnA[i].col], true));
			this.columnA[i].label = this.namesA[this.columnA[i].col];
			if (this.columnA[i].col == 3) {
				playerCardA = this.columnA[i];
			}
			this.columnB[i].icon = new Sprite(ImageLoader.load(this.spriteIdsB[this.columnB[i].col], true));
			this.columnB[i].label = this.namesB[this.columnB[i].col];
			if (this.columnB[i].col == 3) {
				playerCardB = this.columnB[i];
			}
			this.columnC[i].icon = new Sprite(ImageLoader.load(this.spriteIdsC[this.columnC[i].col], true));
			this.columnC[i].label = this.namesC[this.columnC[i].col];
			if (this.columnC[i].col == 3) {
				playerCardC = this.columnC[i];
			}
		}

		this.thresholdA = in.readInt();
		this.thresholdB = in.readInt();
		this.thresholdC = in.readInt();
		playerCardA.depth = in.readInt();
		this.bonusScore = in.readInt();
		sortByValue(this.initialA);
		sortByValue(this.initialB);
		sortByValue(this.initialC);
	}

	/**
	 * Raises non-player values in each set toward its target, then re-sorts the rankings and
	 * checks the leader state again. Each set runs the same loop with its own sizes: A uses
	 * MathUtil.random(15) for tie bumps and 250 of headroom, B uses 3 and 2, and C uses 5 and 50.
	 * The player slot's value is never changed here, since draws skip its col and tie bumps go to
	 * the other slot of the pair.
	 */
	public final void shuffleCards()
	{
		// needsFixA ends true if any non-player slot is below thresholdA, because a failing slot
		// stops the scan while a passing one only clears the flag.
		for (int i = 0; i < this.slotCount; i++) {
			if (this.columnA[i].col != 3) {
				if (this.columnA[i].row >= this.thresholdA) {
					this.needsFixA = false;
				}
				else {
					this.needsFixA = true;
					break;
				}
			}

		}

		// When MathUtil.random(2) returns 0 a round handles one drawn col; otherwise a second draw
		// is also handled when it differs from the first. Rounds repeat while doneA is false at
		// the end of one.
		if (this.needsFixA)
		{
			while (!this.doneA) {
				if (MathUtil.random(2) == 0)
				{
					int randomValue = MathUtil.random(this.slotCount);
					while (randomValue == playerCardA.col) {
						randomValue = MathUtil.random(this.slotCount);
					}
					// A slot tied with the next one gets a bump from MathUtil.random(15), applied
					// to whichever of the pair is not the player, and marks the pass done.
					for (int i = 0; i < this.slotCount; i++) {
						if ((i != this.slotCount - 1) && (this.columnA[i].row == this.columnA[(i + 1)].row)) {
							if (this.columnA[i] != playerCardA) {
								this.columnA[i].row += MathUtil.random(15);
							}
							else {
								this.columnA[(i + 1)].row += MathUtil.random(15);
							}
							this.doneA = true;
						}
						// A drawn slot already at or above thresholdA clears doneA so another
						// round is tried. Otherwise it grows by MathUtil.random(max + 250 - row),
						// with the bound changed to threshold - row when that growth would pass
						// the threshold; with max 7800 and row 2800 the bounds are 5250 and 200.
						if (this.columnA[i].col == randomValue)
						{
							if (this.columnA[i].row >= this.thresholdA) {
								this.doneA = false;
							} else {
								int maxValue = maxValue(this.columnA);

								int minValue = 0;
								int increment = MathUtil.random(maxValue + 250 - this.columnA[i].row);
								if (this.columnA[i].row + increment <= this.thresholdA) {
									this.columnA[i].row += increment;
									this.doneA = true;
								}
								else {
									increment = MathUtil.random(this.thresholdA - this.columnA[i].row);
									this.columnA[i].row += increment;
									this.doneA = true;
								}
							}
						}
					}
					continue;
				}

				// Second kind of round: the same pass for the first draw, then the second draw
				// below.
				int randomValue = MathUtil.random(this.slotCount);
				while (randomValue == playerCardA.col) {
					randomValue = MathUtil.random(this.slotCount);
				}
				for (int i = 0; i < this.slotCount; i++) {
					if ((i != this.slotCount - 1) && (this.columnA[i].row == this.columnA[(i + 1)].row)) {
						if (this.columnA[i] != playerCardA) {
							this.columnA[i].row += MathUtil.random(15);
						}
						else {
							this.columnA[(i + 1)].row += MathUtil.random(15);
						}
						this.doneA = true;
					}
					if (this.columnA[i].col == randomValue)
					{
						if (this.columnA[i].row >= this.thresholdA) {
							this.doneA = false;
						} else {
							int maxValue = maxValue(this.columnA);

							int minValue = 0;
							int increment = MathUtil.random(maxValue + 250 - this.columnA[i].row);
							if (this.columnA[i].row + increment <= this.thresholdA) {
								this.columnA[i].row += increment;
								this.doneA = true;
							}
							else {
								increment = MathUtil.random(this.thresholdA - this.columnA[i].row);
								this.columnA[i].row += increment;
								this.doneA = true;
							}
						}
					}
				}
				int secondValue = MathUtil.random(this.slotCount);
				while (secondValue == playerCardA.col) {
					secondValue = MathUtil.random(this.slotCount);
				}

				if (randomValue != secondValue)
				{
					for (int i = 0; i < this.slotCount; i++)
					{
						if ((i != this.slotCount - 1) && (this.columnA[i].row == this.columnA[(i + 1)].row)) {
							if (this.columnA[i] != playerCardA) {
								this.columnA[i].row += MathUtil.random(15);
							}
							else {
								this.columnA[(i + 1)].row += MathUtil.random(15);
							}
							this.doneA = true;
						}
						if (this.columnA[i].col == secondValue)
						{
							if (this.columnA[i].row >= this.thresholdA) {
								this.doneA = false;
							} else {
								int maxValue = maxValue(this.columnA);

								int minValue = 0;
								int increment = MathUtil.random(maxValue + 250 - this.columnA[i].row);
								if (this.columnA[i].row + increment <= this.thresholdA) {
									this.columnA[i].row += increment;
									this.doneA = true;
								}
								else {
									increment = MathUtil.random(this.thresholdA - this.columnA[i].row);
									this.columnA[i].row += increment;
									this.doneA = true;
								}
							}
						}
					}
				}
			}

			// Reset so the next shuffleCards call loops again.
			this.doneA = false;
		}

		for (int i = 0; i < this.slotCount; i++) {
			if (this.columnB[i].col != 3) {
				// A non-player slot in B passes when its row reaches either thresholdB or
				// limitsB[col], so the lower of the two decides; with thresholdB 3 and limitsB[4]
				// 19, a row of 3 passes.
				if ((this.columnB[i].row >= this.thresholdB) || (this.columnB[i].row >= this.limitsB[this.columnB[i].col])) {
					this.needsFixB = false;
				}
				else {
					this.needsFixB = true;
					break;
				}
			}

		}

		if (this.needsFixB)
		{
			// Same loop as set A, with tie bumps from MathUtil.random(3) and a headroom of 2 above
			// the current maximum.
			while (!this.doneB) {
				if (MathUtil.random(2) == 0)
				{
					int randomValue = MathUtil.random(this.slotCount);
					while (randomValue == playerCardB.col) {
						randomValue = MathUtil.random(this.slotCount);
					}
					for (int i = 0; i < this.slotCount; i++) {
						if ((i != this.slotCount - 1) && (this.columnB[i].row == this.columnB[(i + 1)].row)) {
							if (this.columnB[i] != playerCardB) {
								this.columnB[i].row += MathUtil.random(3);
							}
							else {
								this.columnB[(i + 1)].row += MathUtil.random(3);
							}
							this.doneB = true;
						}
						if (this.columnB[i].col == randomValue)
						{
							if (this.columnB[i].row >= this.thresholdB) {
								this.doneB = false;
							} else {
								int maxValue = maxValue(this.columnB);

								int minValue = 0;
								int increment = MathUtil.random(maxValue + 2 - this.columnB[i].row);
								if (this.columnB[i].row + increment <= this.thresholdB) {
									this.columnB[i].row += increment;
									this.doneB = true;
								}
								else {
									increment = MathUtil.random(this.thresholdB - this.columnB[i].row);
									this.columnB[i].row += increment;
									this.doneB = true;
								}
							}
						}
					}
					continue;
				}

				int randomValue = MathUtil.random(this.slotCount);
				while (randomValue == playerCardB.col) {
					randomValue = MathUtil.random(this.slotCount);
				}

				for (int i = 0; i < this.slotCount; i++) {
					if ((i != this.slotCount - 1) && (this.columnB[i].row == this.columnB[(i + 1)].row)) {
						if (this.columnB[i] != playerCardB) {
							this.columnB[i].row += MathUtil.random(3);
						}
						else {
							this.columnB[(i + 1)].row += MathUtil.random(3);
						}
						this.doneB = true;
					}
					if (this.columnB[i].col == randomValue)
					{
						if (this.columnB[i].row >= this.thresholdB) {
							this.doneB = false;
						} else {
							int maxValue = maxValue(this.columnB);

							int minValue = 0;
							int increment = MathUtil.random(maxValue + 2 - this.columnB[i].row);
							if (this.columnB[i].row + increment <= this.thresholdB) {
								this.columnB[i].row += increment;
								this.doneB = true;
							}
							else {
								increment = MathUtil.random(this.thresholdB - this.columnB[i].row);
								this.columnB[i].row += increment;
								this.doneB = true;
							}
						}
					}
				}
				int secondValue = MathUtil.random(this.slotCount);
				while (secondValue == playerCardB.col) {
					secondValue = MathUtil.random(this.slotCount);
				}

				if (randomValue != secondValue)
				{
					// This pass covers every slot and tests secondValue.
					for (int i = 0; i < this.slotCount; i++) {
						if ((i != this.slotCount - 1) && (this.columnB[i].row == this.columnB[(i + 1)].row)) {
							if (this.columnB[i] != playerCardB) {
								this.columnB[i].row += MathUtil.random(3);
							}
							else {
								this.columnB[(i + 1)].row += MathUtil.random(3);
							}
							this.doneB = true;
						}
						if (this.columnB[i].col == secondValue)
						{
							if (this.columnB[i].row >= this.thresholdB) {
								this.doneB = false;
							} else {
								int maxValue = maxValue(this.columnB);

								int minValue = 0;
								int increment = MathUtil.random(maxValue + 2 - this.columnB[i].row);
								if (this.columnB[i].row + increment <= this.thresholdB) {
									this.columnB[i].row += increment;
									this.doneB = true;
								}
								else {
									increment = MathUtil.random(this.thresholdB - this.columnB[i].row);
									this.columnB[i].row += increment;
									this.doneB = true;
								}
							}
						}
					}
				}
			}

			this.doneB = false;
		}

		for (int i = 0; i < this.slotCount; i++) {
			if (this.columnC[i].col != 3) {
				if ((this.columnC[i].row >= this.thresholdC) || (this.columnC[i].row >= this.limitsC[this.columnC[i].col])) {
					this.needsFixC = false;
				}
				else {
					this.needsFixC = true;
					break;
				}
			}

		}

		if (this.needsFixC)
		{
			// Same loop as set A, with tie bumps from MathUtil.random(5) and a headroom of 50
			// above the current maximum.
			while (!this.doneC) {
				if (MathUtil.random(2) == 0)
				{
					int randomValue = MathUtil.random(this.slotCount);
					while (randomValue == playerCardC.col) {
						randomValue = MathUtil.random(this.slotCount);
					}
					for (int i = 0; i < this.slotCount; i++) {
						if ((i != this.slotCount - 1) && (this.columnC[i].row == this.columnC[(i + 1)].row)) {
							if (this.columnC[i] != playerCardC) {
								this.columnC[i].row += MathUtil.random(5);
							}
							else {
								this.columnC[(i + 1)].row += MathUtil.random(5);
							}
							this.doneC = true;
						}
						if (this.columnC[i].col == randomValue)
						{
							if (this.columnC[i].row >= this.thresholdC) {
								this.doneC = false;
							} else {
								int maxValue = maxValue(this.columnC);

								int minValue = 0;
								int increment = MathUtil.random(maxValue + 50 - this.columnC[i].row);
								if (this.columnC[i].row + increment <= this.thresholdC) {
									this.columnC[i].row += increment;
									this.doneC = true;
								}
								else {
									increment = MathUtil.random(this.thresholdC - this.columnC[i].row);
									this.columnC[i].row += increment;
									this.doneC = true;
								}
							}
						}
					}
					continue;
				}

				int randomValue = MathUtil.random(this.slotCount);
				while (randomValue == playerCardC.col) {
					randomValue = MathUtil.random(this.slotCount);
				}

				for (int i = 0; i < this.slotCount; i++) {
					if ((i != this.slotCount - 1) && (this.columnC[i].row == this.columnC[(i + 1)].row)) {
						if (this.columnC[i] != playerCardC) {
							this.columnC[i].row += MathUtil.random(5);
						}
						else {
							this.columnC[(i + 1)].row += MathUtil.random(5);
						}
						this.doneC = true;
					}
					if (this.columnC[i].col == randomValue)
					{
						if (this.columnC[i].row >= this.thresholdC) {
							this.doneC = false;
						} else {
							int maxValue = maxValue(this.columnC);

							int minValue = 0;
							int increment = MathUtil.random(maxValue + 50 - this.columnC[i].row);
							if (this.columnC[i].row + increment <= this.thresholdC) {
								this.columnC[i].row += increment;
								this.doneC = true;
							}
							else {
								increment = MathUtil.random(this.thresholdC - this.columnC[i].row);
								this.columnC[i].row += increment;
								this.doneC = true;
							}
						}
					}
				}
				int secondValue = MathUtil.random(this.slotCount);
				while (secondValue == playerCardC.col) {
					secondValue = MathUtil.random(this.slotCount);
				}

				if (randomValue != secondValue)
				{
					for (int i = 0; i < this.slotCount; i++) {
						if ((i != this.slotCount - 1) && (this.columnC[i].row == this.columnC[(i + 1)].row)) {
							if (this.columnC[i] != playerCardC) {
								this.columnC[i].row += MathUtil.random(5);
							}
							else {
								this.columnC[(i + 1)].row += MathUtil.random(5);
							}
							this.doneC = true;
						}
						if (this.columnC[i].col == secondValue)
						{
							if (this.columnC[i].row >= this.thresholdC) {
								this.doneC = false;
							} else {
								int maxValue = maxValue(this.columnC);

								int minValue = 0;
								int increment = MathUtil.random(maxValue + 50 - this.columnC[i].row);
								if (this.columnC[i].row + increment <= this.thresholdC) {
									this.columnC[i].row += increment;
									this.doneC = true;
								}
								else {
									increment = MathUtil.random(this.thresholdC - this.columnC[i].row);
									this.columnC[i].row += increment;
									this.doneC = true;
								}
							}
						}
					}
				}
			}

			this.doneC = false;
		}

		// Rows changed, so the rankings are sorted again, and scoreCounted is cleared so
		// checkRoundEnd scans again.
		sortByValue(this.initialA);
		sortByValue(this.initialB);
		sortByValue(this.initialC);
		this.scoreCounted = false;
		checkRoundEnd();
	}

	/**
	 * Largest row in the set, starting from 0, so an empty set or one with only negative rows
	 * gives 0.
	 */
	private static int maxValue(Slot[] cols)
	{
		int max = 0;

		for (int i = 0; i < cols.length; i++) {
			if (max < cols[i].row) {
				max = cols[i].row;
			}
		}
		return max;
	}

	/**
	 * Bubble sort into descending row order; pass k stops k entries before the end, where the
	 * smallest values have already sunk. Only strictly smaller rows are swapped, so equal rows
	 * keep their order, and the sort stops after a pass with no swaps. An empty or one-entry array
	 * is left as is.
	 */
	public static void sortByValue(Slot[] cols)
	{
		boolean swapped = true;
		int passes = 0;
		while (swapped) {
			swapped = false;
			passes++;
			for (int i = 0; i < cols.length - passes; i++)
				if (cols[i].row < cols[(i + 1)].row) {
					Slot temp = cols[i];
					cols[i] = cols[(i + 1)];
					cols[(i + 1)] = temp;
					swapped = true;
				}
		}
	}

	/**
	 * Draws headerSprite at x 12, tiles trackFill from its right edge while x is less than width
	 * minus the end piece's width plus 4, and draws trackEnd there plus the 12-pixel margin. With
	 * width 216 and a 16-pixel end piece, endX is 200, tiles run while x is below 204 and the end
	 * piece is drawn at 212.
	 */
	public final void drawTopBorder(Graphics g, int x, int y, int width)
	{
		int screenHeight = MainCanvas.screenHeight();
		this.headerSprite.draw(g, 12, y);
		int tileWidth = this.trackFill.getFrameWidth(0);
		int startX = 12 + this.headerSprite.getFrameWidth(0);
		int endX = width - this.trackEnd.getFrameWidth(0);

		for (int i = startX; i < endX + 4; i += tileWidth) {
			this.trackFill.draw(g, i, y);
		}
		this.trackEnd.draw(g, endX + 12, y);
	}

	/**
	 * Same layout as drawTopBorder with the track sprites, starting at 12 plus leftTrack's pivot
	 * x; paint passes the screen width minus 24 as width.
	 */
	private void drawBottomBorder(Graphics g, int x, int y, int width)
	{
		int startX = 12 + this.leftTrack.getPivotX();
		int screenHeight = MainCanvas.screenHeight();
		this.leftTrack.draw(g, startX, y);
		int tileWidth = this.trackTile.getFrameWidth(0);
		int endX = width - this.rightTrack.getFrameWidth(0);

		for (int i = startX; i < endX + 4; i += tileWidth) {
			this.trackTile.draw(g, i, y);
		}
		this.rightTrack.draw(g, endX + 12, y);
	}

	/**
	 * Puts every set back to its starting values, names, icons and positions like init, without
	 * reallocating arrays or reloading the shared sprites, and restores the default thresholds and
	 * a zero bonus. Slots are written by their current array position, so whichever slot sits at
	 * columnA[i] takes start value i and col i. init must have run first.
	 */
	public final void resetCards()
	{
		for (int i = 0; i < this.slotCount; i++) {
			this.columnA[i].row = this.startValuesA[i];
			this.columnA[i].col = i;
			this.columnA[i].label = this.namesA[i];
			this.columnB[i].row = this.startValuesB[i];
			this.columnB[i].col = i;
			this.columnB[i].label = this.namesB[i];
			this.columnC[i].row = this.startValuesC[i];
			this.columnC[i].col = i;
			this.columnC[i].label = this.namesC[i];
			if (this.columnA[i].col == 3) {
				playerCardA = this.columnA[i];
			}
			if (this.columnB[i].col == 3) {
				playerCardB = this.columnB[i];
			}
			if (this.columnC[i].col == 3) {
				playerCardC = this.columnC[i];
			}
			this.columnA[i].icon = new Sprite(ImageLoader.load(this.spriteIdsA[i], true));
			this.columnB[i].icon = new Sprite(ImageLoader.load(this.spriteIdsB[i], true));
			this.columnC[i].icon = new Sprite(ImageLoader.load(this.spriteIdsC[i], true));
			this.columnA[i].cost = (i * this.slotSprite.getFrameWidth(0));
			this.columnB[i].cost = (i * this.slotSprite.getFrameWidth(0));
			this.columnC[i].cost = (i * this.slotSprite.getFrameWidth(0));
			this.targetPos[i] = (i * this.slotSprite.getFrameWidth(0));
			this.startPosA[i] = this.columnA[i].cost;
			this.startPosB[i] = this.columnB[i].cost;
			this.startPosC[i] = this.columnC[i].cost;
		}
		sortByValue(this.initialA);
		sortByValue(this.initialB);
		sortByValue(this.initialC);
		this.columnSets[0] = this.columnA;
		this.columnSets[1] = this.columnB;
		this.columnSets[2] = this.columnC;
		this.baseColumnSets[0] = this.initialA;
		this.baseColumnSets[1] = this.initialB;
		this.baseColumnSets[2] = this.initialC;
		this.startPositions[0] = this.startPosA;
		this.startPositions[1] = this.startPosB;
		this.startPositions[2] = this.startPosC;

		this.bonusScore = 0;
		this.thresholdA = 3000;
		this.thresholdB = 3;
		this.thresholdC = 35;
	}

	/**
	 * Player value of set A; playerCardA is null until init runs.
	 */
	public static int getPlayerScoreA() {
		return playerCardA.row;
	}

	public final int getBonusScore()
	{
		return this.bonusScore;
	}

	public static int getPlayerScoreB() {
		return playerCardB.row;
	}

	/**
	 * The depth field of set A's player slot, which save and load carry.
	 */
	public static int getPlayerAuxA() {
		return playerCardA.depth;
	}

	/**
	 * Queues phase 1 from a blank state; the next update applies it, and until then paint draws
	 * only the background.
	 */
	public final void startIntro()
	{
		this.commitPending = false;
		this.scoreCounted = false;
		this.introTimer = 0;
		this.state = NO_STATE;
		this.enterPending = true;
		this.pendingState = 1;
	}

	/**
	 * Like startIntro, but queues phase 5 directly and forgets the last touched column.
	 */
	public final void startRound()
	{
		this.commitPending = false;
		this.scoreCounted = false;
		this.introTimer = 0;
		this.state = NO_STATE;
		this.touchedIndex = -1;
		this.enterPending = true;
		this.pendingState = 5;
	}

	/**
	 * Queues any phase; it is applied at the start of the next update with that phase's entry
	 * setup.
	 */
	public final void setPendingState(int nextState)
	{
		this.pendingState = nextState;
	}

	/**
	 * For the current mode, checks whether the player's value beats every other slot. On becoming
	 * leader it sets the mode's leader flag and adds one to its leader count; while the flag stays
	 * set, further wins add nothing. Any slot at or above the player clears the flag. With set A's
	 * start values the player's 1000 is below 7800, so the flag is cleared.
	 */
	public final void checkRoundEnd()
	{
		if (Game.getMode() == 1) {
			if (!this.scoreCounted) {
				for (int i = 0; i < this.slotCount; i++) {
					if (this.columnA[i].col != playerCardA.col)
					{
						if (playerCardA.row > this.columnA[i].row) {
							this.scoreCounted = true;
						}else {
							this.scoreCounted = false;
							Fonts.leaderA = false;
							break;
						}
					}
				}
			}

			// scoreCounted is cleared after counting, so a later call scans again rather than
			// counting twice.
			if ((this.scoreCounted) && (!Fonts.leaderA)) {
				this.scoreCounted = false;
				Fonts.leaderA = true;
				Fonts.leaderCountA += 1;
			}
		}
		else if (Game.getMode() == 2) {
			if (!this.scoreCounted) {
				for (int i = 0; i < this.slotCount; i++) {
					if (this.columnB[i].col != playerCardB.col)
					{
						if (playerCardB.row > this.columnB[i].row) {
							this.scoreCounted = true;
						}else {
							this.scoreCounted = false;
							Fonts.leaderB = false;
							break;
						}
					}
				}
			}

			if ((this.scoreCounted) && (!Fonts.leaderB)) {
				this.scoreCounted = false;
				Fonts.leaderB = true;
				Fonts.leaderCountB += 1;
			}
		}
		else if (Game.getMode() == 3) {
			if (!this.scoreCounted) {
				for (int i = 0; i < this.slotCount; i++) {
					if (this.columnC[i].col != playerCardC.col)
					{
						if (playerCardC.row > this.columnC[i].row) {
							this.scoreCounted = true;
						}else {
							this.scoreCounted = false;
							Fonts.leaderC = false;
							break;
						}
					}
				}
			}

			if ((this.scoreCounted) && (!Fonts.leaderC)) {
				this.scoreCounted = false;
				Fonts.leaderC = true;
				Fonts.leaderCountC += 1;
			}
		}
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Interpolates one set's positions from its snapshot toward targetPos by moveProgress; column
	 * 0 is set A, 1 is B and 2 is C, and any other value does nothing.
	 */
	private void moveColumn(int touchedColumn)
	{
		if (touchedColumn == 0) {
			for (int i = 0; i < this.slotCount; i++) {
				this.columnA[i].cost = (this.startPosA[i] + (this.targetPos[i] - this.startPosA[i]) * this.moveProgress / this.moveDuration);
			}
		} else if (touchedColumn == 1) {
			for (int i = 0; i < this.slotCount; i++) {
				this.columnB[i].cost = (this.startPosB[i] + (this.targetPos[i] - this.startPosB[i]) * this.moveProgress / this.moveDuration);
			}
		} else if (touchedColumn == 2) {
			for (int i = 0; i < this.slotCount; i++) {
				this.columnC[i].cost = (this.startPosC[i] + (this.targetPos[i] - this.startPosC[i]) * this.moveProgress / this.moveDuration);
			}
		}
	}

	/**
	 * Copies the sorted order of the initial arrays into the displayed arrays and snaps every slot
	 * to its resting position, ending any move in progress.
	 */
	private void restoreColumns()
	{
		for (int i = 0; i < this.slotCount; i++) {
			this.columnA[i] = this.initialA[i];
			this.columnA[i].cost = this.targetPos[i];
			this.columnB[i] = this.initialB[i];
			this.columnB[i].cost = this.targetPos[i];
			this.columnC[i] = this.initialC[i];
			this.columnC[i].cost = this.targetPos[i];
		}
	}

	/**
	 * Sets the name of each set's player slot back to text 85, the same string init gives col 3.
	 */
	public static void resetPlayerLabels()
	{
		playerCardA.label = MainCanvas.getText(85);
		playerCardB.label = MainCanvas.getText(85);
		playerCardC.label = MainCanvas.getText(85);
	}
}
