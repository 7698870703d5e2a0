import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The data-driven menu flow: plays the menu script, builds its menus, loads the groups and
 * screens each entry needs and hands update, paint and keys to the menu or to the host's screen.
 */
public final class ScriptPlayer {
	short[][] lists;
	byte[] types;
	short[] offsets;
	byte[] data;
	private short[] entries;
	int currentIndex = -1;
	int pendingIndex = -1;
	private int savedIndex;
	ListMenu activeMenu;
	private int pressedAt = -1;
	ListMenu[] menus;
	private boolean[] enabled;
	private boolean started;
	private short[] currentList;
	private short[] selectedList;
	private int staticCount;
	private int dynamicStart;
	private int dynamicCount;
	private int totalCount;
	private int extraCount;
	private boolean selecting;
	private boolean inSubMenu;
	private short[][] subLists;
	private short[][] extraLists;
	private short[] pathStack;
	private int stackTop;
	byte[] savedStates;
	int totalCost;
	int progressSteps;
	int extraCost;
	int fixedCost;
	private int delay;
	short[] reachable;
	boolean fastForward;
	boolean complete;
	private boolean nextPending;
	int state;
	long startTime;
	static Hashtable imageCache;
	public static GameState host;
	
	public ScriptPlayer(int i, GameState screen) {
		initialize(i, screen);
	}
	
	public final int getProgress() {
		int i = -1;
		if(state == 3) {
			if(complete)
				return 100;
			int i1 = 100 - delay;
			if(fastForward)
				i = i1 + (progressSteps * delay) / totalCost;
			else
				i = (progressSteps * i1) / totalCost;
		}
		return i;
	}
	
	final boolean isActive() {
		return state != 0 && state != 5;
	}
	
	final boolean isLoading() {
		return state >= 2 && state <= 4;
	}
	
	final void start() {
		started = true;
		if(pendingIndex == -1)
			pendingIndex = currentIndex;
		if(state != 0) {
			state = 1;
			prepareChoices();
		}
	}
	
	final void runStateMachine() {
		int i = state;
		do {
			switch(i) {
			default:
				break;
			case 5:
				state = 0;
				return;
			case 1:
				if(currentIndex != -1) {
					if(started) {
						started = false;
						for(int j = staticCount; --j >= 0;)
							releaseEntry(j);
						imageCache = null;
						activeMenu = null;
					}
					byte pendingType = types[pendingIndex];
					byte currentType = -1;
					if(currentIndex != -1)
						currentType = types[currentIndex];
					if(currentType != -1) {
						if(currentType != pendingType && !GameState.areLinked(currentType, pendingType)) {
							for(int l = enabled.length; --l >= 0;)
								if(enabled[l] && l != pendingType) {
									host.unloadState(l);
									for(int l1 = types.length; --l1 >= 0;)
										if(types[l1] == l && isStatic(l1))
											releaseEntry(l1);
									
									enabled[l] = false;
								}
							
						}
					} else if(isStatic(currentIndex))
						releaseEntry(currentIndex);
					host.releaseState(currentIndex);
					activeMenu = null;
					currentList = null;
					selectedList = null;
					Display.clearCommands();
				}
				break;
			case 4:
				byte newType = types[pendingIndex];
				if(newType != -1)
					enabled[newType] = true;
				imageCache = null;
				GameState.setAudioEnabled(false);
				int previousIndex = currentIndex;
				currentIndex = pendingIndex;
				pendingIndex = -1;
				for(int k = stackTop; --k >= 0;)
					if(pathStack[k] == currentIndex) {
						stackTop = k;
						break;
					}
				
				if(isStatic(currentIndex)) {
					activeMenu = menus[currentIndex];
					if(selecting)
						activeMenu.selectRow(0);
					else
						activeMenu.selectRow(savedStates[currentIndex] & 0xff);
					host.setupMenu(currentIndex, activeMenu, 2);
					activeMenu.reset();
					host.setupMenu(currentIndex, activeMenu, 3);
					inSubMenu = GameState.allowsBack(currentIndex);
				} else if(currentIndex >= dynamicStart && currentIndex < dynamicStart + dynamicCount) {
					if(subLists[currentIndex - dynamicStart] == null)
						loadSubTable(currentIndex);
					currentList = subLists[currentIndex - dynamicStart];
					inSubMenu = GameState.allowsBack(currentIndex);
				} else {
					loadSubList(currentIndex);
				}
				host.setState(previousIndex, currentIndex, activeMenu);
				// the images this move queued are built, as the start's last loading step builds its own
				for(int k = 0; k < ImageLoader.getCount(); k++)
					ImageLoader.advanceCursor();
				break;
			}
			i++;
		} while(i != 3 || totalCost <= 0);
		// the loop only stops at state 3 when there is work to load
		GameState.setAudioEnabled(true);
		progressSteps = 0;
		fastForward = false;
		Display.clearCommands();
		state = i;
	}
	
