/**
 * Holds a grid's slots and entry states together with its cursor, scroll, bounds and counter
 * values, and can produce an independent copy of itself. allocateSlots creates every slot and then
 * resets the slot bookkeeping to the values of a fresh instance.
 */
public class GridState {
	private Slot[] slots;
	private EntryState[] entries;
	private int cursor;
	private int scrollX;
	private int scrollY;
	private int anchor;
	private int width;
	private int slotCount;
	private int rowCount;
	private int index;
	private int limit;
	private int offset;
	private boolean visible = true;
	private boolean enabled = true;
	private boolean locked;
	private boolean pressed;
	private int clock;
	private boolean ready = true;
	private int lastKey = Integer.MIN_VALUE;
	private int focus;
	private int tapX;
	private int tapY;
	private int dragX;
	private int dragY;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private int hits;
	private int misses;
	private int steps;
	private int total;

	/**
	 * Entries are deep-copied through EntryState.copy, so every element must be non-null. Slots
	 * are not copied but allocated fresh and inactive, and index, clock and offset start from zero
	 * in the copy.
	 */
	public GridState copy() {
		GridState target = new GridState();
		target.allocateSlots(slots.length);
		target.entries = new EntryState[entries.length];
		for (int i = 0; i < entries.length; i++) {
			target.entries[i] = entries[i].copy();
		}
		target.cursor = cursor;
		target.scrollX = scrollX;
		target.scrollY = scrollY;
		target.anchor = anchor;
		target.width = width;
		target.rowCount = rowCount;
		target.limit = limit;
		target.offset = 0;
		target.visible = visible;
		target.enabled = enabled;
		target.locked = locked;
		target.pressed = pressed;
		target.ready = ready;
		target.focus = focus;
		target.tapX = tapX;
		target.tapY = tapY;
		target.dragX = dragX;
		target.dragY = dragY;
		target.minX = minX;
		target.maxX = maxX;
		target.minY = minY;
		target.maxY = maxY;
		target.hits = hits;
		target.misses = misses;
		target.steps = steps;
		target.total = total;
		return target;
	}

	public void allocateSlots(int count) {
		slotCount = count;
		slots = new Slot[count];
		// Every slot is created before resetSlots runs, because resetSlots touches all count
		// entries.
		for (int i = count; --i >= 0;) {
			slots[i] = new Slot();
		}
		resetSlots();
	}

	private void resetSlots() {
		for (int i = slotCount; --i >= 0;) {
			slots[i].setActive(false);
		}
		clock = 0;
		lastKey = Integer.MIN_VALUE;
		index = 0;
	}

}
