/*
 * Lays out, paints and drives one menu. Item data goes in through the set methods. layout or
 * setPosition turns that data into a box per item in itemLayout plus wrapped text lines. paintAt
 * draws from those boxes, keyPressed and pointerEvent record at most one pending action, and
 * update advances animations and hands that action back once. The menu type picks the behaviour: 0
 * is a line list with a selection bar, 1 a paged text list stepped with arrows, 3 a tab container
 * that forwards input, updates and painting to its selected child MenuList, and 101 a roulette
 * that spins item sprites along an arc. Fonts, cursor, tab, frame and selection-bar sprites are
 * static and shared by every instance, so initCursors must run before init, which copies the
 * cursor sprites, and layout must run before painting or input.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Menu list with plain, form, tabbed and roulette layouts. */
public final class MenuList {
	// Roulette state:
	private int credits;

	/**
	 * Grows with elapsed time in update up to 300 and drops to 0 on each roulette step key;
	 * paintAt maps it to a spin offset of 60 * energy / 300 - 60, so 0 gives -60 and 300 gives 0.
	 */
	private int energy = 300;

	/**
	 * Set by roulette key code 54 and cleared by 52; paintAt uses it to pick which way the arc
	 * angle moves and whether every arc item is drawn.
	 */
	private boolean reverse;

	// Arrow sprites for lists:
	private static Sprite leftCursor;
	private static Sprite rightCursor;
	/**
	 * Copies made in init from the left and right cursor templates, held in static fields, so the
	 * copies from the most recent init are the up and down arrows every instance paints and
	 * animates.
	 */
	private static Sprite cursorA;
	private static Sprite cursorB;
	// Selection bar:
	private static Sprite selectLeft;
	private static Sprite selectMid;
	private static Sprite selectRight;
	/**
	 * Drawn over the selected line of a type 0 list; scrollDown joins scrollUp only while a
	 * pointer press is pending.
	 */
	private static Sprite scrollUp;
	private static Sprite scrollDown;
	// Dialog frame:
	private static Sprite background;

	/**
	 * Raised by a tabbed parent while it updates its selected child, so the shared cursor and tab
	 * sprites advance only once per frame instead of once per nesting level.
	 */
	private static boolean skipScroll;

	/**
	 * Tallest frame of the left cursor plus 2, found by initCursors; doLayout reserves this much
	 * above the list for the up arrow.
	 */
	private static int leftMaxWidth;

	/**
	 * Tallest frame of the right cursor plus 2; reserved below the list for the down arrow.
	 */
	private static int rightMaxWidth;

	/**
	 * Pending page step: 0 none, 1 down, 2 up. Keys and arrow presses set it, and update applies
	 * and clears it only when content is taller than the view.
	 */
	private int scrollDir;
	/**
	 * Pixels of content scrolled above the top of the view; item y offsets are shifted up by this
	 * when painting and hit testing.
	 */
	private int scrollOffset;

	/**
	 * Type 1 page start offsets built at the end of doLayout, chosen so a page does not begin in
	 * the middle of a table row or beside an item image.
	 */
	private int[] visibleIndices;
	/**
	 * Current page in visibleIndices; update moves it by one per step and clamps it to the array
	 * bounds.
	 */
	private int visibleIndex;

	private int contentHeight; // total content height

	/**
	 * Type 1 view height rounded down to a whole number of text steps of smallFontHeight - 4
	 * pixels.
	 */
	private int pageHeight;
	// Arrows:
	private int arrowX;
	/**
	 * Arrow centres relative to the origin given to paintAt: arrowX is half the clip width, arrowY
	 * lies in the band above topY and arrowY2 in the band below the inner area. They are set only
	 * on the layout pass that reserves arrow room.
	 */
	private int arrowY;
	private int arrowY2;

	// style for tabbed menus:
	private static Sprite tabLeft;
	private static Sprite tabRight;
	/**
	 * Widest frame of each tab arrow plus 2, found by initTabs; a tabbed menu with more than one
	 * child narrows its inner width by both and shifts its content right by the left one.
	 */
	private static int tabLeftWidth;

	private static int tabRightWidth;
	/**
	 * Scratch pair for tickScroll: update loads either the title or the selected item counters
	 * here, calls tickScroll, and stores the result back.
	 */
	private int tickTimer;
	private int tickIndex;
	// Fonts:
	public static BitmapFont fontMain;
	private static BitmapFont fontSmall;
	public static BitmapFont fontLarge;
	/**
	 * Title font; it is static, so applyFonts on any instance changes it for every menu.
	 */
	public static BitmapFont fontMenu;
	/**
	 * Heights cached by applyFonts: mainFontHeight for the title font, smallFontHeight for
	 * itemFont and largeFontHeight for textFont. Type 1 layout steps in units of smallFontHeight -
	 * 4.
	 */
	private int mainFontHeight;
	private BitmapFont itemFont;
	private int smallFontHeight;
	private BitmapFont textFont;
	private int largeFontHeight;
	/**
	 * Font that wrapLines measures with; callers set it right before each call, and wrapLines sets
	 * it back to null when done.
	 */
	private static BitmapFont fontGlobal;
	/**
	 * Optional font per item, read through fontFor; null entries fall back to itemFont.
	 */
	private BitmapFont[] itemFonts;
	// Menu mode:
	private int mode;
	/**
	 * Template flags set by setMode: showCursor makes paintAt fill the background, leftAligned
	 * lays the title over the whole contentWidth, compact shrinks the area by 8 and insets it by
	 * 4, and wrapAround lets a short list still reserve arrow room.
	 */
	private boolean showCursor;
	private boolean compact;
	private boolean leftAligned;
	private boolean wrapAround;
	/**
	 * Horizontal padding and vertical border: 1 each when compact, otherwise 7 and 5.
	 */
	private int padding;
	private int borderSize;
	// Area assigned by the parent menu:
	private int bannerX;
	/**
	 * Area handed down by a tabbed parent in doLayout; init defaults it to the full screen.
	 */
	private int bannerY;
	private int contentWidth;
	private int viewHeight;
	/**
	 * Margin kept free at the bottom; doLayout stops the list at bannerY + viewHeight - scrollGap.
	 */
	private int scrollGap;
	// Menu type:
	private int menuType;
	// Position used by paint(Graphics):
	private int drawX;
	/**
	 * Origin used by paint(); setPosition stores it after running layout.
	 */
	private int drawY;
	/**
	 * Drawable area after layout: clipWidth is the given width minus 2 and clipHeight the given
	 * height minus 30, both after the compact 8 is taken off.
	 */
	private int clipWidth;
	private int clipHeight;
	// Menu items:
	private int itemCount;
	// Action from pointer/key press
	private boolean hasAction;
	/**
	 * Pending result as {kind, value}. Kind 1 carries the selected item's action code, and kind 0
	 * carries a key code or a configured key action. update returns this same array instance once,
	 * then clears hasAction.
	 */
	private final int[] actionResult = new int[2];
	/**
	 * Origin of the last paint; pointer coordinates are made relative by subtracting it. layout
	 * sets it to Integer.MAX_VALUE so pointer events before the first paint fall outside every
	 * area.
	 */
	private int lastX;
	private int lastY;
	/**
	 * Slot 0 holds the select key action and slot 1 the unselect key action; -1 means none.
	 */
	private final int[] keyActions = new int[2];
	// Menu title:
	private boolean hasTitle;
	/**
	 * Alignment bits for the title: 0x1 centres it and 0x4 puts it on the right; anything else
	 * leaves it on the left.
	 */
	private int titleAlign;
	/**
	 * Line cycling state for a wrapped title; update advances scrollIndex every 2000 time units.
	 */
	private int scrollTimer;
	private int scrollIndex;
	private String titleText;
	/**
	 * Title wrapped to the title area; when it is not null, doLayout on a final pass clears
	 * titleText so later layouts reuse these lines.
	 */
	private String[] titleLines;
	private Image titleImage;
	private Sprite titleSprite;
	/**
	 * Title geometry from doLayout: x offset inside the title area, height of the taller of the
	 * font and the icon plus 2, text width plus 16, and icon width plus 16.
	 */
	private int titleX;
	private int titleHeight;
	private int titleTextWidth;
	private int titleIconWidth;
	// Menu layout:
	private int leftPad;
	/**
	 * Offset from the body origin to the first item, below the title or border and below the up
	 * arrow band when arrows are reserved.
	 */
	private int topY;
	/**
	 * Width and height available to items inside padding, tabs and arrow bands.
	 */
	private int innerWidth;
	private int innerHeight;
	/**
	 * Alignment bits for items: 0x1 centre and 0x4 right horizontally, 0x2 centre and 0x8 bottom
	 * vertically when content is shorter than the view.
	 */
	private int align;
	/**
	 * Kind of each item: -1 marks an empty slot, setItemOptions uses 5, setColumns 6 and
	 * setSubMenu 7; isSelectable accepts only 0, 5 and 7.
	 */
	private int[] itemTypes;
	/**
	 * Four ints per item at index i * 4: x offset, y offset, width and height, filled by doLayout.
	 */
	private int[] itemLayout;
	/**
	 * Type 1 only: how many text lines each item image spans, so those lines are narrowed and
	 * shifted past the image.
	 */
	private int[] itemLineCounts;
	/**
	 * Width of each item's text column including 16 pixels of margin, and width of its image
	 * column including 16.
	 */
	private int[] itemWidths;
	private int[] itemContentWidths;
	/**
	 * Per item, one image per frame; paintItemImage indexes it by frame 0 to 3, so an item needs
	 * an entry for each frame it can reach.
	 */
	private Image[][] itemImages;
	private Sprite[] itemSprites;
	private String[] itemTexts;
	/**
	 * Wrapped lines per item; after a final layout the source text in itemTexts is set to null and
	 * these lines are reused.
	 */
	private String[][] itemLines;

	/**
	 * Roulette sprite; the width of its part 0 is the label width that decides whether the
	 * selected label needs the flash cycle.
	 */
	private static Sprite menuSprite;
	/**
	 * Screen whose drawSides is called around the roulette label.
	 */
	private static GameScreen2 gameScreen;

	/**
	 * Roulette label state: flashed is set once the sprite has finished and the label is wider
	 * than part 0, and flashOffset then runs from -2500 up to 2500 and wraps.
	 */
	private boolean flashed;
	private int flashOffset;

	private static int screenArea = GameScreen.getScreenWidth()
			* GameScreen.getScreenHeight();
	/**
	 * Set at the end of init; paintItem draws the selection bar only when it is set.
	 */
	private boolean ready;
	// Selected item:
	private int selected;

	/**
	 * Static scratch index used while walking the roulette items around the arc.
	 */
	private static int cycleIndex;
	/**
	 * State per item: 1 blocks activation by keys and pointer, and any non-zero value makes items
	 * draw with frame 2.
	 */
	private int[] itemStates;
	private int[] itemActions;
	/**
	 * Number of whole type 0 lines that fit the inner height; it also bounds the pointer hit area.
	 */
	private int lineCount;
	/**
	 * Height of one type 0 line: the tallest icon, item font or text font, plus spacing.
	 */
	private int lineHeight;
	/**
	 * Line cycling state for the selected item's wrapped text; scrollToItem and refreshSelection
	 * restart it at 2000.
	 */
	private int animDelay;
	private int animFrame;

	/**
	 * For option items: width of the option text column including 16, and width of the option
	 * image column including 16.
	 */
	private int[] itemRightPad;
	private int[] itemImageWidths;

	/**
	 * Current option per item and the option count it wraps around; both arrays are created on the
	 * first setItemOptions call.
	 */
	private int[] itemSelectedIdx;
	private int[] itemOptionCounts;

	/**
	 * Option names per item, indexed by the current option.
	 */
	private String[][] itemOptions;

	/**
	 * Option images or an option sprite per item; for the sprite, the current option picks the
	 * animation.
	 */
	private Image[][] itemOptionImages;
	private Sprite[] itemOptionSprites;

	/**
	 * Requested widths per column row: -1 sizes a column to its content, any other value is a
	 * percentage of the width left over.
	 */
	private int[][] columnWidths;
	/**
	 * Alignment bits per column, using the same bits as align.
	 */
	private int[][] columnAligns;
	private String[][] columnTexts;
	/**
	 * Cell text wrapped to its column by doLayout, indexed like columnTexts.
	 */
	private String[][][] columnWrapped;
	private Image[][] columnImages;
	private Sprite[][] columnSprites;
	/**
	 * Column pixel widths and row heights computed by doLayout for each column item.
	 */
	private int[][] columnLayoutWidths;
	private int[][] columnRowHeights;
	/**
	 * Child menus, one per item; only init with type 3 allocates this array.
	 */
	private MenuList[] subMenus;
	/**
	 * True when more than one child menu is set; tab arrows and tab switching are active only
	 * then.
	 */
	private boolean hasSubMenus;
	/**
	 * Blink pattern per item, set by setSubMenuColumns and read by isFrameHidden.
	 */
	private int[][] frameMasks;
	/**
	 * Elapsed time, masked to 28 bits in update so it never goes negative; drives the blink
	 * patterns.
	 */
	private int animTick;

	/**
	 * Sprite IDs that initSprites loads into sprites, one Sprite per entry.
	 */
	private static int[] spriteIds = { 262174, 262174, 262174, 262194, 262174,
			262193, 262174, 262180 };

	public static Sprite[] sprites;

	/**
	 * Last raw key passed to keyPressed; the roulette also matches step keys against it.
	 */
	private int lastKey;
	/**
	 * Set when a pointer press lands on a type 0 item; a later release on an item fires that
	 * item's action and clears it.
	 */
	private boolean pressPending;
	/**
	 * Relative pointer y from the previous event, so a drag scrolls by the change between events.
	 */
	private int lastDragY;
	/**
	 * Relative pointer x at a press on a tabbed menu; a release more than 100 pixels away counts
	 * as a swipe.
	 */
	private int dragStartX;
	/**
	 * Roulette label position and sizes published by paintAt for other screens to read.
	 */
	public int labelY = 0;
	public static int lastLabelHeight = 0;
	public static int lastOffsetY = 0;
	/**
	 * Total elapsed time summed while a roulette updates.
	 */
	private int totalTime;
	/**
	 * Text line painted instead of the wrapped title; setTitle creates it for a text-only title
	 * when the cached sprite it checks exists.
	 */
	private TextLine2 tooltip;

	/**
	 * Default fonts that init passes to applyFonts, so they must be set before init.
	 */
	public static void setFonts(BitmapFont main, BitmapFont small,
			BitmapFont large) {
		fontMain = main;
		fontSmall = small;
		fontLarge = large;
	}

	/**
	 * Visits every animation of each cursor sprite to find its tallest frame, which sets the arrow
	 * bands; it leaves each sprite on its last animation. Must run before init, which copies these
	 * sprites.
	 */
	public static void initCursors(Sprite left, Sprite right) {
		leftCursor = left;
		rightCursor = right;
		leftMaxWidth = 0;
		for (int i = 0; i < left.getFrameCount(); i++) {
			left.setAnimation(i, -1, true);
			leftMaxWidth = Math.max(leftMaxWidth, left.getHeight() + 2);
		}
		rightMaxWidth = 0;
		for (int i = 0; i < right.getFrameCount(); i++) {
			right.setAnimation(i, -1, true);
			rightMaxWidth = Math.max(rightMaxWidth, right.getHeight() + 2);
		}
	}