	final void prepareChoices() {
		savedIndex = currentIndex;
		// entries in the extra range only redirect: follow them until a real target is reached
		while(pendingIndex >= dynamicStart + dynamicCount && pendingIndex < dynamicStart + dynamicCount + extraCount) {
			currentIndex = pendingIndex;
			loadSubList(pendingIndex);
			if(host.isEnabled(pendingIndex))
				applyCommand(selectedList[0]);
			else
				applyCommand(selectedList[1]);
		}
		
		currentIndex = savedIndex;
		extraCost = 0;
		byte pendingType = types[pendingIndex];
		byte currentType = -1;
		if(!started && currentIndex != -1)
			currentType = types[currentIndex];
		if(pendingType == -1 || pendingType == currentType) {
			if(isStatic(pendingIndex) && (menus[pendingIndex] == null || started))
				reachable = (new short[] {
					(short)pendingIndex
				});
			else
				reachable = new short[0];
		} else {
			if(!GameState.areLinked(pendingType, currentType))
				extraCost = host.getOptionCount(pendingType);
			Vector vector = new Vector();
			for(int i = 0; i < types.length; i++)
				if(types[i] == pendingType && isStatic(i) && (menus[i] == null || started) && GameState.isFullMenu(i))
					vector.addElement(new Short((short)i));
			
			int j = vector.size();
			reachable = new short[j];
			for(int k = 0; k < j; k++)
				reachable[k] = ((Short)vector.elementAt(k)).shortValue();
			
		}
		fixedCost = host.getStateCost(pendingIndex);
		totalCost = extraCost + fixedCost + reachable.length;
		delay = 75;
		runStateMachine();
	}
	
	private boolean isStatic(int i) {
		return i < staticCount;
	}
	
	private void loadSubList(int i) {
		selectedList = extraLists[i - totalCount];
		inSubMenu = false;
	}
	
	static int readImages(byte buffer[], int i, int j, Image images[][], SpritePlayer sprites[]) {
		images[0] = null;
		sprites[0] = null;
		int ids[] = new int[j];
		byte kinds[] = new byte[j];
		boolean hasImages = false;
		boolean useSprites = false;
		for(int k = 0; k < j; k++) {
			ids[k] = readInt(buffer, i);
			i += 4;
			hasImages = !hasImages && ids[k] == -1 ? false : true;
			kinds[k] = buffer[i++];
			useSprites = !useSprites && kinds[k] != 2 && kinds[k] != 3 ? false : true;
		}
		
		if(hasImages) {
			if(useSprites) {
				Animation spriteSets[] = new Animation[j];
				for(int l = 0; l < j; l++) {
					int i1 = ids[l];
					Integer integer = new Integer(i1);
					Animation spriteset = (Animation)imageCache.get(integer);
					if(spriteset == null) {
						spriteset = ImageLoader.loadImageById(i1);
						imageCache.put(integer, spriteset);
					}
					spriteSets[l] = spriteset;
				}
				
				sprites[0] = new SpritePlayer(spriteSets, true);
			} else {
				images[0] = new Image[j];
				for(int j1 = 0; j1 < j; j1++) {
					int k1 = ids[j1];
					Integer integer1 = new Integer(k1);
					Image image = (Image)imageCache.get(integer1);
					if(image == null) {
						if(kinds[j1] == 0)
							image = Display.getImage(k1);
						else
							if(kinds[j1] == 1)
								image = ImageLoader.getImage(k1);
						if(image != null)
							imageCache.put(integer1, image);
					}
					images[0][j1] = image;
				}
				
			}
		}
		return i;
	}
	
