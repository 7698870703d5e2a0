/*
 * Animates one figure that flies along a curve scaled to the screen, then drifts off or plays a
 * death animation. start launches it in state 1 and crash launches it in state 5, each with a
 * curve variant. update advances the frame clock, places the figure on the curve, and changes
 * state when the floor count passes it or its duration runs out. State 0 is idle, 2 is a straight
 * drift at the last measured speed, and 4 is the death animation; draw paints whichever applies.
 */
import javax.microedition.lcdui.Graphics;

public final class ToonSprite {
  private Sprite[] sprites;
  private Sprite deathSprite;
  private int offsetX;
  private int offsetY;
  private int crashX;
  private int posY;
  private int velocityX;
  private int velocityY;
  private int floorIndex;
  private int frame;
  private int variant;
  /**
   * Shared by all instances. start and crash both advance it and wrap it to 0 at 4, so starting
   * from 0 the next variants are 1, 2, 3, 0.
   */
  private static int spawnCounter;
  private int state;
  private static final int[] frameIds = {
      262150, 262153, 262148, 262151, 262149, 262152};

  /**
   * Curve length in frame units, indexed by variant: rows 0 to 3 come from start and rows 4 to 7
   * from crash.
   */
  private static final int[] durations = {
      2000, 2000, 3000, 3000, 3000, 4000, 4000, 4000, 4000};
  /**
   * Each row holds (x, y) control points in thousandths of the screen width and height. A row of n
   * values gives (n-6)/2 curve segments, so 10 values give 2 segments and 12 give 3.
   */
  private static final int [][]keyframes=
          {
          {-1000, -1000, -500, 250, -250, 333, 0, 500, 333, 700},
          {1000, -1000,  500, 250, 250, 333, 0, 500,-333, 700},
          {-1000,-166,-500, 0, 250, 333, 0, 500, -333, 700},
          {1000, -166,500, 0, -250, 333, 0, 500, 333, 700},
          {0, -166,0, 0, -250, 333,-500,250,-1000,-166},
          {0, -166,0, 0, 250, 333,500,250,1000,-166},
          {0, -166, -166, 0, -250, 333, -333, 250, -500, 200, -1000, -166},
          {0, -166, 166, 0, 250, 333, 333, 250, 500, 200, 1000, -166},
      };

  //壞境初始化 加载自身图像;
  ToonSprite() {
    sprites = new Sprite[frameIds.length];
    for (int i = frameIds.length - 1; i >= 0; --i) {
      sprites[i] = ImageCache.getSprite(frameIds[i]);
    }
    deathSprite = ImageCache.getSprite(262144);
    setState(0);
  }

  public final void draw(Graphics g, int baseX, int baseY, int tileY, int viewY) {
    if (state == 0) {
      return;
    }

    int drawX = baseX + offsetX + (15 * crashX >> 8);
    int drawY = baseY + offsetY - (15 * (posY - viewY) >> 8);
    if (frame < 0) {
      return;
    }

    if (state == 4) {
      deathSprite.paintFrame(g, drawX, drawY, frame);
    }
    else {
      sprites[0].paintFrame(g, drawX, drawY, frame);
    }
  }