	/**
	 * Visits every animation of each tab sprite to find its widest frame, adding 2 for spacing.
	 */
	public static void initTabs(Sprite left, Sprite right) {
		tabLeftWidth = 0;
		tabRightWidth = 0;
		for (int i = 0; i < left.getFrameCount(); i++) {
			left.setAnimation(i, -1, true);
			tabLeftWidth = Math.max(tabLeftWidth, left.getWidth() + 2);
		}
		for (int i = 0; i < right.getFrameCount(); i++) {
			right.setAnimation(i, -1, true);
			tabRightWidth = Math.max(tabRightWidth, right.getWidth() + 2);
		}
		tabLeft = left;
		tabRight = right;
	}

	/**
	 * Resets one menu for a type and item count: selection and scroll cleared, every item slot
	 * marked empty, the shared bar, scroll and frame sprites reloaded, cursor copies remade,
	 * default fonts applied, template 2 chosen and the area set to the full screen minus nothing
	 * but the bottom bar gap.
	 */
	public final void init(int type, int itemCount, int align) {
		this.menuType = type;
		this.selected = -1;
		this.scrollOffset = 0;
		this.scrollDir = 0;
		this.align = align;
		this.titleAlign = align;
		// These sprites are static, so each init reloads the copies every instance shares.
		selectLeft = new Sprite(ImageLoader.load(262177, false));
		selectMid = new Sprite(ImageLoader.load(327776, false));
		selectRight = new Sprite(ImageLoader.load(327777, false));
		scrollUp = new Sprite(ImageLoader.load(327743, false));
		scrollUp.setLoop(-1);
		scrollDown = new Sprite(ImageLoader.load(327742, false));
		background = new Sprite(ImageLoader.loadData(327757), true);
		this.itemTypes = new int[itemCount];
		// -1 marks an empty slot; setItem and setSubMenu clear a slot only when it is not empty.
		for (int i = 0; i < itemCount; i++) {
			this.itemTypes[i] = -1;
		}
		this.itemTexts = new String[itemCount];
		this.itemLines = new String[itemCount][];
		this.itemActions = new int[itemCount];
		this.itemStates = new int[itemCount];
		this.itemImages = new Image[itemCount][];
		this.itemSprites = new Sprite[itemCount];

		cursorA = leftCursor.copy();
		cursorB = rightCursor.copy();

		this.itemCount = itemCount;
		this.hasTitle = false;

		// Only tabbed menus get the child array; setSubMenu and layout rely on it for type 3.
		if (type == 3) {
			this.subMenus = new MenuList[itemCount];
		}

		// No select/unselect key actions defined yet
		this.keyActions[0] = -1;
		this.keyActions[1] = -1;
		// A null default font leaves the previous font and height in place.
		applyFonts(fontMain, fontSmall, fontLarge);
		setMode(2);
		this.contentWidth = GameScreen.getScreenWidth();
		this.viewHeight = GameScreen.getScreenHeight();
		this.scrollGap = GameScreen.getBottomBarHeight();
		this.ready = true;
	}

	// Set selectkey or unselectkey action
	public final void setKeyAction(int action, int key) {
		// key picks the slot, 0 for select and 1 for unselect; action is the key code that
		// keyPressed compares against for event 3 and that refreshSelection passes to
		// GameScreen.selectItem.
		this.keyActions[key] = action;
	}

	// Initialize menu template
	public final void setMode(int mode) {
		// Each template sets the four layout flags; an unknown mode keeps the old flags but still
		// recomputes padding and records the mode.
		switch (mode) {
		case 1:
			this.showCursor = true;
			this.leftAligned = false;
			this.compact = false;
			this.wrapAround = true;
			break;
		case 2:
			this.showCursor = false;
			this.leftAligned = true;
			this.compact = false;
			this.wrapAround = true;
			break;
		case 3:
			this.showCursor = true;
			this.leftAligned = false;
			this.compact = false;
			this.wrapAround = true;
			break;
		case 4:
			this.showCursor = true;
			this.leftAligned = true;
			this.compact = true;
			this.wrapAround = false;
			break;
		case 5:
			this.showCursor = true;
			this.leftAligned = false;
			this.compact = true;
			this.wrapAround = false;
			break;
		case 6:
			this.showCursor = false;
			this.leftAligned = false;
			this.compact = false;
			this.wrapAround = false;
			break;
		case 7:
			this.showCursor = false;
			this.leftAligned = false;
			this.compact = true;
			this.wrapAround = false;
			break;
		default:
			break;
		}
		if (this.compact) {
			// Let's save a little space:
			this.padding = 1;
			this.borderSize = 1;
		} else {
			this.padding = 7;
			this.borderSize = 5;
		}
		this.mode = mode;
	}

	// Get the menu type defined in the template
	public final int getMode() {
		return this.mode;
	}

	// Add a title
	public final void setTitle(String str, Image image, int align) {
		// The title counts as present when either text or image is given; the tooltip path
		// replaces the wrapped text when painting.
		this.hasTitle = (str != null) || (image != null);
		this.titleText = str;
		this.titleImage = image;
		this.titleAlign = align;
		if ((image == null) && (str != null)
				&& (ImageCache.getSprite(262297) != null)) {
			this.tooltip = new TextLine2(str, GameScreen.getScreenWidth() >> 1,
					5, 17, GameScreen.getScreenWidth() * 3 / 4);
		}
	}

	// Add a title sprite
	public final void setTitleSprite(String str, Sprite sprite, int align) {
		// Sets the text title first, then adds the sprite, so a sprite alone still marks the title
		// present.
		setTitle(str, (Image) null, align);
		this.hasTitle = (this.hasTitle || sprite != null);
		this.titleSprite = sprite;
	}

	/**
	 * 
	 * Add an item
	 * 
	 * @param itemIndex
	 *            item index
	 * 
	 * @param type
	 *            item type
	 * 
	 * @param text
	 *            text of this item
	 * 
	 * @param itemImages
	 *            image of this item
	 * 
	 * @param action
	 *            action after clicking
	 */

	public final void setItem(int itemIndex, int type, String text,
			Image[] itemImages, int action) {
		// Filling a slot that already holds an item clears it first, which releases its sprites
		// and child menu and may move the selection.
		if (this.itemTypes[itemIndex] != -1) {
			clearItem(itemIndex);
		}
		this.itemTypes[itemIndex] = type;
		this.itemActions[itemIndex] = action;
		this.itemImages[itemIndex] = itemImages;
		this.itemTexts[itemIndex] = text;
	}

	// Add an item with a sprite
	public final void setItemSprite(int itemIndex, int itemType, String title,
			Sprite icons, int action) {
		// The sprite is stored after setItem, because setItem may release a previous sprite in
		// this slot.
		setItem(itemIndex, itemType, title, (Image[]) null, action);
		this.itemSprites[itemIndex] = icons;
	}

	/**
	 * 
	 * Aggiunge le opzioni a una voce
	 * 
	 * @param itemIndex
	 *            indice voce
	 * @param title
	 *            titolo della voce
	 * @param icons
	 *            immagini della voce
	 * @param options
	 *            nomi delle opzioni
	 * @param optionIcons
	 *            immagini delle opzioni
	 * @param action
	 *            codice comando associato alla voce
	 */

	public final void setItemOptions(int itemIndex, String title,
			Image[] icons, String[] options, Image[] optionIcons, int action) {
		// The option count is the larger of the names and the images; for example 3 names and 4
		// images give 4 options, and missing entries draw nothing. Selection starts at option 0.
		setItem(itemIndex, 5, title, icons, action);
		if (this.itemSelectedIdx == null) {
			this.itemSelectedIdx = new int[this.itemCount];
			this.itemOptionCounts = new int[this.itemCount];
		}
		this.itemSelectedIdx[itemIndex] = 0;
		this.itemOptionCounts[itemIndex] = (options != null) ? options.length
				: 0;
		if (this.itemOptions == null) {
			this.itemOptions = new String[this.itemCount][];
		}
		this.itemOptions[itemIndex] = options;
		this.itemOptionCounts[itemIndex] = Math.max(
				this.itemOptionCounts[itemIndex],
				(optionIcons != null) ? optionIcons.length : 0);
		if (this.itemOptionImages == null) {
			this.itemOptionImages = new Image[this.itemCount][];
		}
		this.itemOptionImages[itemIndex] = optionIcons;
		if (this.itemOptionSprites == null) {
			this.itemOptionSprites = new Sprite[this.itemCount];
		}
	}

	/**
	 * 
	 * aggiunge opzioni a una voce con immagini animate
	 * 
	 * @param itemIndex
	 *            indice voce
	 * @param title
	 *            nome della voce
	 * @param icon
	 *            immagine della voce
	 * @param options
	 *            nomi delle opzioni
	 * @param optionIcons
	 *            immagini delle opzioni
	 * @param action
	 *            codice comando associato alla voce
	 */

	public final void setItemOptionSprites(int itemIndex, String title,
			Sprite icon, String[] options, Sprite optionIcons, int action) {
		// The sprite's frame count can raise the option count further, since each option picks one
		// animation.
		setItemOptions(itemIndex, title, (Image[]) null, options,
				(Image[]) null, action);
		this.itemOptionCounts[itemIndex] = Math.max(
				this.itemOptionCounts[itemIndex],
				(optionIcons != null) ? optionIcons.getFrameCount() : 0);
		this.itemSprites[itemIndex] = icon;
		this.itemOptionSprites[itemIndex] = optionIcons;
	}

	// Set a row of columns for an item
	public final void setColumns(int itemIndex, int[] widths, int[] aligns,
			String[] values) {
		// Column rows carry no action code (-1) and are not selectable.
		setItem(itemIndex, 6, (String) null, (Image[]) null, -1);
		if (this.columnWidths == null) {
			this.columnWidths = new int[this.itemCount][];
			this.columnAligns = new int[this.itemCount][];
			this.columnTexts = new String[this.itemCount][];
			this.columnImages = new Image[this.itemCount][];
		}
		if (this.columnSprites == null) {
			this.columnSprites = new Sprite[this.itemCount][];
		}
		this.columnWidths[itemIndex] = widths;
		this.columnAligns[itemIndex] = aligns;
		this.columnTexts[itemIndex] = values;
		this.columnImages[itemIndex] = null;
	}

	// Configure a column to include sprites
	public final void setColumnSprites(int itemIndex, int[] widths,
			int[] aligns, String[] values, Sprite[] sprites) {
		// Sprites are stored after setColumns, so a cell can show a sprite, an image or text, in
		// that order of preference.
		setColumns(itemIndex, widths, aligns, values);
		this.columnSprites[itemIndex] = sprites;
	}

	/**
	 * Assegna un sottomenu a una voce
	 * 
	 * @param aIndRecord
	 *            indice voce
	 * @param aMenu
	 *            sottomenu
	 */

	public final void setSubMenu(int aIndRecord, MenuList aMenu) {
		// Only valid on a type 3 menu, since other types never allocate subMenus; a null menu
		// leaves the slot empty.
		if (this.itemTypes[aIndRecord] != -1) {
			clearItem(aIndRecord);
		}
		if (aMenu != null) {
			this.itemTypes[aIndRecord] = 7;
		} else {
			this.itemTypes[aIndRecord] = -1;
		}
		this.subMenus[aIndRecord] = aMenu;
	}

	/**
	 * Cancella il contenuto corrente della voce aIndRecord
	 * 
	 * @param aIndRecord
	 *            indice voce
	 */

	private void clearItem(int aIndRecord) {
		// When the cleared item is selected, the selection moves to the next selectable item, or
		// to the previous one if the search wrapped to a lower index.
		int prevOption = this.itemTypes[aIndRecord];
		if ((prevOption != -1) && (this.selected == aIndRecord)) {
			this.selected = nextSelectable(aIndRecord);
			if (this.selected < aIndRecord) {
				this.selected = prevSelectable(aIndRecord);
			}
		}

		// Each parallel array is created lazily, so each is checked before its slot is cleared.
		if (this.itemImages != null) {
			this.itemImages[aIndRecord] = null;
		}
		if (this.itemOptionImages != null) {
			this.itemOptionImages[aIndRecord] = null;
		}
		if (this.columnImages != null) {
			this.columnImages[aIndRecord] = null;
		}
		if ((this.itemSprites != null) && (this.itemSprites[aIndRecord] != null)) {
			this.itemSprites[aIndRecord].release();
			this.itemSprites[aIndRecord] = null;
		}
		if ((this.itemOptionSprites != null)
				&& (this.itemOptionSprites[aIndRecord] != null)) {
			this.itemOptionSprites[aIndRecord].release();
			this.itemOptionSprites[aIndRecord] = null;
		}

		if ((this.columnSprites != null)
				&& (this.columnSprites[aIndRecord] != null)) {
			for (int i = 0; i < this.columnSprites[aIndRecord].length; i++) {
				if (this.columnSprites[aIndRecord][i] != null) {
					this.columnSprites[aIndRecord][i].release();
				}
			}
			this.columnSprites[aIndRecord] = null;
		}
		this.itemTexts[aIndRecord] = null;
		this.itemLines[aIndRecord] = null;
		this.itemTypes[aIndRecord] = -1;
		if (this.itemOptions != null) {
			this.itemOptions[aIndRecord] = null;
		}
		if (this.columnWidths != null) {
			this.columnWidths[aIndRecord] = null;
			this.columnAligns[aIndRecord] = null;
			this.columnTexts[aIndRecord] = null;
		}
		if (this.columnLayoutWidths != null) {
			this.columnLayoutWidths[aIndRecord] = null;
			this.columnRowHeights[aIndRecord] = null;
			this.columnWrapped[aIndRecord] = null;
		}
		// Child menus are released recursively, which clears all their items too.
		if ((this.subMenus != null) && (this.subMenus[aIndRecord] != null)) {
			this.subMenus[aIndRecord].release2();
			this.subMenus[aIndRecord] = null;
		}
	}

	// Set fonts for the menu:
	public final void applyFonts(BitmapFont menu, BitmapFont item,
			BitmapFont text) {
		// Null arguments keep the current font, so callers can change one font at a time.
		if (menu != null) {
			fontMenu = menu;
			this.mainFontHeight = menu.getHeight();
		}
		if (item != null) {
			this.itemFont = item;
			this.smallFontHeight = item.getHeight();
		}
		if (text != null) {
			this.textFont = text;
			this.largeFontHeight = text.getHeight();
		}
	}

	// Preferred width
	public final int preferredWidth(int width) {
		// Runs a measuring layout, which keeps source text, then adds the frame overhead clipWidth
		// - innerWidth to the widest item. A centred title can widen the result. Tabbed menus ask
		// each child with the width left after tabs and padding. The 8 that compact layout takes
		// off is added back.
		doLayout(width, Integer.MAX_VALUE, true);
		int titleW = 0;
		if (!this.leftAligned) {
			titleW = Math.max(0, this.titleTextWidth + this.titleIconWidth);
		}
		int prefW;
		if (this.menuType == 3) {
			if (this.compact) {
				width -= 8;
			}
			int w = this.hasSubMenus ? tabLeftWidth + tabRightWidth : 0;
			int offW = w + (this.padding << 1);
			int maxSubW = 0;

			for (int itemIndex = 0; itemIndex < this.itemCount; itemIndex++) {
				MenuList menu;
				if ((menu = this.subMenus[itemIndex]) != null) {
					maxSubW = Math.max(maxSubW, menu.preferredWidth(width
							- offW));
				}
			}
			prefW = Math.max(titleW, maxSubW + offW);
		} else {
			int maxItemW = 0;
			for (int i = 0; i < this.itemCount; i++) {
				maxItemW = Math.max(maxItemW, this.itemLayout[(i << 2) + 2]);
			}
			prefW = Math.max(titleW, this.clipWidth
					- (this.innerWidth - maxItemW));
		}
		if (this.compact) {
			prefW += 8;
		}
		return prefW;
	}

