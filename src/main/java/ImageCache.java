/*
 * Loads sprites in groups and caches them by resource id, so each id is built at most once while
 * it stays cached. loadSteps lists the ids each group loads, in order, with -1 marking a step that
 * does nothing. loadChunk walks those steps 300 at a time, and stepCount says how many chunks a
 * group spans. loadStep builds a SpritePlayer through ImageLoader.loadImageById and stores it in
 * the shared Hashtable, which getResource reads. unloadGroup and unloadResource remove entries and
 * dispose them.
 */
import java.util.Hashtable;

public class ImageCache
{
	private static Hashtable cache = new Hashtable();

	private static final int[][] loadSteps =
			{
					new int[0], {65635, -1, 65748, 65749, 65750, 65780, 65684, 65680, 65679, 65686}, new int[0],
					new int[0],
					{
							-1, 65759, 65790, 65827, 65614, 65717, 65610, 65609, 65606, 65618, 65612, 65607, 65619, 65608, 65616, 65611, 65851, 65693,
							65798, 65842, 65615, 65613, 65617, 65805, 65809, 65804, 65625, 65626, 65624, 65787, 65786, 65783, 65794, 65795, 65792, 65685,
							65594, 65602, 65605, 65600, 65603, 65601, 65604, -1, 65778, 65773, 65776, 65777, 65775, 65774, 65754, 65766, 65765, 65768,
							65770, 65761, 65808, 65807, 65813, 65812, 65833, 65832, 65829, 65847, 65597, 65696, 65697, 65694, 65695, 65818, 65698, 65789,
							65788, 65687, 65742, 65691, 65713, 65688, 65690, 65709, 65708, 65743, 65692, 65689, 65747, 65756, 65764, 65762, 65763, 65779,
							65820, 65821, 65714, 65561, 65562, 65563, 65564, 65558, 65560, 65555, 65557, 65838, 65837, 65835, 65836, 65711, 65710, 65712,
							65822, 65825, 65823, 65824, 65826, 65584, 65592, 65589, 65591, 65722, 65725, 65753, 65769, 65771, 65684, 65680, 65679, 65678,
							65683, 65681, 65686
					}
			};

	private static final int firstIndex =
			indexOf(4, -1);

	/**
	 * startIndex and endIndex are the group 4 positions of ids listed three entries apart, in the
	 * order 65625, 65626, 65624. The inclusive range that loadStep skips therefore covers exactly
	 * those three steps.
	 */
	private static final int startIndex =
			indexOf(4, 65625);

	private static final int endIndex =
			indexOf(4, 65624);

	/**
	 * Returns the first position of id in the group's list, or -1 when it is absent. An id of -1
	 * returns -1 at once, without searching.
	 */
	private static int indexOf(int group, int id)
	{
		int[] steps =
				loadSteps[group];
		for (int index = 0; index < steps.length; index++)
		{
			if (id == -1)
			{
				return -1;
			}
			if (id == steps[index])
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Always adds one chunk, so lengths 0 to 299 give one chunk. A length of exactly 300 gives
	 * two, and loadChunk finds the second one empty.
	 */
	public static int stepCount(int group)
	{
		return 1 + loadSteps[group].length / 300;
	}

	/**
	 * Chunk n covers steps n*300 up to but not including (n+1)*300, clipped to the list length.
	 * For example, chunk 0 of a 130-step group runs steps 0 to 129.
	 */
	public static void loadChunk(int group, int chunk, int extra)
	{
		for (int step = chunk * 300; step < (chunk + 1) * 300 && step < loadSteps[group].length; ++step)
		{
			loadStep(group, step, extra);
		}
	}

	public static void loadStep(int group, int step, int extra)
	{
		DebugLog.logIf(step >= 0 && step < loadSteps[group].length, "Illegal loading step");
		if (step < loadSteps[group].length)
		{
			int id =
					loadSteps[group][step];
			if (id == -1)
			{
				return;
			}
			if (group == 4)
			{
				switch (GameEngine.getMode())
				{
					case 0:
					case 1:
					case 3:
						// these modes skip the range between the two marker resources
						if (step >= startIndex && step <= endIndex)
						{
							return;
						}
						break;
					case 2:
					default:
				}

				GameEngine.getSubMode();
			}
			Integer integer =
					new Integer(id);
			// An id already in the table is not rebuilt. Ids listed in more than one group, such
			// as 65684 in groups 1 and 4, therefore load only on their first step.
			if ((SpritePlayer) cache.get(integer) != null)
			{
				return;
			}
			DebugLog.log(new StringBuffer().append("load i ").append(integer).toString());
			SpritePlayer sprite =
					new SpritePlayer(ImageLoader.loadImageById(id));
			cache.put(integer, sprite);
		}
	}

	public static void unloadGroup(int group)
	{
		// Groups 0 and 1 are never unloaded here. For other groups each listed id is removed and
		// disposed, and unloadResource ignores the -1 entries.
		if (group <= 1)
		{
			return;
		}
		for (int index = 0; index < loadSteps[group].length; ++index)
		{
			unloadResource(loadSteps[group][index]);
		}
		System.gc();
	}

	public static void unloadResource(int id)
	{
		if (id != -1)
		{
			SpritePlayer sprite =
					(SpritePlayer) cache.remove(new Integer(id));
			if (sprite != null)
			{
				sprite.dispose();
			}
		}
	}

	/**
	 * Returns null for -1 and for any id that is not currently cached.
	 */
	public static SpritePlayer getResource(int id)
	{
		if (id == -1)
		{
			return null;
		}
		return (SpritePlayer) cache.get(new Integer(id));
	}
}
