/*
 * Shows queued messages one at a time in a panel that slides in, rests and slides out. Three
 * parallel arrays of ten slots hold the queue, packed from slot 0, which is the message shown;
 * clearQueue allocates them and must run before anything is enqueued. Each frame, update moves
 * timeout from 300 (off screen) to 0 (resting), with scrolling giving the direction, and counts
 * down the hold time in extras[0] while the panel rests. Commands 15 and 14, offered by refresh,
 * advance to the next message or drop all waiting ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageBox {
	/**
	 * Centres a panel two thirds of the screen wide: on a 240-pixel screen the width is 160 and x
	 * is 40.
	 */
	public static final int panelX = (Display.getScreenWidth() - Display.getScreenWidth() * 2 / 3) / 2;

	public static final int maxQueue = 10;
	public static final int panelWidth = Display.getScreenWidth() * 2 / 3;

	public static final int lineHeight = Display.getScreenHeight() / 18;
	public static int panelTop;

	private int timeout;
	private ListMenu panel;
	private boolean visible;
	private boolean hasText;
	private boolean urgent;
	private int timer;
	private int textOffset;
	private boolean scrolling;
	private int[] extras;
	private String[] messages;
	private int[] durations;

	public static boolean dirty;

	public void clearQueue() {
		messages = new String[maxQueue];
		durations = new int[maxQueue];
		extras = new int[maxQueue];
		for (byte i = 0; i < messages.length; i++) {
			messages[i] = null;
			durations[i] = -1;
			extras[i] = 0;
		}
	}

	public boolean isQueueEmpty() {
		// Only slot 0 is checked, which relies on entries staying packed from the front.
		return messages[0] == null;
	}

	public boolean isPanelActive() {
		return visible && panel != null;
	}

	public boolean isIdle() {
		return !isPanelActive() && isQueueEmpty();
	}

	public void enqueue(String text, int duration) {
		enqueueWithExtra(text, duration, 0);
	}

	/**
	 * Fills the first free slot and drops the message when all ten are taken. The duration doubles
	 * as an index into GameConfig.indexPair, where an entry of 1 marks the shown message urgent.
	 */
	public void enqueueWithExtra(String text, int duration, int extra) {
		for (byte i = 0; i < messages.length; i++) {
			if (messages[i] == null) {
				if (text == null) {
					text = "";
					if (i == 0) {
						hasText = false;
					}
				} else if (i == 0) {
					hasText = true;
				}
				messages[i] = text;
				durations[i] = duration;
				extras[i] = extra;
				if (i == 0) {
					if (GameConfig.indexPair[durations[0]] == 1) {
						urgent = true;
					} else {
						urgent = false;
					}
				}
				return;
			}
		}
	}

	public void handleKey(int key, int modifier) {
		if (!isPanelActive()) {
			return;
		}
		panel.setRow(key, modifier);
	}

	public void onKeyPressed(int key, int modifier) {
		if (key == 15 || (modifier & 0x10) != 0) {
			dirty = true;
			advanceQueue();
		} else if (key == 14) {
			clearPending();
		}
	}

	public void refresh() {
		Display.clearCommands();
		// Command 14 is offered while a second message waits; command 15 appears only once the
		// panel rests with no hold time left and non-empty text.
		if (durations[1] != -1) {
			Display.showCommand(14, 3);
		}

		if (extras == null || messages == null) {
			return;
		}
		if (timeout > 0 || extras[0] > 0) {
			return;
		}
		if (messages[0].equals("")) {
			return;
		}
		Display.showCommand(15, 1);
	}

	public void clearPending() {
		for (byte i = 1; i < messages.length; i++) {
			messages[i] = null;
			durations[i] = -1;
			extras[i] = 0;
		}
		dirty = true;
		advanceQueue();
	}

	private void advanceQueue() {
		// While the panel slides or holds, advancing only refreshes the commands.
		if (extras[0] != 0 || timeout != 0) {
			refresh();
			return;
		}
		// If the next message has the same duration value, its text replaces the current one in
		// place; otherwise timeout 1 with scrolling off starts the slide out.
		if (hasSameTrack()) {
			for (byte i = 1; i < messages.length; i++) {
				moveEntry(i, i - 1);
			}
			showCurrent();
		} else {
			timeout = 1;
			scrolling = false;
		}
		GameMidlet.skipTick = true;
		refresh();
	}

	private void moveEntry(int from, int to) {
		messages[to] = messages[from];
		durations[to] = durations[from];
		extras[to] = extras[from];
		messages[from] = null;
		durations[from] = -1;
		extras[from] = 0;
	}

	private boolean hasSameTrack() {
		return durations[0] == durations[1];
	}

	public int update(int tick) {
		for (int i = 0; i < 4; i++) {
			MenuScreen.buttonImages[i].advance(tick);
		}

		if (isPanelActive()) {
			panel.getRow(tick);
			if (timeout > 0) {
				// the slide step speeds up with the panel's distance from its resting place (0..300)
				int s = timeout * 100 / 300 - 80;
				if (scrolling) {
					// With tick 50, timeout 300 gives s 20 and a step of 60, while timeout 30
					// gives s -70 and a step of 15.
					timeout -= Math.max(tick + s * tick / 100, 1);
					if (timeout <= 0) {
						refresh();
						timeout = 0;
					}
				} else {
					timeout += Math.max(tick + s * tick / 100, 1);
					// Once off screen, slot 0 is dropped and later entries shift up to the first
					// gap. An empty queue discards the panel and returns 2; otherwise clearing
					// visible lets the next update slide the following message in.
					if (timeout > 300) {
						visible = false;
						timeout = 300;
						messages[0] = null;
						durations[0] = -1;
						for (byte i = 1; i < messages.length; i++) {
							if (messages[i] != null) {
								moveEntry(i, i - 1);
							} else {
								break;
							}
						}

						if (durations[0] == -1) {
							panel = null;
							return 2;
						}
						if (GameConfig.indexPair[durations[0]] == 1) {
							urgent = true;
						} else {
							urgent = false;
						}
					}
				}
			} else {
				if (extras[0] > 0) {
					extras[0] -= tick;
					if (extras[0] <= 0) {
						extras[0] = 0;
						advanceQueue();
						dirty = true;
					}
				}
			}
		} else if (!isQueueEmpty()) {
			timeout = 300;
			scrolling = true;
			showCurrent();
		}
		return -1;
	}

	private void showCurrent() {
		if (panel == null) {
			panel = new ListMenu();
		}
		textOffset = 0;

		if (messages[0].equals("")) {
			hasText = false;
		} else {
			hasText = true;
		}

		panel.drawSpan(1, 1, 3);
		panel.setRowFonts(GameEngine.display, GameEngine.input, GameEngine.timer);
		panel.setStyle(2);
		panel.addItem(0, 1, messages[0], (Image[]) null, -1);

		System.out.println(">>>>>>>>>>>>>" + messages[0]);
		this.timer = 0;
		// moveTo gets half the height less the gradient, then panelTop moves two lines higher but
		// not above one display line: height 320 and gradient 20 give 140, and 140 - 34 = 106.
		panelTop = Display.getScreenHeight() - Display.getScreenHeight() / 2 - Display.getGradient();
		panel.moveTo(panelWidth, panelTop + 0);
		panelTop -= lineHeight * 2;
		if (panelTop < GameEngine.display.getLineHeight()) {
			panelTop = GameEngine.display.getLineHeight();
		}
		panel.reset();
		Display.clearCommands();
		refresh();

		panelTop = panelTop - 0 + 0;
		visible = true;
	}

	public void paint(Graphics graphics, boolean cleared) {
		if (panel == null || isQueueEmpty()) {
			return;
		}
		int cw = Display.getScreenWidth();
		int ch = Display.getScreenHeight();

		if (cleared) {
			GameMidlet.clearBackground();
		}

		int p = cw + this.timeout;
		// The panel is drawn only while it rests and slot 0 has text; maxQueue serves as its top
		// y.
		if (this.timeout == 0 && hasText) {
			graphics.setColor(0xffffff);
			MenuScreen.drawPanel(graphics, panelX, maxQueue,
					panelWidth, panelTop);
			MenuScreen.buttonImages[0].paint(graphics, panelX, maxQueue);
			MenuScreen.buttonImages[1].paint(graphics, panelX + panelWidth,
					maxQueue);
			MenuScreen.buttonImages[2].paint(graphics, panelX, panelTop - (9));
			MenuScreen.buttonImages[3].paint(graphics, panelX + panelWidth,
					panelTop - (8));
			panel.paintAt(graphics, panelX,  maxQueue
					- lineHeight - 0 + (6));
		}
	}
}