	/**
	 * 
	 * Calcola l'altezza migliore per un MenuList
	 * 
	 * @param width
	 *            - larghezza
	 * @param appHeight
	 *            - altezza applicazione
	 * @return altezza preferibile;
	 */

	public final int preferredHeight(int width, int appHeight) {
		// Runs a measuring layout, then takes the content height capped by the inner height and
		// adds the frame overhead. Type 1 rounds up to whole text steps: with smallFontHeight 14
		// the step is 10, so 43 becomes 50. Type 0 rounds down to whole lines: with lineHeight 20,
		// 95 becomes 80. Tabbed menus use the tallest child plus the title.
		doLayout(width, appHeight, true);
		int maxHeight;

		if (this.menuType == 3) {
			if (this.compact) {
				width -= 8;
				appHeight -= 8;
			}
			int w = this.hasSubMenus ? tabLeftWidth + tabRightWidth : 0;
			int itemOffW = w + (this.padding << 1);
			int titleH = this.titleHeight;

			int subOffH = 0;
			for (int itemIndex = 0; itemIndex < this.itemCount; itemIndex++) {
				MenuList menu;
				if ((menu = this.subMenus[itemIndex]) != null) {
					subOffH = Math.max(subOffH, menu.preferredHeight(width
							- itemOffW, appHeight - titleH));
				}
			}
			maxHeight = subOffH + titleH;
		} else {
			maxHeight = Math.min(this.innerHeight, this.contentHeight);
			if (this.menuType == 1) {
				boolean hasLines = false;
				for (int i = this.itemCount - 1; i >= 0; i--) {
					hasLines = (hasLines) || (this.itemLines[i] != null);
				}
				if (hasLines) {
					int f = this.smallFontHeight - 4;
					int rounded = maxHeight / f * f;
					if (rounded < maxHeight) {
						rounded += f;
					}
					maxHeight = rounded;
				}
			} else if (this.menuType == 0) {
				maxHeight = maxHeight / this.lineHeight * this.lineHeight;
			}
			int result = this.clipHeight - (this.innerHeight - maxHeight);
			// With the extra footer option the result grows by 25 pixels.
			if (LayoutConfig.extraFooter) {
				result = this.clipHeight - (this.innerHeight - maxHeight) + 25;
			}
			maxHeight = result;
		}
		if (this.compact) {
			maxHeight += 8;
		}

		return maxHeight;
	}

	// Initialize
	public final void layout(int width, int height) {
		doLayout(width, height, false);
	}

