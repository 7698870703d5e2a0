/**
 * Holds fixed tuning tables and a few mutable settings as public statics that other code reads
 * directly, with no accessors. The arrays are final references, but their contents can still be
 * written. Several tables are parallel and share a length: panelWidths and barWidths have five
 * entries each, and delaysA and delaysB have seven. The static block sets the scalar fields once,
 * when the class is first used.
 */
public class GameConfig
{
	public static final int[] panelWidths =
			{153, 230, 217, 230, 256};

	public static final int[] panelHeights =
			{76, 81, 84, 89, 102};

	public static final int[] barWidths =
			{153, 230, 217, 230, 256};

	public static final int[] barHeights =
			{51, 51, 51, 64, 76};

	public static final int[] colors =
			{6300935, 11694118, 14001489, 14001489};

	public static final int[] delaysA =
			{1900, 1900, 1900, 1900, 1900, 1900, 1900};

	public static final int[] delaysB =
			{3000, 3000, 3000, 3000, 3000, 2900, 2750};

	public static final int[] levelSpeeds =
			{7, 10, 15, 20};

	public static final int[] rewards =
			{50, 25, 5, 100};

	public static final int[] limits =
			{1500, 0, 4000, 10000, 1, 2000};

	public static int startMode;

	public static final int[] gridSizesA =
			{49, 49, 49, 49};

	public static final int[] gridSizesB =
			{68, 68, 68, 68};

	public static final int[] gridSizesC =
			{177, 177, 177, 177};

	/**
	 * Both rows rise strictly. The first row has 16 entries and the second has 26, the same as the
	 * levelCount value the static block leaves.
	 */
	public static final int[][] levelThresholds =
			{
					{25, 53, 82, 105, 135, 170, 210, 245, 290, 320, 370, 400, 420, 460, 493, 505},
					{9, 20, 31, 40, 70, 108, 132, 158, 225, 315, 359, 410, 511, 591, 707, 854, 960, 1126, 1200, 1245, 1375,
							1569, 1696, 1830, 1986, 2100}
			};

	public static final int[][] stepTables =
			{
					new int[0],
					{-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2},
					{-2, -2, -2, -2, -2, -2, -2, -2},
					{-2, -2, -2, -2}
			};

	public static final int[] unusedIds =
			{-1, -1};

	public static final int[] indexPair =
			{0, 1};

	public static final byte[] flags =
			{0, 0};

	public static final int[] tileIds =
			{235, 238, 234, 233, 236, 244, 237, 239, 240, 241, 242, 243, 246, 247, 248, 249, 250, 251, 252, 253, 245};

	public static int levelCount;

	public static int maxTime;

	public static int speed;

	public static int maxScore;

	public static int bonusScore;

	public static int lives;

	public static int initialTime;

	/**
	 * The second run of assignments overwrites the first. After initialisation levelCount is 26
	 * and speed is 5, and every other field ends with the value it had after the first run.
	 */
	static
	{
		startMode = 52;
		levelCount = 52;
		maxTime = 104;
		speed = 7;
		maxScore = 15000;
		bonusScore = 2000;
		lives = 2;
		initialTime = 52;
		startMode = 52;
		levelCount = 26;
		maxTime = 104;
		speed = 5;
		maxScore = 15000;
		bonusScore = 2000;
		lives = 2;
		initialTime = 52;
	}
}