	private void loadSubTable(int i) {
		byte buffer[] = data;
		int k = offsets[staticCount + (i - dynamicStart)];
		int count = buffer[k++] & 0xff;
		short list[] = new short[count];
		for(int l = 0; l < count; l++) {
			list[l] = decodeIndex(buffer[k++]);
		}
		subLists[i - dynamicStart] = list;
	}
	
	// 255 marks "no entry"
	static short decodeIndex(byte value) {
		short result = (short)(value & 0xff);
		if(result == 255)
			return -1;
		else
			return result;
	}
	
	private void initialize(int i, GameState screen) {
		int i1 = 2;
		host = screen;
		GameState.menu = this;
		data = Display.loadBytes(i);
		byte buffer[] = data;
		int j = buffer[0] & 0xff;
		entries = new short[j];
		for(int k = 0; k < j; k++) {
			entries[k] = (short)((buffer[i1++] & 0xff) << 8 | buffer[i1++] & 0xff);
		}
		
		j = buffer[i1++] & 0xff;
		enabled = new boolean[j];
		staticCount = buffer[i1++] & 0xff;
		dynamicStart = staticCount;
		dynamicCount = buffer[i1++] & 0xff;
		totalCount = dynamicStart + dynamicCount;
		int l = buffer[i1++] & 0xff;
		j = staticCount + dynamicCount + l;
		types = new byte[j];
		for(int i2 = 0; i2 < j; i2++) {
			types[i2] = buffer[i1++];
		}
		
		offsets = new short[j];
		for(int j2 = 0; j2 < j; j2++) {
			offsets[j2] = (short)((buffer[i1++] & 0xff) << 8 | buffer[i1++] & 0xff);
		}
		
		pendingIndex = buffer[i1] & 0xff;
		menus = new ListMenu[staticCount];
		lists = new short[staticCount][];
		subLists = new short[dynamicCount][];
		extraLists = new short[l][];
		savedStates = new byte[staticCount];
		int k1 = staticCount;
		for(int k2 = 0; k2 < dynamicCount; k2++)
			loadSubTable(k1++);
		
		for(int l2 = 0; l2 < l; l2++) {
			byte bytes[] = data;
			int l1 = offsets[staticCount + dynamicCount + (k1++ - totalCount)];
			short pair[] = new short[2];
			pair[0] = decodeIndex(bytes[l1++]);
			pair[1] = decodeIndex(bytes[l1]);
			extraLists[(k1 - 1) - totalCount] = pair;
		}
		
		extraCount = l;
		pathStack = new short[staticCount + l + dynamicCount];
		stackTop = 0;
		inSubMenu = false;
	}
	
	// -1 does nothing, -2 runs the current list's first command, -3 goes back one level
	final void applyCommand(int i) {
		short previous = -1;
		if(stackTop > 0)
			previous = pathStack[stackTop - 1];
		if(i == -1) {
			return;
		} else if(i == -2) {
			if(currentList != null && currentList.length > 0)
				applyCommand(currentList[0]);
			return;
		} else if(i == -3) {
			selecting = false;
			pendingIndex = previous;
			stackTop--;
			return;
		} else if(i >= 0) {
			short target = entries[i];
			if(target != -1) {
				selecting = true;
				pendingIndex = target;
				if(isStatic(currentIndex))
					savedStates[currentIndex] = (byte)activeMenu.getRow();
				if(previous == target) {
					selecting = false;
					stackTop--;
				} else if(inSubMenu) {
					pathStack[stackTop++] = (short)currentIndex;
				}
			}
			host.onCommand(i);
			if(i == 14)
				start();
			return;
		}
	}
	
	private void releaseEntry(int i) {
		if(menus[i] != null) {
			menus[i].release();
			menus[i] = null;
		}
	}
	
	// big-endian 32-bit int
	public static int readInt(byte buffer[], int i) {
		return buffer[i++] << 24 | (buffer[i++] & 0xff) << 16 | (buffer[i++] & 0xff) << 8 | buffer[i] & 0xff;
	}

