/*
 * Drives a figure that waits at stops on the tower and, when the block count reaches a stop,
 * animates until the count changes. update moves it between waiting (state 0) and animating (state
 * 1). It takes stops from GameConstants.trackPositions by type and frame sequences from pathA or
 * pathB. render draws the waiting body at the stop's height, or the animated frame on the top
 * block. pathIndex -1 means every stop is used, and both methods then do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class WalkerSprite {
  public static int[][] pathA = { {0, 1, 2, 6, 7, 7,  8}
  };
  public static int[][] pathB = { {3, 4, 5, 6, 9, 10,  7}
  };
  private int[] currentPath;
  private int frameTimer;
  private int pathIndex;
  private int type;
  private Sprite[] frames;
  private Sprite shadow;
  private Sprite body;
  private int lastStep;
  private int state;
  private int frameIndex;
  private int pathStep;


  private TowerGame gameState;

  public WalkerSprite(int _type, int rand, TowerGame gs) {
    type = _type;
    gameState = gs;
    body = ImageCache.getSprite(327680);
    frames = new Sprite[11];
    frames[0] = ImageCache.getSprite(327705);
    frames[1] = ImageCache.getSprite(327700);
    frames[2] = ImageCache.getSprite(327703);
    frames[3] = ImageCache.getSprite(327704);
    frames[4] = ImageCache.getSprite(327702);
    frames[5] = ImageCache.getSprite(327701);
    frames[6] = ImageCache.getSprite(327681);
    frames[7] = ImageCache.getSprite(327693);
    frames[8] = ImageCache.getSprite(327692);
    frames[9] = ImageCache.getSprite(327695);
    frames[10] = ImageCache.getSprite(327697);
    shadow = ImageCache.getSprite(327688);
    Sprite.init();
  }




  public final void update(int step, boolean active) {
    switch (state) {
case 0:
      // waits until the tower reaches the next track position
      if (pathIndex == -1) {
        return;
      }
      body.advance(step);
      // Only types 0 and 1 can wake, and type 1 adds TowerGame.bottomOffset to the count. A type 0
      // walker at its first stop wakes when blockCount is 25.
      if (type != 0 || TowerGame.blockCount != GameConstants.
          trackPositions[type][pathIndex]) {
        if (type != 1 || TowerGame.blockCount +
            TowerGame.bottomOffset != GameConstants.
            trackPositions[type][pathIndex]) {
          break;
        }
      }
      state = 1;
      lastStep = TowerGame.blockCount;
      pathIndex++;
      if (type == 0) {
        int pi = MathUtil.nextInt(pathA.length);
        currentPath = pathA[pi];
      }
      if (type == 1) {
        int pi = MathUtil.nextInt(pathB.length);
        currentPath = pathB[pi];
      }
      frameIndex = currentPath[0];
      pathStep = 0;
      return;
case 1:
      // animates along the path while the block count stays at lastStep
      if (active) {
        frameTimer += step;
        // Frames change only while active, one path entry per 500 step units, looping back to the
        // start.
        if (frameTimer > 500) {
          frameTimer = 0;
          pathStep++;
          if (pathStep >= currentPath.length) {
            pathStep = 0;
          }
          frameIndex = currentPath[pathStep];
        }
      }
      // It keeps animating while blockCount equals lastStep. Any change sends it back to wait, or
      // ends it after the last stop.
      if (lastStep + 1 > TowerGame.blockCount &&
          TowerGame.blockCount >= lastStep) {
        break;
      }
      state = 0;
      if (pathIndex == GameConstants.trackPositions[type].length) {
        pathIndex = -1;
      }
      break;
    }
    return;
  }

  public final boolean completeStep() {
    // Returns true if it was animating and has now been sent back to wait, the same way update
    // does when the count changes.
    if (state == 0 || state == 3) {
      return false;
    }
    state = 0;
    if (pathIndex == GameConstants.trackPositions[type].length) {
      pathIndex = -1;
    }
    return true;
  }

  public final int getFrame() {
    return frameIndex;
  }

  public final void render(Graphics g, int x, int y,
                           int floorHeight,
                           int scroll, int floorCount, int yOffset) {
    if (pathIndex == -1) {
      return;
    }
    if (state == 0) {
      int idx = GameConstants.trackPositions[type][pathIndex];
      if (type == 1) {
        idx -= TowerGame.bottomOffset;
      }

      // Two floors before the stop, the mode's achievement is marked if it is not already set: 15
      // in mode 2, 10 in mode 1.
      if (floorCount == idx - 2) {
        if (TowerGame.gameMode == 2 && !Difficulty.
            flags[15]) {
          Difficulty.flags[15] = false;
          Difficulty.markAchieved(15);
        }
        else if (TowerGame.gameMode == 1 &&
                 !Difficulty.flags[10]) {
          Difficulty.flags[10] = false;
          Difficulty.markAchieved(10);
        }
      }
      // Stops are 52 pixels apart, so a stop at 25 sits 1300 above y, shifted by the scaled
      // scroll.
      body.paint(g, x,
                 y - (15 * -scroll >> 8) - yOffset + 26 - idx * 52);
      return;
    }
    int offset = 0;
    int idx;

    // Uses the top block, capped at index 4. With no blocks idx is -1 and nothing is drawn.
    if (TowerGame.blockCount >= 5) {
      idx = 4;
    }
    else {
      idx = TowerGame.blockCount - 1;
    }
    if (idx != -1) {
      int ox = gameState.centerX + (15 * gameState.blocks[idx].getX() >> 8);
      int oy = gameState.centerY -
          (15 * (gameState.blocks[idx].getY() - gameState.viewY) >> 8);
      shadow.setPosition(ox, oy);
      frames[frameIndex].paint(g, ox, oy);
    }
  }
}