	/**
	 * Computes the title, item boxes, line heights and arrow room for a width and height. When
	 * doLayout is true it only measures: source text is kept, children are not laid out, and
	 * selection and paging are left alone. A final pass also clears source text, lays out
	 * children, fixes the selection and builds type 1 page offsets.
	 */
	private void doLayout(int width, int height, boolean doLayout) {
		if (this.compact) {
			width -= 8;
			height -= 8;
		}
		this.clipWidth = width - 2;
		this.clipHeight = height - 30;
		// Tabs appear only when at least two children are set.
		if (this.menuType == 3) {
			int count = 0;
			for (int i = 0; i < this.subMenus.length; i++) {
				count += (this.subMenus[i] != null) ? 1 : 0;
			}
			this.hasSubMenus = (count > 1);
		}

		// Inner width:
		this.leftPad = this.padding;
		this.innerWidth = width - (this.padding << 1);
		if ((this.menuType == 3) && (this.hasSubMenus)) {
			this.innerWidth -= tabLeftWidth + tabRightWidth;
			this.leftPad += tabLeftWidth;
		}

		// Title text, title icon:
		if (this.hasTitle) {
			int iconWidth = 0;
			int iconHeight = 0;

			if (this.titleImage != null) {
				iconWidth = this.titleImage.getWidth() + 16;
				iconHeight = this.titleImage.getHeight();
			}
			if (this.titleSprite != null) {
				iconWidth = this.titleSprite.getWidth() + 16;
				iconHeight = this.titleSprite.getHeight();
			}
			this.titleIconWidth = iconWidth;
			this.titleHeight = Math.max(this.mainFontHeight, iconHeight) + 2;

			int w = iconWidth;
			int areaWidth = this.leftAligned ? this.contentWidth
					: this.clipWidth;
			int textWidth = areaWidth - 16 - iconWidth;

			if (this.titleText != null) {
				this.titleLines = wrapText(this.titleText, fontMenu, textWidth);
			}
			boolean hasText = false;

			int maxWidth = 0;

			if (this.titleLines != null) {
				for (int i = 0; i < this.titleLines.length; i++) {
					maxWidth = Math.max(maxWidth,
							fontMenu.stringWidth(this.titleLines[i]));
				}
				hasText = true;
				if (!doLayout) {
					this.titleText = null;
				}
			}
			if (hasText) {
				this.titleTextWidth = Math.min(maxWidth, areaWidth - w - 16) + 16;
				w += this.titleTextWidth;
			} else {
				this.titleTextWidth = 0;
			}

			// Horizontal
			this.titleX = 0;
			if ((this.titleAlign & 0x1) != 0) {
				this.titleX = (areaWidth - w >> 1);
			} else if ((this.titleAlign & 0x4) != 0) {
				this.titleX = (areaWidth - w);
			}

		} else {
			this.titleHeight = 0;
		}
		// With a title the body starts below it, plus the border only for left-aligned templates;
		// without a title it starts at the border.
		int top;
		if (this.hasTitle) {
			top = this.titleHeight;
			if (this.leftAligned) {
				top += this.borderSize;
			}
		} else {
			top = this.borderSize;
		}
		this.topY = top;

		// h is the list height without arrows, and arrowH the height when both arrow bands are
		// reserved; both stop at the assigned bottom edge.
		int bottomY = this.bannerY + this.viewHeight - this.scrollGap;
		int h = Math.min(this.clipHeight - this.topY - this.borderSize,
				bottomY - this.topY);
		int arrowH = Math.min(this.clipHeight - this.borderSize
				- rightMaxWidth, bottomY)
				- this.topY - leftMaxWidth;
		int maxItemW = 0;

		int maxItemH = 0;
		boolean hasOptions = false;
		boolean hasColumnItem = false;

		// Type 0 rows share one icon column and one line height, so the largest icon, sprite frame
		// or option image over all items sets both.
		if (this.menuType == 0) {
			for (int i = 0; i < this.itemCount; i++) {
				Image[] images;
				if ((images = this.itemImages[i]) != null) {
					for (int imageIndex = 0; imageIndex < images.length; imageIndex++) {
						if (images[imageIndex] != null) {
							maxItemW = Math.max(maxItemW,
									images[imageIndex].getWidth() + 16);
							maxItemH = Math.max(maxItemH,
									images[imageIndex].getHeight() + 2);
						}
					}
				}

				Sprite sprite;
				if ((sprite = this.itemSprites[i]) != null) {
					for (int spriteIdx = 0; spriteIdx < sprite.getFrameCount(); spriteIdx++) {
						sprite.setAnimation(spriteIdx, -2, true);
						maxItemW = Math.max(maxItemW, sprite.getWidth() + 16);
						maxItemH = Math.max(maxItemH, sprite.getHeight() + 2);
					}
				}

				hasOptions = (hasOptions) || (this.itemTypes[i] == 5);
				if (this.itemTypes[i] == 5) {
					if ((images = this.itemOptionImages[i]) != null) {
						for (int k = 0; k < images.length; k++) {
							if (images[k] != null) {
								maxItemH = Math.max(maxItemH,
										images[k].getHeight() + 2);
							}
						}
					}

					if ((sprite = this.itemOptionSprites[i]) != null) {
						for (int frame = 0; frame < sprite.getFrameCount(); frame++) {
							sprite.setAnimation(frame, -2, true);
							maxItemH = Math.max(maxItemH,
									sprite.getHeight() + 2);
						}
					}
				}
			}
		} else if (this.menuType == 1) {
			for (int itemIndex = 0; itemIndex < this.itemCount; itemIndex++) {
				hasColumnItem = (hasColumnItem)
						|| (this.itemTypes[itemIndex] == 6);
			}
		}
		// Boxes are rebuilt from scratch, so any x offset that alignment leaves unset stays 0.
		this.itemLayout = new int[this.itemCount << 2];
		this.itemContentWidths = new int[this.itemCount];
		this.itemWidths = new int[this.itemCount];
		if (this.menuType == 1) {
			this.itemLineCounts = new int[this.itemCount];
		}
		if (hasOptions) {
			this.itemImageWidths = new int[this.itemCount];
			this.itemRightPad = new int[this.itemCount];
		}
		if (hasColumnItem) {
			this.columnLayoutWidths = new int[this.itemCount][];
			this.columnRowHeights = new int[this.itemCount][];
			this.columnWrapped = new String[this.itemCount][][];
		}

		// On a final pass each child gets this menu's inner area as its own area and is laid out
		// into it; the child height depends on the game state.
		if (this.menuType == 3) {
			if (!doLayout) {
				this.topY = this.titleHeight;
				this.innerHeight = (this.clipHeight - this.titleHeight);
				int innerLeft = 0;
				int innerY = this.topY;
				int innerW = this.clipWidth;
				int innerH;
				if (GameScreen2.gameState == 2) {
					innerH = this.innerHeight
							+ GameScreen.getBottomBarHeight() / 2;
				} else {
					innerH = this.innerHeight
							- GameScreen.getBottomBarHeight();
				}
				if (this.compact) {
					innerLeft += 4;
					innerY += 4;
				}

				for (int k = 0; k < this.itemCount; k++) {
					MenuList menu;
					if ((menu = this.subMenus[k]) != null) {
						menu.bannerX = innerLeft;
						menu.bannerY = innerY;
						menu.contentWidth = innerW;
						menu.viewHeight = innerH;
						menu.scrollGap = this.scrollGap;
						menu.doLayout(this.innerWidth, innerH, false);
					}
				}
			}
		} else {
			// Type 0 line height is the tallest of the icons, the text font and any per-item font,
			// plus 2.
			if (this.menuType == 0) {
				this.lineHeight = Math.max(maxItemH, this.largeFontHeight + 2);
				if (this.itemFonts != null) {
					for (int m = 0; m < this.itemCount; m++) {
						if (this.itemFonts[m] != null) {
							this.lineHeight = Math.max(this.lineHeight,
									this.itemFonts[m].getHeight() + 2);
						}
					}
				}
			}

			for (int col = 0; col < this.itemCount; col++) {
				BitmapFont f = fontFor(col);
				int fontHeight = f.getHeight();

				// Column rows: auto columns (-1) take their widest content plus 6, percentage
				// columns share what is left, and the last column absorbs rounding. For example
				// total 200 and widths {-1, 50, 50} with 34 pixels of content give 40, 80 and 80.
				if (this.itemTypes[col] == 6) {
					int total = this.innerWidth - 16;
					int rowsHeight = 0;
					int[] widths = this.columnWidths[col];
					int styleWidth = widths.length;
					int cellCount = 0;
					if (this.columnTexts[col] != null) {
						cellCount = this.columnTexts[col].length;
					} else if (this.columnImages[col] != null) {
						cellCount = this.columnImages[col].length;
					} else if (this.columnSprites[col] != null) {
						cellCount = this.columnSprites[col].length;
					}
					// Cells are stored row by row, so the cell count divided by the column count
					// gives the rows.
					int rowCount = cellCount / styleWidth;

					int[] aiStyleWidths = new int[styleWidth];
					int[] aiRowHeights = new int[rowCount];
					String[][] aast = new String[cellCount][];

					this.columnLayoutWidths[col] = aiStyleWidths;
					this.columnRowHeights[col] = aiRowHeights;
					this.columnWrapped[col] = aast;

					int freeWidth = total;
					for (int c = 0; c < styleWidth; c++) {
						if (widths[c] == -1) {
							int cw = 0;
							for (int cell = c; cell < cellCount; cell += styleWidth) {
								if ((this.columnTexts[col] != null)
										&& (this.columnTexts[col][cell] != null)) {
									String s = this.columnTexts[col][cell];
									cw = Math.max(cw, this.itemFont.stringWidth(s));
									aast[cell] = new String[] { s };
								}
								if ((this.columnImages[col] != null)
										&& (this.columnImages[col][cell] != null)) {
									cw = Math.max(cw,
											this.columnImages[col][cell].getWidth());
								}
								if ((this.columnSprites[col] != null)
										&& (this.columnSprites[col][cell] != null)) {
									cw = Math.max(cw,
											this.columnSprites[col][cell].getWidth());
								}
							}
							cw += 6;
							aiStyleWidths[c] = cw;
							freeWidth -= cw;
						}
					}
					for (int c = 0; c < styleWidth; c++) {
						if (widths[c] != -1) {
							aiStyleWidths[c] = freeWidth * widths[c] / 100;
						}
					}
					int rest = total;
					for (int c = 0; c < styleWidth; c++) {
						rest -= aiStyleWidths[c];
					}
					aiStyleWidths[styleWidth - 1] += rest;

					int cell = 0;
					for (int r = 0; r < rowCount; r++) {
						int rowHeight = 0;
						for (int c = 0; c < styleWidth; c++, cell++) {
							if (widths[c] != -1) {
								int textWidth = aiStyleWidths[c] - 6;
								if ((this.columnTexts[col] != null)
										&& (this.columnTexts[col][cell] != null)) {
									this.columnWrapped[col][cell] = wrapText(
											this.columnTexts[col][cell],
											this.itemFont, textWidth);
								}
							}
							if ((this.columnSprites[col] != null)
									&& (this.columnSprites[col][cell] != null)) {
								rowHeight = Math.max(rowHeight,
										this.columnSprites[col][cell].getHeight());
							} else if ((this.columnImages[col] != null)
									&& (this.columnImages[col][cell] != null)) {
								rowHeight = Math.max(rowHeight,
										this.columnImages[col][cell].getHeight());
							} else if ((this.columnTexts[col] != null)
									&& (this.columnTexts[col][cell] != null)) {
								rowHeight = Math.max(rowHeight,
										this.columnWrapped[col][cell].length
												* this.smallFontHeight);
							}
						}
						// Each row height drops 4 and is rounded up to whole text steps; with
						// smallFontHeight 14, two text lines give 28, then 24, then 30.
						rowHeight -= 4;
						int rh = ((rowHeight - 1) / (this.smallFontHeight - 4) + 1)
								* (this.smallFontHeight - 4);
						aiRowHeights[r] = rh;
						rowsHeight += rh;
					}
					// When measuring, the table width is the smallest one in which every
					// percentage column fits its widest content, rounded up; for example 46 pixels
					// at 25 percent needs (4600 + 24) / 25 = 184. Columns are then resized to that
					// width.
					if (doLayout) {
						int tableWidth = 0;
						int cellIdx = 0;
						for (int c = 0; c < styleWidth; c++) {
							if (widths[c] != -1) {
								int cw = 0;
								for (int r = 0; r < rowCount; r++, cellIdx++) {
									if ((this.columnSprites[col] != null)
											&& (this.columnSprites[col][cellIdx] != null)) {
										cw = Math.max(cw,
												this.columnSprites[col][cellIdx].getWidth());
									} else if ((this.columnImages[col] != null)
											&& (this.columnImages[col][cellIdx] != null)) {
										cw = Math.max(cw,
												this.columnImages[col][cellIdx].getWidth());
									} else if ((this.columnWrapped[col] != null)
											&& (this.columnWrapped[col][cellIdx] != null)) {
										String[] lines = this.columnWrapped[col][cellIdx];
										for (int l = 0; l < lines.length; l++) {
											cw = Math.max(cw,
													this.itemFont.stringWidth(lines[l]));
										}
									}
								}
								cw += 6;
								tableWidth = Math.max(tableWidth, (cw * 100
										+ widths[c] - 1)
										/ widths[c]);
							}
						}
						int remaining = tableWidth;
						int sum = 0;
						for (int c = 0; c < styleWidth; c++) {
							if (widths[c] != -1) {
								aiStyleWidths[c] = tableWidth * widths[c] / 100;
								remaining -= aiStyleWidths[c];
							}
							sum += aiStyleWidths[c];
						}
						aiStyleWidths[styleWidth - 1] += remaining;
						total = sum + remaining;
					}

					// The item box adds 8 pixels of margin on each side of the table.
					this.itemLayout[(col << 2) + 2] = total + 16;
					this.itemLayout[(col << 2) + 3] = rowsHeight;
				} else {
					int imageWidth = 0;
					int imageHeight = 0;

					if (this.menuType == 0) {
						imageWidth = maxItemW;
						imageHeight = maxItemH;
					} else if (this.itemImages[col] != null) {
						imageWidth = this.itemImages[col][0].getWidth() + 16;
						imageHeight = this.itemImages[col][0].getHeight();
					} else if (this.itemSprites[col] != null) {
						imageWidth = this.itemSprites[col].getWidth() + 16;
						imageHeight = this.itemSprites[col].getHeight();
					}
					this.itemContentWidths[col] = imageWidth;

					int i = 0;

					// Option items reserve one column for the widest option image or sprite frame
					// and one for the widest option name, each with 16 of margin.
					if (this.itemTypes[col] == 5) {
						int k1 = 0;
						Image[] aimage;
						if ((aimage = this.itemOptionImages[col]) != null) {
							for (int j1 = 0; j1 < aimage.length; j1++) {
								if (aimage[j1] != null) {
									k1 = Math.max(k1, aimage[j1].getWidth() + 16);
								}
							}
						}
						Sprite sprite;
						if ((sprite = this.itemOptionSprites[col]) != null) {
							for (int l1 = 0; l1 < sprite.getFrameCount(); l1++) {
								sprite.setAnimation(l1, -2, true);
								k1 = Math.max(k1, sprite.getWidth() + 16);
							}
						}
						this.itemImageWidths[col] = k1;

						int textW = 0;
						if (this.itemOptions[col] != null) {
							for (int o = 0; o < this.itemOptions[col].length; o++) {
								String s;
								if ((s = this.itemOptions[col][o]) != null) {
									textW = Math.max(textW, f.stringWidth(s));
								}
							}
							textW += 16;
						}
						this.itemRightPad[col] = textW;
						i = 0 + (k1 + textW);
					}

					int aClabelW = 0;
					int l2 = 0;
					// Type 1 places the image beside the first text lines; it spans ceil(height /
					// step) lines, so a 25 pixel image with a step of 10 covers 3 lines, and those
					// lines are narrowed by the image width.
					if (this.menuType == 1) {
						if (this.itemImages[col] != null) {
							aClabelW = this.itemImages[col][0].getWidth() + 16;
							int k2 = this.itemImages[col][0].getHeight();
							l2 = (k2 - 1) / (this.smallFontHeight - 4) + 1;
						} else if (this.itemSprites[col] != null) {
							aClabelW = this.itemSprites[col].getWidth() + 16;
							int l22 = this.itemSprites[col].getHeight();
							l2 = (l22 - 1) / (this.smallFontHeight - 4) + 1;
						}
						this.itemLineCounts[col] = l2;
					} else if (this.menuType == 0) {
						i += imageWidth;
					}

					String[] aLines = this.itemLines[col];

					String s;
					// Wrapping leaves room for the columns already counted in i, such as option
					// columns and the type 0 icon column.
					if ((s = this.itemTexts[col]) != null) {
						fontGlobal = this.menuType == 0 ? f : this.itemFont;
						aLines = wrapLines(s, this.innerWidth - 16 - i,
								aClabelW, l2);
					}

					if (aLines != null) {
						BitmapFont f1 = this.itemFont;
						if (this.menuType == 0) {
							f1 = f;
						}
						int maxWidth = 0;

						for (int j2 = 0; j2 < aLines.length; j2++) {
							int k2 = f1.stringWidth(aLines[j2]);
							if (j2 < l2) {
								k2 += aClabelW;
							}
							maxWidth = Math.max(maxWidth, k2);
						}
						// The text column is capped to what remains of the inner width, plus 16 of
						// margin.
						maxWidth = Math.min(maxWidth, this.innerWidth - i - 16);
						this.itemWidths[col] = (maxWidth + 16);
						i += this.itemWidths[col];

						int aClabelH;
						// A type 0 row is one line tall; a type 1 row is its line count times the
						// text step.
						if (this.menuType == 0) {
							aClabelH = fontHeight + 2;
						} else {
							aClabelH = this.smallFontHeight * aLines.length
									+ -4 * aLines.length;
						}

						imageHeight = Math.max(imageHeight, aClabelH);
						// After a final layout the source text is dropped and later layouts wrap
						// nothing again, reusing itemLines.
						if (!doLayout) {
							this.itemTexts[col] = null;
						}
						this.itemLines[col] = aLines;
					} else if ((this.itemImages[col] == null)
							&& (this.itemSprites[col] == null)) {
						imageHeight = 0;
					}

					if ((this.menuType == 1) && (aLines == null)) {
						i += imageWidth;
					}

					// After a final layout option items span the full inner width, so paintItem
					// can place the option value at the right edge.
					if ((!doLayout) && (this.itemTypes[col] == 5)) {
						i = this.innerWidth;
					}

					// Every non-empty type 0 row takes exactly one line height so rows line up
					// with lineCount.
					if ((this.menuType == 0) && (imageHeight > 0)) {
						imageHeight = this.lineHeight;
					}

					this.itemLayout[(col << 2) + 2] = i;
					this.itemLayout[(col << 2) + 3] = imageHeight;
				}
			}

			// Items are placed inside the inner width by the horizontal alignment bits; left
			// alignment keeps x at 0.
			for (int k = 0; k < this.itemCount; k++) {
				if ((this.align & 0x1) != 0) {
					this.itemLayout[(k << 2)] = (this.innerWidth - this.itemLayout[(k << 2) + 2] >> 1);
				} else if ((this.align & 0x4) != 0) {
					this.itemLayout[(k << 2)] = (this.innerWidth - this.itemLayout[(k << 2) + 2]);
				}
			}

			// First pass without arrows, second pass with arrows if needed
			boolean withArrows = false;
			do {
				if (withArrows) {
					this.topY = top + leftMaxWidth;
					this.innerHeight = arrowH;
					this.arrowX = this.clipWidth >> 1;
					this.arrowY = this.topY - leftMaxWidth + (leftMaxWidth >> 1);
					this.arrowY2 = this.topY + this.innerHeight
							+ (rightMaxWidth >> 1);
				} else {
					this.innerHeight = h;
				}
				// Type 1 trims one pixel each side; on a final pass it also shrinks the height to
				// whole text steps and centres the leftover, so 95 with a step of 10 moves topY
				// down by 2 and leaves 90.
				if (this.menuType == 1) {
					this.topY += 1;
					this.innerHeight -= 2;
					if (!doLayout) {
						boolean hasLines = false;
						int k = this.itemCount;
						while (--k >= 0) {
							hasLines = (hasLines) || (this.itemLines[k] != null);
						}
						if (hasLines) {
							int f = this.smallFontHeight - 4;
							this.topY += this.innerHeight % f >> 1;
							this.innerHeight = this.innerHeight / f * f;
						}
					}
					this.pageHeight = (this.innerHeight
							/ (this.smallFontHeight - 4) * (this.smallFontHeight - 4));
				}
				// Items stack one after another; in type 1 each running offset is rounded up to
				// the next text step so every item starts on a line.
				int offY = 0;
				for (int i = 0; i < this.itemCount; i++) {
					this.itemLayout[(i << 2) + 1] = offY;
					offY += this.itemLayout[(i << 2) + 3];

					if ((this.menuType == 1) && (offY != 0)) {
						offY = ((offY - 1) / (this.smallFontHeight - 4) + 1)
								* (this.smallFontHeight - 4);
					}
				}

				// Content height is where the last item ends; with no items the previous value is
				// kept.
				if (this.itemCount > 0) {
					this.contentHeight = (this.itemLayout[(this.itemCount - 1 << 2) + 1] + this.itemLayout[(this.itemCount - 1 << 2) + 3]);
				}

				if (withArrows) {
					withArrows = false;
				} else if (this.contentHeight > this.innerHeight) {
					withArrows = true;
				} else if (this.wrapAround) {
					if ((this.menuType == 0) && (arrowH / this.lineHeight >= 3)) {
						withArrows = true;
					} else if ((this.menuType == 1)
							&& (arrowH / (this.smallFontHeight - 4) >= 3)) {
						withArrows = true;
					}
				}
			} while (withArrows);
		}

		// A measuring pass stops here, leaving selection, scroll and paging untouched.
		if (doLayout) {
			return;
		}
		// The space left under the last whole type 0 line, or type 1 page, is split above and
		// below when content overflows.
		if (this.menuType == 0) {
			this.lineCount = (this.innerHeight / this.lineHeight);

			if (this.innerHeight < this.contentHeight) {
				this.topY += (this.innerHeight - this.lineCount
						* this.lineHeight >> 1);
			}
		} else if ((this.menuType == 1)
				&& (this.innerHeight < this.contentHeight)) {
			this.topY += (this.innerHeight - this.pageHeight >> 1);
		}

		// Keeps a selectable index as it is, while an unselectable one moves to the nearest
		// selectable item before it, wrapping: with types {6, 0, 6, 0} and no selection, 0 leads
		// to next 1 and then previous 3.
		if (this.selected == -1) {
			this.selected = 0;
		}
		this.selected = nextSelectable(this.selected);
		if (this.selected != -1) {
			this.selected = prevSelectable(this.selected);
		}
		this.scrollOffset = 0;
		this.visibleIndex = 0;
		if (this.selected != -1) {
			scrollToItem(this.selected);
		}
		// Builds type 1 page starts: from each start, find the first item reaching past one page;
		// a table row or image lines cut by the page end pull the break back to a row or item
		// edge, and a break that would not move forward jumps a full page. With pageHeight 50, an
		// item at 30 covering 3 image lines breaks the page at 30.
		if (this.menuType == 1) {
			// Page start offsets, not cutting through a row
			Vector visibleItems = new Vector();
			int visIndex = 0;
			int selItem = 0;
			while (visIndex < this.contentHeight) {
				visibleItems.addElement(new Integer(visIndex));
				int selOffset = visIndex + this.pageHeight;

				for (; (selItem < this.itemCount)
						&& (this.itemLayout[(selItem << 2) + 1]
								+ this.itemLayout[(selItem << 2) + 3] < selOffset); selItem++) {
				}
				if (selItem == this.itemCount) {
					break;
				}
				int selOffy = this.itemLayout[(selItem << 2) + 1];

				int selItemType;
				if ((selItemType = this.itemTypes[selItem]) == 6) {
					int selH = selOffy + this.itemLayout[(selItem << 2) + 3];

					int selLineIndex = this.columnRowHeights[selItem].length - 1;
					do {
						if ((selH -= this.columnRowHeights[selItem][selLineIndex]) <= selOffset) {
							selOffset = selH;
							break;
						}
					} while (selLineIndex-- >= 0);
				} else if ((selItemType == 1)
						&& ((selOffset - selOffy) / (this.smallFontHeight - 4) < this.itemLineCounts[selItem])) {
					selOffset = selOffy;
				}

				if (selOffset <= visIndex) {
					visIndex += this.pageHeight;
					continue;
				}
				visIndex = selOffset;
			}
			this.visibleIndices = new int[visibleItems.size()];
			for (int visIndexCounter = 0; visIndexCounter < this.visibleIndices.length; visIndexCounter++) {
				this.visibleIndices[visIndexCounter] = ((Integer) visibleItems
						.elementAt(visIndexCounter)).intValue();
			}
		}
		// Pointer input stays outside every area until the next paint records the real origin.
		this.lastX = Integer.MAX_VALUE;
		this.lastY = Integer.MAX_VALUE;
		initSprites();
	}

	/**
	 * Lays the menu out for a rectangle and remembers its top-left corner for paint() and for
	 * turning pointer positions into relative ones.
	 */
	public final void setPosition(int aX, int aY, int aWidth, int aHeight) {
		drawX = (drawY = this.lastX = this.lastY = 0);
		int lX = aX;
		int lY = aY;
		doLayout(aWidth, aHeight, false);
		drawX = lX;
		drawY = lY;
		this.lastX = lX;
		this.lastY = lY;
	}

	/**
	 * Resets per-visit state: selection side effects, page step, title and blink timers, and the
	 * arrow and tab animations. A roulette also restarts its 400 time unit countdown and its
	 * sprite frame.
	 */
	public final void release() {
		refreshSelection();
		this.scrollDir = 0;
		this.scrollTimer = 2000;
		this.scrollIndex = 0;
		this.animTick = 0;
		cursorA.setAnimation(0, -1, true);
		cursorB.setAnimation(0, -1, true);
		tabRight.setAnimation(0, -1, true);
		tabLeft.setAnimation(0, -1, true);

		if (this.menuType == 101) {
			this.credits = 400;
			menuSprite.setFrame(0);
		}
	}

	/**
	 * 
	 * Scorre il menu in base ad un periodo temporale
	 * 
	 * @param timeAmount
	 *            tempo trascorso
	 * 
	 * @return ritorna il comando associato a questo menu, o null.
	 */

