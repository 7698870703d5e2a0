/*
 * Keeps one shared array of int progress flags, created on the first getInstance call and set to
 * defaults by reset. It copies the whole array to or from a data stream as consecutive ints in
 * index order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ProgressStore {
	private static ProgressStore instance = null;
	private int[] flags;
	private static int flagCount = 22 + TowerGame.maxBlocks;
	private static int trailingBase;
	/**
	 * The six trailing slots run upward from 15 + maxBlocks. With maxBlocks 10 they are 25 to 30
	 * in an array of 32.
	 */
	private static int firstTrailingSlot = trailingBase = 15 + TowerGame.maxBlocks;
	private static int secondTrailingSlot = trailingBase + 1;
	private static int thirdTrailingSlot = trailingBase + 2;
	private static int fourthTrailingSlot = trailingBase + 3;
	private static int fifthTrailingSlot = trailingBase + 4;
	private static int sixthTrailingSlot = trailingBase + 5;
	
	protected ProgressStore() {
		flagCount = 22 + TowerGame.maxBlocks;
		flags = new int[flagCount];
		reset();
	}
	
	public static ProgressStore getInstance() {
		if(instance == null)
			instance = new ProgressStore();
		return instance;
	}
	
	public final void clearFlag(int i) {
		flags[i] = 0;
	}
	
	public final int getFlag(int i) {
		return flags[i];
	}
	
	/**
	 * Only the listed slots change. Slot 3, slots 9 to 14 + maxBlocks and the last slot keep their
	 * values.
	 */
	public final void reset() {
		flags[sixthTrailingSlot] = 0;
		flags[fifthTrailingSlot] = 0;
		flags[fourthTrailingSlot] = 0;
		flags[thirdTrailingSlot] = 0;
		flags[secondTrailingSlot] = 0;
		flags[1] = 0;
		flags[2] = 0;
		flags[4] = 0;
		flags[6] = 1;
		flags[7] = 1;
		flags[5] = 1;
		flags[8] = 1;
		flags[0] = 1;
		flags[firstTrailingSlot] = 2;
	}
	
	public final void load(DataInputStream stream) {
		try {
			// A failed read ends the loop quietly, and the later flags keep their previous values.
			for(int i = 0; i < flagCount; i++)
				flags[i] = stream.readInt();
			
		} catch(Exception e) {}
	}
	
	public final void save(DataOutputStream stream) {
		try {
			for(int i = 0; i < flagCount; i++) {
				stream.writeInt(flags[i]);
				new StringBuffer().append("GameProgression save ").append(i).append(" = ").append(flags[i]).toString();
			}
			
		} catch(Exception e) {}
	}
}