	// Runs one frame: a chosen entry starts its move, a loading move does one step, otherwise the
	// active menu or the host's screen runs and the command it gives is applied.
	public final void update(int dt) {
		if(state == 0 && nextPending) {
			nextPending = false;
			applyCommand(GameState.TRIAL_OVER);
		}
		if(state == 0 && pendingIndex != -1) {
			state = 1;
			prepareChoices();
		}
		if(state == 3) {
			loadStep();
			return;
		}
		if(state != 0 || currentIndex == -1)
			return;
		int command = -1;
		if(activeMenu != null) {
			int result[] = activeMenu.getRow(dt);
			// slot 0 is 1 for a row, whose command is in slot 1, and 0 for the menu's back key
			if(result != null)
				command = result[0] == 1 ? result[1] : -3;
		} else {
			command = host.update(dt);
		}
		if(command == -3 && stackTop == 0)
			return;
		applyCommand(command);
	}
	
	// One step of a move: the new type's group chunks first, then the phases of the new entry's
	// screen, then the menus in reachable; the last step completes the move.
	private void loadStep() {
		fastForward = true;
		if(progressSteps < extraCost)
			host.loadGroup(types[pendingIndex], progressSteps);
		else if(progressSteps < extraCost + fixedCost)
			host.loadState(pendingIndex, progressSteps - extraCost);
		else
			buildMenu(reachable[progressSteps - extraCost - fixedCost]);
		progressSteps++;
		if(progressSteps >= totalCost) {
			state = 4;
			runStateMachine();
		}
	}
	
	// A static entry's data: menu type, row count, alignment, title text id (int, -1 none), then
	// per row its type, text id (int), command (255 none) and icon count with the icons.
	private void buildMenu(int i) {
		if(imageCache == null)
			imageCache = new Hashtable();
		byte buffer[] = data;
		int k = offsets[i];
		int rows = buffer[k + 1] & 0xff;
		ListMenu menu = new ListMenu();
		menu.drawSpan(buffer[k], rows, buffer[k + 2]);
		k += 3;
		int title = readInt(buffer, k);
		k += 4;
		if(title != -1)
			menu.addLabel(Display.getText(title), null, 1);
		lists[i] = new short[rows];
		Image images[][] = new Image[1][];
		SpritePlayer sprites[] = new SpritePlayer[1];
		for(int row = 0; row < rows; row++) {
			byte rowType = buffer[k++];
			String label = Display.getText(readInt(buffer, k));
			k += 4;
			lists[i][row] = decodeIndex(buffer[k++]);
			k = readImages(buffer, k + 1, buffer[k] & 0xff, images, sprites);
			if(sprites[0] != null)
				menu.setItemSprite(row, rowType, label, sprites[0], lists[i][row]);
			else
				menu.addItem(row, rowType, label, images[0], lists[i][row]);
		}
		menus[i] = menu;
	}
	
	public final void paint(Graphics g) {
		if(state == 0 && currentIndex != -1)
			host.paint(g, activeMenu);
	}
	
	// While a move loads, its progress is shown as the loading bar
	public final void paintOverlay(Graphics g) {
		if(state == 3)
			DCInfinity.drawProgressBar(g, getProgress());
	}
	
	// Keys go to the active menu, or to the host's screen, and are dropped during a move; a
	// release goes only to the entry its key was pressed on
	public final void onKey(int key, int action) {
		if(state != 0 || currentIndex == -1)
			return;
		if(action == 0)
			pressedAt = currentIndex;
		else if(action == 1 && pressedAt != currentIndex)
			return;
		if(activeMenu != null)
			activeMenu.setRow(key, action);
		else
			host.onKey(key, action);
	}
	
	// Back to the entry that led here, from an entry that keeps the way back, between moves
	public final void previous() {
		if(state == 0 && inSubMenu && stackTop > 0)
			applyCommand(-3);
	}
	
	// Forward to the trial entry (the trial time is over), once a move under way has ended
	public final void next() {
		nextPending = true;
	}
	
	// Drops every menu and group and loads the current entry again (start)
	public final void release() {
		start();
	}
}
