/*
 * Builds one link panel per usable entry of a property string split on "!.!", then runs the chosen
 * panel frame by frame. All state is static. focusIndex names the panel wanted: 0 and up for a
 * link panel, -1 for the home panel and -2 for the no-link panel. keyEvent moves focusIndex, and
 * tick swaps current to match before it reads a finished row and acts on it. init has to run
 * first, because it loads the config, links, panels and arrows that tick, paint and keyEvent read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AdBanner implements Runnable {

	private static int focusIndex;
	private static boolean loading;
	private static int selectedIndex;
	private static String currentUrl;
	private static Painter current;
	public static int frameCounter;
	private static int lastIndex;
	private static Painter homeMenu;
	private static Painter nolinkMenu;
	private static Painter[] menus;
	private static String[] links;
	private static int validCount;
	private static int expectedId;
	private static int[][] config;
	private static Image leftArrow;
	private static Image rightArrow;

	/**
	 * Called once per frame with the elapsed time. A row is read only from a panel that was
	 * already current on an earlier call; when focusIndex changes, the new panel is first swapped
	 * in and reset. Returns 1 when a link opened, 2 when the banner closed or has no links, and 0
	 * otherwise; a null property, for example, yields only "none", which buildMenus drops, so 2
	 * comes back at once.
	 */
	public static int tick(int tick) {
		GameMidlet.beginPaint();
		int status = 0;
		frameCounter += tick;
		if (links.length == 0) {
			return 2;
		}
		if (menus == null) {
		}
		Painter next = null;
		if (focusIndex >= 0) {
			next = menus[focusIndex];
		} else if (focusIndex == -1) {
			next = homeMenu;
		} else if (focusIndex == -2) {
			next = nolinkMenu;
		}
		if (current != null && current == next) {
			int[] result = current.getRow(tick);
			if (result != null) {
				// A negative selection means a message panel: the no-link panel returns to the
				// link panel saved in lastIndex, and the home panel closes with status 2.
				if (selectedIndex < 0) {
					if (selectedIndex == -2) {
						focusIndex = lastIndex;
					} else {
						status = 2;
					}
				} else {
					// Only the row id given to buildMenus opens the link (34 when built by init);
					// any other finished row closes the banner.
					if (result[1] == expectedId) {
						currentUrl = links[selectedIndex];
						if (currentUrl.equals("nolink")) {
							lastIndex = selectedIndex;
							focusIndex = -2;
						} else if (GameMidlet.openUrl(currentUrl)) {
							status = 1;
						} else {
							focusIndex = -1;
						}
					} else {
						status = 2;
					}
				}
			}
		} else {
			// selectedIndex follows focusIndex only here, so paint and keyEvent treat the old
			// panel as active until this swap happens.
			selectedIndex = focusIndex;
			current = next;
			current.reset();
		}
		// A final status releases the panels and images, so init must run again before the next
		// tick.
		if (status != 0) {
			selectedIndex = 0;
			focusIndex = 0;
			Display.clearCommands();
			current = null;
			menus = null;
			homeMenu = null;
			nolinkMenu = null;
			leftArrow = null;
			rightArrow = null;
		}
		return status;
	}

	public static void paint(Graphics graphics) {
		if (selectedIndex < 0) {
			if (selectedIndex == -1) {
				homeMenu.paintAt(graphics, 0, 0);
			}
			if (selectedIndex == -2) {
				nolinkMenu.paintAt(graphics, 0, 0);
			}
		} else if (current != null) {
			int dx = 0;
			if (validCount > 1) {
				dx = rightArrow.getWidth() + 5;
			}
			current.paintAt(graphics, dx, 0);
			if (selectedIndex > -1 && validCount > 1) {
				// The arrows bob outwards one pixel per 120 counter units over a 5-step cycle.
				// With frameCounter 600 and a 10-pixel arrow, w is 0 - 5 = -5, so the left arrow
				// sits at x 10.
				int w = frameCounter / 120 % 5 - leftArrow.getWidth() / 2;
				graphics.drawImage(leftArrow, 5 - w, Display.getScreenHeight() / 2,
						Graphics.LEFT | Graphics.VCENTER);
				graphics.drawImage(rightArrow, Display.getScreenWidth() - 5 + w,
						Display.getScreenHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
	}

	public static void keyEvent(int key, int state) {
		if (current != null) {
			if (menus != null) {
				int vkey = 0;
				// Only state 0 is mapped; other states leave vkey at 0, so they never move focus
				// but still reach the panel.
				if (state == 0) {
					vkey = Display.mapKey(key);
				}
				if (selectedIndex >= 0) {
					// Focus wraps at both ends, so moving left from panel 0 goes to the last
					// panel.
					if (vkey == 52) {
						focusIndex--;
						if (focusIndex < 0) {
							focusIndex = menus.length - 1;
						}
					} else if (vkey == 54) {
						focusIndex++;
						if (focusIndex > menus.length - 1) {
							focusIndex = 0;
						}
					}
				}
			}
			current.setRow(key, state);
		}
	}

	/**
	 * A failed open sends focus to the home panel for the next tick to show.
	 */
	public void run() {
		loading = false;
		if (!GameMidlet.openUrl(currentUrl)) {
			focusIndex = -1;
		}
		loading = true;
	}

	public static String[] buildLinks() {
		String raw = Display.getProperty(5);
		if (raw == null) {
			return new String[] { "none" };
		}
		// Counts segments: "a!.!b" gives 2, while a trailing separator adds none, so "a!.!" gives
		// 1.
		int el = 0;
		for (int i = 0; i < raw.length(); i += "!.!"
				.length()) {
			el++;
			i = raw.indexOf("!.!", i);
			if (i == -1) {
				break;
			}
		}
		String[] arr = new String[el];
		int l = 0;
		String k = Display.getText(379);
		for (int i = 0; i < arr.length; i++) {
			int next = raw.indexOf("!.!", l);
			if (next == -1) {
				next = raw.length();
			}
			// An empty segment between two separators becomes a no-link entry.
			if (l < next) {
				String s = raw.substring(l, next);
				if ("none".equals(s)) {
					arr[i] = null;
				} else if ("nolink".equals(s)) {
					arr[i] = "nolink";
				} else {
					if (s.indexOf("aid=") == -1) {
						s = s + "&aid=YOUR_APP_ID";
					}
					if (s.indexOf("clk=") == -1) {
						s += "&clk=0";
					}
					if (s.indexOf("car=") == -1) {
						s += "&car=" + Display.getProperty(2);
					}
					if (s.indexOf("lng") == -1) {
						s += "&lng=" + k;
					}
					arr[i] = s;
				}
			} else {
				arr[i] = "nolink";
			}
			// A stored setting for this index replaces the parsed entry; "none", or a value equal
			// to property 25, turns the entry into null, which buildMenus drops.
			String v = Display.readSetting("DCHOC-GMG-" + i);
			if (v != null && !v.equals("")) {
				v = v.trim();
				if (v.equals("none") || v.equals(Display.getProperty(25))) {
					v = null;
				}
				arr[i] = v;
			}
			l = next + "!.!".length();
		}
		return arr;
	}

	/**
	 * The resource holds a one-byte group count followed by four ints per group, stored transposed
	 * as config[field][group]; an IOException stops reading and leaves the unread entries at zero.
	 */
	private static void loadConfig() {
		byte[] data = Display.loadBytes(65550);
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		DataInputStream stream = new DataInputStream(input);
		try {
			int groupCount = stream.readByte();
			config = new int[4][groupCount];
			for (int i = 0; i < groupCount; i++) {
				for (int j = 0; j < 4; j++) {
					config[j][i] = stream.readInt();
				}
			}
			stream.close();
			input.close();
		} catch (IOException e) {
		}
	}

	public static void init() {
		loadConfig();
		Display.registerCommand(34, 378, null, 0);
		String[] textMenus = buildLinks();
		loadMenus(config[1], config[3], config[0], config[2], textMenus, 34,
				5);
	}

	/**
	 * links may not be longer than the id arrays, because buildMenus indexes the text arrays by
	 * link position.
	 */
	public static void loadMenus(int[] left1, int[] icon1, int[] left2, int[] icon2,
			String[] links, int expectedId, int expand) {
		int size = left1.length;
		String[] texts = new String[size];
		Image[] bufs = new Image[size];
		String[] texts2 = new String[size];
		Image[] bufs2 = new Image[size];
		for (int i = 0; i < size; i++) {
			texts[i] = Display.getText(left1[i]);
			bufs[i] = Display.getImage(icon1[i]);
			texts2[i] = Display.getText(left2[i]);
			bufs2[i] = Display.getImage(icon2[i]);
		}
		buildMenus(texts, bufs, texts2, bufs2, links, expectedId, expand);
	}

	public static void buildMenus(String[] left1, Image[] icon1, String[] left2, Image[] icon2,
			String[] links, int expectedId, int expand) {
		// Null links are dropped and the rest compacted, so links[k] and menus[k] describe the
		// same entry; {a, null, b} gives two panels.
		AdBanner.links = links;
		validCount = 0;
		for (int i = 0; i < links.length; i++) {
			if (links[i] != null) {
				validCount++;
			}
		}
		AdBanner.expectedId = expectedId;
		int arrowW = 0;
		// Arrows are needed only to page between two or more panels, and their widths plus 10
		// pixels come off each panel's width.
		if (validCount > 1) {
			leftArrow = Display.getImage(65545);
			rightArrow = Display.getImage(65546);
			arrowW = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}
		AdBanner.links = new String[validCount];
		menus = new Painter[validCount];
		int idx = 0;
		for (int i = 0; i < links.length; i++) {
			if (links[i] != null) {
				AdBanner.links[idx] = links[i];
				int span = 3;
				Image buf = null;
				String str = null;
				if (left1 != null && left1[i] != null) {
					str = left1[i];
				}
				Image buf2 = null;
				String str2 = null;
				if (left2 != null && left2[i] != null) {
					str2 = left2[i];
					str2 += Display.getSuffix(2);
				}
				Painter canvas = GameMidlet.getInstance().createPainter();
				canvas.drawSpan(1, 5, span);
				canvas.addLabel(str, buf, 1);
				if (buf2 != null) {
					canvas.addItem(0, 1, null, new Image[] { buf2 }, 0);
					canvas.addItem(1, 1, str2, null, 0);
					canvas.addItem(2, -1, "", null, 0);
					canvas.addItem(3, -1, "", null, 0);
					canvas.addItem(4, 1, Display.getText(372), null, 0);
				} else {
					canvas.addItem(0, 1, str2, null, 0);
					canvas.addItem(1, -1, "", null, 0);
					canvas.addItem(2, -1, "", null, 0);
					canvas.addItem(3, 1, Display.getText(372), null, 0);
				}
				canvas.resize(expectedId, 0);
				canvas.resize(expand, 1);
				canvas.moveTo(Display.getScreenWidth() - arrowW, Display.getScreenHeight());
				menus[idx] = canvas;
				idx++;
			}
		}
		// The no-link and home panels share one title, differ only in their single item and fill
		// the whole screen.
		String txt = Display.getText(64);
		nolinkMenu = GameMidlet.getInstance().createPainter();
		nolinkMenu.drawSpan(1, 1, 3);
		nolinkMenu.addLabel(txt, null, 1);
		nolinkMenu.addItem(0, 1, Display.getText(380), null, 0);
		nolinkMenu.resize(1, 0);
		nolinkMenu.moveTo(Display.getScreenWidth(), Display.getScreenHeight());
		homeMenu = GameMidlet.getInstance().createPainter();
		homeMenu.drawSpan(1, 1, 3);
		homeMenu.addLabel(txt, null, 1);
		homeMenu.addItem(0, 1, Display.getText(381), null, 0);
		homeMenu.resize(1, 0);
		homeMenu.moveTo(Display.getScreenWidth(), Display.getScreenHeight());
	}

}
