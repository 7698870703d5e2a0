/**
 * Static tuning tables and settings shared across the game. WalkerSprite reads trackPositions,
 * choosing a row by walker type and stepping through it in order. The array references are final,
 * but their elements and the int settings below can still be changed at run time.
 */
public final class GameConstants {
  public static final int[] fallSpeeds = {
      153, 230, 217, 230, 256};
  public static final int[] stepSizes = {
      76, 81, 84, 89, 102};
  public static final int[] speeds = {
      1900, 1900, 1900, 1900, 1900, 1900, 1900};
  public static final int[] widths = {
      49, 49, 49, 49
  };
  public static final int[] heights = {
      68, 68, 68, 68
  };
  public static final int[] offsets = {
      177, 177, 177, 177
  };
  /**
   * Row 0 serves walker type 0 and row 1 serves type 1. Values rise, and each one is the block
   * count (for type 1, block count plus TowerGame.bottomOffset) at which the walker wakes at its
   * next stop. A walker whose index reaches the row length, 16 or 26, stops for good.
   */
  public static final int[][] trackPositions =
      new int[][] {
      {25, 53, 82, 105, 135, 170, 210, 245, 290, 320, 370, 400, 420, 460, 493, 505
      },
      {9, 20, 31, 40, 70, 108, 132, 158, 225, 315, 359, 410, 511, 591, 707, 854, 960, 1126, 1200, 1245, 1375, 1569, 1696, 1830, 1986, 2100}
  };
  public static final int[][] gapTable = {
      {},
      {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2},
      {-2, -2, -2, -2, -2, -2, -2, -2},
      {-2, -2, -2, -2}};

  public static final int[] laneIds = {
      0, 1};
  public static final int[] frameIds = {
      234, 237, 233, 232, 235, 243, 236, 238, 239, 240, 241, 242, 245, 246,
      247, 248, 249, 250, 251, 252, 244};
  public static int minLane = 52;
  public static int maxLane = 52;
  public static int cutoff = 104;
  public static int scoreStep = 7;
  public static int maxDistance = 15000;
  public static int bonusLimit = 2000;
  public static int difficulty = 2;
  public static int startY = 52;
}
