/*
 * Runs a screen shown before play, controlled by three application properties. The first is a link
 * URL; if it is absent, the whole controller is disabled. The second is a play time limit in
 * seconds, and the third is a maximum launch count kept in the persistent record "pc". buildMenus
 * creates three painters, and state selects the one update shows: 0 for the first, 1 once launches
 * or time run out, 2 after soft key 4. Row code 6, or following the link, destroys the
 * application.
 */
import javax.microedition.lcdui.Graphics;

public class MenuController implements Runnable, ScreenHandler
{
	private Painter current;

	private Painter[] menus;

	private String linkUrl;

	int state = 0;

	int elapsed;

	int timeLimit;

	boolean running;

	private int trialCount;

	private int maxTrials;

	private boolean linkEnabled;

	private boolean enabled;

	private boolean finished;

	/**
	 * When a launch limit is set, each construction counts one launch. The count is stored in a
	 * single signed byte, so counts past 127 read back negative.
	 */
	public MenuController()
	{
		linkUrl = Display.getProperty(10);
		enabled = linkUrl != null;
		linkEnabled = !"nolink".equals(linkUrl);
		String text =
				Display.getProperty(11);
		if (text != null)
		{
			// Stored in milliseconds. Zero, the default, turns the limit off in tick.
			timeLimit = Integer.parseInt(text) * 1000;
		}
		String text1 =
				Display.getProperty(12);
		if (text1 != null)
		{
			maxTrials = Integer.parseInt(text1);
			if (maxTrials != 0)
			{
				// persistent launch counter
				byte[] data =
						Display.readRecord("pc");
				if (data != null)
				{
					trialCount = data[0];
				}
				else
				{
					data = new byte[1];
				}
				trialCount++;
				data[0] = (byte) trialCount;
				Display.writeRecord("pc", data, 1);
				if (trialCount > maxTrials)
				{
					state = 1;
				}
			}
		}
	}

	/**
	 * Key 2 returns to the first screen, or to the expiry screen when launches are used up. Key 4
	 * stops the play timer and shows the third screen.
	 */
	public boolean handleSoftKey(int key)
	{
		if (!enabled)
		{
			return false;
		}
		if (key == 2)
		{
			Display.setSaving(false);
			if (trialCount > maxTrials)
			{
				state = 1;
			}
			else
			{
				state = 0;
			}
			return true;
		}
		else if (key == 4)
		{
			running = false;
			state = 2;
			return true;
		}
		return false;
	}

	public int update(int key)
	{
		if (!enabled)
		{
			return 2;
		}
		if (finished)
		{
			return 0;
		}
		int result =
				0;
		if (menus == null)
		{
			buildMenus();
		}
		// When state points at a different painter, the call only switches to that painter and
		// resets it; this call's key is not acted on.
		if (current != null && current == menus[state])
		{
			int[] values =
					current.getRow(key);
			if (values == null)
			{
				;
			}
			else if (values[1] == 1)
			{
				running = true;
				result = 4;
			}
			else if (values[1] == 24)
			{
				GameMidlet.openUrl(linkUrl);
				finished = true;
			}
			else if (values[1] == 5)
			{
				running = true;
				result = 4;
			}
			else if (values[1] == 6)
			{
				finished = true;
			}
		}
		else
		{
			current = menus[state];
			current.reset();
		}
		// Returning to play discards the painters, so the next visit rebuilds them from scratch.
		if (result != 0)
		{
			state = 0;
			Display.clearCommands();
			current = null;
			menus = null;
		}
		if (finished)
		{
			try
			{
				GameMidlet.getInstance().destroyApp(false);
			}
			catch (Exception ex)
			{
			}
		}
		return result;
	}

	public void paint(Graphics graphics)
	{
		if (!enabled)
		{
			return;
		}
		if (current != null)
		{
			current.paintAt(graphics, 0, 0);
		}
	}

	/**
	 * Key 27 is ignored while the first screen is showing.
	 */
	public void forwardKey(int key, int action)
	{
		if (current != null && current == menus[0] && key == 27)
		{
			return;
		}
		if (enabled && !finished)
		{
			if (current != null)
			{
				current.setRow(key, action);
			}
		}
	}

	public void run()
	{
	}

	public void buildMenus()
	{
		String body =
				Display.getText(382);
		String result;
		// The remaining count includes the current launch, which the constructor has already
		// added. With a limit of 5 on the first launch, trialCount is 1 and 5 - 1 + 1 = 5 is
		// shown.
		if (maxTrials > 0)
		{
			body = new StringBuffer().append(body).append("\\n")
					.append(Display.format(Display.getText(383), new String[]{new StringBuffer().append("").append(maxTrials - trialCount + 1).toString()}))
					.toString();
			if (trialCount > maxTrials)
			{
				result = Display.getText(384);
			}
			else
			{
				result = Display.getText(69);
			}
		}
		else
		{
			result = Display.getText(69);
		}
		String message;
		String button;
		if (linkEnabled)
		{
			Display.registerCommand(24, 385, null, 0);
			message = new StringBuffer().append(result).append("\\n").append(Display.getText(70)).toString();
			button = Display.getText(61);
		}
		else
		{
			button = Display.getText(386);
			message = new StringBuffer().append(result).append("\\n").append(button).toString();
		}
		menus = new Painter[3];
		int style =
				3;
		String okLabel =
				Display.getText(387);
		menus[0] = GameMidlet.getInstance().createPainter();
		menus[0].drawSpan(1, 2, style);
		menus[0].addLabel(okLabel, null, 1);
		menus[0].addItem(1, 1, body, null, 0);
		menus[0].resize(1, 0);
		menus[0].moveTo(Display.getScreenWidth(), Display.getScreenHeight());
		menus[1] = GameMidlet.getInstance().createPainter();
		menus[1].drawSpan(1, 2, style);
		menus[1].addLabel(okLabel, null, 1);
		menus[1].addItem(1, 1, message, null, 0);
		if (linkEnabled)
		{
			menus[1].resize(24, 0);
		}
		// These values match the codes update acts on: 24 opens the link, 6 destroys the
		// application, and 5 resumes play. The third screen gets 6 only once launches are used up.
		menus[1].resize(6, 1);
		menus[1].moveTo(Display.getScreenWidth(), Display.getScreenHeight());
		menus[2] = GameMidlet.getInstance().createPainter();
		menus[2].drawSpan(1, 2, style);
		menus[2].addLabel(okLabel, null, 1);
		menus[2].addItem(1, 1, button, null, 0);
		if (linkEnabled)
		{
			menus[2].resize(24, 0);
		}
		if (trialCount > maxTrials)
		{
			menus[2].resize(6, 1);
		}
		else
		{
			menus[2].resize(5, 1);
		}
		menus[2].moveTo(Display.getScreenWidth(), Display.getScreenHeight());
	}

	/**
	 * Time accumulates only while running and only when a limit is set. Passing the limit switches
	 * to the expiry screen and reports lifecycle event 5.
	 */
	public void tick(int delta)
	{
		if (running && timeLimit != 0)
		{
			elapsed += delta;
			if (elapsed > timeLimit)
			{
				state = 1;
				running = false;
				GameMidlet.getInstance().onLifecycle(5);
			}
		}
	}

	public String getTitle()
	{
		if (!enabled)
		{
			return null;
		}
		return Display.getText(60);
	}

	public int getMenuType()
	{
		if (enabled)
		{
			return 4;
		}
		return 2;
	}
}