	public final int[] update(int timeAmount) {
		// The scroll sprites animate the press overlay while a pointer press is pending, and
		// return to a resting frame once it ends.
		if (this.pressPending) {
			if (scrollDown != null) {
				scrollDown.update(timeAmount);
			}
			if (scrollUp != null) {
				scrollUp.update(timeAmount);
				scrollDown.setLoop(1);
			}
		} else {
			if (scrollUp != null) {
				scrollDown.setLoop(-1);
				scrollUp.update(timeAmount);
			}
			if (scrollDown != null) {
				scrollDown.setFrame(0);
			}
		}

		if (this.tooltip != null) {
			BitmapFont.advanceTick(timeAmount);
		}

		// Roulette: after the countdown from release reaches 0, a selected label wider than part 0
		// of the sprite first plays the sprite, then cycles the flash offset from -2500 to 2500.
		if (this.menuType == 101) {
			this.credits -= timeAmount;
			if (this.credits < 0) {
				this.credits = 0;
			}
			this.totalTime += timeAmount;
			this.energy = Math.min(this.energy + timeAmount, 300);
			if ((this.selected != -1) && (this.itemLines[this.selected] != null)
					&& (this.credits == 0)) {
				ArrowSprite arrowSprite;
				if ((arrowSprite = menuSprite.getPart(0)) != null) {
					int arrowWidth = arrowSprite.width;
					if (this.textFont.stringWidth(this.itemLines[this.selected][0]) > arrowWidth) {
						if (menuSprite.isFinished()) {
							if (!this.flashed) {
								this.flashed = true;
								this.flashOffset = -2500;
							} else if (this.flashOffset < 2500) {
								this.flashOffset += timeAmount;
							} else {
								this.flashOffset = -2500;
							}
						} else {
							menuSprite.update(timeAmount);
						}
					}
				} else {
					menuSprite.update(timeAmount);
				}
			}
		}
		this.animTick += timeAmount;
		this.animTick &= 0xfffffff;

		// Scrolls the window of the menu if extended beyond the visible area
		if ((this.scrollDir != 0) && (this.contentHeight > this.innerHeight)) {
			if (this.scrollDir == 2) {
				this.visibleIndex = Math.max(0, this.visibleIndex - 1);
			} else if (this.scrollDir == 1) {
				this.visibleIndex = Math.min(this.visibleIndices.length - 1,
						this.visibleIndex + 1);
			}
			this.scrollOffset = this.visibleIndices[this.visibleIndex];
		}

		// Updates title sprite and text
		if (this.hasTitle) {
			if (this.titleSprite != null) {
				this.titleSprite.update(timeAmount);
			}
			String[] lines = null;
			if (this.titleLines != null) {
				lines = this.titleLines;
			}
			// A wrapped title shows one line at a time, moving on every 2000 time units.
			if (lines != null) {
				this.tickTimer = this.scrollTimer;
				this.tickIndex = this.scrollIndex;
				tickScroll(timeAmount, lines.length);
				this.scrollIndex = this.tickIndex;
				this.scrollTimer = this.tickTimer;
			}
		}

		// Updates menu item sprites and text:
		for (int aID = 0; aID < this.itemCount; aID++) {
			if ((this.itemSprites[aID] != null)
					&& (this.itemSprites[aID] != null)) {
				this.itemSprites[aID].update(timeAmount);
			}
			if ((this.itemOptionSprites != null)
					&& (this.itemOptionSprites[aID] != null)) {
				this.itemOptionSprites[aID].update(timeAmount);
			}

			if ((this.columnSprites != null)
					&& (this.columnSprites[aID] != null)) {
				for (int j = 0; j < this.columnSprites[aID].length; j++) {
					Sprite currSprite;
					if ((currSprite = this.columnSprites[aID][j]) != null) {
						currSprite.update(timeAmount);
					}
				}
			}

			// Only the selected item cycles through its wrapped lines.
			if ((aID == this.selected) && (this.itemLines[aID] != null)) {
				this.tickTimer = this.animDelay;
				this.tickIndex = this.animFrame;
				tickScroll(timeAmount, this.itemLines[aID].length);
				this.animFrame = this.tickIndex;
				this.animDelay = this.tickTimer;
			}
		}

		// Updates arrow sprites
		if (!skipScroll) {
			cursorA.update(timeAmount);
			cursorB.update(timeAmount);
		}
		// Type 1 arrows hold animation 2 while the matching page step is pending; other types
		// return to animation 0 once a one-shot press animation ends.
		if (this.menuType == 1) {
			int arrowAImd;
			if ((arrowAImd = this.scrollDir == 2 ? 2 : 0) != cursorA.getAnimation()) {
				cursorA.setAnimation(arrowAImd, -1, true);
			}
			int arrowBImd;
			if ((arrowBImd = this.scrollDir == 1 ? 2 : 0) != cursorB.getAnimation()) {
				cursorB.setAnimation(arrowBImd, -1, true);
			}
		} else {
			if (cursorA.isFinished()) {
				cursorA.setAnimation(0, -1, true);
			}
			if (cursorB.isFinished()) {
				cursorB.setAnimation(0, -1, true);
			}
		}
		// Reset scroll
		if ((this.scrollDir != 0) && (this.contentHeight > this.innerHeight)) {
			this.scrollDir = 0;
		}

		// Sets sub menu arrows
		if ((this.menuType == 3) && (this.hasSubMenus) && (tabLeft != null)) {
			if (!skipScroll) {
				tabLeft.update(timeAmount);
				tabRight.update(timeAmount);
			}
			if (tabLeft.isFinished()) {
				tabLeft.setAnimation(0, -1, true);
			}
			if (tabRight.isFinished()) {
				tabRight.setAnimation(0, -1, true);
			}
		}
		// Updates the selected submenu
		if ((this.menuType == 3) && (this.selected != -1)) {
			MenuList menu = this.subMenus[this.selected];
			skipScroll = true;
			int[] action = menu.update(timeAmount);
			skipScroll = false;
			return action;
		}
		// A pending action is handed out exactly once.
		if (this.hasAction) {
			this.hasAction = false;
			return this.actionResult;
		}
		return null;
	}

	/**
	 * The up arrow also stays visible while its press animation 1 plays, even at the top.
	 */
	private boolean canScrollUp() {
		if (this.contentHeight > this.innerHeight) {
			return (this.scrollOffset > 0)
					|| (cursorA.getAnimation() == 1);
		}
		return false;
	}

	/**
	 * A roulette never shows the down arrow; otherwise it shows while more content lies below or
	 * its press animation plays.
	 */
	private boolean canScrollDown() {
		if ((this.contentHeight > this.innerHeight)
				&& (this.menuType != 101)) {
			return (this.scrollOffset + this.innerHeight < this.contentHeight)
					|| (cursorB.getAnimation() == 1);
		}
		return false;
	}

	/**
	 * 
	 * Paint the list at a specific point
	 * 
	 * @param g
	 *            Graphics context
	 * @param x
	 *            point x
	 * @param y
	 *            point y
	 */

