/*
 * Tracks progress through one row of GameConfig.levelThresholds. stepIndex is the next threshold
 * to reach, and -1 means the row is finished, after which both draw methods return at once.
 */
import javax.microedition.lcdui.Graphics;

public class FrameSequence {
	private int stepIndex;
	private int rowIndex;
	private int originX;
	private int originY;
	private int spanX;
	private int spanY;
	private int offsetX;
	private int offsetY;
	private int[] frameData;

	public void drawFrame(Graphics graphics, int x, int y, int dirX, int dirY,
			int width, int height, int depth) {
		if (stepIndex == -1) {
			return;
		}

		int frameIx = x + (15 * -dirX >> 8);
		int frameIy = y - (15 * -dirY >> 8) - depth + 26
				- GameConfig.levelThresholds[rowIndex][stepIndex] * 52;
	}

	public void drawRow(Graphics graphics, int x, int y, int dirX, int dirY,
			int width, int height, int depth) {
		if (stepIndex == -1) {
			return;
		}
		int frameIx = x + (15 * -dirX >> 8);
		int frameIy = y - (15 * -dirY >> 8) - depth + 26
				- GameConfig.levelThresholds[rowIndex][stepIndex] * 52;
	}

	public void onTick(int tick) {
	}

	/**
	 * Passes every threshold that random reaches, possibly several in one call. With thresholds
	 * {10, 20, 30} and step 0, random 25 ends at step 2 and random 35 ends the row at -1. Reward 2
	 * is queued only when count is 1 and a step moved.
	 */
	public boolean advance(int count, int random) {
		boolean advanced = false;
		while (stepIndex != -1 && random >= GameConfig.levelThresholds[rowIndex][stepIndex]) {
			advanced = true;
			stepIndex++;
			if (stepIndex == GameConfig.levelThresholds[rowIndex].length) {
				stepIndex = -1;
			}
		}
		if (count == 1 && advanced) {
			GameEngine.queueReward(2);
		}
		return advanced;
	}

	public int getStepIndex() {
		return stepIndex;
	}

	public void setParams(int originX, int originY, int spanX,
			int spanY, int offsetX,
			int offsetY, int[] frameData) {
		this.originX = originX;
		this.originY = originY;
		this.spanX = spanX;
		this.spanY = spanY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.frameData = frameData;
	}
}
