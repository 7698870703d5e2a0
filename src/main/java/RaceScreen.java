/*
 * Runs a results screen that ranks five racers in each of three score tables and animates changes
 * to that ranking. loadRacers, or load after it, fills the three row arrays. Their Slot2 objects
 * are shared with three copy arrays, which sortRowByScore keeps in descending score order, and
 * simulateRace adds random points to racers other than identity 3 and then re-sorts. A per-frame
 * tick drives a state machine whose changes are queued by setNextState and applied at the start of
 * the next tick; state 5 moves one racer toward the sorted order and state 6 slides the sprites,
 * and the two repeat until the order matches. paintResults draws whichever state is current, and
 * saveState and loadState write and read the scores in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class RaceScreen {

	/**
	 * Set whenever a state is entered; the next tick calls showCommandsFor once and clears it.
	 */
	private boolean pendingInit;

	/**
	 * Current state, 1 to 6, or idleState until the first queued state is applied; both tick and
	 * paintResults switch on it.
	 */
	private int state;

	/**
	 * Queued state from setNextState; while it differs from idleState, the next tick applies it
	 * and does nothing else.
	 */
	private int nextState;

	/**
	 * Marker value meaning that no state is queued.
	 */
	public static int idleState = -1;

	int scrollX = 0;

	/**
	 * Computed once when the class loads; with marginX 8 it leaves an 8-pixel border on each side
	 * of the state 1 panel.
	 */
	public static final int panelWidth = Display.getScreenWidth() - 16;

	public static final int rowHeight = Display.getScreenHeight() / 18;

	public int marginX = 8;

	/**
	 * Last value stored by an event 3 in handleKey; tick acts on 0, 1 and 5, and resetKeys sets it
	 * back to -1.
	 */
	private int pendingKey = -1;

	/**
	 * Bits for held keypad keys, set on press and cleared on release in handleKey.
	 */
	private int keyMask;

	/**
	 * Racers per table; every row array is sized by it, and the five-entry tables below are
	 * indexed up to it.
	 */
	int rowCount = 5;

	int screenWidth = Display.getScreenWidth();

	int screenHeight = Display.getScreenHeight();

	/**
	 * Vertical offset of the sliding header and banner in states 2 and 3, moving from minus a
	 * sprite height up to 0.
	 */
	int scrollY;

	/**
	 * Time added up in state 6 from tick's key argument, capped at animSteps.
	 */
	int animStep;

	int animSteps = 2000;

	/**
	 * Slot x offsets of row1 at the moment state 6 was entered; startY and startP hold the same
	 * for row2 and row3, not other axes.
	 */
	int[] startX;

	int[] startY;

	int[] startP;

	/**
	 * Set by releasing mapped key 53 in state 5; the end of the next tick then restores the sorted
	 * order and returns 24.
	 */
	boolean finishing;

	/**
	 * Set by state 5 once rows already matches ranking in every slot.
	 */
	public boolean raceDone;

	int timeLimit = 5000;

	/**
	 * Time state 4 waits before moving on to state 5.
	 */
	int stepDelay = 1000;

	int pauseTimer;

	int elapsed;

	int scrollStep;

	/**
	 * Time the state 2 header slide takes to go from hidden to its resting place.
	 */
	int scrollLength = 500;

	int slideStep;

	/**
	 * Time the state 3 banner slide takes.
	 */
	int slideLength = 1000;

	public static boolean raceActive;

	/**
	 * Has ten entries, but loadRacers fills only the first rowCount; paintRows draws entry i at
	 * slot i.
	 */
	public static SpritePlayer[] numberSprites = new SpritePlayer[10];

	int[] imageIdsRow1;

	int[] imageIdsRow2;

	int[] imageIdsRow3;

	/**
	 * Starting row1 scores, listed by racer identity; identity 3 is the player, whose name is text
	 * 86. initialWins and initialSpeeds give the row2 and row3 values in the same way.
	 */
	public int[] initialScores = { 7800, 5800, 4550, 1000, 3200 };

	public int[] initialWins = { 7, 6, 4, 0, 3 };

	public int[] initialSpeeds = { 72, 101, 44, 0, 154 };

	public String[] namesRow1;

	public String[] namesRow2;

	public String[] namesRow3;

	/**
	 * Resting x offset of each slot, i times (marker width plus 50); every state 6 slide ends
	 * here.
	 */
	int[] targetX;

	SpritePlayer leftCap;

	SpritePlayer trackTile;

	SpritePlayer rightCap;

	/**
	 * Display order of the three tables; in each Slot2, posX is the racer identity, posY the score
	 * and ticks the x offset. State 5 reorders whichever of these arrays tick is given.
	 */
	Slot2[] row1 = new Slot2[rowCount];

	Slot2[] row2 = new Slot2[rowCount];

	Slot2[] row3 = new Slot2[rowCount];

	/**
	 * gridRows, rowCopies and rowStarts hold the three tables as indexes 0 to 2, which paintRows
	 * and tick reach through GameEngine.getMode() - 1 or through selectedRow.
	 */
	Slot2[][] gridRows = new Slot2[3][];

	Slot2[][] rowCopies = new Slot2[3][];

	int[][] rowStarts = new int[3][];

	/**
	 * Hold the same Slot2 objects as row1 to row3 but sorted by score, highest first; they are the
	 * target order and what the rows are reset to.
	 */
	Slot2[] row1Copy = new Slot2[rowCount];

	Slot2[] row2Copy = new Slot2[rowCount];

	Slot2[] row3Copy = new Slot2[rowCount];

	public SpritePlayer labelSprite;

	public SpritePlayer markerSprite;

	public SpritePlayer startCap;

	public SpritePlayer trackFill;

	public SpritePlayer trackEnd;

	public SpritePlayer bannerSprite;

	public int bonusPoints;

	/**
	 * The Slot2 with identity 3 in each table; it is found again whenever identities are assigned,
	 * because sorting moves it.
	 */
	static Slot2 playerRacerA;

	static Slot2 playerRacerB;

	static Slot2 playerRacerC;

	/**
	 * simulateRace adds points to a picked racer only while that racer is below its table's
	 * ceiling here; the three ceilings are saved with the profile and reset by resetRace.
	 */
	int scoreCapRow1 = 3000;

	int scoreCapRow2 = 3;

	int scoreCapRow3 = 35;

	/**
	 * Per-identity limits: a row2 or row3 racer needs a boost only while it is under both its
	 * entry here and the table ceiling.
	 */
	int[] perRacerCapRow2 = { 35, 29, 31, 0, 19 };

	int[] perRacerCapRow3 = { 690, 570, 540, 0, 400 };

	/**
	 * Whether any non-player racer in the table is still below its cap; set at the start of each
	 * simulateRace.
	 */
	boolean row1NeedsBoost;

	boolean row2NeedsBoost;

	boolean row3NeedsBoost;

	/**
	 * Exit flags for the retry loops in simulateRace; each is set back to false after its table so
	 * the next call loops again.
	 */
	boolean row1Settled;

	boolean row2Settled;

	boolean row3Settled;

	int cycleLimit = 4;

	int cycleTotal = 4;

	int elapsedTime;

	int stateOneLimit = 3000;

	boolean leaderChanged;

	/**
	 * Mode value seen on the previous state 6 tick; a different value cancels the slide, and
	 * restartRace sets it back to -1.
	 */
	int lastLeaderIndex = -1;

	String titleText;

	String scoreText;

	String leaderText;

	/**
	 * Cleared and refilled for each score that paintRows draws.
	 */
	StringBuffer labelBuffer = new StringBuffer();

	String currencySign = "$";

	public RaceScreen() {
		// Each copy slot starts as the same object as its row slot, so a score change made through
		// either array shows in both; only their order differs later.
		for (int i = 0; i < rowCount; i++) {
			row1[i] = new Slot2();
			row2[i] = new Slot2();
			row3[i] = new Slot2();
			row1Copy[i] = row1[i];
			row2Copy[i] = row2[i];
			row3Copy[i] = row3[i];
		}
	}

	/**
	 * Draws the current state over the frame box. States 2 and 3 draw the header offset by scrollY
	 * so that it slides in, and states 4 to 6 draw it at rest below the banner with the rows under
	 * it. In states 5 and 6, a selectedRow other than -1 draws only the rows at column and startY,
	 * with that table's scores.
	 */
	public void paintResults(Graphics g, int column, int startY, int mode, int k, Slot2[] rows, int selectedRow) {
		int w = Display.getScreenWidth();
		int h = Display.getScreenHeight();
		int fontHeight = GameState.headerFont.getLineHeight();
		int trackStartX = 8;
		int trackWidth = w - trackStartX * 2;
		int ax, ay;
		// With GameState.id 15 the background is not cleared, so the panel draws over what is already
		// on screen.
		if (GameState.id != 15) {
			ListMenu.drawFrameBox(g, 0, 0, Display.getScreenWidth(), Display.getScreenHeight());
		}
		switch (state) {
			case 1:
				// The panel is 80 pixels high, with corner pieces at its top and at y 73.
				MenuScreen.drawPanel(g, marginX, MessageBox.maxQueue, panelWidth, 80);
				MenuScreen.buttonImages[0].paint(g, marginX, MessageBox.maxQueue);
				MenuScreen.buttonImages[1].paint(g, marginX + panelWidth, MessageBox.maxQueue);
				MenuScreen.buttonImages[2].paint(g, marginX, 73);
				MenuScreen.buttonImages[3].paint(g, marginX + panelWidth, 73);
				if (GameEngine.getMode() == 1) {
					GameState.textFont.drawString(g, scoreText, marginX + (panelWidth / 2) + 0, MessageBox.maxQueue + 15,
							Graphics.TOP | Graphics.HCENTER);
					GameState.textFont.drawString(g, leaderText, marginX + (panelWidth / 2) + 0, MessageBox.maxQueue + 30,
							Graphics.TOP | Graphics.HCENTER);
					GameState.textFont.drawString(g, titleText, marginX + (panelWidth / 2) + 0, MessageBox.maxQueue + 45,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					GameState.textFont.drawString(g, titleText, marginX + (panelWidth / 2), (MessageBox.maxQueue + 40)
							- (GameState.textFont.getLineHeight() / 2), Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 2:
				paintTrackEnd(g, trackStartX, 0 + scrollY, trackWidth);
				// The mode title index is mode - 1, so getMode must return 1 to 3 in these states.
				GameState.headerFont.drawString(g, GameState.modeTitles[GameEngine.getMode() - 1], screenWidth >> 1, 0 + scrollY
						+ (startCap.getFrameHeight(0) / 2) - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
				break;
			case 3:
				paintTrackEnd(g, trackStartX, bannerSprite.getFrameHeight(0) + 11 + scrollY, trackWidth);
				GameState.headerFont.drawString(g, GameState.modeTitles[GameEngine.getMode() - 1], screenWidth >> 1, (bannerSprite.getFrameHeight(0) + 11)
						+ scrollY + (startCap.getFrameHeight(0) / 2) - fontHeight / 2, Graphics.TOP
						| Graphics.HCENTER);
				paintRows(g, trackStartX, 0 + scrollY + 11, screenWidth, 0, rows, selectedRow);
				break;
			case 4:
				ax = trackStartX;
				ay = bannerSprite.getFrameHeight(0) + 11;
				paintTrackEnd(g, ax, ay, trackWidth);
				GameState.headerFont.drawString(g, GameState.modeTitles[GameEngine.getMode() - 1], screenWidth >> 1, ay + (startCap.getFrameHeight(0) / 2)
						- fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
				paintRows(g, trackStartX, 11, screenWidth, 0, rows, selectedRow);
				break;
			case 5:
			case 6:
				if (selectedRow != -1) {
					paintRows(g, column, startY, screenWidth, 0, rows, selectedRow);
				} else {
					ax = trackStartX;
					ay = bannerSprite.getFrameHeight(0) + 11;
					paintTrackEnd(g, ax, ay, trackWidth);
					GameState.headerFont.drawString(g, GameState.modeTitles[GameEngine.getMode() - 1], screenWidth >> 1, ay + (startCap.getFrameHeight(0) / 2)
							- fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
					paintRows(g, trackStartX, 11, screenWidth, 0, rows, selectedRow);
				}
				break;
		}
		// Footer text 207 is drawn 30 pixels above the bottom edge in every state.
		GameState.textFont.drawString(g, Display.getText(207), Display.getScreenWidth() >> 1, Display.getScreenHeight() - 30, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the banner strip, then each slot of d at its ticks offset: a label on top holding the
	 * name, the racer sprite with its number sprite, and a label below holding a score. Slots are
	 * drawn from last to first, so a slot nearer the top of the ranking covers one it overlaps
	 * while sliding. The score under slot i comes from gridRows[selectedRow][i], or from the
	 * current mode's table when selectedRow is -1.
	 */
	public void paintRows(Graphics g, int startX, int startY, int k, int scrollY, Slot2[] d, int selectedRow) {
		int trackH = GameState.rowFont.getLineHeight();
		// Paints the banner once per pixel column, from startX to 8 pixels short of the screen
		// edge.
		for (int i = startX; i < screenWidth - 8; i++) {
			bannerSprite.paintAt(i, startY);
		}
		int originX = startX + 4;
		int originY = startY;
		for (int i = rowCount - 1; i >= 0; i--) {
			// Together these put the top label 8 pixels below originY, and each later piece one
			// extra pixel lower.
			int unitShift = 1;
			int laneShift = 7;
			labelSprite.paintAt(originX + d[i].ticks, originY + unitShift + laneShift);
			d[i].sprite.paintAt(originX + d[i].ticks + 4, originY + labelSprite.getFrameHeight(0) + unitShift
					+ laneShift);
			labelSprite.paintAt(originX + d[i].ticks, originY + labelSprite.getFrameHeight(0)
					+ d[i].sprite.getFrameHeight(0) + (2 * unitShift) + laneShift);
			// Identity 3 is the player, marked by markerSprite drawn where the racer sprite sits.
			if (d[i].posX == 3) {
				markerSprite.paintAt(originX + d[i].ticks + 4, originY + labelSprite.getFrameHeight(0) + unitShift
						+ laneShift);
			}
			numberSprites[i].resetTo(i);
			numberSprites[i].paintAt(originX + d[i].ticks + 4, originY + labelSprite.getFrameHeight(0) + unitShift
					+ laneShift);
			int nameWidth = GameState.rowFont.measureWidth(d[i].label);
			GameState.rowFont.drawString(g, d[i].label, originX + d[i].ticks + labelSprite.getBoundWidth() / 2 - nameWidth / 2, originY
					+ (labelSprite.getFrameHeight(0) / 2) - trackH / 2 + unitShift + laneShift, Graphics.TOP
					| Graphics.LEFT);
			if (selectedRow != -1) {
				// Table 0 scores are prefixed with currencySign. If that text is wider than the
				// label frame, it is drawn with drawScrollingBuffer, clipped to the frame width
				// and starting at the frame's own x offset; the other tables show the bare number
				// centred.
				if (selectedRow == 0) {
					labelBuffer.delete(0, labelBuffer.length());
					labelBuffer.append(currencySign);
					labelBuffer.append(gridRows[selectedRow][i].posY);
					int textWidth = GameState.rowFont.measureBuffer(labelBuffer);
					Frame frame = labelSprite.getFrame(0);
					int frameOfsX = 0;
					int frameWidth;
					// Without a frame object, the width falls back to getFrameWidth and the x
					// offset stays 0.
					if (frame != null) {
						frameWidth = frame.getWidth();
						frameOfsX = frame.getX();
					} else {
						frameWidth = labelSprite.getFrameWidth(0);
					}
					// too wide for the label frame: draw clipped to the frame width
					if (textWidth > frameWidth) {
						GameState.rowFont.drawScrollingBuffer(g, labelBuffer, originX + d[i].ticks + frameOfsX, originY
								+ labelSprite.getFrameHeight(0) + row1[i].sprite.getFrameHeight(0)
								+ (labelSprite.getFrameHeight(0) / 2) - trackH / 2 + unitShift + laneShift, 0,
								frameWidth);
					} else {
						GameState.rowFont.drawStringBuffer(g, labelBuffer, originX + d[i].ticks + labelSprite.getBoundWidth() / 2
								- textWidth / 2, originY + labelSprite.getFrameHeight(0) + row1[i].sprite.getFrameHeight(0)
										+ (labelSprite.getFrameHeight(0) / 2) - trackH / 2 + unitShift + laneShift,
								Graphics.TOP | Graphics.LEFT);
					}
				} else {
					labelBuffer.delete(0, labelBuffer.length());
					labelBuffer.append(gridRows[selectedRow][i].posY);
					int textWidth = GameState.rowFont.measureBuffer(labelBuffer);
					GameState.rowFont.drawStringBuffer(g, labelBuffer, originX + d[i].ticks + labelSprite.getBoundWidth() / 2 - textWidth
							/ 2, originY + labelSprite.getFrameHeight(0) + row1[i].sprite.getFrameHeight(0)
							+ (labelSprite.getFrameHeight(0) / 2) - trackH / 2 + unitShift + laneShift,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Same drawing as above, with the table chosen by the current mode: mode 1 uses
				// table 0 and gets the currency sign.
				if (GameEngine.getMode() == 1) {
					labelBuffer.delete(0, labelBuffer.length());
					labelBuffer.append(currencySign);
					labelBuffer.append(gridRows[GameEngine.getMode() - 1][i].posY);
					int textWidth = GameState.rowFont.measureBuffer(labelBuffer);
					Frame frame = labelSprite.getFrame(0);
					int frameOfsX = 0;
					int frameWidth;
					if (frame != null) {
						frameWidth = frame.getWidth();
						frameOfsX = frame.getX();
					} else {
						frameWidth = labelSprite.getFrameWidth(0);
					}
					if (textWidth > frameWidth) {
						GameState.rowFont.drawScrollingBuffer(g, labelBuffer, originX + d[i].ticks + frameOfsX, originY
								+ labelSprite.getFrameHeight(0) + row1[i].sprite.getFrameHeight(0)
								+ (labelSprite.getFrameHeight(0) / 2) - trackH / 2 + unitShift + laneShift, 0,
								frameWidth);
					} else {
						GameState.rowFont.drawStringBuffer(g, labelBuffer, originX + d[i].ticks + labelSprite.getBoundWidth() / 2
								- textWidth / 2, originY + labelSprite.getFrameHeight(0) + row1[i].sprite.getFrameHeight(0)
								+ (labelSprite.getFrameHeight(0) / 2) - trackH / 2 + unitShift + laneShift,
								Graphics.TOP | Graphics.LEFT);
					}
				} else {
					labelBuffer.delete(0, labelBuffer.length());
					labelBuffer.append(gridRows[GameEngine.getMode() - 1][i].posY);
					int textWidth = GameState.rowFont.measureBuffer(labelBuffer);
					GameState.rowFont.drawStringBuffer(g, labelBuffer, originX + d[i].ticks + labelSprite.getBoundWidth() / 2
							- textWidth / 2, originY + labelSprite.getFrameHeight(0) + row1[i].sprite.getFrameHeight(0)
							+ (labelSprite.getFrameHeight(0) / 2) - trackH / 2 + unitShift + laneShift,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public void resetKeys() {
		pendingKey = -1;
		keyMask = 0;
	}

	/**
	 * Advances the screen by one frame, adding key to whichever timer the state uses. Returns 0 on
	 * a frame that only applies a queued state, 43 for pending value 5, 24 when the screen closes
	 * through pending value 0 or 1 or through finishing, and -1 otherwise. rows is the table being
	 * reordered and ranking its sorted target; mode picks the table advanceRow slides in state 6,
	 * and -1 slides rows using the current game mode's start positions.
	 */
	public int tick(int key, Slot2[] rows, Slot2[] ranking, int mode) {
		BitmapFont.advanceTick(key);
		// Checked before a queued state is applied; since applyNextState sets pendingInit again,
		// the commands for a new state are registered on the tick after that state takes effect.
		if (pendingInit == true) {
			showCommandsFor(mode);
			pendingInit = false;
		}
		// A state change takes the whole tick: no timer moves and 0 is returned.
		if (nextState != idleState) {
			applyNextState();
			return 0;
		}
		if (pendingKey == 5) {
			resetKeys();
			Display.clearCommands();
			return 43;
		}
		if (pendingKey == 1 || pendingKey == 0) {
			resetKeys();
			Display.clearCommands();
			GameState.resultsClosed = true;
			raceActive = false;
			finishing = false;
			// Puts every table back in sorted order with each racer at its slot's resting x,
			// ending any slide.
			for (int i = 0; i < rowCount; i++) {
				row1[i] = row1Copy[i];
				row1[i].ticks = targetX[i];
				row2[i] = row2Copy[i];
				row2[i].ticks = targetX[i];
				row3[i] = row3Copy[i];
				row3[i].ticks = targetX[i];
			}
			return 24;
		}

		// Sprites animate only on ticks that reach this point, not on ticks that change state or
		// close the screen.
		markerSprite.advance(key);
		playerRacerA.sprite.advance(key);
		playerRacerB.sprite.advance(key);
		playerRacerC.sprite.advance(key);

		switch (state) {
		default:
			break;
		case 1:
			elapsedTime += key;
			if (elapsedTime > stateOneLimit) {
				elapsedTime = 0;
				setNextState(2);
			}
			break;
		case 2:
			scrollStep = Math.min(scrollStep + key, scrollLength);
			// Linear slide from minus the cap height to 0: with a 40-pixel cap and scrollStep 250
			// of 500, scrollY is -40 + 40 * 250 / 500 = -20.
			scrollY = -leftCap.getFrameHeight(0) + (0 - -leftCap.getFrameHeight(0)) * scrollStep / scrollLength;
			if (scrollStep >= scrollLength) {
				setNextState(3);
			}
			break;
		case 3:
			slideStep = Math.min(slideStep + key, slideLength);
			// Same linear slide, for the banner, over slideLength.
			scrollY = -bannerSprite.getFrameHeight(0) + (0 - -bannerSprite.getFrameHeight(0)) * slideStep / slideLength;
			if (slideStep >= slideLength) {
				setNextState(5);
			}
			break;
		case 4:
			elapsed += key;
			if (elapsed > stepDelay) {
				setNextState(5);
				pauseTimer = 0;
			}
			break;
		case 5:
			int index;
			int firstDiff = -1;
			// In mode 2 once timeLeft has run out, screenState is set from activeCount on every tick
			// spent in state 5.
			if (GameScreen.timeLeft <= 0 && GameEngine.getMode() == 2) {
				GameScreen.screenState = ItemPool.activeCount;
			}
			// find the first slot whose racer differs from the new ranking
			for (index = 0; index < rowCount; index++) {
				if (ranking[index].posX != rows[index].posX) {
					firstDiff = index;
					break;
				}
			}
			// Moves the racer that belongs at firstDiff up from its current index and shifts the
			// slots in between down by one, so each pass fixes one slot. Example: rows A, B, C
			// against ranking C, A, B gives firstDiff 0 and index 2, and rows become C, A, B. If
			// the racer is not found, the state stays 5 and tries again next tick.
			if (firstDiff != -1) {
				index = -1;
				for (int i = 0; i < rowCount; i++) {
					if (ranking[firstDiff].posX == rows[i].posX) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					Slot2 moved = rows[index];
					for (int i = index; i > firstDiff; --i) {
						rows[i] = rows[i - 1];
					}
					rows[firstDiff] = moved;
					setNextState(6);
				}
			} else {
				// Every slot already matches, so the state stays 5 and only raceDone is set.
				raceDone = true;
			}
			break;
		case 6:
			animStep = Math.min(animStep + key, animSteps);
			// A mode that differs from the one seen on the last tick snaps all tables to sorted
			// order and returns to state 5.
			if (mode != -1) {
				if (lastLeaderIndex != -1 && mode != lastLeaderIndex) {
					resetRowPositions();
					setNextState(5);
				} else {
					advanceRow(key, mode);
				}
				lastLeaderIndex = mode;
			} else {
				// Example: start 210, target 70 and animStep 1000 of 2000 give 210 + (70 - 210) *
				// 1000 / 2000 = 140.
				for (int i = 0; i < rowCount; i++) {
					rows[i].ticks = rowStarts[GameEngine.getMode() - 1][i] + (targetX[i] - rowStarts[GameEngine.getMode() - 1][i])
							* animStep / animSteps;
				}
			}
			// Back to state 5, to look for the next slot that differs.
			if (animStep >= animSteps) {
				setNextState(5);
			}
			break;
		}
		// Checked after the state switch, so a finish requested during a state 5 frame closes the
		// screen at the end of this tick, in the same way as pending values 0 and 1.
		if (finishing) {
			GameState.resultsClosed = true;
			raceActive = false;
			finishing = false;
			for (int i = 0; i < rowCount; i++) {
				row1[i] = row1Copy[i];
				row1[i].ticks = targetX[i];
				row2[i] = row2Copy[i];
				row2[i].ticks = targetX[i];
				row3[i] = row3Copy[i];
				row3[i].ticks = targetX[i];
			}
			return 24;
		}
		onUpdateDone();
		return -1;
	}

	private void onUpdateDone() {
		return;
	}

	/**
	 * Event 0 is a press and sets the key's bit in keyMask, event 1 a release that clears it, and
	 * event 3 stores keyCode in pendingKey for tick. Releasing mapped code 53 skips ahead instead
	 * of clearing its bit: state 1 goes to 2, state 2 to 3, and state 5 requests finishing. Other
	 * events are ignored, and unmapped codes give bit 0, which changes nothing.
	 */
	public void handleKey(int keyCode, int event) {
		if (event == 0 || event == 1) {
			int mapped = Display.mapKey(keyCode);
			int bit = 0;
			// keypad digits map to bits of keyMask
			switch (mapped) {
			case 50:
				bit = 4;
				break;
			case 52:
				bit = 1;
				break;
			case 53:
				bit = 16;
				break;
			case 54:
				bit = 2;
				break;
			case 56:
				bit = 8;
				break;
			default:
				bit = 0;
				break;
			}
			if (event == 0) {
				keyMask |= bit;
			} else if (event == 1 && mapped == 53) {
				if (state == 1) {
					setNextState(2);
				} else if (state == 2) {
					setNextState(3);
				} else if (state == 5) {
					raceActive = false;
					finishing = true;
				}
			} else {
				keyMask &= ~bit;
			}
		} else if (event == 3) {
			pendingKey = keyCode;
		}
	}

	/**
	 * Loads every sprite and name table and puts all three tables in their starting order, with
	 * identity i in slot i holding its starting value and x offset. Must run before loadState,
	 * resetRace or paintRows, which use the image ids, name tables, targetX and start arrays it
	 * creates.
	 */
	public void loadRacers() {
		imageIdsRow1 = new int[] { 65639, 65636, 65629, 65640, 65645 };
		imageIdsRow2 = new int[] { 65644, 65634, 65641, 65640, 65744 };
		imageIdsRow3 = new int[] { 65634, 65639, 65636, 65640, 65644 };
		int spriteId = 65715;

		int[] spriteIds = { spriteId, spriteId, spriteId, spriteId, spriteId, spriteId, spriteId, spriteId, spriteId,
				spriteId };
		// All number sprites come from the same image.
		for (int i = 0; i < rowCount; i++) {
			numberSprites[i] = new SpritePlayer(ImageLoader.loadImage(spriteIds[i], true));
		}
		labelSprite = new SpritePlayer(ImageLoader.loadImage(65643, false));
		markerSprite = new SpritePlayer(ImageLoader.loadImage(65632, false));
		startCap = new SpritePlayer(ImageLoader.loadImage(65637, false));
		trackFill = new SpritePlayer(ImageLoader.loadImage(65751, false));
		trackEnd = new SpritePlayer(ImageLoader.loadImage(65752, false));
		bannerSprite = new SpritePlayer(ImageLoader.loadImage(65642, false));
		leftCap = new SpritePlayer(ImageLoader.loadImage(65748, false));
		trackTile = new SpritePlayer(ImageLoader.loadImage(65749, false));
		rightCap = new SpritePlayer(ImageLoader.loadImage(65750, false));
		namesRow1 = new String[] { "Taz", "Cindy", "Blob", Display.getText(86), "Jade" };
		namesRow2 = new String[] { "Lizy", "Ronald", "Smile", Display.getText(86), "Dash" };
		namesRow3 = new String[] { "Ronald", "Taz", "Cindy", Display.getText(86), "Lizy" };
		targetX = new int[rowCount];
		startX = new int[rowCount];
		startY = new int[rowCount];
		startP = new int[rowCount];
		int spacing = 50;
		for (int i = 0; i < rowCount; i++) {
			row1[i].posY = initialScores[i];
			row1[i].posX = i;
			row1[i].label = namesRow1[i];
			// Identity 3 is the player in each table.
			if (row1[i].posX == 3) {
				playerRacerA = row1[i];
			}
			row2[i].posY = initialWins[i];
			row2[i].posX = i;
			row2[i].label = namesRow2[i];
			if (row2[i].posX == 3) {
				playerRacerB = row2[i];
			}
			row3[i].posY = initialSpeeds[i];
			row3[i].posX = i;
			row3[i].label = namesRow3[i];
			if (row3[i].posX == 3) {
				playerRacerC = row3[i];
			}
			row1[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow1[i], true));
			row2[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow2[i], true));
			row3[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow3[i], true));
			// Slots are laid out from left to right: with a 20-pixel marker frame, i = 2 gives 2 *
			// 20 + 2 * 50 = 140.
			row1[i].ticks = i * markerSprite.getFrameWidth(0) + i * spacing;
			row2[i].ticks = i * markerSprite.getFrameWidth(0) + i * spacing;
			row3[i].ticks = i * markerSprite.getFrameWidth(0) + i * spacing;
			targetX[i] = i * markerSprite.getFrameWidth(0) + i * spacing;
			startX[i] = row1[i].ticks;
			startY[i] = row2[i].ticks;
			startP[i] = row3[i].ticks;
		}
		// Sorting the copies orders the scores just assigned, while the row arrays keep identity
		// order; row1Copy becomes identities 0, 1, 2, 4, 3 for 7800, 5800, 4550, 3200, 1000.
		sortRowByScore(row1Copy);
		sortRowByScore(row2Copy);
		sortRowByScore(row3Copy);
		gridRows[0] = row1;
		gridRows[1] = row2;
		gridRows[2] = row3;
		rowCopies[0] = row1Copy;
		rowCopies[1] = row2Copy;
		rowCopies[2] = row3Copy;
		rowStarts[0] = startX;
		rowStarts[1] = startY;
		rowStarts[2] = startP;
	}

	/**
	 * Writes score then identity for row1, row2 and row3 for each slot in turn, followed by the
	 * three caps, the row1 player's level and bonusPoints; loadState reads the same order, so the
	 * two must change together.
	 */
	public void saveState(DataOutputStream dout) throws IOException {
		for (int i = 0; i < rowCount; i++) {
			dout.writeInt(row1[i].posY);
			dout.writeInt(row1[i].posX);
			dout.writeInt(row2[i].posY);
			dout.writeInt(row2[i].posX);
			dout.writeInt(row3[i].posY);
			dout.writeInt(row3[i].posX);
		}
		dout.writeInt(scoreCapRow1);
		dout.writeInt(scoreCapRow2);
		dout.writeInt(scoreCapRow3);
		dout.writeInt(playerRacerA.level);
		dout.writeInt(bonusPoints);
	}

	/**
	 * Reads what saveState wrote, then rebuilds each slot's sprite and label from its identity and
	 * finds the three player slots again. loadRacers must have run, so that the image id and name
	 * tables exist; an identity outside 0 to 4 throws ArrayIndexOutOfBoundsException.
	 */
	public void loadState(DataInputStream din) throws IOException {
		for (int i = 0; i < rowCount; i++) {
			row1[i].posY = din.readInt();
			row1[i].posX = din.readInt();
			row2[i].posY = din.readInt();
			row2[i].posX = din.readInt();
			row3[i].posY = din.readInt();
			row3[i].posX = din.readInt();
		}
		for (int i = 0; i < rowCount; i++) {
			row1[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow1[row1[i].posX], true));
			row1[i].label = namesRow1[row1[i].posX];
			if (row1[i].posX == 3) {
				playerRacerA = row1[i];
			}
			row2[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow2[row2[i].posX], true));
			row2[i].label = namesRow2[row2[i].posX];
			if (row2[i].posX == 3) {
				playerRacerB = row2[i];
			}
			row3[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow3[row3[i].posX], true));
			row3[i].label = namesRow3[row3[i].posX];
			if (row3[i].posX == 3) {
				playerRacerC = row3[i];
			}
		}
		scoreCapRow1 = din.readInt();
		scoreCapRow2 = din.readInt();
		scoreCapRow3 = din.readInt();
		// The loop above must find playerRacerA before its level is read into it.
		playerRacerA.level = din.readInt();
		bonusPoints = din.readInt();
		// Re-sorts the copies so they match the loaded scores.
		sortRowByScore(row1Copy);
		sortRowByScore(row2Copy);
		sortRowByScore(row3Copy);
	}

	/**
	 * Writes the profile to the record store: the progress store, this ranking (saveState) and
	 * the records of GameState, in the order load reads them back.
	 */
	public void save() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			GameProgression.getInstance().save(dout);
			saveState(dout);
			GameState.saveRecords(dout);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		Display.writeRecord("profile", bout.toByteArray(), bout.size());
	}

	/**
	 * Reads back what save wrote; with no saved profile everything keeps its start values.
	 * loadRacers must have run first, as for loadState. The progress store is created here, at
	 * start, so its size (from GameScreen.maxStackSize) is the same in every run.
	 */
	public void load() {
		GameProgression progress = GameProgression.getInstance();
		byte[] data = Display.readRecord("profile");
		if (data == null) {
			return;
		}
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
		try {
			progress.load(din);
			loadState(din);
			GameState.loadRecords(din);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Adds random points to racers other than identity 3 in each table that still has one below
	 * its cap, then re-sorts the copies and updates the lead counters through checkBonus. Each
	 * boosted table loops until a pass ends with its settled flag set. In each pass a coin picks
	 * one or two random non-player identities, adjacent equal scores get a small random nudge, and
	 * a picked racer below the cap gains either a random bonus that keeps it at or under the cap
	 * or nextRandomBelow of its remaining gap.
	 */
	public void simulateRace() {
		int amount;
		int bonus;
		// The flag becomes true at the first non-player below the cap; it ends false only when
		// none is found.
		for (int i = 0; i < rowCount; i++) {
			if (row1[i].posX != 3) {
				if (row1[i].posY < scoreCapRow1) {
					row1NeedsBoost = true;
					break;
				}
				row1NeedsBoost = false;
			}
		}
		if (row1NeedsBoost) {
			while (row1Settled == false) {
				int pick = 0;
				int coin = NumberPrinter.nextRandomBelow(2);
				if (coin == 0) {
					// Draws identities until one differs from the player's.
					for (pick = NumberPrinter.nextRandomBelow(rowCount); pick == playerRacerA.posX;) {
						pick = NumberPrinter.nextRandomBelow(rowCount);
					}
					for (int i = 0; i < rowCount; i++) {
						if (i != rowCount - 1) {
							// A tie is broken by nudging whichever of the two racers is not the
							// player, with nextRandomBelow(15) here, 3 in row2 and 5 in row3; a
							// tie counts as progress and sets the flag.
							if (row1[i].posY == row1[i + 1].posY) {
								if (row1[i] != playerRacerA) {
									row1[i].posY += NumberPrinter.nextRandomBelow(15);
								} else {
									row1[i + 1].posY += NumberPrinter.nextRandomBelow(15);
								}
								row1Settled = true;
							}
						}
						// A picked racer already at the cap clears the flag so the pass repeats,
						// unless a later tie in the same pass sets it again. Example with cap
						// 3000, top score 7800 and own score 2800: the bonus is drawn below 5250,
						// a bonus of 150 gives 2950 and is kept, while 400 would pass 3000, so
						// nextRandomBelow(200) is added instead.
						if (row1[i].posX == pick) {
							if (row1[i].posY >= scoreCapRow1) {
								row1Settled = false;
							} else if ((bonus = NumberPrinter.nextRandomBelow(maxRowScore(row1) + 250 - row1[i].posY)) + row1[i].posY <= scoreCapRow1) {
								row1[i].posY += bonus;
								row1Settled = true;
							} else {
								amount = NumberPrinter.nextRandomBelow(scoreCapRow1 - row1[i].posY);
								row1[i].posY += amount;
								row1Settled = true;
							}
						}
					}
				} else {
					// Same as the single pick, followed by a second pick that is applied only when
					// it differs from the first.
					for (pick = NumberPrinter.nextRandomBelow(rowCount); pick == playerRacerA.posX;) {
						pick = NumberPrinter.nextRandomBelow(rowCount);
					}
					for (int i = 0; i < rowCount; i++) {
						if (i != rowCount - 1) {
							if (row1[i].posY == row1[i + 1].posY) {
								if (row1[i] != playerRacerA) {
									row1[i].posY += NumberPrinter.nextRandomBelow(15);
								} else {
									row1[i + 1].posY += NumberPrinter.nextRandomBelow(15);
								}
								row1Settled = true;
							}
						}
						if (row1[i].posX == pick) {
							if (row1[i].posY >= scoreCapRow1) {
								row1Settled = false;
							} else if ((bonus = NumberPrinter.nextRandomBelow(maxRowScore(row1) + 250 - row1[i].posY)) + row1[i].posY <= scoreCapRow1) {
								row1[i].posY += bonus;
								row1Settled = true;
							} else {
								amount = NumberPrinter.nextRandomBelow(scoreCapRow1 - row1[i].posY);
								row1[i].posY += amount;
								row1Settled = true;
							}
						}
					}
					int secondPick;
					for (secondPick = NumberPrinter.nextRandomBelow(rowCount); secondPick == playerRacerA.posX;) {
						secondPick = NumberPrinter.nextRandomBelow(rowCount);
					}
					if (pick != secondPick) {
						for (int i = 0; i < rowCount; i++) {
							if (i != rowCount - 1) {
								if (row1[i].posY == row1[i + 1].posY) {
									if (row1[i] != playerRacerA) {
										row1[i].posY += NumberPrinter.nextRandomBelow(15);
									} else {
										row1[i + 1].posY += NumberPrinter.nextRandomBelow(15);
									}
									row1Settled = true;
								}
							}
							if (row1[i].posX == secondPick) {
								if (row1[i].posY >= scoreCapRow1) {
									row1Settled = false;
								} else if ((bonus = NumberPrinter.nextRandomBelow(maxRowScore(row1) + 250 - row1[i].posY)) + row1[i].posY <= scoreCapRow1) {
									row1[i].posY += bonus;
									row1Settled = true;
								} else {
									amount = NumberPrinter.nextRandomBelow(scoreCapRow1 - row1[i].posY);
									row1[i].posY += amount;
									row1Settled = true;
								}
							}
						}
					}
				}
			}
			// Cleared so that the next call's loop runs again.
			row1Settled = false;
		}
		int amount2;
		for (int i = 0; i < rowCount; i++) {
			if (row2[i].posX != 3) {
				// A row2 racer must also be under its own entry in perRacerCapRow2.
				if (row2[i].posY < scoreCapRow2 && row2[i].posY < perRacerCapRow2[row2[i].posX]) {
					row2NeedsBoost = true;
					break;
				}
				row2NeedsBoost = false;
			}
		}
		if (row2NeedsBoost) {
			while (row2Settled == false) {
				int pick = 0;
				int coin = NumberPrinter.nextRandomBelow(2);
				if (coin == 0) {
					for (pick = NumberPrinter.nextRandomBelow(rowCount); pick == playerRacerB.posX;) {
						pick = NumberPrinter.nextRandomBelow(rowCount);
					}
					for (int i = 0; i < rowCount; i++) {
						if (i != rowCount - 1) {
							if (row2[i].posY == row2[i + 1].posY) {
								if (row2[i] != playerRacerB) {
									row2[i].posY += NumberPrinter.nextRandomBelow(3);
								} else {
									row2[i + 1].posY += NumberPrinter.nextRandomBelow(3);
								}
								row2Settled = true;
							}
						}
						if (row2[i].posX == pick) {
							if (row2[i].posY >= scoreCapRow2) {
								row2Settled = false;
							} else if ((amount2 = NumberPrinter.nextRandomBelow(maxRowScore(row2) + 2 - row2[i].posY)) + row2[i].posY <= scoreCapRow2) {
								row2[i].posY += amount2;
								row2Settled = true;
							} else {
								amount = NumberPrinter.nextRandomBelow(scoreCapRow2 - row2[i].posY);
								row2[i].posY += amount;
								row2Settled = true;
							}
						}
					}
				} else {
					for (pick = NumberPrinter.nextRandomBelow(rowCount); pick == playerRacerB.posX;) {
						pick = NumberPrinter.nextRandomBelow(rowCount);
					}
					for (int i = 0; i < rowCount; i++) {
						if (i != rowCount - 1) {
							if (row2[i].posY == row2[i + 1].posY) {
								if (row2[i] != playerRacerB) {
									row2[i].posY += NumberPrinter.nextRandomBelow(3);
								} else {
									row2[i + 1].posY += NumberPrinter.nextRandomBelow(3);
								}
								row2Settled = true;
							}
						}
						if (row2[i].posX == pick) {
							if (row2[i].posY >= scoreCapRow2) {
								row2Settled = false;
							} else if ((amount2 = NumberPrinter.nextRandomBelow(maxRowScore(row2) + 2 - row2[i].posY)) + row2[i].posY <= scoreCapRow2) {
								row2[i].posY += amount2;
								row2Settled = true;
							} else {
								amount = NumberPrinter.nextRandomBelow(scoreCapRow2 - row2[i].posY);
								row2[i].posY += amount;
								row2Settled = true;
							}
						}
					}
					int secondPick;
					for (secondPick = NumberPrinter.nextRandomBelow(rowCount); secondPick == playerRacerB.posX;) {
						secondPick = NumberPrinter.nextRandomBelow(rowCount);
					}
					if (pick != secondPick) {
						for (int i = 0; i < rowCount; i++) {
							if (i != rowCount - 1) {
								if (row2[i].posY == row2[i + 1].posY) {
									if (row2[i] != playerRacerB) {
										row2[i].posY += NumberPrinter.nextRandomBelow(3);
									} else {
										row2[i + 1].posY += NumberPrinter.nextRandomBelow(3);
									}
									row2Settled = true;
								}
							}
							if (row2[i].posX == secondPick) {
								if (row2[i].posY >= scoreCapRow2) {
									row2Settled = false;
								} else if ((amount2 = NumberPrinter.nextRandomBelow(maxRowScore(row2) + 2 - row2[i].posY)) + row2[i].posY <= scoreCapRow2) {
									row2[i].posY += amount2;
									row2Settled = true;
								} else {
									amount = NumberPrinter.nextRandomBelow(scoreCapRow2 - row2[i].posY);
									row2[i].posY += amount;
									row2Settled = true;
								}
							}
						}
					}
				}
			}
			row2Settled = false;
		}
		for (int i = 0; i < rowCount; i++) {
			if (row3[i].posX != 3) {
				// A row3 racer must also be under its own entry in perRacerCapRow3.
				if (row3[i].posY < scoreCapRow3 && row3[i].posY < perRacerCapRow3[row3[i].posX]) {
					row3NeedsBoost = true;
					break;
				}
				row3NeedsBoost = false;
			}
		}
		if (row3NeedsBoost) {
			while (row3Settled == false) {
				int pick = 0;
				int coin = NumberPrinter.nextRandomBelow(2);
				if (coin == 0) {
					for (pick = NumberPrinter.nextRandomBelow(rowCount); pick == playerRacerC.posX;) {
						pick = NumberPrinter.nextRandomBelow(rowCount);
					}
					for (int i = 0; i < rowCount; i++) {
						if (i != rowCount - 1) {
							if (row3[i].posY == row3[i + 1].posY) {
								if (row3[i] != playerRacerC) {
									row3[i].posY += NumberPrinter.nextRandomBelow(5);
								} else {
									row3[i + 1].posY += NumberPrinter.nextRandomBelow(5);
								}
								row3Settled = true;
							}
						}
						if (row3[i].posX == pick) {
							if (row3[i].posY >= scoreCapRow3) {
								row3Settled = false;
							} else if ((amount2 = NumberPrinter.nextRandomBelow(maxRowScore(row3) + 50 - row3[i].posY)) + row3[i].posY <= scoreCapRow3) {
								row3[i].posY += amount2;
								row3Settled = true;
							} else {
								amount = NumberPrinter.nextRandomBelow(scoreCapRow3 - row3[i].posY);
								row3[i].posY += amount;
								row3Settled = true;
							}
						}
					}
				} else {
					for (pick = NumberPrinter.nextRandomBelow(rowCount); pick == playerRacerC.posX;) {
						pick = NumberPrinter.nextRandomBelow(rowCount);
					}
					for (int i = 0; i < rowCount; i++) {
						if (i != rowCount - 1) {
							if (row3[i].posY == row3[i + 1].posY) {
								if (row3[i] != playerRacerC) {
									row3[i].posY += NumberPrinter.nextRandomBelow(5);
								} else {
									row3[i + 1].posY += NumberPrinter.nextRandomBelow(5);
								}
								row3Settled = true;
							}
						}
						if (row3[i].posX == pick) {
							if (row3[i].posY >= scoreCapRow3) {
								row3Settled = false;
							} else if ((amount2 = NumberPrinter.nextRandomBelow(maxRowScore(row3) + 50 - row3[i].posY)) + row3[i].posY <= scoreCapRow3) {
								row3[i].posY += amount2;
								row3Settled = true;
							} else {
								amount = NumberPrinter.nextRandomBelow(scoreCapRow3 - row3[i].posY);
								row3[i].posY += amount;
								row3Settled = true;
							}
						}
					}
					int secondPick;
					for (secondPick = NumberPrinter.nextRandomBelow(rowCount); secondPick == playerRacerC.posX;) {
						secondPick = NumberPrinter.nextRandomBelow(rowCount);
					}
					if (pick != secondPick) {
						for (int i = 0; i < rowCount; i++) {
							if (i != rowCount - 1) {
								if (row3[i].posY == row3[i + 1].posY) {
									if (row3[i] != playerRacerC) {
										row3[i].posY += NumberPrinter.nextRandomBelow(5);
									} else {
										row3[i + 1].posY += NumberPrinter.nextRandomBelow(5);
									}
									row3Settled = true;
								}
							}
							if (row3[i].posX == secondPick) {
								if (row3[i].posY >= scoreCapRow3) {
									row3Settled = false;
								} else if ((amount2 = NumberPrinter.nextRandomBelow(maxRowScore(row3) + 50 - row3[i].posY)) + row3[i].posY <= scoreCapRow3) {
									row3[i].posY += amount2;
									row3Settled = true;
								} else {
									amount = NumberPrinter.nextRandomBelow(scoreCapRow3 - row3[i].posY);
									row3[i].posY += amount;
									row3Settled = true;
								}
							}
						}
					}
				}
			}
			row3Settled = false;
		}
		sortRowByScore(row1Copy);
		sortRowByScore(row2Copy);
		sortRowByScore(row3Copy);
		// Cleared so that checkBonus scans the current mode's table again.
		leaderChanged = false;
		checkBonus();
	}

	/**
	 * Returns the highest score in the array, or 0 if the array is empty or no score is above 0.
	 */
	public int maxRowScore(Slot2[] _d) {
		int max = 0;
		int maxIndex = 0;
		for (int i = 0; i < _d.length; i++) {
			if (max < _d[i].posY) {
				max = _d[i].posY;
				maxIndex = i;
			}
		}
		return max;
	}

	/**
	 * Bubble sort by score, highest first. Each pass leaves the smallest remaining value at the
	 * end, so the scanned range shrinks by one, and the sort stops after a pass with no swap;
	 * equal scores are never swapped, so tied racers keep their order. Example: 3200, 1000, 4550
	 * becomes 3200, 4550, 1000 after pass one and 4550, 3200, 1000 after pass two.
	 */
	public void sortRowByScore(Slot2[] a) {
		boolean swapped = true;
		int passes = 0;
		while (swapped) {
			swapped = false;
			passes++;
			for (int i = 0; i < a.length - passes; i++) {
				if (a[i].posY < a[i + 1].posY) {
					Slot2 temp = a[i];
					a[i] = a[i + 1];
					a[i + 1] = temp;
					swapped = true;
				}
			}
		}
	}

	/**
	 * Draws a bar made of the start cap, repeated fill tiles and the end cap. The end cap sits at
	 * startX + width minus its own width, and fill tiles repeat while their x is under width - end
	 * cap width + 4. Example: width 224 and a 16-pixel end cap put the end cap at startX + 208 and
	 * tile while x < 212.
	 */
	public void paintTrackStart(Graphics g, int startX, int startY, int width) {
		int x = startX;
		int y = startY;
		int boardHeight = Display.getScreenHeight();
		startCap.paint(g, x, y);
		int fillWidth = trackFill.getFrameWidth(0);
		int endCapWidth = trackEnd.getFrameWidth(0);
		int startCapWidth = startCap.getFrameWidth(0);
		int fillStartX = x + startCapWidth;
		int endCapTargetX = width - endCapWidth + 2;
		while (fillStartX < endCapTargetX + 2) {
			trackFill.paint(g, fillStartX, y);
			fillStartX += fillWidth;
		}
		trackEnd.paint(g, startX + (endCapTargetX - 2), y);
	}

	/**
	 * Same kind of bar, built from leftCap, trackTile and rightCap and starting at x plus
	 * leftCap's bound x; paintResults uses it for the header in states 2 to 6.
	 */
	public void paintTrackEnd(Graphics g, int x, int y, int width) {
		int currentX = x;
		currentX += leftCap.getBoundX();
		int boardHeight = Display.getScreenHeight();
		leftCap.paint(g, currentX, y);
		int tileLoop = trackTile.getFrameWidth(0);
		int rightCapW = rightCap.getFrameWidth(0);
		int targetX = width - rightCapW + 2;
		while (currentX < targetX + 2) {
			trackTile.paint(g, currentX, y);
			currentX += tileLoop;
		}
		rightCap.paint(g, x + (width - rightCapW), y);
	}

	/**
	 * Returns all three tables to the values and order that loadRacers set, reloads each slot's
	 * sprite, and puts the caps and bonusPoints back to their starting values.
	 */
	public void resetRace() {
		int spacing = 50;
		for (int i = 0; i < rowCount; i++) {
			row1[i].posY = initialScores[i];
			row1[i].posX = i;
			row1[i].label = namesRow1[i];
			row2[i].posY = initialWins[i];
			row2[i].posX = i;
			row2[i].label = namesRow2[i];
			row3[i].posY = initialSpeeds[i];
			row3[i].posX = i;
			row3[i].label = namesRow3[i];
			if (row1[i].posX == 3) {
				playerRacerA = row1[i];
			}
			if (row2[i].posX == 3) {
				playerRacerB = row2[i];
			}
			if (row3[i].posX == 3) {
				playerRacerC = row3[i];
			}
			row1[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow1[i], true));
			row2[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow2[i], true));
			row3[i].sprite = new SpritePlayer(ImageLoader.loadImage(imageIdsRow3[i], true));
			row1[i].ticks = i * markerSprite.getFrameWidth(0) + i * spacing;
			row2[i].ticks = i * markerSprite.getFrameWidth(0) + i * spacing;
			row3[i].ticks = i * markerSprite.getFrameWidth(0) + i * spacing;
			targetX[i] = i * markerSprite.getFrameWidth(0) + i * spacing;
			startX[i] = row1[i].ticks;
			startY[i] = row2[i].ticks;
			startP[i] = row3[i].ticks;
		}
		sortRowByScore(row1Copy);
		sortRowByScore(row2Copy);
		sortRowByScore(row3Copy);
		gridRows[0] = row1;
		gridRows[1] = row2;
		gridRows[2] = row3;
		rowCopies[0] = row1Copy;
		rowCopies[1] = row2Copy;
		rowCopies[2] = row3Copy;
		rowStarts[0] = startX;
		rowStarts[1] = startY;
		rowStarts[2] = startP;
		bonusPoints = 0;
		scoreCapRow1 = 3000;
		scoreCapRow2 = 3;
		scoreCapRow3 = 35;
	}

	/**
	 * Returns the score of identity 3 in row1.
	 */
	public static int getLeaderScore() {
		return playerRacerA.posY;
	}

	public int getBonusPoints() {
		return bonusPoints;
	}

	/**
	 * Returns the score of identity 3 in row2.
	 */
	public static int getSecondLeaderScore() {
		return playerRacerB.posY;
	}

	/**
	 * Returns the level of identity 3 in row1, which saveState stores.
	 */
	public static int getLeaderWins() {
		return playerRacerA.level;
	}

	/**
	 * Starts the screen at the state 1 panel; state is set to idleState, so nothing runs until the
	 * first tick applies state 1.
	 */
	public void enterRace() {
		finishing = false;
		leaderChanged = false;
		elapsedTime = 0;
		raceDone = false;
		state = idleState;
		pendingInit = true;
		setNextState(1);
	}

	/**
	 * Starts directly at state 5, skipping the intro states, and forgets the last mode so the
	 * first state 6 tick does not cancel the slide.
	 */
	public void restartRace() {
		finishing = false;
		leaderChanged = false;
		elapsedTime = 0;
		raceDone = false;
		state = idleState;
		lastLeaderIndex = -1;
		pendingInit = true;
		setNextState(5);
	}

	/**
	 * Only queues the state; it takes effect at the start of the next tick, which then resets the
	 * queued value to idleState.
	 */
	public void setNextState(int stateId) {
		nextState = stateId;
	}

	/**
	 * Entering state 6 snapshots the current x positions as the animation start. States 2 and 3
	 * start their slide fully hidden, at minus the sprite height. Keys are cleared and pendingInit
	 * is set so showCommandsFor runs with the new state on the next tick.
	 */
	private void applyNextState() {
		switch (nextState) {
		case 1:
			// Entering state 1 also rebuilds the panel texts from current values.
			GameEngine.dialogs.enqueue(null, 0);
			refreshLabels();
			break;
		case 2:
			scrollStep = 0;
			scrollY = -leftCap.getFrameHeight(0);
			break;
		case 3:
			slideStep = 0;
			scrollY = -bannerSprite.getFrameHeight(0);
			break;
		case 6:
			for (int i = 0; i < rowCount; i++) {
				startX[i] = row1[i].ticks;
				startY[i] = row2[i].ticks;
				startP[i] = row3[i].ticks;
			}
			animStep = 0;
			break;
		default:
			break;
		}

		state = nextState;

		nextState = idleState;

		resetKeys();
		pendingInit = true;
	}

	/**
	 * For the current mode's table, counts a new lead: the player must be strictly above every
	 * other racer, and the mode's lead count in GameState rises only if its leading flag was
	 * false, so a lead held over several calls counts once. A tie or a lower score clears the
	 * leading flag, so a later lead counts again. If leaderChanged is already true, the scan is
	 * skipped and only the counter check runs.
	 */
	public void checkBonus() {
		if (GameEngine.getMode() == 1) {
			if (leaderChanged == false) {
				for (int i = 0; i < rowCount; i++) {
					if (row1[i].posX != playerRacerA.posX) {
						if (playerRacerA.posY <= row1[i].posY) {
							leaderChanged = false;
							GameState.leadingInMode1 = false;
							break;
						}
						leaderChanged = true;
					}
				}
			}
			if (leaderChanged && !GameState.leadingInMode1) {
				leaderChanged = false;
				GameState.leadingInMode1 = true;
				GameState.leadCountMode1++;
			}
		} else if (GameEngine.getMode() == 2) {
			if (leaderChanged == false) {
				for (int i = 0; i < rowCount; i++) {
					if (row2[i].posX != playerRacerB.posX) {
						if (playerRacerB.posY <= row2[i].posY) {
							leaderChanged = false;
							GameState.leadingInMode2 = false;
							break;
						}
						leaderChanged = true;
					}
				}
			}
			if (leaderChanged && !GameState.leadingInMode2) {
				leaderChanged = false;
				GameState.leadingInMode2 = true;
				GameState.leadCountMode2++;
			}
		} else if (GameEngine.getMode() == 3) {
			if (leaderChanged == false) {
				for (int i = 0; i < rowCount; i++) {
					if (row3[i].posX != playerRacerC.posX) {
						if (playerRacerC.posY <= row3[i].posY) {
							leaderChanged = false;
							GameState.leadingInMode3 = false;
							break;
						}
						leaderChanged = true;
					}
				}
			}
			if (leaderChanged && !GameState.leadingInMode3) {
				leaderChanged = false;
				GameState.leadingInMode3 = true;
				GameState.leadCountMode3++;
			}
		}

	}

	public int getState() {
		return state;
	}

	/**
	 * Slides one table toward the slot targets by the share animStep / animSteps; mode 0, 1 and 2
	 * select row1, row2 and row3, and any other value moves nothing.
	 */
	public void advanceRow(int dt, int mode) {
		if (mode == 0) {
			for (int i = 0; i < rowCount; i++) {
				row1[i].ticks = startX[i] + (targetX[i] - startX[i]) * animStep / animSteps;
			}
		} else if (mode == 1) {
			for (int i = 0; i < rowCount; i++) {
				row2[i].ticks = startY[i] + (targetX[i] - startY[i]) * animStep / animSteps;
			}
		} else if (mode == 2) {
			for (int i = 0; i < rowCount; i++) {
				row3[i].ticks = startP[i] + (targetX[i] - startP[i]) * animStep / animSteps;
			}
		}
	}

	/**
	 * Ends any slide at once: each table returns to its sorted copy order, with every racer at its
	 * slot's resting x.
	 */
	public void resetRowPositions() {
		for (int i = 0; i < rowCount; i++) {
			row1[i] = row1Copy[i];
			row1[i].ticks = targetX[i];
			row2[i] = row2Copy[i];
			row2[i].ticks = targetX[i];
			row3[i] = row3Copy[i];
			row3[i].ticks = targetX[i];
		}
	}

	/**
	 * Only state 5 registers commands: command 0 when GameState.id is 15, otherwise command 1,
	 * plus command 5 when id is not -1. These first arguments match the pendingKey values tick
	 * acts on: 0 or 1 closes the screen and 5 returns 43.
	 */
	private void showCommandsFor(int id) {
		switch (state) {
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 5:
			if (GameState.id == 15) {
				Display.registerCommand(0, 3, null, 0);
				Display.showCommand(0, 1);
			} else {
				Display.registerCommand(1, 2, null, 0);
				Display.showCommand(1, 1);
			}
			if (id != -1) {
				Display.registerCommand(5, 5, null, 2);
				Display.showCommand(5, 3);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the player's label in all three tables to text 86, the same text the name tables give
	 * identity 3.
	 */
	public void refreshLeaderNames() {
		playerRacerA.label = Display.getText(86);
		playerRacerB.label = Display.getText(86);
		playerRacerC.label = Display.getText(86);
	}

	/**
	 * Builds the strings paintResults draws in state 1; they are built only when state 1 is
	 * entered, so later changes do not show until the next entry.
	 */
	public void refreshLabels() {
		titleText = Display.getText(85);
		// The score line shows coins times ten.
		scoreText = new StringBuffer().append(Display.getText(194)).append(":")
				.append(GameScreen.coins * 10).toString();
		// The second line shows the row1 score of identity 3.
		leaderText = new StringBuffer().append(Display.getText(192)).append(":")
				.append(playerRacerA.posY).toString();
	}
}