  public final void update(int step, int floorCount, Tile[] obsJumpArr) {
    if (state == 0) {
      return;
    }

    frame += step;
    sprites[0].advance(step);
    if (state == 4) {
        if (frame >= deathSprite.getLength()) {
          setState(0);
      }
      return;
    }
    if (state != 1 && state != 5) {
      if (state == 2) {
        offsetX += velocityX * step / 1000;
        velocityY = 150;

        offsetY += velocityY * step / 1000;
        if (frame > 4000) {
          setState(0);
        }
      }
      return;
    }
    int patternIdx = variant;
    int curFloor = floorIndex;
    // Once the tracked floor is above the current floor count, the figure leaves its curve and
    // drifts away.
    if (state == 1 && curFloor > floorCount) {
      frame = 0;
      setState(2);
      return;
    }

    if (frame >= durations[patternIdx]) {
      if (state == 5) {
        setState(0);
      }
      else {
        setState(4);
      }
      return;
    }
    // progress within the current curve segment, 8.8 fixed point
    int progress = (frame * (keyframes[patternIdx].length - 6) / 2 << 8) /
        durations[patternIdx];
    // Example for variant 0 at frame 1500: 1500*4/2 = 3000, shifted to 768000, divided by 2000
    // gives 384. The loop leaves progress 128 at kfIdx 2, halfway through the second segment. A
    // progress of exactly 256 stays in the current segment.
    int kfIdx = 0;
    while (progress > 256) {
      progress -= 256;
      kfIdx += 2;
    }
    // Picks the obsJumpArr entry for this figure's floor; floorCount 7 and floorIndex 6 give 4 - 1
    // = 3. An index out of range leaves kfX at 0.
    int trackIdx = Math.min(4, floorCount - 1) - (floorCount - curFloor);
    int kfX = 0;

    if (trackIdx < obsJumpArr.length && trackIdx >= 0) {
      kfX = 15 * obsJumpArr[trackIdx].getX();
    }

    int tSqr = progress * progress >> 8;

    int tCube = tSqr * progress >> 8;
    int[] corners = keyframes[patternIdx];

    int sw = GameScreen.getScreenWidth();
    int sh = GameScreen.getScreenHeight();

    // The old offsets are kept so the speed can be measured below. step must not be zero, because
    // it is the divisor there.
    velocityX = offsetX;
    velocityY = offsetY;

        // Each segment uses four consecutive control points, and the window slides by one point
        // per segment, so kfIdx + 7 stays inside the row.
        offsetX = MathUtil.interpolate(corners[kfIdx    ]*sw/1000,
                                       corners[kfIdx + 2]*sw/1000,
                                       corners[kfIdx + 4]*sw/1000,
                                       corners[kfIdx + 6]*sw/1000, progress, tSqr,
                                       tCube);
        offsetY = MathUtil.interpolate(corners[kfIdx + 1]*sh/1000,
                                       corners[kfIdx + 3]*sh/1000,
                                       corners[kfIdx + 5]*sh/1000,
                                       corners[kfIdx + 7]*sh/1000, progress, tSqr,
                                       tCube);

        velocityX = (offsetX - velocityX) * 1000 / step;
        velocityY = (offsetY - velocityY) * 1000 / step;

      // From the second segment on, x also moves toward the tracked block by its scaled x times
      // progress/256.
      if (kfIdx >= 2) {
        offsetX += (kfX * progress) >> 8 >> 8;
             }
  }

  public final void setState(int val) {
    // Entering state 1 or 5 restarts the flight animation. Entering state 4 restarts the one-shot
    // death animation and resets the frame clock that update compares with its length.
    if (val != 1 && val != 5) {
      if (val == 4) {
        deathSprite.setAnimation(0, 1, false);
        frame = 0;
      }
    }
    else {
      sprites[0].setAnimation(0, -1, false);
    }
    state = val;
  }

  public final int getState() {
    return state;
  }

  public final int getWidth() {
    return sprites[0].getWidth();
  }

  public final int getHeight() {
    return sprites[0].getHeight();
  }

  public final void start(int floor, int slot, int startY) {
    ++spawnCounter;
    if (spawnCounter >= 4) {
      spawnCounter=0;
    }

    crashX = 0;
    // The integer divisions truncate before the *256: a height of 320 gives 640/3 = 213, then
    // 213/15 = 14, then 3584.
    posY = startY+GameScreen.getScreenHeight()*2/3/15*256 -443;
    new StringBuffer().append("add Toon").append("----------------").append(" floor").append(floor).append(" startY ").append(startY).toString();
    floorIndex = floor + 1;
    setState(1);
    frame = 0;
    variant = spawnCounter;
  }

  public final void crash(int x, int y) {
    crashX = x;
    posY = y;
    new StringBuffer().append("crash Toon").append("----------------///").append(" startX ").append(x).append(" ,startY ").append(y).toString();
    setState(5);
    frame = 0;
    ++spawnCounter;
    if (spawnCounter >= 4) {
      spawnCounter=0;
    }
    // Crash curves use rows 4 to 7, so they never share a row with start curves.
    variant=spawnCounter+4;
  }

}