	public final void paintAt(Graphics g, int x, int y) {
		// Paints title, background, items, tabs and arrows, then restores the caller's clip. The
		// compact inset of 4 matches the 8 taken off in layout.
		if (this.compact) {
			x += 4;
			y += 4;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int lx = 0;
		int ly = 0;
		int lw = 0;
		int lh = 0;

		int originalX = x;
		int originalY = y;
		if (this.hasTitle) {
			if (this.leftAligned) {
				lx = this.bannerX;
				ly = this.bannerY;
				lw = this.contentWidth;
			} else {
				lx = x;
				ly = y;
				lw = this.clipWidth;
			}
			lh = this.titleHeight;
		}
		// Templates with showCursor fill a fixed colour behind the menu; game state 38 keeps the
		// fill inside the frame borders, and game state 7 also draws the dialog frame.
		if (this.showCursor && GameScreen2.gameState != 44) {
			int w = GameScreen.getScreenWidth();
			int h = GameScreen.getScreenHeight();
			g.setColor(2114124);
			if (GameScreen2.gameState == 38) {
				g.fillRect(originalX + background.getModuleWidth(3),
						originalY + 12, w - 2 * background.getModuleWidth(3),
						h - 2 * background.getModuleHeight(1));
			} else {
				g.fillRect(originalX, originalY, w, h);
			}
			if (GameScreen2.gameState == 7) {
				drawDialogFrame(g, 0, 0, GameScreen.getScreenWidth(),
						GameScreen.getScreenHeight());
			}
		}
		int bodyY = y;

		// The title uses the full banner area for left-aligned templates, otherwise the menu's own
		// area.
		if (this.hasTitle) {
			int currentX1 = lx + this.titleX;
			g.setClip(currentX1, ly, lw, this.titleHeight);

			paintItemImage(g, -2, currentX1, ly, this.titleIconWidth, lh);
			if (this.tooltip != null) {
				g.setClip(0, 0, GameScreen.getScreenWidth(),
						GameScreen.getScreenHeight());
				this.tooltip.paint(g);
			} else {
				paintItemText(g, -2, currentX1 + this.titleIconWidth, ly + 5,
						this.titleTextWidth, lh);
			}

			bodyY += this.titleHeight;
		}
		g.setClip(x, bodyY, this.clipWidth, this.clipHeight - this.titleHeight);

		// Content shorter than the view is moved down by the vertical alignment bits.
		if ((this.contentHeight < this.innerHeight) && (this.menuType != 3)) {
			if ((this.align & 0x2) != 0) {
				y += (this.innerHeight - this.contentHeight >> 1);
			} else if ((this.align & 0x8) != 0) {
				y += this.innerHeight - this.contentHeight;
			}
		}

		y += 10;
		x++;

		// Roulette: draws the selected label, then walks the items from the one before the
		// selection along an arc from the start angle up to 330 degrees in 60 degree steps. With
		// full energy the angle starts at 210, so the previous, selected and next items land at
		// 210, 270 and 330.
		if ((this.menuType == 101) && (this.selected != -1)) {
			int theoW = GameScreen.getScreenWidth();
			int theoH = GameScreen.getScreenHeight();
			this.labelY = -84;
			this.labelY = -GameScreen.getScreenHeight() / 4;
			int h = theoW >> 1;

			if (this.itemLines[this.selected] != null) {
				ArrowSprite arrowSprite = menuSprite.getPart(0);
				if (arrowSprite != null) {
					int l = theoW - theoW / 4;
					int ww = theoW >> 1;
					int tw = this.textFont
							.stringWidth(this.itemLines[this.selected][0]);
					if (this.flashed) {
						this.labelY = theoH * 3 / 4 - 30;
						g.setClip(h + ww, 0, l, theoH);
						fontMenu.drawString(g, this.itemLines[this.selected][0],
								theoW >> 1, this.labelY, 20);
						g.setClip(0, 0, theoW, theoH);
					} else if (tw <= l) {
						this.labelY = theoH * 3 / 4 - 30;
						fontMenu.drawString(g, this.itemLines[this.selected][0],
								theoW >> 1, this.labelY, 17);
					}
				}
				gameScreen.drawSides(g, theoW >> 1,
						this.labelY + fontMenu.getHeight() / 2);
			}
			// val runs from -60 at zero energy to 0 at full energy, moving the start angle to 150
			// or, when reversed, to 270.
			int val = 60 * this.energy / 300 - 60;
			int angle;
			if (this.reverse) {
				angle = 210 - val;
			} else {
				angle = val + 210;
			}

			cycleIndex = this.selected;

			lastLabelHeight = this.itemSprites[this.selected].getHeight();

			// Start from the previous visible item
			int cond = 0;
			// Steps back, wrapping, to the previous item that has a sprite.
			while (cond < 1) {
				if (--cycleIndex < 0) {
					cycleIndex = this.itemSprites.length - 1;
				}
				if (cycleIndex >= 0) {
					if (this.itemSprites[cycleIndex] != null) {
						cond++;
					}
					continue;
				}
				cond++;
			}
			while (angle <= 330) {
				if (this.itemSprites != null) {
					if ((cycleIndex >= 0)
							&& (cycleIndex < this.itemSprites.length)
							&& (this.itemSprites[cycleIndex] != null)) {
						int theoFrame;
						if (this.itemStates[cycleIndex] == 0) {
							theoFrame = this.selected == cycleIndex ? 1 : 0;
						} else {
							theoFrame = 2;
						}
						if (theoFrame != this.itemSprites[cycleIndex].getAnimation()) {
							this.itemSprites[cycleIndex].setAnimation(theoFrame, -1, true);
						}
						// Items spread 72 pixels horizontally and 5 vertically around the screen
						// centre; the shift by 12 removes the fixed-point scale of the trig
						// results.
						int theoDx = ImageLoader.cosFixed(angle) * 72 >> 12;
						int theoDy = ImageLoader.sinFixed(angle) * 5 >> 12;
						if (!isFrameHidden(cycleIndex)) {
							// The selected and next items always draw; the previous one only when
							// the spin has settled in the forward direction; a reversed spin draws
							// every item it reaches.
							if ((this.selected == cycleIndex)
									|| ((cycleIndex == prevSelectable(this.selected))
											&& (val == 0) && (!this.reverse))
									|| (cycleIndex == nextSelectable(this.selected))
									|| (this.reverse)) {
								this.itemSprites[cycleIndex].paint(g, (theoW >> 1)
										- theoDx,
										(GameScreen.getScreenHeight() >> 1) - theoDy);
							}
							lastOffsetY = (GameScreen.getScreenHeight() >> 1)
									- theoDy;
						}
						angle += 60;
					}
					cycleIndex = (cycleIndex + 1) % this.itemSprites.length;
				}
			}
		}

		// Type 0 draws only rows that fit wholly inside the view.
		if (this.menuType == 0) {
			for (int i = 0; i < this.itemCount; i++) {
				int aX = x + this.leftPad + this.itemLayout[(i << 2)];
				int aY = this.itemLayout[(i << 2) + 1] - this.scrollOffset;
				int aWidth = this.itemLayout[(i << 2) + 2];
				int aHeight = this.itemLayout[(i << 2) + 3];

				if ((aY >= 0) && (aY + aHeight <= this.innerHeight)) {
					aY += y + this.topY;
					g.setClip(x + this.leftPad, y + this.topY,
							this.innerWidth, this.innerHeight);
					paintItem(g, i, aX, aY, aWidth, aHeight);
				}
			}
		} else if (this.menuType == 1) {
			// Type 1 draws rows that overlap the view at all, leaving the cut to the clip.
			for (int i = 0; i < this.itemCount; i++) {
				int aX = this.leftPad + this.itemLayout[(i << 2)];
				int aY = this.topY + this.itemLayout[(i << 2) + 1]
						- this.scrollOffset;
				int aWidth = this.itemLayout[(i << 2) + 2];
				int aHeight = this.itemLayout[(i << 2) + 3];

				if ((aY + aHeight >= this.topY)
						&& (aY < this.topY + this.innerHeight)) {
					g.setClip(x + this.leftPad, y + this.topY,
							this.innerWidth, this.innerHeight);
					paintItem(g, i, x + aX, y + aY, aWidth, aHeight);
				}
			}
		} else if (this.menuType == 3) {
			if (this.selected != -1) {
				MenuList submenu = this.subMenus[this.selected];
				g.setClip(x + this.leftPad, y + this.topY, this.innerWidth,
						this.innerHeight);
				submenu.paintAt(g, x + this.leftPad, y + this.topY);
			}
			if (this.hasSubMenus) {
				g.setClip(x + this.leftPad - tabLeftWidth, y + this.topY,
						this.innerWidth + tabLeftWidth + tabRightWidth,
						this.innerHeight);
				int statusLeftX = x + this.leftPad - tabLeftWidth
						+ (tabLeftWidth >> 1);
				int statusRightX = x + this.leftPad + this.innerWidth
						+ tabRightWidth - tabLeftWidth + (tabLeftWidth >> 1);
				int statusY = y + this.topY + (this.innerHeight >> 1);

				int leftImgX = statusLeftX - (tabLeft.getWidth() >> 1);
				int leftImgY = statusY - (tabLeft.getHeight() >> 1);
				tabLeft.paint(g, leftImgX + tabLeft.getOffsetX() + 10, leftImgY
						+ tabLeft.getOffsetY());
				int rightImgX = statusRightX - (tabRight.getWidth() >> 1);
				int rightImgY = statusY - (tabRight.getHeight() >> 1);
				tabRight.paint(g, rightImgX + tabRight.getOffsetX() - 15,
						rightImgY + tabRight.getOffsetY());
			}
		}
		// Arrows are drawn with the caller's clip restored so they can sit outside the body area.
		if (canScrollUp()) {
			int aX = x + this.arrowX;
			int aY = y + this.arrowY;
			g.setClip(clipX, clipY, clipW, clipH);
			if ((GameScreen2.gameState == 42)
					&& (GameScreen2.config.layoutMode == 1)) {
				cursorA.paint(g, aX, aY - 6);
			} else {
				cursorA.paint(g, aX, aY);
			}
		}

		if (canScrollDown()) {
			int aX = x + this.arrowX;
			int aY = y + this.arrowY2;
			g.setClip(clipX, clipY, clipW, clipH);
			if ((GameScreen2.gameState == 42)
					&& (GameScreen2.config.layoutMode == 1)) {
				cursorB.paint(g, aX, aY + 10);
			} else {
				cursorB.paint(g, aX, aY);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// Records the origin that pointerEvent subtracts from pointer positions.
		this.lastX = x;
		this.lastY = y;
	}

	public final void paint(Graphics g) {
		paintAt(g, this.drawX, this.drawY);
	}

	/**
	 * Loads the shared sprites once; later calls do nothing.
	 */
	private static void initSprites() {
		if (sprites == null) {
			sprites = new Sprite[spriteIds.length];
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = new Sprite(spriteIds[i]);
			}
		}
	}

	/**
	 * Draw a dialog frame
	 * 
	 * @param g
	 *            Graphics context
	 * @param w
	 *            larghezza box
	 * @param h
	 *            altezza box
	 * @return <code>false</code> if the box is too small for the frame,
	 *         <code>true</code> otherwise
	 */

	public static boolean drawDialogFrame(Graphics g, int x, int y, int w, int h) {
		// Draws a frame from nine background frames: 0 to 2 for the top row, 3 to 5 tiled for the
		// middle and 6 to 8 for the bottom, each row a left cap, a tiled middle and a right cap.
		// Middle rows start 18 pixels above the top row's bottom edge. Without a background
		// nothing is drawn and it returns true.
		GameMidlet.skipTick = true;
		if (background != null) {
			background.setFrame(6);
			int ch = background.getFrameHeight();
			background.setFrame(0);
			int cbh = background.getFrameHeight();
			if ((w >= background.getFrameWidth() << 1) && (h >= cbh << 1)) {
				drawSegmentRow(g, 0, 0, 0, w);
				int ch2 = h - cbh - ch;
				int rowY = cbh;

				background.setFrame(3);
				int lh = background.getFrameHeight();
				for (int i = 0; i < ch2 + 18; i += lh) {
					drawSegmentRow(g, 3, 0, rowY + i - 18, w);
				}
				drawSegmentRow(g, 6, 0, ch2 + cbh, w);
				g.setClip(0, 0, GameScreen.getScreenWidth(),
						GameScreen.getScreenHeight());
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Left cap at x 0, middle frame tiled from the cap's width until the inner width is covered,
	 * right cap last; the frame number picks the row.
	 */
	private static void drawSegmentRow(Graphics g, int nr, int currentX,
			int currentY, int currentWidth) {
		background.setFrame(nr);
		int lx = background.getFrameWidth();
		int lw = currentWidth - (background.getFrameWidth() << 1);
		background.paint(g, 0, currentY);
		int sCurrentX = lx + 0;
		background.setFrame(nr + 1);
		int mx = background.getFrameWidth();
		for (int i = 0; i < lw; i += mx) {
			background.paint(g, sCurrentX + i, currentY);
		}
		background.setFrame(nr + 2);
		background.paint(g, sCurrentX + currentWidth
				- background.getModuleWidth(0), currentY);
	}

	/**
	 * Evento tasto premuto
	 * 
	 * @param key
	 *            Tasto
	 * @param event
	 *            tipo di evento
	 */

	public final void keyPressed(int key, int event) {
		// Event 0 handles navigation and selection, and event 3 matches the key against the
		// configured key actions. A tabbed menu switches tabs on codes 52 and 54 and passes every
		// key to its selected child.
		this.lastKey = key;
		if (this.menuType == 3) {
			if (this.hasSubMenus && event == 0) {
				int h = GameScreen.translateKey(key);
				if (h == 52) {
					int previous;
					if ((previous = prevSelectable(this.selected)) != -1) {
						scrollToItem(previous);
						refreshSelection();
					}
					tabLeft.setAnimation(1, 1, true);
				} else if (h == 54) {
					int next;
					if ((next = nextSelectable(this.selected)) != -1) {
						scrollToItem(next);
						refreshSelection();
					}
					tabRight.setAnimation(1, 1, true);
				}
			}
			if (this.selected != -1) {
				MenuList menu = this.subMenus[this.selected];
				menu.keyPressed(key, event);
				return;
			}
		}
		int action = -1;
		// Only one action can be pending; keys are ignored until update hands it out.
		if (!this.hasAction) {
			switch (event) {
			case 0: {
				int translated = GameScreen.translateKey(key);

				// On a type 0 option item, codes 52 and 54 step the option with wrap-around: with
				// 3 options, 0 minus 1 becomes (-1 + 3) % 3 = 2. A change fires the item action.
				if ((this.menuType == 0) && (this.selected != -1)
						&& (this.itemTypes[this.selected] == 5)
						&& (this.itemStates[this.selected] != 1)) {
					int prev = this.itemSelectedIdx[this.selected];
					if (translated == 52) {
						this.itemSelectedIdx[this.selected] -= 1;
					} else if (translated == 54) {
						this.itemSelectedIdx[this.selected] += 1;
					}
					this.itemSelectedIdx[this.selected] = ((this.itemSelectedIdx[this.selected] + this.itemOptionCounts[this.selected]) % this.itemOptionCounts[this.selected]);
					if (this.itemSelectedIdx[this.selected] != prev) {
						action = 1;
					}
				}
				// Any key other than 53 navigates: 50 and 56 move up and down, while a roulette
				// uses 52 and 54 and restarts its spin. Type 1 only queues a page step; types 0
				// and 101 move the selection and play the arrow press animation if scrolling is
				// possible.
				if ((translated != 53) && (this.lastKey != 53)
						&& (translated != 53)) {
					if (((translated == 50) && (this.menuType != 101))
							|| ((this.menuType == 101) && ((this.lastKey == 52) || (translated == 52)))) {
						if (this.menuType == 101) {
							this.reverse = false;
							this.energy = 0;
							menuSprite.setFrame(0);
							this.flashed = false;
						}
						if ((this.menuType != 0) && (this.menuType != 101)) {
							if (this.menuType == 1) {
								this.scrollDir = 2;
							}
							break;
						}
						int prev;
						if ((prev = prevSelectable(this.selected)) != -1) {
							scrollToItem(prev);
							if (canScrollUp()) {
								cursorA.setAnimation(1, 2, true);
							}
							refreshSelection();
						}
						break;
					}
					if (((translated == 56) && (this.menuType != 101))
							|| ((this.menuType == 101) && ((this.lastKey == 54) || (translated == 54)))) {
						if (this.menuType == 101) {
							this.reverse = true;
							this.energy = 0;
							menuSprite.setFrame(0);
							this.flashed = false;
						}
						if ((this.menuType != 0) && (this.menuType != 101)) {
							if (this.menuType == 1) {
								this.scrollDir = 1;
							}
							break;
						}
						int next;
						if ((next = nextSelectable(this.selected)) != -1) {
							scrollToItem(next);
							if (canScrollDown()) {
								cursorB.setAnimation(1, 2, true);
							}
							refreshSelection();
						}
					}
					break;
				}
				// Select
				if ((this.menuType != 0) && (this.menuType != 101)) {
					if (this.keyActions[0] != -1) {
						action = 0;
						key = this.keyActions[0];
					}
					break;
				}
				if ((this.selected != -1)
						&& (this.itemStates[this.selected] != 1)) {
					if (this.itemTypes[this.selected] == 0) {
						action = 1;
						break;
					}
					if (this.itemTypes[this.selected] == 5) {
						this.itemSelectedIdx[this.selected] = ((this.itemSelectedIdx[this.selected] + 1) % this.itemOptionCounts[this.selected]);
						action = 1;
					}
				}
				break;
			}
			case 3:
				// Event 3 reports action kind 0 for any key on other types; on types 0 and 101 it
				// reports the unselect key, or fires the selected item for the select key,
				// stepping an option item first.
				if ((this.menuType != 0) && (this.menuType != 101)) {
					action = 0;
					break;
				}
				if (key == this.keyActions[1]) {
					action = 0;
				}
				if ((this.selected != -1)
						&& (this.itemStates[this.selected] != 1)
						&& (key == this.keyActions[0])) {
					if (this.itemTypes[this.selected] == 5) {
						this.itemSelectedIdx[this.selected] = ((this.itemSelectedIdx[this.selected] + 1) % this.itemOptionCounts[this.selected]);
					}
					action = 1;
				}
				break;
			default:
				break;
			}
		}

		// Kind 1 carries the selected item's action code; kind 0 carries the key.
		if (action != -1) {
			this.hasAction = true;
			this.actionResult[0] = action;
			if (action == 1) {
				this.actionResult[1] = this.itemActions[this.selected];
				return;
			}
			this.actionResult[1] = key;
		}
	}

	/**
	 * Type 0 is a press, 1 a release and 2 a drag, all converted to positions relative to the last
	 * painted origin. Drags scroll overflowing content, presses hit tabs, arrows or items, and
	 * releases fire a pending item press.
	 */
	public final void pointerEvent(int x, int y, int type) {
		boolean scrolling = false;
		// A drag only scrolls inside the vertical band around the centred view, keeping 10 pixels
		// clear at the bottom.
		if ((this.contentHeight > this.innerHeight) && (type == 2)) {
			int yL = GameScreen.getScreenHeight() - this.innerHeight >> 1;
			if ((y > yL) && (y < GameScreen.getScreenHeight() - yL - 10)) {
				scrolling = true;
			}
		}
		int currentX = x - this.lastX;
		int currentY = y - this.lastY;

		if (this.menuType != 101) {
			if ((scrolling) && (this.contentHeight > this.innerHeight)
					&& (type == 2)) {
				// The offset moves by the change since the previous event and is clamped to the
				// scrollable range.
				this.scrollOffset += this.lastDragY - currentY;
				this.scrollOffset = Math.max(this.scrollOffset, 0);
				this.scrollOffset = Math.min(this.scrollOffset,
						this.contentHeight - this.innerHeight);
			}
			this.lastDragY = currentY;
		}
		// Tabbed menus: a press on a tab arrow changes tab, and a release more than 100 pixels
		// right of the press goes to the previous tab and more than 100 left to the next. The
		// event then goes to the selected child with absolute coordinates.
		if (this.menuType == 3) {
			if (this.hasSubMenus) {
				if (type == 0) {
					int selectedDr = this.selected;
					this.dragStartX = currentX;
					if (selectedDr != -1) {
						int tabLeftX = this.leftPad - tabLeftWidth
								+ (tabLeftWidth >> 1) + 10;
						int tabRightX = this.leftPad + this.innerWidth
								+ tabRightWidth - (tabLeftWidth >> 1) - 15;
						int tabY = this.topY + (this.innerHeight >> 1);
						int tabLeftImgX = tabLeftX - (tabLeft.getWidth() >> 1);
						int tabLeftImgY = tabY - (tabLeft.getHeight() >> 1);
						int tabLeftImgW = tabLeft.getWidth();
						int tabLeftImgH = tabLeft.getHeight();
						int tabRightImgX = tabRightX - (tabRight.getWidth() >> 1);
						int tabRightImgW = tabRight.getWidth();
						int aheight = tabRight.getHeight();

						if ((currentX >= tabLeftImgX)
								&& (currentX < tabLeftImgX + tabLeftImgW)
								&& (currentY >= tabLeftImgY)
								&& (currentY < tabLeftImgY + tabLeftImgH)) {
							int prev;
							if ((prev = prevSelectable(this.selected)) != -1) {
								scrollToItem(prev);
								refreshSelection();
							}
							tabLeft.setAnimation(1, 1, true);
						} else if ((currentX >= tabRightImgX)
								&& (currentX < tabRightImgX + tabRightImgW)
								&& (currentY >= tabLeftImgY)
								&& (currentY < tabLeftImgY + aheight)) {
							int next;
							if ((next = nextSelectable(this.selected)) != -1) {
								scrollToItem(next);
								refreshSelection();
							}
							tabRight.setAnimation(1, 1, true);
						}
					}
				} else if (type == 1) {
					if (currentX - this.dragStartX > 100) {
						int prev;
						if ((prev = prevSelectable(this.selected)) != -1) {
							scrollToItem(prev);
							refreshSelection();
						}
					} else {
						int next;
						if ((currentX - this.dragStartX < -100)
								&& ((next = nextSelectable(this.selected)) != -1)) {
							scrollToItem(next);
							refreshSelection();
						}
					}
				}
			}
			if (this.selected != -1) {
				MenuList menu = this.subMenus[this.selected];
				menu.pointerEvent(currentX + this.lastX, currentY
						+ this.lastY, type);
				return;
			}
		}
		if (type == 0) {
			// The arrow hit areas are enlarged well beyond the sprites, about twice their size
			// plus 15 pixels each way, so they are easy to hit.
			if ((this.menuType != 101) && (this.contentHeight > this.innerHeight)) {
				if ((currentX >= this.arrowX - (cursorA.getWidth() << 1) - 15)
						&& (currentX <= this.arrowX + (cursorA.getWidth() << 1) + 15)
						&& (currentY >= this.arrowY - (cursorA.getHeight() << 1) - 15)
						&& (currentY <= this.arrowY + cursorA.getHeight() + 15)) {
					if (this.menuType == 0) {
						int prev;
						if ((prev = prevSelectable(this.selected)) != -1) {
							if (canScrollUp()) {
								scrollToItem(prev);
								cursorA.setAnimation(1, 1, true);
							}
							refreshSelection();
							return;
						}
					} else {
						this.scrollDir = 2;
					}
					return;
				}
				if ((currentX >= this.arrowX - (cursorB.getWidth() << 1) - 15)
						&& (currentX < this.arrowX + (cursorB.getWidth() << 1) + 15)
						&& (currentY >= this.arrowY2 - cursorB.getHeight() - 15)
						&& (currentY < this.arrowY2 + (cursorB.getHeight() << 1) + 15)) {
					if (this.menuType == 0) {
						int next;
						if ((next = nextSelectable(this.selected)) != -1) {
							if (canScrollDown()) {
								scrollToItem(next);
								cursorB.setAnimation(1, 1, true);
							}
							refreshSelection();
							return;
						}
					} else {
						this.scrollDir = 1;
					}
					return;
				}
			}
			// A type 0 press selects the item under the pointer; a plain item arms pressPending,
			// and an option item steps its option at once and also arms it.
			if (this.menuType == 0) {
				int areaH = this.lineCount * this.lineHeight;
				if ((currentX >= this.leftPad)
						&& (currentX < this.leftPad + this.innerWidth)
						&& (currentY >= this.topY)
						&& (currentY < this.topY + areaH)) {
					for (int itemIndex = 0; itemIndex < this.itemCount; itemIndex++) {
						int aY = this.topY
								+ this.itemLayout[(itemIndex << 2) + 1]
								- this.scrollOffset;
						int aHeight = this.itemLayout[(itemIndex << 2) + 3];

						if ((currentY >= aY) && (currentY < aY + aHeight)) {
							scrollToItem(itemIndex);
							refreshSelection();

							if (this.itemStates[this.selected] != 1) {
								if (this.itemTypes[itemIndex] == 0) {
									this.pressPending = true;
									scrollUp.setFrame(0);
									return;
								}
								if (this.itemTypes[itemIndex] == 5) {
									this.itemSelectedIdx[itemIndex] = ((this.itemSelectedIdx[itemIndex] + 1) % this.itemOptionCounts[itemIndex]);
									this.pressPending = true;
								}
							}
							return;
						}
					}
				}
			}
		} else if (type == 1) {
			// A release on an item fires its action only if a press was armed; any release cancels
			// a pending page step.
			this.scrollDir = 0;

			if (this.menuType == 0) {
				int areaH = this.lineCount * this.lineHeight;
				if ((currentX >= this.leftPad)
						&& (currentX < this.leftPad + this.innerWidth)
						&& (currentY >= this.topY)
						&& (currentY < this.topY + areaH)) {
					for (int itemIndex = 0; itemIndex < this.itemCount; itemIndex++) {
						int aY = this.topY
								+ this.itemLayout[(itemIndex << 2) + 1]
								- this.scrollOffset;
						int aHeight = this.itemLayout[(itemIndex << 2) + 3];

						if ((currentY >= aY) && (currentY < aY + aHeight)) {
							scrollToItem(itemIndex);
							refreshSelection();

							if ((this.itemStates[this.selected] != 1)
									&& (this.pressPending)) {
								this.hasAction = true;
								this.actionResult[0] = 1;
								this.actionResult[1] = this.itemActions[itemIndex];
								this.pressPending = false;
							}
							return;
						}
					}
				}
			}
		}
	}

	public final void scrollToItem(int itemIndex) {
		this.selected = nextSelectable(itemIndex - 1);
		if (this.selected == -1) {
			return;
		}
		this.animFrame = 0;
		this.animDelay = 2000;
		if ((this.contentHeight > this.innerHeight)
				&& (this.menuType != 101)) {
			int firstItem = this.scrollOffset / this.lineHeight;
			int lastContentItem = this.contentHeight / this.lineHeight;
			int selectedItem = this.itemLayout[(itemIndex << 2) + 1]
					/ this.lineHeight;
			this.scrollOffset = (Math.min(Math.max(Math.min(
					Math.max(firstItem, selectedItem - (this.lineCount >> 1)),
					selectedItem - (this.lineCount - 1 >> 1)), 0),
					lastContentItem - this.lineCount) * this.lineHeight);
			return;
		}
		this.scrollOffset = 0;
	}

	public final int selectedIndex() {
		return this.selected;
	}

	/**
	 * The value must be below the item's option count, since painting indexes the option arrays
	 * with it.
	 */
	public final void setOptionValue(int itemIndex, int value) {
		this.itemSelectedIdx[itemIndex] = value;
	}

	public final int getOptionValue(int itemIndex) {
		return this.itemSelectedIdx[itemIndex];
	}

	/**
	 * 
	 * Disegna un box colorato linearmente
	 * 
	 * @param g
	 *            Contesto di rendering grafico
	 * @param x
	 *            limite x sinistro
	 * @param y
	 *            limite y superiore
	 * @param w
	 *            larghezza box
	 * @param h
	 *            altezza box
	 * @param startColor
	 *            colore iniziale
	 * @param endColor
	 *            colore finale
	 * @param step
	 *            passo di rendering
	 */

	public static void paintGradient(Graphics g, int x, int y, int w, int h,
			int startColor, int endColor, int step) {
		// Fills bands of step rows, each coloured by linear interpolation at its top row over h -
		// 1; the last band is cut to fit. With h 11 and step 5, bands start at rows 0, 5 and 10 at
		// fractions 0, 0.5 and 1. Equal colours give one solid fill.
		if (startColor != endColor) {
			int startRed = startColor >> 16 & 0xFF;

			int startGreen = startColor >> 8 & 0xFF;
			int startBlue = startColor & 0xFF;
			int redDelta = (endColor >> 16 & 0xFF) - startRed;

			int greenDelta = (endColor >> 8 & 0xFF) - startGreen;
			int blueDelta = (endColor & 0xFF) - startBlue;
			for (int regionY = 0; regionY < h; regionY += step) {
				if (regionY + step > h) {
					step = h - regionY;
				}
				g.setColor(startRed + regionY * redDelta / (h - 1),
						startGreen + regionY * greenDelta / (h - 1),
						startBlue + regionY * blueDelta / (h - 1));
				g.fillRect(x, y + regionY, w, step);
			}
		} else {
			g.setColor(startColor);
			g.fillRect(x, y, w, h);
		}
	}

	/**
	 * Wraps with no reserved image column, using the given font.
	 */
	public static String[] wrapText(String aText, BitmapFont aBF, int aWidth) {
		fontGlobal = aBF;
		return wrapLines(aText, aWidth, 0, 0);
	}

	/**
	 * A per-item font set with setItemFont wins over the shared item font.
	 */
	private BitmapFont fontFor(int itemIndex) {
		if ((this.itemFonts != null) && (this.itemFonts[itemIndex] != null)) {
			return this.itemFonts[itemIndex];
		}
		return this.itemFont;
	}

	/**
	 * Per-item fonts also raise the type 0 line height during layout.
	 */
	public final void setItemFont(int i, BitmapFont f) {
		if (this.itemFonts == null) {
			this.itemFonts = new BitmapFont[this.itemCount];
		}
		this.itemFonts[i] = f;
	}

	// Advances the line cycling every 2000 time units
	private void tickScroll(int time, int textLength) {
		// Advances the line index once the timer drops below zero, wrapping to 0, and adds 2000
		// back; with 2000 on the timer and 2100 elapsed it moves one line and leaves 1900.
		this.tickTimer -= time;
		if (this.tickTimer < 0) {
			this.tickIndex += 1;
			if (this.tickIndex >= textLength) {
				this.tickIndex = 0;
			}
			this.tickTimer += 2000;
		}
	}

	/**
	 * Type 1 clips each item at the start of the next page. A selected type 0 item gets the
	 * selection bar first, drawn even while the item blinks off. Column rows draw cell by cell;
	 * other items draw image, text and, for options, the current value.
	 */
	private void paintItem(Graphics g, int itemIndex, int currentX,
			int currentY, int itemW, int itemH) {
		if (this.menuType == 1) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int y = currentY + this.scrollOffset;
			int pageEnd = this.contentHeight;
			if (this.visibleIndex < this.visibleIndices.length - 1) {
				pageEnd = this.visibleIndices[this.visibleIndex + 1];
			}
			g.setClip(clipX, clipY, clipW, Math.min(clipH, pageEnd
					- (y - currentY)));
		}
		int textWidth = this.itemWidths[itemIndex];
		int imageWidth = this.itemContentWidths[itemIndex];
		if ((this.menuType == 1) && (textWidth > 0)) {
			imageWidth = 0;
		} else if ((this.menuType == 0) && (itemIndex == this.selected)
				&& (this.ready)) {
			// The bar is a left cap, a middle piece tiled inside an 8 pixel inset and a right cap,
			// raised by 3 pixels in game state 8 and by 1 otherwise.
			g.setClip(0, 0, GameScreen.getScreenWidth(),
					GameScreen.getScreenHeight());
			int leftX = background.getModuleWidth(3) - 3;
			if (GameScreen2.gameState == 7) {
				selectLeft.drawAt(leftX, currentY - 1);
				int selectRightStartX = GameScreen.getScreenWidth() - 2
						* selectLeft.getModuleWidth(0);
				selectRight.drawAt(GameScreen.getScreenWidth() - leftX,
						currentY - 1);
				for (int selectMidStartX = leftX; selectMidStartX <= selectRightStartX; selectMidStartX += selectMid
						.getModuleWidth(0)) {
					g.setClip(leftX + 8, 0, GameScreen.getScreenWidth() - 2
							* (leftX + 8) - 1, GameScreen.getScreenHeight());
					selectMid.drawAt(selectMidStartX, currentY - 1);
					g.setClip(0, 0, GameScreen.getScreenWidth(),
							GameScreen.getScreenHeight());
				}
			} else if (GameScreen2.gameState == 8) {
				selectLeft.drawAt(leftX, currentY - 3);
				int selectRightStartX = GameScreen.getScreenWidth() - 2
						* selectLeft.getModuleWidth(0);
				selectRight.drawAt(GameScreen.getScreenWidth() - leftX,
						currentY - 3);
				for (int selectMidStartX = leftX; selectMidStartX <= selectRightStartX; selectMidStartX += selectMid
						.getModuleWidth(0)) {
					g.setClip(leftX + 8, 0, GameScreen.getScreenWidth() - 2
							* (leftX + 8) - 1, GameScreen.getScreenHeight());
					selectMid.drawAt(selectMidStartX, currentY - 3);
					g.setClip(0, 0, GameScreen.getScreenWidth(),
							GameScreen.getScreenHeight());
				}
			} else {
				selectLeft.drawAt(leftX, currentY - 1);
				int selectRightStartX = GameScreen.getScreenWidth() - 2
						* selectLeft.getModuleWidth(0);
				selectRight.drawAt(GameScreen.getScreenWidth() - leftX,
						currentY - 1);
				for (int selectMidStartX = leftX; selectMidStartX <= selectRightStartX; selectMidStartX += selectMid
						.getModuleWidth(0)) {
					g.setClip(leftX + 8, 0, GameScreen.getScreenWidth() - 2
							* (leftX + 8) - 1, GameScreen.getScreenHeight());
					selectMid.drawAt(selectMidStartX, currentY - 1);
					g.setClip(0, 0, GameScreen.getScreenWidth(),
							GameScreen.getScreenHeight());
				}
			}

			if (this.pressPending) {
				scrollUp.drawAt(leftX + scrollDown.getWidth() / 3,
						currentY - 1);
				scrollDown.drawAt(leftX + scrollDown.getWidth() / 3,
						currentY - 1);
			} else {
				scrollUp.drawAt(leftX, currentY - 4);
			}
		}
		if (isFrameHidden(itemIndex)) {
			return;
		}
		// Cells are laid out row by row in the computed column widths; each cell is aligned inside
		// its column and row by the column's alignment bits.
		if (this.itemTypes[itemIndex] == 6) {
			int[] calcCols = this.columnLayoutWidths[itemIndex];
			int[] calcRows = this.columnRowHeights[itemIndex];
			int[] aligns = this.columnAligns[itemIndex];

			int colCount = calcCols.length;
			int rowCount = calcRows.length;
			int cy = currentY;
			int cellIdx = 0;
			for (int r = 0; r < rowCount; r++) {
				int rowHeight = calcRows[r] + 4;
				int cx = currentX + 8;
				int c = 0;
				while (c < colCount) {
					int cw = calcCols[c] - 6;
					int al = aligns[c];
					int tx = cx + 3;
					int ty = cy;
					if ((this.columnSprites[itemIndex] != null)
							&& (this.columnSprites[itemIndex][cellIdx] != null)) {
						Sprite sprite = this.columnSprites[itemIndex][cellIdx];
						if ((al & 0x1) != 0) {
							tx += cw - sprite.getWidth() >> 1;
						} else if ((al & 0x4) != 0) {
							tx += cw - sprite.getWidth();
						}
						if ((al & 0x2) != 0) {
							ty += rowHeight - sprite.getHeight() >> 1;
						} else if ((al & 0x8) != 0) {
							ty += rowHeight - sprite.getHeight();
						}
						sprite.paint(g, tx + sprite.getOffsetX(),
								ty + sprite.getOffsetY());
					} else if ((this.columnImages[itemIndex] != null)
							&& (this.columnImages[itemIndex][cellIdx] != null)) {
						Image image = this.columnImages[itemIndex][cellIdx];
						if ((al & 0x1) != 0) {
							tx += cw - image.getWidth() >> 1;
						} else if ((al & 0x4) != 0) {
							tx += cw - image.getWidth();
						}
						if ((al & 0x2) != 0) {
							ty += rowHeight - image.getHeight() >> 1;
						} else if ((al & 0x8) != 0) {
							ty += rowHeight - image.getHeight();
						}
						g.drawImage(image, tx, ty, 20);
					} else if ((this.columnWrapped[itemIndex] != null)
							&& (this.columnWrapped[itemIndex][cellIdx] != null)) {
						String[] lines;
						int blockH = (lines = this.columnWrapped[itemIndex][cellIdx]).length
								* this.largeFontHeight;
						if ((al & 0x2) != 0) {
							ty += rowHeight - blockH >> 1;
						} else if ((al & 0x8) != 0) {
							ty += rowHeight - blockH;
						}
						for (int l = 0; l < lines.length; l++) {
							String line = lines[l];
							int lx = tx;
							if ((al & 0x5) != 0) {
								int lw = this.textFont.stringWidth(line);
								if ((al & 0x1) != 0) {
									lx += cw - lw >> 1;
								} else if ((al & 0x4) != 0) {
									lx += cw - lw;
								}
							}
							this.textFont.drawString(g, line, lx, ty, 20);
							ty += this.largeFontHeight;
						}
					}
					cx += calcCols[c];
					c++;
					cellIdx++;
				}
				cy += calcRows[r];
			}
			return;
		}
		int imageX = currentX;
		int textX = currentX + imageWidth;

		// Right alignment puts the image after the text for type 0, and at the right edge for
		// other types.
		if ((this.align & 0x4) != 0) {
			if (this.menuType == 0) {
				textX = currentX + itemW - textWidth - imageWidth;
				imageX = textX + textWidth;
			} else {
				textX = currentX;
				imageX = currentX + itemW - this.itemContentWidths[itemIndex];
			}
		}

		paintItemImage(g, itemIndex, imageX, currentY,
				this.itemContentWidths[itemIndex], itemH);
		// Game states 4 and 9 shift item text right by a fifth of the screen.
		if ((GameScreen2.gameState != 4) && (GameScreen2.gameState != 9)) {
			paintItemText(g, itemIndex, textX, currentY, textWidth, itemH);
		} else {
			paintItemText(g, itemIndex, textX + GameScreen.getScreenWidth()
					/ 5, currentY, textWidth, itemH);
		}

		// The option value column sits at the right of the item, less a fifth of the screen, or at
		// the item's left edge when aligned right.
		if (this.itemTypes[itemIndex] == 5) {
			int valW = itemW - GameScreen.getScreenWidth() / 5;
			int padR = this.itemRightPad[itemIndex];
			int imgW = this.itemImageWidths[itemIndex];

			int vx = currentX + valW - padR - imgW;
			if ((this.align & 0x4) != 0) {
				vx = currentX;
			}

			int sel = this.itemSelectedIdx[itemIndex];

			if (this.itemOptionImages[itemIndex] != null) {
				Image img;
				if ((img = this.itemOptionImages[itemIndex][sel]) != null) {
					g.drawImage(img, vx + (imgW >> 1), currentY + (itemH >> 1),
							3);
				}
			} else if (this.itemOptionSprites[itemIndex] != null) {
				Sprite sprite = this.itemOptionSprites[itemIndex];
				if (sel != sprite.getAnimation()) {
					sprite.setAnimation(sel, -2, true);
				}
				sprite.paint(g, vx + sprite.getOffsetX()
						+ (imgW - sprite.getWidth() >> 1), currentY
						+ sprite.getOffsetY()
						+ (itemH - sprite.getHeight() >> 1));
			}

			if (this.itemOptions[itemIndex] != null) {
				BitmapFont font;
				int a = (font = fontFor(itemIndex)).getHeight();

				String s;
				if ((s = this.itemOptions[itemIndex][sel]) != null) {
					font.drawString(g, s, vx + imgW + 8, currentY
							+ (itemH - a >> 1), 20);
				}
			}
		}
	}

	/**
	 * Frame choice: 0 normal, 1 selected, 2 any non-zero state, and 3 for an option item whose
	 * first option is chosen; type 1 items and the title use frame 0. Icons centre in their
	 * column; in type 1 they centre in the lines beside them when the text runs past the image.
	 * The title clip is widened and then restored.
	 */
	private void paintItemImage(Graphics graphics, int aItemIndex,
			int currentX, int currentY, int itemW, int itemH) {
		boolean isTitle = aItemIndex == -2;
		int savedX = 0;
		int savedY = 0;
		int savedW = 0;
		int savedH = 0;
		if (isTitle) {
			savedX = graphics.getClipX();
			savedY = graphics.getClipY();
			savedW = graphics.getClipWidth();
			savedH = graphics.getClipHeight();
			graphics.setClip(0, 0, GameScreen.getScreenWidth(),
					GameScreen.getScreenHeight());
		}
		int frameNum;
		if ((!isTitle) && (this.menuType != 1)) {
			if (this.itemStates[aItemIndex] == 0) {
				frameNum = this.selected == aItemIndex ? 1 : 0;
			} else {
				frameNum = 2;
			}
			if ((this.itemTypes[aItemIndex] == 5)
					&& (this.itemSelectedIdx[aItemIndex] == 0)) {
				frameNum = 3;
			}
		} else {
			frameNum = 0;
		}
		Image image = null;
		if (isTitle) {
			image = this.titleImage;
		} else if (this.itemImages[aItemIndex] != null) {
			image = this.itemImages[aItemIndex][frameNum];
		}
		if (image != null) {
			int iconCurrentX = currentX + (itemW - image.getWidth() >> 1);
			int iconCurrentY = currentY;
			if ((!isTitle) && (this.menuType != 0)) {
				if ((this.itemLines[aItemIndex] != null)
						&& (this.itemLines[aItemIndex].length > this.itemLineCounts[aItemIndex])) {
					int aClabelImageH = this.itemLineCounts[aItemIndex]
							* (this.smallFontHeight - 4) + 4;
					if (image.getHeight() > aClabelImageH) {
						aClabelImageH -= 4;
					}
					iconCurrentY += aClabelImageH - image.getHeight() >> 1;
				}
			} else {
				iconCurrentY += itemH - image.getHeight() >> 1;
			}
			graphics.drawImage(image, iconCurrentX, iconCurrentY, 20);
		}
		Sprite sprite;
		if (isTitle) {
			sprite = this.titleSprite;
		} else {
			sprite = this.itemSprites[aItemIndex];
		}

		if (sprite != null) {
			if (frameNum != sprite.getAnimation()) {
				sprite.setAnimation(frameNum, -2, true);
			}

			int iconCurrentX = currentX + (itemW - sprite.getWidth() >> 1);
			int iconCurrentY = currentY;
			if ((!isTitle) && (this.menuType != 0)) {
				if ((this.itemLines[aItemIndex] != null)
						&& (this.itemLines[aItemIndex].length > this.itemLineCounts[aItemIndex])) {
					int aClabelImageH = this.itemLineCounts[aItemIndex]
							* (this.smallFontHeight - 4) + 4;
					if (sprite.getHeight() > aClabelImageH) {
						aClabelImageH -= 4;
					}
					iconCurrentY += aClabelImageH - sprite.getHeight() >> 1;
				}
			} else {
				iconCurrentY += itemH - sprite.getHeight() >> 1;
			}
			sprite.paint(graphics, iconCurrentX + sprite.getOffsetX(),
					iconCurrentY + sprite.getOffsetY());
		}
		if (isTitle) {
			graphics.setClip(savedX, savedY, savedW, savedH);
		}
	}

	private void paintItemText(Graphics graphics, int aItemIndex, int currentX,
			int currentY, int itemW, int itemH) {
		String[] lines;
		if (aItemIndex == -2) {
			lines = this.titleLines;
		} else {
			lines = this.itemLines[aItemIndex];
		}
		if (lines != null) {
			currentX += 8;
			int h = this.smallFontHeight;
			BitmapFont font = this.itemFont;
			if (aItemIndex == -2) {
				h = this.mainFontHeight;
				font = fontMenu;
			} else if (this.menuType == 0) {
				h = (font = fontFor(aItemIndex)).getHeight();
			}

			if ((aItemIndex != -2) && (this.menuType == 1)) {
				int step = h - 4;
				BitmapFont fontE = GameScreen2.fontE;
				int clipY = graphics.getClipY();
				int clipH = graphics.getClipHeight();
				int pre = 0;
				if (currentY < clipY) {
					pre = (clipY - currentY) / step;
				}
				int post = clipY + clipH - (currentY + pre * step);
				int clipEndIdx = Math.min(pre
						+ (post == 0 ? 0 : (post - 1) / step + 1),
						this.itemLines[aItemIndex].length);
				int aClabelImageW = 0;
				int aClabelImageH = 0;
				if (this.menuType == 1) {
					aClabelImageW = this.itemContentWidths[aItemIndex];
					aClabelImageH = this.itemLineCounts[aItemIndex];
				}

				int idx = this.align;
				for (; pre < clipEndIdx; pre++) {
					String s = this.itemLines[aItemIndex][pre];
					int curX = currentX;
					int curY = currentY + step * pre;

					if (pre < aClabelImageH) {
						if ((idx & 0x4) != 0) {
							curX += itemW - fontE.stringWidth(s) - 8
									- aClabelImageW;
						} else {
							curX += aClabelImageW;
						}
					} else if ((idx & 0x1) != 0) {
						curX += (itemW - fontE.stringWidth(s) >> 1) - 8;
					} else if ((idx & 0x4) != 0) {
						curX += itemW - fontE.stringWidth(s) - 8;
					}
					fontE.drawString(graphics, s, curX, curY, 20);
				}
			} else {
				int y = currentY + (itemH - h >> 1);
				int idx = 0;
				if (aItemIndex == -2) {
					idx = this.scrollIndex;
				} else if (aItemIndex == this.selected) {
					idx = this.animFrame;
				}
				font.drawString(graphics, lines[idx], currentX, y, 20);
			}
		}
	}

	/**
	 * Tells the game screen about the new selection. A tabbed menu resets its new child; other
	 * menus send the select key action unless the item is disabled, send the unselect action,
	 * return type 1 to its first page and restart line cycling.
	 */
	private void refreshSelection() {
		GameScreen.updateLayout();
		if (this.menuType == 3) {
			if (this.selected != -1) {
				MenuList sub = this.subMenus[this.selected];
				sub.release();
			}
		} else {
			int state = 0;
			if ((this.itemStates != null)
					&& (this.selected < this.itemStates.length)
					&& (this.selected != -1)) {
				state = this.itemStates[this.selected];
			}
			if ((this.keyActions[0] != -1) && (state != 1)) {
				GameScreen.selectItem(this.keyActions[0], 0);
			}
			if (this.keyActions[1] != -1) {
				GameScreen.selectItem(this.keyActions[1], 0);
			}

			if (this.menuType == 1) {
				this.scrollOffset = 0;
				this.visibleIndex = 0;
			}
			this.animDelay = 2000;
		}

		if ((this.menuType == 3) && (this.hasSubMenus)) {
			tabLeft.setAnimation(0, -1, true);
			tabRight.setAnimation(0, -1, true);
		}
	}

	/**
	 * Walks forward from the given index with wrap-around, returning the first selectable item or
	 * -1 after a full lap; from 3 of 4 items it tries 0 first. Starting at -1 tries item 0 first.
	 */
	private int nextSelectable(int selected) {
		if (this.itemCount == 0) {
			return -1;
		}
		int count = this.itemCount;
		do {
			selected = (selected + 1) % this.itemCount;

			if (count-- <= 0) {
				return -1;
			}
		} while (!isSelectable(selected));
		return selected;
	}

	/**
	 * A start of -1 is treated as 0, so the backward search begins at the last item.
	 */
	private int prevSelectable(int selected) {
		if (this.itemCount == 0) {
			return -1;
		}
		if (selected == -1) {
			selected = 0;
		}
		int count = this.itemCount;
		do {
			selected = (selected + this.itemCount - 1) % this.itemCount;

			if (count-- <= 0) {
				return -1;
			}
		} while (!isSelectable(selected));
		return selected;
	}

	/**
	 * Only plain, option and child-menu items can take the selection.
	 */
	private boolean isSelectable(int aItemIndex) {
		if ((this.itemTypes[aItemIndex] != 0)
				&& (this.itemTypes[aItemIndex] != 5)
				&& (this.itemTypes[aItemIndex] != 7)) {
			return false;
		}

		return true;
	}

	/**
	 * Greedy wrapping with fontGlobal: each line takes characters until the width is passed, then
	 * breaks after the last space, else after the last '.' or '/', else mid-word, always moving at
	 * least one character. The first beginLines lines are narrower by beginMaxW. Empty text gives
	 * one empty line. Bordered fonts outside image mode lose 2 pixels of width.
	 */
	private static String[] wrapLines(String text, int maxWidth,
			int beginMaxW, int beginLines) {
		char[] separators = { '.', '/' };
		BitmapFont font = fontGlobal;
		int width = maxWidth
				- (DCInfinity.imagesEnabled && font.image != null
						|| !font.bordered ? 0 : 2);
		int lastSep = 0;

		int start = 0;
		int sepLen = text.length();

		Vector rtnLines = new Vector();
		int numOfLines = 0;

		if (text.length() == 0) {
			rtnLines.addElement(text);
		}

		while (start < sepLen) {
			// "\\n" is the two-character line break marker
			if ((start = text.indexOf("\\n", lastSep)) == -1) {
				start = sepLen;
			}

			boolean endOfLine = false;

			while (!endOfLine) {
				int sep = lastSep;
				int textLen = 0;
				int lastWS = -1;

				int lineWidth = width;
				if (numOfLines < beginLines) {
					lineWidth -= beginMaxW;
				}
				// Character widths come from the font's own table plus spacing in image mode,
				// otherwise from the platform font.
				while ((textLen <= lineWidth) && (sep < start)) {
					char curChar = text.charAt(sep);
					int charWidth;
					if (DCInfinity.imagesEnabled && fontGlobal.image != null) {
						int index = fontGlobal.charIndex(curChar);
						charWidth = fontGlobal.charWidths[index]
								+ fontGlobal.spacing;
					} else {
						charWidth = fontGlobal.font.charWidth(curChar);
					}
					textLen += charWidth;
					sep++;

					if (curChar == ' ') {
						lastWS = sep;
					}
				}
				// The rest of the segment fits, so this line ends the segment.
				if ((sep == start) && ((textLen <= lineWidth) || (sep == lastSep))) {
					endOfLine = true;
				} else if (lastWS != -1) {
					// lastWS points just past the space, so the line stops at the space itself.
					sep = lastWS - 1;
				} else {
					sep--;
					boolean found = false;
					for (int i = sep; (i > lastSep) && (!found); i--) {
						char c = text.charAt(i);
						int j = separators.length;
						while ((--j >= 0) && (!found)) {
							if (c == separators[j]) {
								sep = i + 1;
								found = true;
							}
						}
					}
					if (sep <= lastSep) {
						sep = lastSep + 1;
						endOfLine = (sep >= start);
					}
				}

				rtnLines.addElement(text.substring(lastSep, sep));
				numOfLines++;

				// After a segment, skip the two marker characters; after a space break, skip the
				// space.
				if ((endOfLine) && (sep < sepLen)) {
					sep += 2;
				} else if (lastWS != -1) {
					sep++;
				}
				lastSep = sep;
			}
		}
		String[] rtn = new String[rtnLines.size()];
		for (int i = 0; i < rtn.length; i++) {
			rtn[i] = ((String) rtnLines.elementAt(i));
		}
		fontGlobal = null;
		return rtn;
	}

	/**
	 * Clears every item, which releases their sprites and child menus, then releases the title
	 * sprite.
	 */
	public final void release2() {
		if (this.itemTypes != null) {
			for (int i = 0; i < this.itemCount; i++) {
				clearItem(i);
			}
		}

		if (this.titleSprite != null) {
			this.titleSprite.release();
		}
	}

	// Blink pattern of an item: alternating visible/hidden durations
	public final void setSubMenuColumns(int aItem, int[] splitWidths) {
		// The array is created on first use with one slot per item.
		if (this.frameMasks == null) {
			this.frameMasks = new int[this.itemCount][];
		}
		this.frameMasks[aItem] = splitWidths;
	}

	/**
	 * Sums the pattern, takes animTick modulo that total and finds the slot it falls in; odd slots
	 * hide the item. With {500, 250}, a tick of 600 falls in slot 1, so the item is hidden.
	 */
	private boolean isFrameHidden(int itemIndex) {
		if (this.frameMasks == null) {
			return false;
		}
		int[] frameMask;
		if ((frameMask = this.frameMasks[itemIndex]) == null) {
			return false;
		}
		int totalFrames = 0;
		for (int i = 0; i < frameMask.length; i++) {
			totalFrames += frameMask[i];
		}
		int currentFrame = this.animTick % totalFrames;

		int maskSum = 0;
		for (int i = 0; i < frameMask.length; i++) {
			maskSum += frameMask[i];
			if (currentFrame < maskSum) {
				return (i & 0x1) == 1;
			}
		}
		return false;
	}

	public final void reset() {
		// Cancels a pending page step without moving the view.
		this.scrollDir = 0;
	}

	public final int getType() {
		return this.menuType;
	}

	public static void setMenuSprite(Sprite aRoulette) {
		// Must be set before a roulette is painted, updated or stepped.
		menuSprite = aRoulette;
	}

	/**
	 * 
	 * Setta la schermata di gioco corrente
	 * 
	 * @param g
	 *            schermata corrente
	 */

	public static void setGameState(GameScreen2 g) {
		// Stored statically, so the last screen set is the one every roulette draws its sides on.
		gameScreen = g;
	}
}
