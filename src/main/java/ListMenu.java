/*
 * Lays out, animates and paints a selectable list on a MIDP Graphics canvas, and turns key events
 * into results that are queued until read. A menu is sized by drawSpan and filled row by row
 * through the add and set methods. moveTo or setScrollPos then runs layoutAt, which measures the
 * title first because layoutRows stacks the rows below it. layoutRows stores each row's box in
 * cellBounds, and painting, scrolling and selection all read those boxes. A real (not
 * measure-only) layout consumes the raw label, title and column texts and keeps only their wrapped
 * lines. Fonts and the arrow, bar and cursor sprites are static, so all menus share them;
 * loadArrows must run before drawSpan, which copies its sprites.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu driven frame by frame. Type 0 shows rows with icons, type 1 wrapped text that scrolls,
 * type 3 panels of child menus shown one at a time, and type 101 a carousel of row sprites. Keys
 * go to setRow, and getRow(dt) advances animation and returns any queued action.
 */
public class ListMenu implements Painter {
   /**
    * Millisecond countdown for type 101. reset sets it to 400, getRow subtracts each frame's dt
    * and clamps it at 0, and the bonus caption marquee waits until it reaches 0.
    */
   public int introTimer;
   /**
    * Milliseconds since the last carousel move, capped at 300. drawBackdropPanel turns it into an
    * angle shift of 60*t/300-60: -60 degrees right after a move, 0 once 300 ms have passed.
    */
   private int timeCounter = 300;
   /**
    * Direction of the last carousel move. It decides whether the shift is subtracted from or added
    * to the start angle, and which neighbours drawCarouselItem paints.
    */
   private boolean movingRight;
   private boolean hideSelected;
   /**
    * Arrow templates set by loadArrows. drawSpan copies them into upArrow and downArrow, so
    * loadArrows has to run before any menu is built.
    */
   private static SpritePlayer arrowSpriteA;
   private static SpritePlayer arrowSpriteB;
   /**
    * Static, so the copies made by the most recent drawSpan are the ones that every menu advances
    * and paints.
    */
   private static SpritePlayer upArrow;
   private static SpritePlayer downArrow;
   /**
    * Left cap, repeated middle piece and right cap of the highlight bar drawn behind the selected
    * type-0 row. drawSpan reloads all three.
    */
   private static SpritePlayer topBarSprite;
   private static SpritePlayer midBarSprite;
   private static SpritePlayer endBarSprite;
   /**
    * Cursor drawn on the highlight bar; cursorOverlay is painted over it only while isPaused is
    * set.
    */
   private static SpritePlayer cursorSprite;
   private static SpritePlayer cursorOverlay;
   /**
    * Frame sheet for drawFrameBox and drawStrip, which read it in groups of three frames (left
    * cap, middle, right cap) starting at 0, 3 and 6. Its frame widths also inset the highlight bar
    * and one backdrop variant.
    */
   public static SpritePlayer progressSprite;
   /**
    * True while a type-3 parent forwards getRow to its child. The parent has already advanced the
    * shared static arrow and bar sprites that frame, so the child skips advancing them and they do
    * not run at double speed.
    */
   private static boolean suppressScroll;
   /**
    * Tallest bound height over all up-arrow sequences, plus 2. layoutRows reserves this much above
    * the rows when arrows are shown, and maxHeightB below them.
    */
   private static int maxHeightA;
   private static int maxHeightB;
   /**
    * 0 idle, 1 scrolling toward the end (scrollPos grows), 2 toward the start. Up/down keys set it
    * on type-1 menus, and getRow applies it.
    */
   private int scrollDir;
   /**
    * Pixels of content hidden above the view. Rows are painted at their cellBounds y minus this
    * value.
    */
   private int scrollPos;
   private int scrollOffset;
   /**
    * Milliseconds not yet turned into whole pixels. Key scrolling and auto scrolling both carry it
    * between frames, so slow rates still move.
    */
   private int scrollAccum;
   private int contentHeight;
   /**
    * Arrow positions relative to the body origin. layoutRows sets them only on the pass that
    * reserves arrow space.
    */
   private int arrowX;
   private int upArrowY;
   private int downArrowY;
   /**
    * Handshake between key release and getRow. getRow sets 1 once it has moved, so a later release
    * (action 1) stops scrolling at once. A release that arrives first sets 2 instead, so getRow
    * still makes one step before stopping, and a quick tap always scrolls.
    */
   private int keyState;
   private static SpritePlayer leftBarSprite;
   private static SpritePlayer rightBarSprite;
   /**
    * Widest bound width over all sequences of the side bar sprites, plus 2. Multi-panel type-3
    * menus reserve these margins left and right of the content.
    */
   private static int leftBarWidth;
   private static int rightBarWidth;
   /**
    * Scratch marquee state. scrollTo works only on these three fields; updateTitle and
    * updateRowScroll copy the title or row state in, call it, and copy the result back.
    */
   private int marqueeOffset;
   private int marqueeDir;
   private int marqueeTimer;
   /**
    * Defaults that drawSpan hands to setRowFonts as body, title and value fonts, so setFonts
    * should run before drawSpan.
    */
   public static BitmapFont defaultFont;
   private static BitmapFont altFont;
   public static BitmapFont labelFont;
   /**
    * Static: setRowFonts on any menu replaces it for all menus. It draws the title text and the
    * type-101 caption.
    */
   public static BitmapFont bodyFont;
   /**
    * Line height of bodyFont, used for the title height.
    */
   private int lineHeight;
   /**
    * Measures and draws wrapped row text outside type 0, and table text. fontHeight minus 4 is the
    * line step for type-1 layout, scrolling and rounding.
    */
   private BitmapFont titleFont;
   private int fontHeight;
   /**
    * Sets the minimum type-0 row height, draws table cells and measures the carousel caption.
    */
   private BitmapFont valueFont;
   private int valueHeight;
   /**
    * Font read by wrapLines. Callers must set it just before each call, because wrapLines sets it
    * back to null when done.
    */
   private static BitmapFont wrapFont;
   private BitmapFont[] rowFonts;
   private int style;
   private boolean hasBox;
   /**
    * Set by styles 4, 5 and 7. Layout then removes 8 pixels from the given size, paint shifts by 4
    * on each axis, and padding drops to 1.
    */
   private boolean alignBottom;
   /**
    * The title uses the viewport (viewX, viewY, viewW) instead of the menu box, and rows start
    * paddingY below it.
    */
   private boolean isCompact;
   private boolean shiftTitle;
   private int fillColor;
   private int strokeColor;
   private int focusColorA;
   private int focusColorB;
   private int backColor;
   /**
    * When set, layoutRows reserves arrow space whenever at least three rows or lines would still
    * fit with it, even if nothing overflows.
    */
   private boolean showBorder;
   private int paddingX;
   private int paddingY;
   /**
    * Visible screen region. drawSpan sets it to the full screen, and layoutRows keeps rows above
    * its bottom edge minus viewPad.
    */
   private int viewX;
   private int viewY;
   private int viewW;
   private int viewH;
   private int viewPad;
   public int type;
   /**
    * Origin used by paint; setScrollPos sets it after laying out.
    */
   private int drawX;
   private int drawY;
   private int areaW;
   private int areaH;
   /**
    * Fixed by drawSpan; every per-row array is sized to it.
    */
   private int rowCount;
   /**
    * True while actionResult holds a result not yet read. setRow ignores keys until getRow returns
    * it.
    */
   private boolean pendingAction;
   /**
    * Element 0 is 1 for activating a row, with element 1 set to that row's rowResults entry, or 0
    * for a key result, with element 1 set to the key code. getRow returns this same array every
    * time.
    */
   private final int[] actionResult = new int[2];
   /**
    * Where the body was last painted. layoutAt stores MAX_VALUE, so no earlier position is carried
    * over.
    */
   private int lastDrawX;
   private int lastDrawY;
   /**
    * Two key codes set through resize(key, slot), with -1 meaning none. A match on slot 0
    * activates the selected row, and a match on slot 1 produces a key result.
    */
   private final int[] keyCodes = new int[2];
   private boolean hasTitle;
   /**
    * Alignment bits for the title: 1 centres it, 4 right-aligns it.
    */
   private int titleAlign;
   /**
    * Title marquee state. reset gives the timer 2000 ms, so the title holds still that long before
    * it starts to slide.
    */
   private int titleMarqueeOffset;
   private int titleMarqueeDir;
   private int titleMarqueeTimer;
   private String titleText;
   /**
    * Receives titleText during layout and keeps it afterwards, so later layouts still have the
    * title.
    */
   private String[] titleLines;
   private Image titleImage;
   private SpritePlayer titleSprite;
   private int titleX;
   /**
    * Larger of the body line height and the icon height, plus 2; 0 without a title.
    */
   private int titleHeight;
   /**
    * Title text width capped to the space that is left, plus 16 for an 8-pixel pad on each side.
    */
   private int titleTextWidth;
   /**
    * Width of the title image or sprite plus 16, or 0 when there is neither.
    */
   private int titleSpriteWidth;
   /**
    * Left edge of the content inside the box. Multi-panel menus move it right by leftBarWidth.
    */
   private int innerX;
   /**
    * y of the first row relative to the body top; layoutRows and layoutAt adjust it for arrows and
    * centring.
    */
   private int contentTop;
   private int contentWidth;
   /**
    * Height of the visible row window; rows outside it are skipped or clipped.
    */
   private int viewHeight;
   /**
    * Alignment bits shared by all rows: 1 centre and 4 right horizontally, 2 centre and 8 bottom
    * vertically.
    */
   private int alignFlags;
   /**
    * -1 marks an empty row. Types 0, 5 and 7 are selectable; 5 has cyclable options, 6 is a table,
    * and 7 holds a child panel.
    */
   private int[] rowTypes;
   /**
    * Four ints per row: x, y from the content top, width, height. layoutRows rebuilds it on every
    * layout.
    */
   private int[] cellBounds;
   /**
    * Type 1 only: how many wrapped lines sit beside the row's inline icon.
    */
   private int[] rowLines;
   /**
    * Text cell width of each row, including both pads.
    */
   private int[] cellWidths;
   /**
    * Icon column width of each row, including both pads.
    */
   private int[] columnWidths;
   /**
    * Frames per row. drawRowIcon indexes them with its frame number 0 to 3, so each array needs as
    * many entries as the states the row can show.
    */
   private Image[][] rowImages;
   private SpritePlayer[] rowSprites;
   private static SpritePlayer focusSprite;
   private String[] rowLabels;
   /**
    * Wrapped lines per row. Once layout has consumed the label, these lines are the only copy of
    * the text.
    */
   private String[][] rowWrapped;
   private static SpritePlayer bonusSprite;
   private static SpritePlayer tickerSprite;
   private static GameState gameState;
   /**
    * True once the bonus sprite has finished for the current carousel caption; a carousel move
    * clears it.
    */
   private boolean bonusShowing;
   /**
    * Sweeps from -2500 to 2500 by dt, then jumps back to -2500, while the bonus caption is
    * showing.
    */
   private int bonusOffset;
   public static int screenArea = Display.getScreenWidth() * Display.getScreenHeight();
   private int[] rowFlags;
   /**
    * Set at the end of drawSpan; the highlight bar is drawn only once it is true.
    */
   private boolean ready;
   /**
    * Index of the selected row, or -1 when no row is selectable.
    */
   private int selected;
   /**
    * Static cursor of the carousel loop, shared between drawBackdropPanel and drawCarouselItem.
    */
   public static int drawIndex;
   /**
    * 0 is the normal state. 1 blocks activation and option changes, and any non-zero value shows
    * frame 2.
    */
   private int[] rowStates;
   /**
    * Value reported in actionResult[1] when the row is activated.
    */
   private int[] rowResults;
   /**
    * Type 0: number of whole rows of rowUnit height that fit in viewHeight.
    */
   private int pageRows;
   /**
    * Shared height of every non-empty type-0 row: the tallest icon, value line or row font line,
    * plus 5.
    */
   private int rowUnit;
   /**
    * Marquee state of the selected row, reset whenever the selection moves.
    */
   private int rowMarqueeOffset;
   private int rowMarqueeDir;
   private int rowMarqueeTimer;
   /**
    * Label and icon widths of option rows; layoutRows allocates them only when some row is type 5.
    */
   private int[] labelWidths;
   private int[] iconWidths;
   /**
    * Index of the chosen option of each type-5 row, cycled modulo subCounts.
    */
   private int[] selectedSub;
   /**
    * Number of options in a type-5 row: the most of its texts, icons or sprite sequences.
    */
   private int[] subCounts;
   private String[][] subLabels;
   private Image[][] subImages;
   private SpritePlayer[] subSprites;
   private int[][] colPercents;
   /**
    * Per-column alignment bits: 1 centre, 4 right, 2 vertical centre, 8 bottom.
    */
   private int[][] colFlags;
   private String[][] colTexts;
   /**
    * Wrapped text per table cell, filled by measureRowCells and reused after the raw texts are
    * consumed.
    */
   private String[][][] colWrapped;
   private Image[][] colImages;
   private SpritePlayer[][] colSprites;
   /**
    * Column widths and line heights of each table row, computed by measureRowCells.
    */
   private int[][] colWidths;
   private int[][] colHeights;
   /**
    * Child menus of a type-3 menu, one per row. Only one, the selected one, receives keys, ticks
    * and painting.
    */
   private ListMenu[] children;
   /**
    * True when a type-3 menu has more than one child; only then do side bars and panel switching
    * apply.
    */
   private boolean multiPanel;
   /**
    * Optional blink durations per row, read by isRowHidden.
    */
   private int[][] rowPattern;
   /**
    * Running time for blink patterns, masked to 28 bits in getRow so it stays non-negative.
    */
   private int patternTick;
   /**
    * Bound size of the first row sprite found in a type-101 menu.
    */
   private int overlayW;
   private int overlayH;
   /**
    * When set, content taller than the view scrolls back and forth on its own, and the scroll
    * arrows are hidden.
    */
   public boolean isActive;
   /**
    * Direction flags of the automatic scroll; exactly one is true at any time.
    */
   private boolean scrollUp = true;
   private boolean scrollDown = false;
   private final int maxRange = 2500;
   /**
    * Resource ids that ensureFrames turns into frameSprites, one sprite per entry.
    */
   public static final int[] frameSpriteIds = new int[]{65627, 65627, 65627, 65647, 65627, 65646, 65627, 65633};
   public static SpritePlayer[] frameSprites;
   /**
    * Selection before the last move.
    */
   private int savedRow;
   public boolean isPaused;
   /**
    * Vertical position of the carousel caption and trophy, recomputed each paint.
    */
   int slideOffset = 0;
   /**
    * Static: cleared once the first intro countdown ends, after which the caption offset is no
    * longer tied to introTimer.
    */
   public static boolean showSign = true;
   /**
    * Bound size of the selected carousel sprite at the last paint.
    */
   public static int lastWidth = 0;
   public static int lastHeight = 0;
   /**
    * Position where the last carousel item was painted.
    */
   public static int cursorX = 0;
   public static int cursorY = 0;
   public static int sideOffset = 0;
   private int idleTicks;
   private final int idleLimit = 1000;
   /**
    * Scrolling title banner; when present it replaces the plain title text.
    */
   private TextBanner banner;

   /**
    * Stores shared default fonts; menus pick them up in drawSpan.
    */
   public static void setFonts(BitmapFont font, BitmapFont alt, BitmapFont label) {
      defaultFont = font;
      altFont = alt;
      labelFont = label;
   }

   /**
    * Selects every sequence of each arrow in turn to find the tallest bounds, so each template is
    * left on its last sequence. The +2 leaves a pixel of gap around the arrow.
    */
   public static void loadArrows(SpritePlayer up, SpritePlayer down) {
      arrowSpriteA = up;
      arrowSpriteB = down;
      maxHeightA = 0;

      for(int seq = 0; seq < up.getSequenceCount(); ++seq) {
         up.selectSequence(seq, -1, true);
         maxHeightA = Math.max(maxHeightA, up.getBoundHeight() + 2);
      }

      maxHeightB = 0;

      for(int seq = 0; seq < down.getSequenceCount(); ++seq) {
         down.selectSequence(seq, -1, true);
         maxHeightB = Math.max(maxHeightB, down.getBoundHeight() + 2);
      }

   }

   /**
    * Same scan as loadArrows but for widths. The bar sprites are stored only after measuring, and
    * the widths become the side margins of multi-panel menus.
    */
   public static void setSprites(SpritePlayer left, SpritePlayer right) {
      leftBarWidth = 0;
      rightBarWidth = 0;

      for(int seq = 0; seq < left.getSequenceCount(); ++seq) {
         left.selectSequence(seq, -1, true);
         leftBarWidth = Math.max(leftBarWidth, left.getBoundWidth() + 2);
      }

      for(int seq = 0; seq < right.getSequenceCount(); ++seq) {
         right.selectSequence(seq, -1, true);
         rightBarWidth = Math.max(rightBarWidth, right.getBoundWidth() + 2);
      }

      leftBarSprite = left;
      rightBarSprite = right;
   }

   /**
    * Prepares the menu for a given type and row count: allocates per-row arrays, reloads the
    * static bar and cursor sprites, copies the arrow templates and applies style 2 with a
    * full-screen viewport. Row content, labels and layout come later, and ready is set last.
    */
   public void drawSpan(int type, int rowCount, int alignFlags) {
      this.type = type;
      this.selected = -1;
      this.scrollPos = 0;
      this.scrollDir = 0;
      this.alignFlags = alignFlags;
      this.scrollAccum = 0;
      this.titleAlign = alignFlags;
      // These sprites are static, so building any menu replaces the ones other menus paint with.
      topBarSprite = new SpritePlayer(ImageLoader.loadImage(65630, false));
      midBarSprite = new SpritePlayer(ImageLoader.loadImage(65849, false));
      endBarSprite = new SpritePlayer(ImageLoader.loadImage(65850, false));
      cursorSprite = new SpritePlayer(ImageLoader.loadImage(65816, false));
      cursorSprite.restartAt(-1);
      cursorOverlay = new SpritePlayer(ImageLoader.loadImage(65815, false));
      progressSprite = new SpritePlayer(ImageLoader.loadImageById(65830), true);
      this.rowTypes = new int[rowCount];

      for(int row = 0; row < rowCount; ++row) {
         // -1 marks every row empty until it is filled.
         this.rowTypes[row] = -1;
      }

      this.rowLabels = new String[rowCount];
      this.rowWrapped = new String[rowCount][];
      this.rowResults = new int[rowCount];
      this.rowStates = new int[rowCount];
      this.rowImages = new Image[rowCount][];
      this.rowSprites = new SpritePlayer[rowCount];
      upArrow = arrowSpriteA.copy();
      downArrow = arrowSpriteB.copy();
      this.rowCount = rowCount;
      this.titleMarqueeDir = 1;
      this.hasTitle = false;
      this.rowMarqueeDir = 1;
      if (type == 3) {
         // Only type 3 gets a children array, so setChild works only on type-3 menus.
         this.children = new ListMenu[rowCount];
      }

      this.keyCodes[0] = -1;
      this.keyCodes[1] = -1;
      // Null defaults are skipped by setRowFonts and leave the current fonts in place.
      this.setRowFonts(defaultFont, altFont, labelFont);
      this.setStyle(2);
      this.viewW = Display.getScreenWidth();
      this.viewH = Display.getScreenHeight();
      this.viewPad = Display.getGradient();
      this.ready = true;
   }

   /**
    * Stores a key code in slot 0 or 1; resetKeys shows both slots as commands.
    */
   public void resize(int key, int slot) {
      this.keyCodes[slot] = key;
   }

   /**
    * Applies one of several preset flag sets. Styles 2 and 5 leave the focus colours as they were,
    * and an unknown style changes no flags but still resets padding and stores the number.
    */
   public void setStyle(int style) {
      switch(style) {
      case 1:
         this.hasBox = true;
         this.fillColor = 16777215;
         this.strokeColor = 16777215;
         this.isCompact = false;
         this.shiftTitle = false;
         this.backColor = 9486550;
         this.alignBottom = false;
         this.showBorder = true;
         break;
      case 2:
         this.hasBox = false;
         this.isCompact = true;
         this.backColor = 9951520;
         this.alignBottom = false;
         this.showBorder = true;
         break;
      case 3:
         this.hasBox = true;
         this.fillColor = 13434828;
         this.strokeColor = 10092441;
         this.isCompact = false;
         this.shiftTitle = true;
         this.focusColorA = 13421823;
         this.focusColorB = 10066431;
         this.backColor = 9951520;
         this.alignBottom = false;
         this.showBorder = true;
         break;
      case 4:
         this.hasBox = true;
         this.fillColor = 13434828;
         this.strokeColor = 10092441;
         this.isCompact = true;
         this.shiftTitle = true;
         this.focusColorA = 13421823;
         this.focusColorB = 10066431;
         this.backColor = 9951520;
         this.alignBottom = true;
         this.showBorder = false;
         break;
      case 5:
         this.hasBox = true;
         this.fillColor = 13434828;
         this.strokeColor = 10092441;
         this.isCompact = false;
         this.shiftTitle = true;
         this.backColor = 9951520;
         this.alignBottom = true;
         this.showBorder = false;
         break;
      case 6:
         this.hasBox = false;
         this.isCompact = false;
         this.shiftTitle = true;
         this.focusColorA = 13421823;
         this.focusColorB = 10066431;
         this.backColor = 9951520;
         this.alignBottom = false;
         this.showBorder = false;
         break;
      case 7:
         this.hasBox = false;
         this.isCompact = false;
         this.shiftTitle = true;
         this.focusColorA = 13421823;
         this.focusColorB = 10066431;
         this.backColor = 9951520;
         this.alignBottom = true;
         this.showBorder = false;
         break;
      default:
         break;
      }

      // Bottom-aligned styles lose 8 pixels of border in layout, so their padding drops from 7 by
      // 5 to 1 by 1.
      if (this.alignBottom) {
         this.paddingX = 1;
         this.paddingY = 1;
      } else {
         this.paddingX = 7;
         this.paddingY = 5;
      }

      this.style = style;
   }

   public int getStyle() {
      return this.style;
   }

   /**
    * Sets or clears the title; hasTitle follows whether text or an image is given.
    */
   public void addLabel(String text, Image image, int align) {
      this.hasTitle = text != null || image != null;
      this.titleText = text;
      this.titleImage = image;
      this.titleAlign = align;
      // A scrolling banner replaces plain title text only when there is no image and resource
      // 65750 is loaded.
      if (image == null && text != null && ImageCache.getResource(65750) != null) {
         this.banner = new TextBanner(text, Display.getScreenWidth() >> 1, 5, 17, Display.getScreenWidth() * 3 / 4);
      } else {
         this.banner = null;
      }

   }

   public void setTitleSprite(String text, SpritePlayer sprite, int align) {
      // addLabel overwrites hasTitle, so the sprite check has to come after it.
      this.addLabel(text, (Image)null, align);
      this.hasTitle = this.hasTitle || sprite != null;
      this.titleSprite = sprite;
   }

   /**
    * Fills a row; a row already in use is cleared first, which disposes its sprites and releases
    * its child.
    */
   public void addItem(int row, int rowType, String label, Image[] images, int result) {
      if (this.rowTypes[row] != -1) {
         this.clearItem(row);
      }

      this.rowTypes[row] = rowType;
      this.rowResults[row] = result;
      this.rowImages[row] = images;
      this.rowLabels[row] = label;
   }

   /**
    * addItem runs first and clears the row, so the new sprite is attached after any old one has
    * been disposed.
    */
   public void setItemSprite(int row, int rowType, String label, SpritePlayer sprite, int result) {
      this.addItem(row, rowType, label, (Image[])null, result);
      this.rowSprites[row] = sprite;
   }

   /**
    * Makes the row type 5. Its option count is the larger of the text and icon counts; with both
    * null it is 0, and option keys on such a row divide by it.
    */
   public void setItemSub(int row, String label, Image[] images, String[] subTexts, Image[] subIcons, int result) {
      this.addItem(row, 5, label, images, result);
      // These arrays are created for every row the first time any option row is added.
      if (this.selectedSub == null) {
         this.selectedSub = new int[this.rowCount];
         this.subCounts = new int[this.rowCount];
      }

      this.selectedSub[row] = 0;
      this.subCounts[row] = subTexts != null ? subTexts.length : 0;
      if (this.subLabels == null) {
         this.subLabels = new String[this.rowCount][];
      }

      this.subLabels[row] = subTexts;
      this.subCounts[row] = Math.max(this.subCounts[row], subIcons != null ? subIcons.length : 0);
      if (this.subImages == null) {
         this.subImages = new Image[this.rowCount][];
      }

      this.subImages[row] = subIcons;
      if (this.subSprites == null) {
         this.subSprites = new SpritePlayer[this.rowCount];
      }

   }

   /**
    * Each sequence of the option sprite counts as one option, so the count grows to the sequence
    * count when that is larger.
    */
   public void setItemSubSprite(int row, String label, SpritePlayer sprite, String[] subTexts, SpritePlayer subSprite, int result) {
      this.setItemSub(row, label, (Image[])null, subTexts, (Image[])null, result);
      this.subCounts[row] = Math.max(this.subCounts[row], subSprite != null ? subSprite.getSequenceCount() : 0);
      this.rowSprites[row] = sprite;
      this.subSprites[row] = subSprite;
   }

   /**
    * Table row: type 6 with result -1. isSelectable never selects it.
    */
   public void setItemColumns(int row, int[] percents, int[] flags, String[] texts, Image[] images) {
      this.addItem(row, 6, (String)null, (Image[])null, -1);
      if (this.colPercents == null) {
         this.colPercents = new int[this.rowCount][];
         this.colFlags = new int[this.rowCount][];
         this.colTexts = new String[this.rowCount][];
         this.colImages = new Image[this.rowCount][];
      }

      if (this.colSprites == null) {
         this.colSprites = new SpritePlayer[this.rowCount][];
      }

      this.colPercents[row] = percents;
      this.colFlags[row] = flags;
      this.colTexts[row] = texts;
      this.colImages[row] = images;
   }

   public void setItemColumnsSprite(int row, int[] percents, int[] flags, String[] texts, SpritePlayer[] sprites) {
      this.setItemColumns(row, percents, flags, texts, (Image[])null);
      this.colSprites[row] = sprites;
   }

   /**
    * Type 7 only when a child is given; passing null empties the row.
    */
   public void setChild(int row, ListMenu child) {
      if (this.rowTypes[row] != -1) {
         this.clearItem(row);
      }

      if (child != null) {
         this.rowTypes[row] = 7;
      } else {
         this.rowTypes[row] = -1;
      }

      this.children[row] = child;
   }

   /**
    * If the removed row is selected, the selection moves to the next selectable row. When that
    * search wraps to a lower index it takes the previous row instead: with rows 0 to 4 selectable,
    * clearing selected row 4 gives nextRow 0, which is below 4, so prevRow gives 3.
    */
   public void clearItem(int row) {
      if (this.rowTypes[row] != -1 && this.selected == row) {
         this.selected = this.nextRow(row);
         if (this.selected < row) {
            this.selected = this.prevRow(row);
         }
      }

      // The optional per-row arrays exist only after a row of that kind was added, hence each null
      // check.
      if (this.rowImages != null) {
         this.rowImages[row] = null;
      }

      if (this.subImages != null) {
         this.subImages[row] = null;
      }

      if (this.colImages != null) {
         this.colImages[row] = null;
      }

      // Sprites held by the row are disposed here. That is why setItemSprite and the other sprite
      // setters attach the new sprite only after addItem has cleared the old row.
      if (this.rowSprites != null && this.rowSprites[row] != null) {
         this.rowSprites[row].dispose();
         this.rowSprites[row] = null;
      }

      if (this.subSprites != null && this.subSprites[row] != null) {
         this.subSprites[row].dispose();
         this.subSprites[row] = null;
      }

      if (this.colSprites != null && this.colSprites[row] != null) {
         for(int cell = 0; cell < this.colSprites[row].length; ++cell) {
            if (this.colSprites[row][cell] != null) {
               this.colSprites[row][cell].dispose();
            }
         }

         this.colSprites[row] = null;
      }

      this.rowLabels[row] = null;
      this.rowWrapped[row] = null;
      // The row is now empty, and isSelectable skips it.
      this.rowTypes[row] = -1;
      if (this.subLabels != null) {
         this.subLabels[row] = null;
      }

      if (this.colPercents != null) {
         this.colPercents[row] = null;
         this.colFlags[row] = null;
         this.colTexts[row] = null;
      }

      if (this.colWidths != null) {
         this.colWidths[row] = null;
         this.colHeights[row] = null;
         this.colWrapped[row] = (String[][])null;
      }

      // Releases the child recursively, which clears its own rows and sprites.
      if (this.children != null && this.children[row] != null) {
         this.children[row].release();
         this.children[row] = null;
      }

   }

   /**
    * Sets the region that limits row layout and that compact titles use.
    */
   public void setViewport(int x, int y, int width, int height, int pad) {
      this.viewX = x;
      this.viewY = y;
      this.viewW = width;
      this.viewH = height;
      this.viewPad = pad;
   }

   /**
    * Null arguments keep the current font. The body font is static, so it changes for every menu.
    */
   public void setRowFonts(BitmapFont body, BitmapFont title, BitmapFont value) {
      if (body != null) {
         bodyFont = body;
         this.lineHeight = body.getLineHeight();
      }

      if (title != null) {
         this.titleFont = title;
         this.fontHeight = title.getLineHeight();
      }

      if (value != null) {
         this.valueFont = value;
         this.valueHeight = value.getLineHeight();
      }

   }

   /**
    * Runs a measure-only layout at unlimited height and returns the width the menu needs. Type 3
    * takes the widest child plus padding and bar margins; other types take the widest row plus the
    * box chrome. Example: width 240, padding 7 gives areaW 238 and contentWidth 226; widest row
    * 100 gives 238 - (226 - 100) = 112.
    */
   public int getPreferredWidth(int width) {
      this.layoutAt(width, Integer.MAX_VALUE, true);
      int titleWidth = 0;
      // Compact titles use the viewport width, so they do not widen the menu.
      if (!this.isCompact) {
         titleWidth = Math.max(titleWidth, this.titleTextWidth + this.titleSpriteWidth);
      }

      int result;
      if (this.type == 3) {
         // Mirrors layoutAt, which takes 8 pixels off bottom-aligned menus before the children are
         // sized.
         if (this.alignBottom) {
            width -= 8;
         }

         int margin = (this.multiPanel ? leftBarWidth + rightBarWidth : 0) + (this.paddingX << 1);
         int childWidth = 0;

         for(int row = 0; row < this.rowCount; ++row) {
            ListMenu child = this.children[row];
            if (child != null) {
               childWidth = Math.max(childWidth, child.getPreferredWidth(width - margin));
            }
         }

         result = Math.max(titleWidth, childWidth + margin);
      } else {
         int widest = 0;

         for(int row = 0; row < this.rowCount; ++row) {
            widest = Math.max(widest, this.cellBounds[row * 4 + 2]);
         }

         result = Math.max(titleWidth, this.areaW - (this.contentWidth - widest));
      }

      // Adds back the border that layoutAt removed.
      if (this.alignBottom) {
         result += 8;
      }

      return result;
   }

   /**
    * Runs a measure-only layout and returns the box height needed to show the visible part of the
    * content, plus the chrome around it.
    */
   public int getPreferredHeight(int width, int height) {
      this.layoutAt(width, height, true);
      int result;
      if (this.type == 3) {
         if (this.alignBottom) {
            width -= 8;
            height -= 8;
         }

         int margin = (this.multiPanel ? leftBarWidth + rightBarWidth : 0) + (this.paddingX << 1);
         // Children start below the title, so they get the height left under it.
         int top = this.titleHeight;
         int childHeight = 0;

         for(int row = 0; row < this.rowCount; ++row) {
            ListMenu child = this.children[row];
            if (child != null) {
               childHeight = Math.max(childHeight, child.getPreferredHeight(width - margin, height - top));
            }
         }

         result = childHeight + top;
      } else {
         int visible = Math.min(this.viewHeight, this.contentHeight);
         if (this.type == 1) {
            boolean wrapped = false;
            int row = this.rowCount;

            while(--row >= 0) {
               wrapped = wrapped || this.rowWrapped[row] != null;
            }

            // Wrapped type-1 text rounds up to whole line steps: visible 50 with step 12 gives 48,
            // which is below 50, so 60.
            if (wrapped) {
               int step = this.fontHeight - 4;
               int rounded = visible / step * step;
               if (rounded < visible) {
                  rounded += step;
               }

               visible = rounded;
            }
         } else if (this.type == 0) {
            // Type 0 rounds down to whole rows: visible 50 with rowUnit 20 gives 40.
            int unit = this.rowUnit;
            visible = visible / unit * unit;
         }

         // Area height minus the unused part of the view. StatsScreen.extendedLayout adds 15
         // pixels.
         result = this.areaH - (this.viewHeight - visible);
         if (StatsScreen.extendedLayout) {
            result = this.areaH - (this.viewHeight - visible) + 15;
         }
      }

      if (this.alignBottom) {
         result += 8;
      }

      return result;
   }

   public void moveTo(int width, int height) {
      this.layoutAt(width, height, false);
   }

   /**
    * Shared layout pass. measureOnly computes sizes without consuming texts, placing children,
    * touching the selection or resetting scrolling; a full pass also fixes the selection and the
    * scroll position.
    */
   private void layoutAt(int width, int height, boolean measureOnly) {
      if (this.alignBottom) {
         width -= 8;
         height -= 8;
      }

      // The body is 2 pixels narrower and 30 pixels shorter than the given size.
      this.areaW = width - 2;
      this.areaH = height - 30;
      if (this.type == 3) {
         int childCount = 0;

         for(int row = 0; row < this.children.length; ++row) {
            childCount += this.children[row] != null ? 1 : 0;
         }

         // Side bars and panel switching only apply with two or more children.
         this.multiPanel = childCount > 1;
      }

      this.innerX = this.paddingX;
      this.contentWidth = width - (this.paddingX << 1);
      if (this.type == 3 && this.multiPanel) {
         this.contentWidth -= leftBarWidth + rightBarWidth;
         this.innerX += leftBarWidth;
      }

      // Title first, because layoutRows places rows below titleHeight.
      this.layoutTitle(measureOnly);
      this.layoutRows(measureOnly);
      if (this.type == 101 && this.rowSprites != null) {
         for(int row = 0; row < this.rowSprites.length; ++row) {
            if (this.rowSprites[row] != null) {
               this.overlayW = this.rowSprites[row].getBoundWidth();
               this.overlayH = this.rowSprites[row].getBoundHeight();
               break;
            }
         }
      }

      // Measure-only calls stop here, leaving selection and scroll untouched.
      if (measureOnly) {
         return;
      }

      if (this.type == 0) {
         // When rows overflow, the leftover below the last whole row is split above and below:
         // viewHeight 100 with rowUnit 30 gives 3 rows and 10 spare pixels, so contentTop moves
         // down 5.
         this.pageRows = this.viewHeight / this.rowUnit;
         if (this.viewHeight < this.contentHeight) {
            this.contentTop += this.viewHeight - this.pageRows * this.rowUnit >> 1;
         }
      }

      // Keeps the current row if it is selectable, otherwise falls back to the nearest selectable
      // row before it, wrapping. With rows 1 and 5 selectable, a selection of 3 goes nextRow to 5,
      // then prevRow back to 1. It becomes -1 if nothing is selectable.
      if (this.selected == -1) {
         this.selected = 0;
      }

      this.selected = this.nextRow(this.selected);
      if (this.selected != -1) {
         this.selected = this.prevRow(this.selected);
      }

      this.scrollPos = 0;
      this.scrollOffset = 0;
      // selectRow scrolls so that the selection is in view.
      if (this.selected != -1) {
         this.selectRow(this.selected);
      }

      this.lastDrawX = Integer.MAX_VALUE;
      this.lastDrawY = Integer.MAX_VALUE;
      this.ensureFrames();
   }

   /**
    * Lays out at the origin, then stores the drawing position used by paint.
    */
   public void setScrollPos(int x, int y, int width, int height) {
      this.drawX = 0;
      this.drawY = 0;
      this.lastDrawX = 0;
      this.lastDrawY = 0;
      this.moveTo(width, height);
      this.drawX = x;
      this.drawY = y;
      this.lastDrawX = x;
      this.lastDrawY = y;
   }

   /**
    * Restarts animations when a menu or panel becomes current. The arrows and bars go back to
    * sequence 0, and type 101 restarts its intro; this needs bonusSprite from setSpriteSet.
    */
   public void reset() {
      this.resetKeys();
      this.scrollDir = 0;
      this.titleMarqueeTimer = 2000;
      this.titleMarqueeOffset = 0;
      this.patternTick = 0;
      upArrow.selectSequence(0, -1, true);
      downArrow.selectSequence(0, -1, true);
      rightBarSprite.selectSequence(0, -1, true);
      leftBarSprite.selectSequence(0, -1, true);
      if (this.type == 101) {
         this.introTimer = 400;
         bonusSprite.resetTo(0);
      }

   }

   /**
    * Per-frame tick. It advances the cursor, scrolling, banner, carousel, blink timer, marquees
    * and arrows by dt, then returns the queued action, or a type-3 child's result, or null.
    * Everything is driven by dt, so a frame skipped by the caller delays every animation.
    */
   public int[] getRow(int dt) {
      // Paused: cursor and overlay both animate. Otherwise only the cursor animates and the
      // overlay is held on frame 0.
      if (this.isPaused) {
         if (cursorOverlay != null) {
            cursorOverlay.advance(dt);
         }

         if (cursorSprite != null) {
            cursorSprite.advance(dt);
            cursorOverlay.restartAt(1);
         }
      } else {
         if (cursorSprite != null) {
            cursorOverlay.restartAt(-1);
            cursorSprite.advance(dt);
         }

         if (cursorOverlay != null) {
            cursorOverlay.resetTo(0);
         }
      }

      // Automatic back-and-forth scrolling runs only for active menus whose content overflows.
      if (this.contentHeight > this.viewHeight && this.isActive) {
         this.updateScroll(dt);
      }

      if (this.banner != null) {
         this.banner.setLayout(dt);
      }

      if (this.type == 101) {
         this.introTimer -= dt;
         if (this.introTimer < 0) {
            this.introTimer = 0;
         }

         this.idleTicks += dt;
         if (this.idleTicks >= 1000) {
         }

         this.timeCounter = Math.min(this.timeCounter + dt, 300);
         // The bonus sequence runs only for a selected caption after the intro, and only when the
         // caption is wider than the first bonus frame. The sprite plays to its end, then
         // bonusOffset sweeps by dt from -2500 to 2500 and starts over.
         if (this.selected != -1 && this.rowWrapped[this.selected] != null && this.introTimer == 0) {
            Frame frame = bonusSprite.getFrame(0);
            if (frame != null) {
               int duration = frame.getWidth();
               if (this.valueFont.measureWidth(this.rowWrapped[this.selected][0]) > duration) {
                  if (bonusSprite.isFinished()) {
                     if (!this.bonusShowing) {
                        this.bonusShowing = true;
                        this.bonusOffset = -2500;
                     } else if (this.bonusOffset < 2500) {
                        this.bonusOffset += dt;
                     } else {
                        this.bonusOffset = -2500;
                     }
                  } else {
                     bonusSprite.advance(dt);
                  }
               }
            } else {
               bonusSprite.advance(dt);
            }
         }
      }

      // The mask keeps the tick non-negative, so isRowHidden's modulo never goes negative.
      this.patternTick += dt;
      this.patternTick &= 0xfffffff;
      if (this.scrollDir != 0 && this.contentHeight > this.viewHeight) {
         this.scrollAccum += dt;
         // One line step per 300 ms, with leftovers kept in scrollAccum. fontHeight 16 gives a
         // 12-pixel step: dt 50 gives 600/300 = 2 pixels with nothing left over, while dt 20 gives
         // 0 and keeps 20 ms for the next frame.
         int step = this.scrollAccum * (this.fontHeight - 4) / 300;
         this.scrollAccum -= step * 300 / (this.fontHeight - 4);
         if (this.scrollDir == 2) {
            this.scrollPos -= step;
         } else if (this.scrollDir == 1) {
            this.scrollPos += step;
         }

         // Completes the keyState handshake that setRow starts on release.
         if (this.keyState == 2) {
            this.scrollDir = 0;
         } else {
            this.keyState = 1;
         }

         // Clamped to the scrollable range.
         this.scrollPos = Math.max(this.scrollPos, 0);
         this.scrollPos = Math.min(this.scrollPos, this.contentHeight - this.viewHeight);
      }

      if (this.hasTitle) {
         this.updateTitle(dt);
      }

      for(int row = 0; row < this.rowCount; ++row) {
         this.updateRowScroll(row, dt);
      }

      // Skipped inside a child tick, because the parent has already advanced these shared sprites
      // this frame.
      if (!suppressScroll) {
         upArrow.advance(dt);
         downArrow.advance(dt);
      }

      // Type 1 shows sequence 2 on the arrow whose direction is scrolling and 0 otherwise; other
      // types let the pulse started by a selection move finish and then return to 0.
      if (this.type == 1) {
         int upSequence = this.scrollDir == 2 ? 2 : 0;
         if (upSequence != upArrow.indexOfSequence()) {
            upArrow.selectSequence(upSequence, -1, true);
         }

         int downSequence = this.scrollDir == 1 ? 2 : 0;
         if (downSequence != downArrow.indexOfSequence()) {
            downArrow.selectSequence(downSequence, -1, true);
         }
      } else {
         if (upArrow.isFinished()) {
            upArrow.selectSequence(0, -1, true);
         }

         if (downArrow.isFinished()) {
            downArrow.selectSequence(0, -1, true);
         }
      }

      if (this.scrollDir != 0 && this.contentHeight > this.viewHeight) {
      }

      if (this.type == 3 && this.multiPanel && leftBarSprite != null) {
         if (!suppressScroll) {
            leftBarSprite.advance(dt);
            rightBarSprite.advance(dt);
         }

         if (leftBarSprite.isFinished()) {
            leftBarSprite.selectSequence(0, -1, true);
         }

         if (rightBarSprite.isFinished()) {
            rightBarSprite.selectSequence(0, -1, true);
         }
      }

      // A type-3 menu returns its selected child's result, so its own pending state is never used
      // while a child is selected.
      if (this.type == 3 && this.selected != -1) {
         ListMenu child = this.children[this.selected];
         suppressScroll = true;
         int[] result = child.getRow(dt);
         suppressScroll = false;
         return result;
      } else if (this.pendingAction) {
         this.pendingAction = false;
         return this.actionResult;
      } else {
         return null;
      }
   }

   /**
    * Shown only when not auto-scrolling and content is above the view, or while the arrow's
    * sequence-1 pulse is still playing.
    */
   private boolean hasScrollUp() {
      if (!this.isActive && this.contentHeight > this.viewHeight) {
         return this.scrollPos > 0 || upArrow.indexOfSequence() == 1;
      } else {
         return false;
      }
   }

   /**
    * Same as hasScrollUp for content below the view; type 101 never shows it.
    */
   private boolean hasScrollDown() {
      if (!this.isActive && this.contentHeight > this.viewHeight && this.type != 101) {
         return this.scrollPos + this.viewHeight < this.contentHeight || downArrow.indexOfSequence() == 1;
      } else {
         return false;
      }
   }

   // Automatic back-and-forth scrolling of content taller than the view.
   private void updateScroll(int dt) {
      // One line step per 2500 ms. With fontHeight 16, 12 pixels take 2500 ms, about one pixel
      // every 208 ms.
      this.scrollAccum += dt;
      int step = this.scrollAccum * (this.fontHeight - 4) / 2500;
      this.scrollAccum -= step * 2500 / (this.fontHeight - 4);
      if (this.scrollUp) {
         this.scrollPos += step;
         if (this.scrollPos >= this.contentHeight - this.viewHeight) {
            this.scrollUp = false;
            this.scrollDown = true;
         }
      }

      // Both tests run in one call, so the frame that reaches the bottom also steps back by the
      // same amount.
      if (this.scrollDown) {
         this.scrollPos -= step;
         if (this.scrollPos <= 0) {
            this.scrollUp = true;
            this.scrollDown = false;
         }
      }

   }

   /**
    * Paints the title, backdrop, rows or child panel and the arrows at the given origin. The
    * caller's clip is saved first and restored at the end, because each part sets its own clip.
    */
   public void paintAt(Graphics g, int x, int y) {
      if (this.alignBottom) {
         x += 4;
         y += 4;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int titleLeft = 0;
      int titleTop = 0;
      int titleWidth = 0;
      int titleBarHeight = 0;
      int left = x;
      int top = y;
      int width = this.areaW;
      int height = this.areaH;
      // Compact titles span the viewport; the others span the menu box.
      if (this.hasTitle) {
         if (this.isCompact) {
            titleLeft = this.viewX;
            titleTop = this.viewY;
            titleWidth = this.viewW;
         } else {
            titleLeft = x;
            titleTop = y;
            titleWidth = this.areaW;
         }

         titleBarHeight = this.titleHeight;
      }

      if (this.hasTitle) {
      }

      // No backdrop when GameState.id is 45.
      if (this.hasBox && GameState.id != 45) {
         this.drawBackdrop(g, left, top, Display.getScreenWidth(), Display.getScreenHeight());
      }

      if (this.alignBottom) {
         if (!this.isCompact && this.shiftTitle) {
            top -= titleBarHeight;
            height += titleBarHeight;
         }

         int frameX = left - 4;
         int frameY = top - 4;
         int frameW = width + 8;
         int frameH = height + 8;
      }

      int bodyTop = y;
      if (this.hasTitle) {
         int titleDrawX = titleLeft + this.titleX;
         // The title clip and the body's start both use titleHeight plus 7, so the body begins
         // right under the title band.
         g.setClip(titleDrawX, titleTop, titleWidth, this.titleHeight + 7);
         this.drawTitle(g, titleDrawX, titleTop + 2, titleBarHeight + 5);
         bodyTop += this.titleHeight + 7;
      }

      if (this.hasTitle && this.type == 101) {
         int slideTop = titleTop - this.titleHeight * this.introTimer / 400;
      }

      // The body clip excludes the title band.
      g.setClip(x, bodyTop, this.areaW, this.areaH - this.titleHeight - 7);
      // Content shorter than the view is shifted by alignFlags: bit 2 centres it, bit 8 puts it at
      // the bottom.
      if (this.contentHeight < this.viewHeight && this.type != 3) {
         if ((this.alignFlags & 2) != 0) {
            y += this.viewHeight - this.contentHeight >> 1;
         } else if ((this.alignFlags & 8) != 0) {
            y += this.viewHeight - this.contentHeight;
         }
      }

      // Rows, arrows and the recorded lastDraw position all use this origin, 10 pixels lower and 1
      // pixel to the right.
      y += 10;
      ++x;
      if (this.type == 101) {
         this.drawBackdropPanel(g);
      }

      if (this.type == 0) {
         for(int row = 0; row < this.rowCount; ++row) {
            int cellX = x + this.innerX + this.cellBounds[row * 4 + 0];
            int cellY = this.cellBounds[row * 4 + 1] - this.scrollPos;
            int cellW = this.cellBounds[row * 4 + 2];
            int cellH = this.cellBounds[row * 4 + 3];
            // Type 0 draws only rows fully inside the view; a partly visible row is skipped.
            if (cellY >= 0 && cellY + cellH <= this.viewHeight) {
               int screenY = cellY + (y + this.contentTop);
               // With GameState.id 15, both the clip and the rows move up 20 pixels.
               if (GameState.id == 15) {
                  g.setClip(x + this.innerX, y + this.contentTop - 20, this.contentWidth, this.viewHeight);
                  this.drawRowItem(g, row, cellX, screenY - 20, cellW, cellH, x);
               } else {
                  g.setClip(x + this.innerX, y + this.contentTop, this.contentWidth, this.viewHeight);
                  this.drawRowItem(g, row, cellX, screenY, cellW, cellH, x);
               }
            }
         }
      } else if (this.type == 1) {
         for(int row = 0; row < this.rowCount; ++row) {
            int cellX = this.innerX + this.cellBounds[row * 4 + 0];
            int cellY = this.contentTop + this.cellBounds[row * 4 + 1] - this.scrollPos;
            int cellW = this.cellBounds[row * 4 + 2];
            int cellH = this.cellBounds[row * 4 + 3];
            // Type 1 draws any row that overlaps the view, and the clip cuts it.
            if (cellY + cellH >= this.contentTop && cellY < this.contentTop + this.viewHeight) {
               // The clip reaches 30 pixels past each side of the content, so text extending
               // beyond contentWidth still shows.
               g.setClip(x + this.innerX - 30, y + this.contentTop, this.contentWidth + 60, this.viewHeight);
               this.drawRowItem(g, row, x + cellX, y + cellY, cellW, cellH, x);
            }
         }
      } else if (this.type == 3) {
         // Type 3 paints the selected child and the side bars.
         this.drawBanner(g, x, y);
      }

      if (this.hasScrollUp()) {
         int arrowLeft = x + this.arrowX;
         int arrowTop = y + this.upArrowY + 0;
         // The caller's clip is restored, so arrows can sit outside the body clip.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         // GameState.id 43 in GameEngine.mode 1 nudges the arrows down.
         if (GameState.id == 43 && GameEngine.mode == 1) {
            upArrow.paint(g, arrowLeft, arrowTop + 2);
         } else {
            upArrow.paint(g, arrowLeft, arrowTop);
         }
      }

      if (this.hasScrollDown()) {
         int arrowLeft = x + this.arrowX;
         int arrowTop = y + this.downArrowY - 6;
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         if (GameState.id == 43 && GameEngine.mode == 1) {
            downArrow.paint(g, arrowLeft, arrowTop + 4);
         } else {
            downArrow.paint(g, arrowLeft, arrowTop);
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      this.lastDrawX = x;
      this.lastDrawY = y;
   }

   public void paint(Graphics g) {
      this.paintAt(g, this.drawX, this.drawY);
   }

   /**
    * Builds the static frame sprites once; every later call and every other menu reuses them.
    */
   public void ensureFrames() {
      if (frameSprites == null) {
         frameSprites = new SpritePlayer[frameSpriteIds.length];

         for(int i = 0; i < frameSprites.length; ++i) {
            frameSprites[i] = new SpritePlayer(frameSpriteIds[i]);
         }
      }

   }

   /**
    * Draws a framed box from progressSprite: a top strip from frame 0, repeated middle strips from
    * frame 3, and a bottom strip from frame 6. It returns false and draws nothing when the box is
    * narrower than two frame-0 widths or shorter than two top heights; with no progressSprite it
    * returns true without drawing.
    */
   public static boolean drawFrameBox(Graphics g, int x, int y, int width, int height) {
      GameMidlet.skipTick = true;
      if (progressSprite != null) {
         progressSprite.resetTo(6);
         int bottomHeight = progressSprite.getCurrentHeight();
         progressSprite.resetTo(0);
         int topHeight = progressSprite.getCurrentHeight();
         if (width >= progressSprite.getCurrentWidth() << 1 && height >= topHeight << 1) {
            drawStrip(g, 0, x, y, width, progressSprite.getCurrentHeight());
            int middleHeight = height - topHeight - bottomHeight;
            int middleTop = y + topHeight;
            progressSprite.resetTo(3);
            int stripHeight = progressSprite.getCurrentHeight();

            // Middle strips start 18 pixels above the middle band and continue while offset is
            // below middleHeight+18. Example: middleHeight 50 and strip 20 give offsets 0, 20, 40
            // and 60, drawn at middleTop-18, +2, +22 and +42; the bottom strip, drawn next, covers
            // the overrun.
            for(int offset = 0; offset < middleHeight + 18; offset += stripHeight) {
               drawStrip(g, 3, x, middleTop + offset - 18, width, offset + stripHeight > middleHeight ? middleHeight - offset + 36 : stripHeight + 36);
            }

            drawStrip(g, 6, x, y + (middleHeight + topHeight), width, bottomHeight);
            // The clip is left open to the full screen.
            g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   // Draws a horizontal strip: left cap, repeated middle frame, right cap.
   public static void drawStrip(Graphics g, int frame, int x, int y, int width, int height) {
      // The left cap comes from the given frame, the tiles from frame+1 and the right cap from
      // frame+2. The middle span is width minus two left-cap widths, and the last tile may run
      // past it; the right cap is painted afterwards.
      progressSprite.resetTo(frame);
      int leftWidth = progressSprite.getCurrentWidth();
      int middleWidth = width - (progressSprite.getCurrentWidth() << 1);
      progressSprite.paint(g, x, y);
      int middleX = x + leftWidth;
      progressSprite.resetTo(frame + 1);
      int stepWidth = progressSprite.getCurrentWidth();

      for(int offset = 0; offset < middleWidth; offset += stepWidth) {
         progressSprite.paint(g, middleX + offset, y);
      }

      progressSprite.resetTo(frame + 2);
      progressSprite.paint(g, middleX + width - progressSprite.getFrameWidth(0), y);
   }

   /**
    * Handles a key event. action 0 is a press, mapped through Display.mapKey; 1 is a release; 3
    * checks the raw key against keyCodes. At most one result is queued, and only when none is
    * pending.
    */
   public void setRow(int key, int action) {
      if (this.type == 3) {
         // Mapped actions 52 and 54 switch panels in a multi-panel menu. The bar pulse is started
         // after resetKeys, which sets the bars back to sequence 0; the other order would cancel
         // the pulse.
         if (this.multiPanel && action == 0) {
            int gameAction = Display.mapKey(key);
            // 52 and 54 switch to the previous and next panel
            if (gameAction == 52) {
               this.savedRow = this.selected;
               int prev = this.prevRow(this.selected);
               if (prev != -1) {
                  this.selectRow(prev);
                  this.resetKeys();
               }

               leftBarSprite.selectSequence(1, 1, true);
            } else if (gameAction == 54) {
               this.savedRow = this.selected;
               int next = this.nextRow(this.selected);
               if (next != -1) {
                  this.selectRow(next);
                  this.resetKeys();
               }

               rightBarSprite.selectSequence(1, 1, true);
            }
         }

         // Every event, including the one that switched panels, then goes to the selected child;
         // the parent queues nothing itself.
         if (this.selected != -1) {
            this.children[this.selected].setRow(key, action);
            return;
         }
      }

      int result = -1;
      if (!this.pendingAction) {
         switch(action) {
         case 0: {
            int gameAction = Display.mapKey(key);
            // In type 0, actions 52 and 54 cycle a type-5 row's option unless the row is disabled.
            // Adding subCounts before the modulo makes backward wrap work: 3 options at 0 step to
            // -1, then (-1+3)%3 = 2. A change queues an activation of the row.
            if (this.type == 0 && this.selected != -1 && this.rowTypes[this.selected] == 5 && this.rowStates[this.selected] != 1) {
               int before = this.selectedSub[this.selected];
               if (gameAction == 52) {
                  this.selectedSub[this.selected]--;
               } else if (gameAction == 54) {
                  this.selectedSub[this.selected]++;
               }

               this.selectedSub[this.selected] = (this.selectedSub[this.selected] + this.subCounts[this.selected]) % this.subCounts[this.selected];
               if (this.selectedSub[this.selected] != before) {
                  result = 1;
               }
            }

            // Any mapped action other than 53 is navigation; 53 goes on to activation below.
            if (gameAction != 53 && gameAction != 53 && gameAction != 53) {
               // Moving back: action 50 on most types, 52 on type 101. Type 101 also restarts its
               // slide timing and bonus.
               if (gameAction == 50 && this.type != 101 || this.type == 101 && (gameAction == 52 || gameAction == 52)) {
                  if (this.type == 101) {
                     this.movingRight = false;
                     this.timeCounter = 0;
                     bonusSprite.resetTo(0);
                     this.bonusShowing = false;
                  }

                  // Type 1 only sets the scroll direction, and getRow moves the content; other
                  // types that are neither 0 nor 101 ignore the key.
                  if (this.type != 0 && this.type != 101) {
                     if (this.type == 1) {
                        this.scrollDir = 2;
                        this.keyState = 0;
                     }
                     break;
                  }

                  // Types 0 and 101 move to the previous selectable row, pulse the up arrow if it
                  // is visible, and refresh commands.
                  this.savedRow = this.selected;
                  int prev = this.prevRow(this.selected);
                  if (prev != -1) {
                     this.selectRow(prev);
                     if (this.hasScrollUp()) {
                        upArrow.selectSequence(1, 2, true);
                     }

                     this.resetKeys();
                  }
                  break;
               }

               // Moving forward: action 56 on most types, 54 on type 101, handled like the
               // backward case.
               if (gameAction == 56 && this.type != 101 || this.type == 101 && (gameAction == 54 || gameAction == 54)) {
                  if (this.type == 101) {
                     this.movingRight = true;
                     this.timeCounter = 0;
                     bonusSprite.resetTo(0);
                     this.bonusShowing = false;
                  }

                  if (this.type != 0 && this.type != 101) {
                     if (this.type == 1) {
                        this.scrollDir = 1;
                        this.keyState = 0;
                     }
                     break;
                  }

                  this.savedRow = this.selected;
                  int next = this.nextRow(this.selected);
                  if (next != -1) {
                     this.selectRow(next);
                     if (this.hasScrollDown()) {
                        downArrow.selectSequence(1, 2, true);
                     }

                     this.resetKeys();
                  }
               }
               break;
            }

            // Outside types 0 and 101, action 53 reports slot 0's key code as a key result, if
            // that slot is set.
            if (this.type != 0 && this.type != 101) {
               if (this.keyCodes[0] != -1) {
                  result = 0;
                  key = this.keyCodes[0];
               }
               break;
            }

            // Types 0 and 101 activate the selected row unless it is disabled. Type-0 rows
            // activate directly, and type-5 rows advance their option first; other row types do
            // nothing.
            if (this.selected != -1 && this.rowStates[this.selected] != 1) {
               if (this.rowTypes[this.selected] == 0) {
                  result = 1;
                  break;
               }

               if (this.rowTypes[this.selected] != 5) {
                  break;
               }

               this.selectedSub[this.selected] = (this.selectedSub[this.selected] + 1) % this.subCounts[this.selected];
               result = 1;
            }
            break;
         }
         // Release: stops at once if getRow has already moved, otherwise leaves state 2 so one
         // step still happens.
         case 1:
            if (this.keyState == 1) {
               this.scrollDir = 0;
               break;
            }

            this.keyState = 2;
            break;
         // Outside types 0 and 101 any key is reported. Otherwise slot 1's code gives a key
         // result, and slot 0's code on an enabled selected row gives an activation; when both
         // match, the activation is kept.
         case 3:
            if (this.type != 0 && this.type != 101) {
               result = 0;
               break;
            }

            if (key == this.keyCodes[1]) {
               result = 0;
            }

            if (this.selected != -1 && this.rowStates[this.selected] != 1 && key == this.keyCodes[0]) {
               if (this.rowTypes[this.selected] == 5) {
                  this.selectedSub[this.selected] = (this.selectedSub[this.selected] + 1) % this.subCounts[this.selected];
               }

               result = 1;
            }
            break;
         default:
            break;
         }
      }

      // Activation reports the selected row's result; any other result reports the key code, which
      // for action 53 was replaced by slot 0's code.
      if (result != -1) {
         this.pendingAction = true;
         this.actionResult[0] = result;
         if (result == 1) {
            this.actionResult[1] = this.rowResults[this.selected];
         } else {
            this.actionResult[1] = key;
         }
      }

   }

   /**
    * Selects the first selectable row at or after row (searching from row-1), then scrolls in
    * whole rowUnit steps so that the row is in view.
    */
   public void selectRow(int row) {
      this.selected = this.nextRow(row - 1);
      if (this.selected == -1) {
         return;
      }

      this.rowMarqueeTimer = 0;
      this.rowMarqueeOffset = 0;
      this.rowMarqueeDir = 0;
      if (this.contentHeight > this.viewHeight && this.type != 101) {
         int firstVisible = this.scrollPos / this.rowUnit;
         int totalRows = this.contentHeight / this.rowUnit;
         int rowIndex = this.cellBounds[row * 4 + 1] / this.rowUnit;
         // Scrolls to keep the first visible row when the row stays near the middle, otherwise to
         // centre it, clamped to the content. Example: pageRows 5, rowUnit 20, 12 rows: row 7
         // gives first row 5 and scrollPos 100; row 1 gives -1, clamped to 0; row 11 gives 9,
         // clamped to 7.
         this.scrollPos = Math.min(Math.max(Math.min(Math.max(firstVisible, rowIndex - (this.pageRows >> 1)), rowIndex - (this.pageRows - 1 >> 1)), 0), totalRows - this.pageRows) * this.rowUnit;
      } else {
         this.scrollPos = 0;
      }

      this.rowMarqueeDir = 0;
      this.rowMarqueeOffset = 0;
   }

   public int getRow() {
      return this.selected;
   }

   public void setRowState(int row, int state) {
      this.rowStates[row] = state;
   }

   public void setRowSub(int row, int sub) {
      this.selectedSub[row] = sub;
   }

   public int getRowSub(int row) {
      return this.selectedSub[row];
   }

   /**
    * Fills bands of step pixels, each coloured by linear interpolation between the end colours
    * over height-1, and shortens the last band. Example: blue 0 to 200, height 11, step 5: bands
    * at 0, 5 and 10 get 0, 100 and 200, and the last band is 1 pixel tall. Equal colours give one
    * solid fill.
    */
   public static void drawGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step) {
      if (fromColor != toColor) {
         int red = (fromColor & 0xff0000) >> 16;
         int green = (fromColor & 0xff00) >> 8;
         int blue = fromColor & 0xff;
         int redDelta = ((toColor & 0xff0000) >> 16) - red;
         int greenDelta = ((toColor & 0xff00) >> 8) - green;
         int blueDelta = (toColor & 0xff) - blue;

         for(int offset = 0; offset < height; offset += step) {
            if (offset + step > height) {
               step = height - offset;
            }

            g.setColor(red + offset * redDelta / (height - 1), green + offset * greenDelta / (height - 1), blue + offset * blueDelta / (height - 1));
            g.fillRect(x, y + offset, width, step);
         }
      } else {
         g.setColor(fromColor);
         g.fillRect(x, y, width, height);
      }

   }

   /**
    * Sets the shared wrap font, then wraps with no indented lines.
    */
   public static String[] wrapText(String text, BitmapFont font, int width) {
      wrapFont = font;
      return wrapLines(text, width, 0, 0);
   }

   /**
    * Measures the title icon and text and places the title block using the alignment bits. A
    * sprite overrides an image when both are set.
    */
   private void layoutTitle(boolean measureOnly) {
      if (this.hasTitle) {
         int iconWidth = 0;
         int iconHeight = 0;
         if (this.titleImage != null) {
            iconWidth = this.titleImage.getWidth() + 16;
            iconHeight = this.titleImage.getHeight();
         }

         if (this.titleSprite != null) {
            iconWidth = this.titleSprite.getBoundWidth() + 16;
            iconHeight = this.titleSprite.getBoundHeight();
         }

         this.titleSpriteWidth = iconWidth;
         // Title height is the taller of the body line and the icon, plus 2.
         this.titleHeight = Math.max(this.lineHeight, iconHeight) + 2 + 0;
         int usedWidth = iconWidth;
         int availWidth = this.isCompact ? this.viewW : this.areaW;
         int textLimit = availWidth - 16 - iconWidth;
         // Any raw title text is moved into titleLines. A full layout then drops titleText, so
         // later layouts reuse titleLines.
         if (this.titleText != null) {
            this.titleLines = new String[]{this.titleText};
         }

         int textWidth = 0;
         boolean hasLines = false;
         if (this.titleLines != null) {
            for(int line = 0; line < this.titleLines.length; ++line) {
               textWidth = Math.max(textWidth, bodyFont.measureWidth(this.titleLines[line]));
            }

            hasLines = true;
            if (!measureOnly) {
               this.titleText = null;
            }
         }

         if (hasLines) {
            // Text width is capped to what remains after the icon and 16 pixels, then 16 is added
            // back for the pads.
            this.titleTextWidth = Math.min(textWidth, textLimit) + 16;
            usedWidth += this.titleTextWidth;
         } else {
            this.titleTextWidth = 0;
         }

         this.titleX = 0;
         // Example: availWidth 240 and usedWidth 100 centre the title at titleX 70.
         if ((this.titleAlign & 1) != 0) {
            this.titleX = availWidth - usedWidth >> 1;
         } else if ((this.titleAlign & 4) != 0) {
            this.titleX = availWidth - usedWidth;
         }
      } else {
         this.titleHeight = 0;
      }

   }

   /**
    * Positions every row vertically and sizes the view. A first pass uses the plain height; when
    * rows overflow, or showBorder applies, a second pass reserves arrow space above and below.
    * Type 3 instead sizes its children and returns.
    */
   private void layoutRows(boolean measureOnly) {
      int top;
      if (this.hasTitle) {
         top = this.titleHeight;
         if (this.isCompact) {
            top += this.paddingY;
         }
      } else {
         top = this.paddingY;
      }

      this.contentTop = top;
      // The view cannot extend past the viewport bottom minus viewPad, nor past the area minus
      // bottom padding.
      int viewBottom = this.viewY + this.viewH - this.viewPad;
      int areaHeight = this.areaH;
      int plainHeight = Math.min(areaHeight - this.contentTop - this.paddingY, viewBottom - this.contentTop);
      // Height left for rows once both arrows take their room.
      int arrowHeight = Math.min(areaHeight - this.paddingY - maxHeightB, viewBottom) - this.contentTop - maxHeightA;
      int maxIconWidth = 0;
      int maxIconHeight = 0;
      boolean hasSubs = false;
      boolean hasColumns = false;
      if (this.type != 0) {
         if (this.type == 1) {
            for(int row = 0; row < this.rowCount; ++row) {
               hasColumns = hasColumns || this.rowTypes[row] == 6;
            }
         }
      } else {
         // Type 0 scans every row's images and every sprite sequence, so all rows share one icon
         // column of the widest icon plus both pads, and one row height. Each sprite is left on
         // its last sequence; drawRowIcon selects the right one before painting.
         for(int row = 0; row < this.rowCount; ++row) {
            int pad = this.getRowPad(row);
            Image[] images = this.rowImages[row];
            if (images != null) {
               for(int i = 0; i < images.length; ++i) {
                  if (images[i] != null) {
                     maxIconWidth = Math.max(maxIconWidth, images[i].getWidth() + (pad << 1));
                     maxIconHeight = Math.max(maxIconHeight, images[i].getHeight() + 2 + 5);
                  }
               }
            }

            SpritePlayer sprite = this.rowSprites[row];
            if (sprite != null) {
               for(int seq = 0; seq < sprite.getSequenceCount(); ++seq) {
                  sprite.selectSequence(seq, -2, true);
                  maxIconWidth = Math.max(maxIconWidth, sprite.getBoundWidth() + (pad << 1));
                  maxIconHeight = Math.max(maxIconHeight, sprite.getBoundHeight() + 2 + 5);
               }
            }

            hasSubs = hasSubs || this.rowTypes[row] == 5;
            if (this.rowTypes[row] == 5) {
               Image[] subIcons = this.subImages[row];
               if (subIcons != null) {
                  for(int i = 0; i < subIcons.length; ++i) {
                     if (subIcons[i] != null) {
                        maxIconHeight = Math.max(maxIconHeight, subIcons[i].getHeight() + 2 + 5);
                     }
                  }
               }

               SpritePlayer subSprite = this.subSprites[row];
               if (subSprite != null) {
                  for(int seq = 0; seq < subSprite.getSequenceCount(); ++seq) {
                     subSprite.selectSequence(seq, -2, true);
                     maxIconHeight = Math.max(maxIconHeight, subSprite.getBoundHeight() + 2 + 5);
                  }
               }
            }
         }
      }

      this.cellBounds = new int[this.rowCount * 4];
      this.columnWidths = new int[this.rowCount];
      this.cellWidths = new int[this.rowCount];
      if (this.type == 1) {
         this.rowLines = new int[this.rowCount];
      }

      if (hasSubs) {
         this.iconWidths = new int[this.rowCount];
         this.labelWidths = new int[this.rowCount];
      }

      if (hasColumns) {
         this.colWidths = new int[this.rowCount][];
         this.colHeights = new int[this.rowCount][];
         if (this.colWrapped == null || this.colWrapped.length != this.rowCount) {
            this.colWrapped = new String[this.rowCount][][];
         }
      }

      if (this.type != 0) {
         // Children are placed only on a full layout. Their height gets half of
         // Display.getGradient() added when GameState.id is 2, and the whole value removed
         // otherwise.
         if (this.type == 3) {
            if (!measureOnly) {
               this.contentTop = this.titleHeight;
               this.viewHeight = this.areaH - this.titleHeight;
               int childX = 0;
               int childY = this.contentTop;
               int childW = this.areaW;
               int childH;
               if (GameState.id == 2) {
                  childH = this.viewHeight + Display.getGradient() / 2;
               } else {
                  childH = this.viewHeight - Display.getGradient();
               }

               if (this.alignBottom) {
                  childX += 4;
                  childY += 4;
               }

               for(int row = 0; row < this.rowCount; ++row) {
                  ListMenu child = this.children[row];
                  if (child != null) {
                     child.setViewport(childX, childY, childW, childH, this.viewPad);
                     child.moveTo(this.contentWidth, childH);
                  }
               }
            }

            return;
         }
      } else {
         // Uniform type-0 row height from the tallest icon, the value font line plus 2, and any
         // per-row font line plus 7.
         this.rowUnit = Math.max(maxIconHeight, this.valueHeight + 2) + 5;
         if (this.rowFonts != null) {
            for(int row = 0; row < this.rowCount; ++row) {
               if (this.rowFonts[row] != null) {
                  this.rowUnit = Math.max(this.rowUnit, this.rowFonts[row].getLineHeight() + 2 + 5);
               }
            }
         }
      }

      this.layoutRowCells(maxIconWidth, maxIconHeight, measureOnly);

      // Horizontal alignment is applied after widths are known: bit 1 centres a row, bit 4
      // right-aligns it.
      for(int row = 0; row < this.rowCount; ++row) {
         if ((this.getRowFlags(row) & 1) != 0) {
            this.cellBounds[row * 4 + 0] = this.contentWidth - this.cellBounds[row * 4 + 2] >> 1;
         } else if ((this.getRowFlags(row) & 4) != 0) {
            this.cellBounds[row * 4 + 0] = this.contentWidth - this.cellBounds[row * 4 + 2];
         }
      }

      // First pass lays out without arrows; a second pass reserves room for them if needed.
      boolean withArrows = false;

      do {
         if (withArrows) {
            this.contentTop = top + maxHeightA;
            this.viewHeight = arrowHeight;
            this.arrowX = this.areaW >> 1;
            this.upArrowY = this.contentTop - maxHeightA + (maxHeightA >> 1);
            this.downArrowY = this.contentTop + this.viewHeight + (maxHeightB >> 1);
         } else {
            this.viewHeight = plainHeight;
         }

         // Type 1 keeps a pixel above and below. With wrapped text the view shrinks to whole line
         // steps and the remainder is split: 100 with step 12 leaves 4, so contentTop moves down 2
         // and viewHeight becomes 96.
         if (this.type == 1) {
            ++this.contentTop;
            this.viewHeight -= 2;
            if (!measureOnly) {
               boolean wrapped = false;
               int row = this.rowCount;

               while(--row >= 0) {
                  wrapped = wrapped || this.rowWrapped[row] != null;
               }

               if (wrapped) {
                  int step = this.fontHeight - 4;
                  this.contentTop += this.viewHeight % step >> 1;
                  this.viewHeight = this.viewHeight / step * step + 0;
               }
            }
         }

         int offset = 0;

         for(int row = 0; row < this.rowCount; ++row) {
            this.cellBounds[row * 4 + 1] = offset;
            offset += this.cellBounds[row * 4 + 3];
            // Type-1 rows start on line boundaries: with step 12, a running offset of 30 rounds up
            // to 36.
            if (this.type == 1 && offset != 0) {
               offset = ((offset - 1) / (this.fontHeight - 4) + 1) * (this.fontHeight - 4);
            }
         }

         // Content height is the bottom of the last row; with no rows it keeps its previous value.
         if (this.rowCount > 0) {
            this.contentHeight = this.cellBounds[(this.rowCount - 1) * 4 + 1] + this.cellBounds[(this.rowCount - 1) * 4 + 3];
         }

         // The arrow pass runs at most once, because it clears the flag.
         if (withArrows) {
            withArrows = false;
         } else if (this.contentHeight > this.viewHeight) {
            withArrows = true;
         } else if (this.showBorder) {
            // With showBorder, arrow space is reserved when at least three rows or lines still
            // fit, so the layout does not depend on whether content overflows.
            if (this.type == 0 && arrowHeight / this.rowUnit >= 3) {
               withArrows = true;
            } else if (this.type == 1 && arrowHeight / (this.fontHeight - 4) >= 3) {
               withArrows = true;
            }
         }
      } while(withArrows);

   }

   /**
    * Per-row font if one was set, else titleFont.
    */
   private BitmapFont getRowFont(int row) {
      return this.rowFonts != null && this.rowFonts[row] != null ? this.rowFonts[row] : this.titleFont;
   }

   /**
    * The array is created for all rows the first time any row font is set.
    */
   public void setRowFont(int row, BitmapFont font) {
      if (this.rowFonts == null) {
         this.rowFonts = new BitmapFont[this.rowCount];
      }

      this.rowFonts[row] = font;
   }

   /**
    * Computes each row's width and height into cellBounds and fills the per-row icon, option and
    * text widths that painting reads. Tables go to measureRowCells.
    */
   private void layoutRowCells(int iconWidth, int iconHeight, boolean measureOnly) {
      for(int row = 0; row < this.rowCount; ++row) {
         BitmapFont font = this.getRowFont(row);
         int fontLineHeight = font.getLineHeight();
         int pad = this.getRowPad(row);
         if (this.rowTypes[row] == 6) {
            this.measureRowCells(row, measureOnly);
         } else {
            int imageWidth = 0;
            int imageHeight = 0;
            // Outside type 0 each row measures only its own first image or sprite.
            if (this.type != 0) {
               if (this.rowImages[row] != null) {
                  imageWidth = this.rowImages[row][0].getWidth() + (pad << 1);
                  imageHeight = this.rowImages[row][0].getHeight();
               } else if (this.rowSprites[row] != null) {
                  imageWidth = this.rowSprites[row].getBoundWidth() + (pad << 1);
                  imageHeight = this.rowSprites[row].getBoundHeight();
               }
            } else {
               imageWidth = iconWidth;
               imageHeight = iconHeight;
            }

            this.columnWidths[row] = imageWidth;
            int rowWidth = 0;
            int rowHeight = imageHeight;
            // Option rows add an option icon column and a label column, each sized to the widest
            // option plus pads.
            if (this.rowTypes[row] == 5) {
               int subIconWidth = 0;
               Image[] subIcons = this.subImages[row];
               if (subIcons != null) {
                  for(int i = 0; i < subIcons.length; ++i) {
                     if (subIcons[i] != null) {
                        subIconWidth = Math.max(subIconWidth, subIcons[i].getWidth() + (pad << 1));
                     }
                  }
               }

               SpritePlayer subSprite = this.subSprites[row];
               if (subSprite != null) {
                  for(int seq = 0; seq < subSprite.getSequenceCount(); ++seq) {
                     subSprite.selectSequence(seq, -2, true);
                     subIconWidth = Math.max(subIconWidth, subSprite.getBoundWidth() + (pad << 1));
                  }
               }

               this.iconWidths[row] = subIconWidth;
               int subLabelWidth = 0;
               if (this.subLabels[row] != null) {
                  for(int i = 0; i < this.subLabels[row].length; ++i) {
                     String subLabel = this.subLabels[row][i];
                     if (subLabel != null) {
                        subLabelWidth = Math.max(subLabelWidth, font.measureWidth(subLabel));
                     }
                  }

                  subLabelWidth += pad << 1;
               }

               this.labelWidths[row] = subLabelWidth;
               rowWidth += subIconWidth + subLabelWidth;
            }

            int inlineWidth = 0;
            int inlineLines = 0;
            // Type 1 flows text beside the icon for as many lines as the icon is tall: height 30
            // with step 12 gives (29/12)+1 = 3 lines.
            if (this.type == 1) {
               if (this.rowImages[row] != null) {
                  inlineWidth = this.rowImages[row][0].getWidth() + (pad << 1);
                  inlineLines = (this.rowImages[row][0].getHeight() - 1) / (this.fontHeight - 4) + 1;
               } else if (this.rowSprites[row] != null) {
                  inlineWidth = this.rowSprites[row].getBoundWidth() + (pad << 1);
                  inlineLines = (this.rowSprites[row].getBoundHeight() - 1) / (this.fontHeight - 4) + 1;
               }

               this.rowLines[row] = inlineLines;
            } else if (this.type == 0) {
               rowWidth += imageWidth;
            }

            String[] lines = this.rowWrapped[row];
            String label = this.rowLabels[row];
            // A raw label outside types 0 and 101 is wrapped with titleFont to the width that
            // remains, narrowing the first inlineLines lines by the icon. Types 0 and 101 keep the
            // label on one line. Without a raw label the earlier wrapped lines are reused, so text
            // is wrapped only on the first full layout.
            if (label != null) {
               if (this.type != 0 && this.type != 101) {
                  wrapFont = this.type == 0 ? font : this.titleFont;
                  lines = wrapLines(label, this.contentWidth - (pad << 1) - rowWidth, inlineWidth, inlineLines);
               } else {
                  lines = new String[]{label};
               }
            }

            if (lines != null) {
               BitmapFont measureFont = this.titleFont;
               if (this.type == 0) {
                  measureFont = font;
               }

               int widest = 0;

               for(int line = 0; line < lines.length; ++line) {
                  int lineWidth = measureFont.measureWidth(lines[line]);
                  if (line < inlineLines) {
                     lineWidth += inlineWidth;
                  }

                  widest = Math.max(widest, lineWidth);
               }

               // Text wider than the remaining space is capped here; the marquee shows the rest.
               int textWidth = Math.min(widest, this.contentWidth - rowWidth - (pad << 1));
               this.cellWidths[row] = textWidth + (pad << 1);
               rowWidth += this.cellWidths[row];
               int textHeight;
               if (this.type != 0) {
                  // Wrapped rows take one line step per line: 3 lines with fontHeight 16 give 36.
                  textHeight = this.fontHeight * lines.length + -4 * lines.length;
               } else {
                  textHeight = fontLineHeight + 2;
               }

               rowHeight = Math.max(rowHeight, textHeight);
               if (!measureOnly) {
                  this.rowLabels[row] = null;
               }

               this.rowWrapped[row] = lines;
            } else if (this.rowImages[row] == null && this.rowSprites[row] == null) {
               rowHeight = 0;
            }

            if (this.type == 1 && lines == null) {
               rowWidth += imageWidth;
            }

            // After a full layout, option rows span the whole content width, so their option shows
            // at the right edge.
            if (!measureOnly && this.rowTypes[row] == 5) {
               rowWidth = this.contentWidth;
            }

            if (this.type == 0 && rowHeight > 0) {
               rowHeight = this.rowUnit;
            }

            this.cellBounds[row * 4 + 2] = rowWidth;
            this.cellBounds[row * 4 + 3] = rowHeight;
         }
      }

   }

   /**
    * Lays out a table row. Columns with percent -1 take their widest cell plus 6, and the rest
    * share the remaining width by percent, with rounding leftovers going to the last column. Each
    * line is as tall as its tallest cell, rounded up to line steps. The cell count divided by the
    * column count gives the number of lines, and leftover cells are ignored.
    */
   private void measureRowCells(int row, boolean measureOnly) {
      int pad = this.getRowPad(row);
      int tableWidth = this.contentWidth - (pad << 1);
      int tableHeight = 0;
      int[] percents = this.colPercents[row];
      int columns = percents.length;
      int cellCount = 0;
      if (this.colTexts[row] != null) {
         cellCount = this.colTexts[row].length;
      } else if (this.colImages[row] != null) {
         cellCount = this.colImages[row].length;
      } else if (this.colSprites[row] != null) {
         cellCount = this.colSprites[row].length;
      } else if (this.colWrapped[row] != null) {
         cellCount = this.colWrapped[row].length;
      }

      int rows = cellCount / columns;
      int[] widths = new int[columns];
      int[] heights = new int[rows];
      // When the raw texts are already consumed, the earlier wrapped cells are reused.
      String[][] wrapped = this.colTexts[row] == null && this.colWrapped[row] != null ? this.colWrapped[row] : new String[cellCount][];
      this.colWidths[row] = widths;
      this.colHeights[row] = heights;
      this.colWrapped[row] = wrapped;
      int remaining = tableWidth;

      // Columns with percent -1 take the width of their widest cell.
      for(int col = 0; col < columns; ++col) {
         if (percents[col] == -1) {
            int colWidth = 0;

            for(int cell = col; cell < cellCount; cell += columns) {
               if (this.colTexts[row] != null && this.colTexts[row][cell] != null) {
                  String text = this.colTexts[row][cell];
                  colWidth = Math.max(colWidth, this.titleFont.measureWidth(text));
                  wrapped[cell] = new String[]{text};
               } else if (wrapped[cell] != null) {
                  colWidth = Math.max(colWidth, this.titleFont.measureWidth(wrapped[cell][0]));
               }

               if (this.colImages[row] != null && this.colImages[row][cell] != null) {
                  colWidth = Math.max(colWidth, this.colImages[row][cell].getWidth());
               }

               if (this.colSprites[row] != null && this.colSprites[row][cell] != null) {
                  colWidth = Math.max(colWidth, this.colSprites[row][cell].getBoundWidth());
               }
            }

            colWidth += 6;
            widths[col] = colWidth;
            remaining -= colWidth;
         }
      }

      // Example: table 200, one fixed column of 50, then 33% and 33% of 150 give 49 and 49; the 2
      // pixels left over go to the last column.
      for(int col = 0; col < columns; ++col) {
         if (percents[col] != -1) {
            widths[col] = remaining * percents[col] / 100;
         }
      }

      int leftover = tableWidth;

      for(int col = 0; col < columns; ++col) {
         leftover -= widths[col];
      }

      widths[columns - 1] += leftover;
      int cell = 0;

      for(int line = 0; line < rows; ++line) {
         int cellHeight = 0;
         int col = 0;

         while(col < columns) {
            if (percents[col] != -1) {
               int textWidth = widths[col] - 6;
               if (this.colTexts[row] != null && this.colTexts[row][cell] != null) {
                  this.colWrapped[row][cell] = wrapText(this.colTexts[row][cell], this.titleFont, textWidth);
               }
            }

            if (this.colSprites[row] != null && this.colSprites[row][cell] != null) {
               cellHeight = Math.max(cellHeight, this.colSprites[row][cell].getBoundHeight());
            } else if (this.colImages[row] != null && this.colImages[row][cell] != null) {
               cellHeight = Math.max(cellHeight, this.colImages[row][cell].getHeight());
            } else if (this.colWrapped[row][cell] != null) {
               cellHeight = Math.max(cellHeight, this.colWrapped[row][cell].length * this.fontHeight);
            }

            ++col;
            ++cell;
         }

         // Table heights are stored 4 pixels short and rounded up to line steps; drawColumns adds
         // the 4 back.
         cellHeight -= 4;
         int rounded = ((cellHeight - 1) / (this.fontHeight - 4) + 1) * (this.fontHeight - 4);
         heights[line] = rounded;
         tableHeight += rounded;
      }

      // Measure-only runs find the table width at which every percent column fits its widest
      // content: ceil(width*100/percent), so 46 pixels at 30% need 154. The result is the fixed
      // columns plus that width.
      if (measureOnly) {
         int needed = 0;
         int scanCell = 0;

         for(int col = 0; col < columns; ++col) {
            if (percents[col] != -1) {
               int colWidth = 0;
               int line = 0;
               scanCell = col;

               while(line < rows) {
                  if (this.colSprites[row] != null && this.colSprites[row][scanCell] != null) {
                     colWidth = Math.max(colWidth, this.colSprites[row][scanCell].getBoundWidth());
                  } else if (this.colImages[row] != null && this.colImages[row][scanCell] != null) {
                     colWidth = Math.max(colWidth, this.colImages[row][scanCell].getWidth());
                  } else if (this.colWrapped[row] != null && this.colWrapped[row][scanCell] != null) {
                     String[] textLines = this.colWrapped[row][scanCell];

                     for(int i = 0; i < textLines.length; ++i) {
                        colWidth = Math.max(colWidth, this.titleFont.measureWidth(textLines[i]));
                     }
                  }

                  ++line;
                  scanCell += columns;
               }

               colWidth += 6;
               needed = Math.max(needed, (colWidth * 100 + percents[col] - 1) / percents[col]);
            }
         }

         int rest = needed;
         int total = 0;

         for(int col = 0; col < columns; ++col) {
            if (percents[col] != -1) {
               widths[col] = needed * percents[col] / 100;
               rest -= widths[col];
            }

            total += widths[col];
         }

         widths[columns - 1] += rest;
         tableWidth = total + rest;
      }

      // A full layout keeps only the wrapped cells.
      if (!measureOnly) {
         this.colTexts[row] = null;
      }

      this.cellBounds[row * 4 + 2] = tableWidth + (pad << 1);
      this.cellBounds[row * 4 + 3] = tableHeight;
   }

   /**
    * Advances the title sprite and runs the title marquee through the shared scratch fields. The
    * visible width is titleTextWidth minus the 16 pixels of pads.
    */
   private void updateTitle(int dt) {
      if (this.titleSprite != null) {
         this.titleSprite.advance(dt);
      }

      String[] lines = null;
      if (this.titleLines != null) {
         lines = this.titleLines;
      }

      if (lines != null) {
         this.marqueeTimer = this.titleMarqueeTimer;
         this.marqueeOffset = this.titleMarqueeOffset;
         this.marqueeDir = this.titleMarqueeDir;
         this.scrollTo(dt, bodyFont.measureWidth(lines[0]), this.titleTextWidth - 16);
         this.titleMarqueeOffset = this.marqueeOffset;
         this.titleMarqueeDir = this.marqueeDir;
         this.titleMarqueeTimer = this.marqueeTimer;
      }

   }

   /**
    * Advances all of the row's sprites every frame. Only the selected row's first line runs a
    * marquee, measured against its text cell minus both pads.
    */
   private void updateRowScroll(int row, int dt) {
      if (this.rowSprites[row] != null && this.rowSprites[row] != null) {
         this.rowSprites[row].advance(dt);
      }

      if (this.subSprites != null && this.subSprites[row] != null) {
         this.subSprites[row].advance(dt);
      }

      if (this.colSprites != null && this.colSprites[row] != null) {
         for(int cell = 0; cell < this.colSprites[row].length; ++cell) {
            SpritePlayer sprite = this.colSprites[row][cell];
            if (sprite != null) {
               sprite.advance(dt);
            }
         }
      }

      if (row == this.selected && this.rowWrapped[row] != null) {
         this.marqueeTimer = this.rowMarqueeTimer;
         String[] lines = this.rowWrapped[row];
         if (lines != null) {
            this.marqueeOffset = this.rowMarqueeOffset;
            this.marqueeDir = this.rowMarqueeDir;
            int textWidth = this.getRowFont(row).measureWidth(lines[0]);
            int pad = this.getRowPad(row);
            this.scrollTo(dt, textWidth, this.cellWidths[row] - (pad << 1));
            this.rowMarqueeOffset = this.marqueeOffset;
            this.rowMarqueeDir = this.marqueeDir;
         }

         this.rowMarqueeTimer = this.marqueeTimer;
      }

   }

   // Advances the marquee offset for text wider than its box, bouncing between the ends.
   private void scrollTo(int dt, int textWidth, int boxWidth) {
      int overflow = textWidth - boxWidth;
      if (overflow <= 0) {
         this.marqueeOffset = 0;
      } else {
         int margin = 25;
         int minOffset = -margin;
         int maxOffset = overflow + margin;
         this.marqueeTimer -= dt;

         // The loop spends all elapsed time, so a long frame moves several pixels at once.
         while(this.marqueeTimer < 0) {
            if (this.marqueeDir == 1) {
               ++this.marqueeOffset;
            } else {
               --this.marqueeOffset;
            }

            if (this.marqueeOffset > maxOffset) {
               this.marqueeOffset = maxOffset;
               this.marqueeDir = 0;
            } else if (this.marqueeOffset < minOffset) {
               this.marqueeOffset = minOffset;
               this.marqueeDir = 1;
            }

            this.marqueeTimer += 40;
         }
      }

   }

   /**
    * Fills the backdrop. GameState.id 39 insets it by progressSprite frame sizes, and GameState.id
    * 7 also draws a full-screen frame box.
    */
   private void drawBackdrop(Graphics g, int x, int y, int width, int height) {
      g.setColor(2114124);
      if (GameState.id == 39) {
         g.fillRect(x + progressSprite.getFrameWidth(3), y + 8, width - 2 * progressSprite.getFrameWidth(3), height - 2 * progressSprite.getFrameHeight(1));
      } else {
         g.fillRect(x, y, width, height);
      }

      if (GameState.id == 7) {
         drawFrameBox(g, 0, 0, Display.getScreenWidth(), Display.getScreenHeight());
      }

   }

   /**
    * Draws the title icon 12 pixels down. When there is a banner, it replaces the text and is
    * painted with a full-screen clip.
    */
   private void drawTitle(Graphics g, int x, int y, int height) {
      int textWidth = this.titleTextWidth;
      int iconWidth = this.titleSpriteWidth;
      this.drawRowIcon(g, -2, x, y + 12, iconWidth, height);
      if (this.banner != null) {
         g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
         this.banner.paint(g);
      } else {
         this.drawRowText(g, -2, x + iconWidth, y + 5, textWidth, height);
      }

   }

   /**
    * Every row uses the menu-wide alignFlags.
    */
   private int getRowFlags(int row) {
      if (false) {
         return this.rowFlags[row];
      }

      return this.alignFlags;
   }

   /**
    * Draws one row at the given box. For the selected type-0 row it first draws the highlight bar
    * and cursor with the clip opened to the full screen; paintAt resets the clip before each row.
    */
   private void drawRowItem(Graphics g, int row, int x, int y, int width, int height, int baseX) {
      this.getRowPad(row);
      int textWidth = this.cellWidths[row];
      int iconWidth = this.columnWidths[row];
      // Type-1 rows with text draw their icon inline, so no icon column is reserved.
      if (this.type == 1 && textWidth > 0) {
         iconWidth = 0;
      } else if (this.type == 0 && row == this.selected && this.ready) {
         // Highlight bar behind the selected row.
         int barY = y;
         // The bar is the full row height or 2 pixels less, depending on DCInfinity.validated.
         int barHeight = DCInfinity.validated ? height : height - 2;
         g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
         int barX = progressSprite.getFrameWidth(3) - 3;
         if (GameState.id == 7) {
            topBarSprite.paintAt(barX, barY + 1);
            int barEnd = Display.getScreenWidth() - 2 * topBarSprite.getFrameWidth(0);
            endBarSprite.paintAt(Display.getScreenWidth() - barX, barY + 1);

            // Middle pieces are tiled from barX under a clip 8 pixels inside the bar on each side,
            // and the clip is reopened after each piece.
            for(int segmentX = barX; segmentX <= barEnd; segmentX += midBarSprite.getFrameWidth(0)) {
               g.setClip(barX + 8, 0, Display.getScreenWidth() - 2 * (barX + 8) - 1, Display.getScreenHeight());
               midBarSprite.paintAt(segmentX, barY + 1);
               g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
            }
         } else if (GameState.id == 8) {
            topBarSprite.paintAt(barX, barY - 3);
            int barEnd = Display.getScreenWidth() - 2 * topBarSprite.getFrameWidth(0);
            endBarSprite.paintAt(Display.getScreenWidth() - barX, barY - 3);

            for(int segmentX = barX; segmentX <= barEnd; segmentX += midBarSprite.getFrameWidth(0)) {
               g.setClip(barX + 8, 0, Display.getScreenWidth() - 2 * (barX + 8) - 1, Display.getScreenHeight());
               midBarSprite.paintAt(segmentX, barY - 3);
               g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
            }
         } else {
            topBarSprite.paintAt(barX, barY + 1);
            int barEnd = Display.getScreenWidth() - 2 * topBarSprite.getFrameWidth(0);
            endBarSprite.paintAt(Display.getScreenWidth() - barX, barY + 1);

            for(int segmentX = barX; segmentX <= barEnd; segmentX += midBarSprite.getFrameWidth(0)) {
               g.setClip(barX + 8, 0, Display.getScreenWidth() - 2 * (barX + 8) - 1, Display.getScreenHeight());
               midBarSprite.paintAt(segmentX, barY + 1);
               g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
            }
         }

         // Paused shows the cursor and its overlay shifted right by a third of the overlay width.
         if (this.isPaused) {
            cursorSprite.paintAt(barX + cursorOverlay.getBoundWidth() / 3, barY - 1);
            cursorOverlay.paintAt(barX + cursorOverlay.getBoundWidth() / 3, barY - 1);
         } else {
            cursorSprite.paintAt(barX, barY - 4);
         }
      }

      // A blinking row in its hidden phase keeps its highlight bar but draws no content.
      if (this.isRowHidden(row)) {
         return;
      }

      if (this.rowTypes[row] == 6) {
         this.drawColumns(g, row, x, y, width, height);
      } else {
         int iconX = x;
         int textX = x + iconWidth;
         // Right alignment: type 0 puts the icon after the text at the right edge, other types put
         // the text left and the icon right.
         if ((this.getRowFlags(row) & 4) != 0) {
            if (this.type == 0) {
               textX = x + width - textWidth - iconWidth;
               iconX = textX + textWidth;
            } else {
               textX = x;
               iconX = x + width - this.columnWidths[row];
            }
         }

         this.drawRowIcon(g, row, iconX, y, this.columnWidths[row], height);
         // With GameState.id 4 or 9, text starts a fifth of the screen width further right.
         if (GameState.id != 4 && GameState.id != 9) {
            this.drawRowText(g, row, textX + 0, y + 0, textWidth, height);
         } else {
            this.drawRowText(g, row, textX + Display.getScreenWidth() / 5, y, textWidth, height);
         }

         // The option area is always narrowed by a fifth of the screen width.
         if (this.rowTypes[row] == 5) {
            this.drawRowSub(g, row, x, y, width - Display.getScreenWidth() / 5, height);
         }
      }
   }

   // Row -2 draws the title icon.
   private void drawRowIcon(Graphics g, int row, int x, int y, int width, int height) {
      boolean isTitle = row == -2;
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 0;
      int clipHeight = 0;
      if (isTitle) {
         clipX = g.getClipX();
         clipY = g.getClipY();
         clipWidth = g.getClipWidth();
         clipHeight = g.getClipHeight();
         g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
      }

      int frame;
      // Frame 0 is normal, 1 selected and 2 disabled, and frame 3 is used by an option row whose
      // option 0 is chosen. Type 1 and the title always use 0.
      if (!isTitle && this.type != 1) {
         if (this.rowStates[row] == 0) {
            frame = this.selected == row ? 1 : 0;
         } else {
            frame = 2;
         }

         if (this.rowTypes[row] == 5 && this.selectedSub[row] == 0) {
            frame = 3;
         }
      } else {
         frame = 0;
      }

      Image image = null;
      if (isTitle) {
         image = this.titleImage;
      } else if (this.rowImages[row] != null) {
         image = this.rowImages[row][frame];
      }

      if (image != null) {
         int imageX = x + (width - image.getWidth() >> 1);
         int imageY = y;
         // Type-0 and title icons are centred in the row height. Other icons are centred in the
         // block of lines beside them when the text runs longer: 3 lines at fontHeight 16 give 40
         // (36 minus 4 if the icon is taller), so a 30-pixel icon moves down 5.
         if (!isTitle && this.type != 0) {
            if (this.rowWrapped[row] != null && this.rowWrapped[row].length > this.rowLines[row]) {
               int blockHeight = this.rowLines[row] * (this.fontHeight - 4) - -4;
               if (image.getHeight() > blockHeight) {
                  blockHeight -= 4;
               }

               imageY += blockHeight - image.getHeight() >> 1;
            }
         } else {
            imageY += height - image.getHeight() >> 1;
         }

         g.drawImage(image, imageX, imageY, 20);
      }

      SpritePlayer sprite;
      if (isTitle) {
         sprite = this.titleSprite;
      } else {
         sprite = this.rowSprites[row];
      }

      if (sprite != null) {
         if (frame != sprite.indexOfSequence()) {
            sprite.selectSequence(frame, -2, true);
         }

         int spriteX = x + (width - sprite.getBoundWidth() >> 1);
         int spriteY = y;
         if (!isTitle && this.type != 0) {
            if (this.rowWrapped[row] != null && this.rowWrapped[row].length > this.rowLines[row]) {
               int blockHeight = this.rowLines[row] * (this.fontHeight - 4) - -4;
               if (sprite.getBoundHeight() > blockHeight) {
                  blockHeight -= 4;
               }

               spriteY += blockHeight - sprite.getBoundHeight() >> 1;
            }
         } else {
            spriteY += height - sprite.getBoundHeight() >> 1;
         }

         // Painting at the bound origin puts the sprite's visible bounds at spriteX and spriteY.
         sprite.paint(g, spriteX + sprite.getBoundX(), spriteY + sprite.getBoundY());
      }

      if (isTitle) {
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   // Row -2 draws the title text.
   private void drawRowText(Graphics g, int row, int x, int y, int width, int height) {
      int pad = 8;
      String[] lines;
      if (row == -2) {
         lines = this.titleLines;
      } else {
         pad = this.getRowPad(row);
         lines = this.rowWrapped[row];
      }

      if (lines != null) {
         int textX = x + pad;
         int rowLineHeight = this.fontHeight;
         BitmapFont font = this.titleFont;
         if (row == -2) {
            rowLineHeight = this.lineHeight;
            font = bodyFont;
         } else if (this.type == 0) {
            font = this.getRowFont(row);
            rowLineHeight = font.getLineHeight();
         }

         // Only lines inside the clip are drawn. Example: step 12, lineTop 100, clip 130 to 190
         // gives first = 30/12 = 2, remaining = 190 - 124 = 66, and last = min(2 + 6, line count).
         if (row != -2 && this.type == 1) {
            int step = rowLineHeight - 4;
            BitmapFont menuFont = GameState.menuFont;
            int lineTop = y;
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int first = 0;
            if (lineTop < clipY) {
               first = (clipY - lineTop) / step;
            }

            int remaining = clipY + clipHeight - (lineTop + first * step);
            int last = Math.min(first + (remaining == 0 ? 0 : (remaining - 1) / step + 1), this.rowWrapped[row].length);
            int inlineWidth = 0;
            int inlineLines = 0;
            if (this.type == 1) {
               inlineWidth = this.columnWidths[row];
               inlineLines = this.rowLines[row];
            }

            int flags = this.getRowFlags(row);

            for(int line = first; line < last; ++line) {
               String text = this.rowWrapped[row][line];
               int lineX = textX;
               int lineY = lineTop + step * line;
               // Lines beside the inline icon move past it, or stop short of it when
               // right-aligned; later lines follow the row's alignment bits.
               if (line < inlineLines) {
                  if ((flags & 4) != 0) {
                     lineX += width - menuFont.measureWidth(text) - pad - inlineWidth;
                  } else {
                     lineX += inlineWidth;
                  }
               } else if ((flags & 1) != 0) {
                  lineX += (width - menuFont.measureWidth(text) >> 1) - pad;
               } else if ((flags & 4) != 0) {
                  lineX += width - menuFont.measureWidth(text) - pad;
               }

               // Anchor 20 is TOP|LEFT in MIDP Graphics.
               menuFont.drawString(g, text, lineX, lineY, 20);
            }
         } else {
            int textY = y + (height - rowLineHeight >> 1);
            int textWidth = font.measureWidth(lines[0]);
            boolean fits = textWidth <= width - pad * 2;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Text that does not fit is clipped to its box intersected with the current clip and
            // shifted by the marquee offset, clamped to the overflow; a negative offset leaves it
            // at the start.
            if (!fits) {
               int clipRight = clipX + clipWidth;
               int clipBottom = clipY + clipHeight;
               int left = Math.max(clipX, textX);
               int top = Math.max(clipY, y);
               g.setClip(left, top, Math.max(left, Math.min(clipRight, textX + (width - pad * 2))) - left, Math.max(top, Math.min(clipBottom, y + height)) - top);
               if (row == -2) {
                  if (this.titleMarqueeOffset >= 0) {
                     textX -= Math.min(textWidth - (this.titleTextWidth - (pad << 1)), this.titleMarqueeOffset);
                  }
               } else if (row == this.selected && this.rowMarqueeOffset >= 0) {
                  textX -= Math.min(textWidth - (this.cellWidths[row] - (pad << 1)), this.rowMarqueeOffset);
               }
            }

            font.drawString(g, lines[0], textX, textY, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }

   }

   /**
    * Every row uses an 8-pixel pad.
    */
   private int getRowPad(int row) {
      return 8;
   }

   /**
    * Draws the chosen option's icon and label at the right end of the row, or at the left edge
    * when it is right-aligned. An icon array takes precedence over a sprite.
    */
   private void drawRowSub(Graphics g, int row, int x, int y, int width, int height) {
      int pad = this.getRowPad(row);
      int labelWidth = this.labelWidths[row];
      int iconWidth = this.iconWidths[row];
      int iconX = x + width - labelWidth - iconWidth;
      if ((this.getRowFlags(row) & 4) != 0) {
         iconX = x;
      }

      int sub = this.selectedSub[row];
      if (this.subImages[row] != null) {
         Image image = this.subImages[row][sub];
         if (image != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred in the icon column.
            g.drawImage(image, iconX + (iconWidth >> 1), y + (height >> 1), 3);
         }
      } else if (this.subSprites[row] != null) {
         SpritePlayer sprite = this.subSprites[row];
         if (sub != sprite.indexOfSequence()) {
            sprite.selectSequence(sub, -2, true);
         }

         sprite.paint(g, iconX + sprite.getBoundX() + (iconWidth - sprite.getBoundWidth() >> 1), y + sprite.getBoundY() + (height - sprite.getBoundHeight() >> 1));
      }

      if (this.subLabels[row] != null) {
         BitmapFont font = this.getRowFont(row);
         int fontLineHeight = font.getLineHeight();
         String label = this.subLabels[row][sub];
         if (label != null) {
            font.drawString(g, label, iconX + iconWidth + pad - 0, y + (height - fontLineHeight >> 1), 20);
         }
      }

   }

   /**
    * Draws a table row cell by cell: sprite first, then image, then wrapped text. Each cell is
    * aligned in its column, inset 3 pixels, with the line height plus 4.
    */
   private void drawColumns(Graphics g, int row, int x, int y, int width, int height) {
      int pad = this.getRowPad(row);
      int[] widths = this.colWidths[row];
      int[] heights = this.colHeights[row];
      int[] flags = this.colFlags[row];
      int columns = widths.length;
      int rows = heights.length;
      int lineY = y;
      int cell = 0;

      for(int line = 0; line < rows; ++line) {
         int rowHeight = heights[line] - -4;
         int colX = x + pad;
         int col = 0;

         while(col < columns) {
            int innerWidth = widths[col] - 6;
            int cellFlags = flags[col];
            int cellX = colX + 3;
            int cellY = lineY;
            if (this.colSprites[row] != null && this.colSprites[row][cell] != null) {
               SpritePlayer sprite = this.colSprites[row][cell];
               if ((cellFlags & 1) != 0) {
                  cellX += innerWidth - sprite.getBoundWidth() >> 1;
               } else if ((cellFlags & 4) != 0) {
                  cellX += innerWidth - sprite.getBoundWidth();
               }

               if ((cellFlags & 2) != 0) {
                  cellY += rowHeight - sprite.getBoundHeight() >> 1;
               } else if ((cellFlags & 8) != 0) {
                  cellY += rowHeight - sprite.getBoundHeight();
               }

               sprite.paint(g, cellX + sprite.getBoundX(), cellY + sprite.getBoundY());
            } else if (this.colImages[row] != null && this.colImages[row][cell] != null) {
               Image image = this.colImages[row][cell];
               if ((cellFlags & 1) != 0) {
                  cellX += innerWidth - image.getWidth() >> 1;
               } else if ((cellFlags & 4) != 0) {
                  cellX += innerWidth - image.getWidth();
               }

               if ((cellFlags & 2) != 0) {
                  cellY += rowHeight - image.getHeight() >> 1;
               } else if ((cellFlags & 8) != 0) {
                  cellY += rowHeight - image.getHeight();
               }

               g.drawImage(image, cellX, cellY, 20);
            } else if (this.colWrapped[row] != null && this.colWrapped[row][cell] != null) {
               String[] textLines = this.colWrapped[row][cell];
               int textHeight = textLines.length * this.valueHeight;
               if ((cellFlags & 2) != 0) {
                  cellY += rowHeight - textHeight >> 1;
               } else if ((cellFlags & 8) != 0) {
                  cellY += rowHeight - textHeight;
               }

               int textY = cellY;

               for(String text : textLines) {
                  int textX = cellX;
                  // Mask 5 covers both horizontal bits, so text is measured only when it needs
                  // aligning.
                  if ((cellFlags & 5) != 0) {
                     int textWidth = this.valueFont.measureWidth(text);
                     if ((cellFlags & 1) != 0) {
                        textX += innerWidth - textWidth >> 1;
                     } else if ((cellFlags & 4) != 0) {
                        textX += innerWidth - textWidth;
                     }
                  }

                  this.valueFont.drawString(g, text, textX, textY, 20);
                  textY += this.valueHeight;
               }
            }

            colX += widths[col];
            ++col;
            ++cell;
         }

         lineY += heights[line];
      }

   }

   /**
    * Paints the selected child at the content origin under the content clip. Multi-panel menus
    * then draw the side bars centred in their margins, nudged 10 pixels right and 15 pixels left.
    */
   private void drawBanner(Graphics g, int x, int y) {
      if (this.selected != -1) {
         ListMenu child = this.children[this.selected];
         g.setClip(x + this.innerX, y + this.contentTop, this.contentWidth, this.viewHeight);
         child.paintAt(g, x + this.innerX, y + this.contentTop);
      }

      if (this.multiPanel) {
         g.setClip(x + this.innerX - leftBarWidth, y + this.contentTop, this.contentWidth + leftBarWidth + rightBarWidth, this.viewHeight);
         int leftCenterX = x + this.innerX - leftBarWidth + (leftBarWidth >> 1);
         int rightCenterX = x + this.innerX + this.contentWidth + rightBarWidth - leftBarWidth + (leftBarWidth >> 1);
         int centerY = y + this.contentTop + (this.viewHeight >> 1);
         int leftX = leftCenterX - (leftBarSprite.getBoundWidth() >> 1);
         int leftY = centerY - (leftBarSprite.getBoundHeight() >> 1);
         leftBarSprite.paint(g, leftX + leftBarSprite.getBoundX() + 10, leftY + leftBarSprite.getBoundY());
         int rightX = rightCenterX - (rightBarSprite.getBoundWidth() >> 1);
         int rightY = centerY - (rightBarSprite.getBoundHeight() >> 1);
         rightBarSprite.paint(g, rightX + rightBarSprite.getBoundX() - 15, rightY + rightBarSprite.getBoundY());
      }

   }

   /**
    * Runs after the selection moves. A type-3 menu resets its newly selected child; other types
    * show the soft-key commands again and restart the row marquee. Slot 0 is shown only when the
    * selected row is not disabled.
    */
   private void resetKeys() {
      Display.updateLayout();
      if (this.type == 3) {
         if (this.selected != -1) {
            this.children[this.selected].reset();
         }
      } else {
         int rowType = -1;
         if (this.rowTypes != null && this.selected < this.rowTypes.length && this.selected != -1) {
            rowType = this.rowTypes[this.selected];
         }

         int state = 0;
         if (this.rowStates != null && this.selected < this.rowStates.length && this.selected != -1) {
            state = this.rowStates[this.selected];
         }

         if (this.keyCodes[0] != -1 && state != 1) {
            Display.showCommand(this.keyCodes[0], 0);
         }

         if (this.keyCodes[1] != -1) {
            Display.showCommand(this.keyCodes[1], 0);
         }

         // Type 1 goes back to the top when commands are refreshed.
         if (this.type == 1) {
            this.scrollPos = 0;
            this.scrollOffset = 0;
         }

         this.rowMarqueeTimer = 0;
      }

      if (this.type == 3 && this.multiPanel) {
         leftBarSprite.selectSequence(0, -1, true);
         rightBarSprite.selectSequence(0, -1, true);
      }

   }

   /**
    * Searches forward with wrap-around and checks at most rowCount rows. If the start row is the
    * only selectable one, the search comes back to it; with none it returns -1. -1 as input starts
    * the search at row 0.
    */
   private int nextRow(int row) {
      if (this.rowCount == 0) {
         return -1;
      } else {
         int tries = this.rowCount;

         do {
            row = (row + 1) % this.rowCount;
            int left = tries--;
            if (left <= 0) {
               return -1;
            }
         } while(!this.isSelectable(row));

         return row;
      }
   }

   /**
    * Backward counterpart of nextRow; -1 is treated as 0, so the search starts at the last row.
    */
   private int prevRow(int row) {
      if (this.rowCount == 0) {
         return -1;
      } else {
         if (row == -1) {
            row = 0;
         }

         int tries = this.rowCount;

         do {
            row = (row + this.rowCount - 1) % this.rowCount;
            int left = tries--;
            if (left <= 0) {
               return -1;
            }
         } while(!this.isSelectable(row));

         return row;
      }
   }

   private boolean isSelectable(int row) {
      return this.rowTypes[row] == 0 || this.rowTypes[row] == 5 || this.rowTypes[row] == 7;
   }

   // Splits text into lines that fit the width; the first indentLines lines are narrowed by indent.
   private static String[] wrapLines(String text, int width, int indent, int indentLines) {
      char[] breakChars = new char[]{'.', '/'};
      // The font's padding is subtracted from the allowed width.
      int maxWidth = width - wrapFont.getPadding();
      int start = 0;
      int end = 0;
      int length = text.length();
      Vector lines = new Vector();
      int lineCount = 0;
      if (text.length() == 0) {
         lines.addElement(text);
      }

      while(end < length) {
         end = text.indexOf("\\n", start);
         if (end == -1) {
            end = length;
         }

         boolean done = false;

         while(!done) {
            int pos = start;
            int lineWidth = 0;
            int lastSpace = -1;
            int limit = maxWidth;
            if (lineCount < indentLines) {
               limit -= indent;
            }

            while(lineWidth <= limit && pos < end) {
               char ch = text.charAt(pos);
               lineWidth += wrapFont.charWidth(ch);
               ++pos;
               if (ch == ' ') {
                  lastSpace = pos;
               }
            }

            if (pos == end && lineWidth <= limit) {
               done = true;
            } else if (lastSpace != -1) {
               // The line ends before the space; the ++pos further down skips it.
               pos = lastSpace - 1;
            } else {
               --pos;
               boolean found = false;

               for(int back = pos; back > start && !found; --back) {
                  char ch = text.charAt(back);
                  int k = breakChars.length;

                  while(--k >= 0 && !found) {
                     if (ch == breakChars[k]) {
                        pos = back + 1;
                        found = true;
                     }
                  }
               }
               // A single character wider than the limit still makes progress.
               if (pos == start) {
                  ++pos;
               }
            }

            lines.addElement(text.substring(start, pos));
            ++lineCount;
            // After a forced break, the two marker characters are skipped.
            if (done && pos < length) {
               pos += 2;
            } else if (lastSpace != -1) {
               ++pos;
            }

            start = pos;
         }
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      // The font is cleared, so every caller must set wrapFont again.
      wrapFont = null;
      return result;
   }

   /**
    * Clears every row, which disposes their sprites and releases child menus in turn, then
    * disposes the title sprite.
    */
   public void release() {
      if (this.rowTypes != null) {
         for(int row = 0; row < this.rowCount; ++row) {
            this.clearItem(row);
         }
      }

      if (this.titleSprite != null) {
         this.titleSprite.dispose();
      }

   }

   /**
    * Assigns a blink pattern to one row; the array is created for all rows on first use.
    */
   public void setRowPattern(int row, int[] pattern) {
      if (this.rowPattern == null) {
         this.rowPattern = new int[this.rowCount][];
      }

      this.rowPattern[row] = pattern;
   }

   // Blink pattern: alternating visible/hidden durations.
   private boolean isRowHidden(int row) {
      if (this.rowPattern == null) {
         return false;
      } else {
         int[] pattern = this.rowPattern[row];
         if (pattern == null) {
            return false;
         } else {
            int total = 0;

            for(int i = 0; i < pattern.length; ++i) {
               total += pattern[i];
            }

            int phase = this.patternTick % total;
            int elapsed = 0;

            for(int i = 0; i < pattern.length; ++i) {
               elapsed += pattern[i];
               if (phase < elapsed) {
                  return (i & 1) == 1;
               }
            }

            return false;
         }
      }
   }

   public void stopScroll() {
      this.scrollDir = 0;
   }

   public int getType() {
      return this.type;
   }

   /**
    * Carousel sprites shared by all type-101 menus; set them before such a menu is reset or
    * painted.
    */
   public static void setSpriteSet(SpritePlayer ticker, SpritePlayer focus, SpritePlayer bonus) {
      tickerSprite = ticker;
      focusSprite = focus;
      bonusSprite = bonus;
   }

   public static void setGameState(GameState state) {
      gameState = state;
   }

   // Carousel view of the rows for type 101.
   private void drawBackdropPanel(Graphics g) {
      if (this.selected == -1) {
         return;
      }

      int screenW = Display.getScreenWidth();
      int screenH = Display.getScreenHeight();
      if (showSign) {
         this.slideOffset = tickerSprite.getBoundHeight() * 3 / 2 * this.introTimer / 400 - 84;
         if (this.introTimer == 0) {
            showSign = false;
         }
      } else {
         this.slideOffset = -84;
      }

      this.slideOffset = -Display.getScreenHeight() / 4;
      int baseY = 0;
      int centerX = screenW >> 1;
      int bottomY = screenH + baseY + this.slideOffset;
      if (this.rowWrapped[this.selected] != null) {
         Frame frame = bonusSprite.getFrame(0);
         if (frame != null) {
            int maxTextWidth = screenW - screenW / 4;
            int halfWidth = screenW >> 1;
            frame.getWidth();
            int textWidth = this.valueFont.measureWidth(this.rowWrapped[this.selected][0]);
            // While the bonus is showing, the caption is clipped to three quarters of the screen
            // width; otherwise it is drawn top-centred (anchor 17) only if it fits that width.
            if (this.bonusShowing) {
               this.slideOffset = screenH * 3 / 4 - 20 + 25;
               g.setClip(centerX - (maxTextWidth >> 1), 0, maxTextWidth, screenH);
               bodyFont.drawString(g, this.rowWrapped[this.selected][0], screenW >> 1, this.slideOffset, 20);
               g.setClip(0, 0, screenW, screenH);
            } else if (textWidth <= maxTextWidth) {
               this.slideOffset = screenH * 3 / 4 - 20 + 25;
               bodyFont.drawString(g, this.rowWrapped[this.selected][0], screenW >> 1, this.slideOffset, 17);
            }
         }

         gameState.drawTrophy(g, screenW >> 1, this.slideOffset + bodyFont.getLineHeight() / 2, 234);
      }

      int baseAngle = 210;
      // The shift goes from -60 to 0 as timeCounter rises after a move, and turns the ring toward
      // rest in the direction of travel.
      int shift = 60 * this.timeCounter / 300 - 60;
      int angle;
      if (this.movingRight) {
         angle = baseAngle - shift;
      } else {
         angle = baseAngle + shift;
      }

      drawIndex = this.selected;
      lastWidth = this.rowSprites[this.selected].getBoundWidth();
      lastHeight = this.rowSprites[this.selected].getBoundHeight();
      int found = 0;

      // Step back to the previous row that has a sprite.
      while(found < 1) {
         --drawIndex;
         if (drawIndex < 0) {
            drawIndex = this.rowSprites.length - 1;
         }

         if (drawIndex >= 0) {
            if (this.rowSprites[drawIndex] != null) {
               ++found;
            }
            continue;
         }

         ++found;
      }

      // Only rows with sprites use up an angle; rows without one are skipped.
      while(angle <= 330) {
         if (this.rowSprites != null) {
            if (drawIndex >= 0 && drawIndex < this.rowSprites.length && this.rowSprites[drawIndex] != null) {
               int frameIndex;
               // Frame 0 is normal, 1 selected and 2 disabled, as for list icons.
               if (this.rowStates[drawIndex] == 0) {
                  if (this.hideSelected) {
                     frameIndex = 0;
                  } else {
                     frameIndex = this.selected == drawIndex ? 1 : 0;
                  }
               } else {
                  frameIndex = 2;
               }

               if (frameIndex != this.rowSprites[drawIndex].indexOfSequence()) {
                  this.rowSprites[drawIndex].selectSequence(frameIndex, -1, true);
               }

               int radiusX = 110;
               int radiusY = 5;
               int itemX = FixedMath.fixedToInt(ImageLoader.sinDegrees(angle) * radiusX);
               int itemY = FixedMath.fixedToInt(ImageLoader.cosDegrees(angle) * radiusY);
               if (!this.isRowHidden(drawIndex)) {
                  if (screenArea >= 36080 && screenArea < 76800) {
                     this.drawCarouselItem(g, screenW >> 1, itemX, itemY, shift);
                  } else {
                     this.drawCarouselItem(g, screenW >> 1, itemX, itemY, shift);
                  }

                  cursorX = centerX - itemX - 0;
               }

               angle += 60;
            }

            drawIndex = (drawIndex + 1) % this.rowSprites.length;
         }
      }
   }

   /**
    * Always paints the selected row. Another row is painted when it is the next selectable row,
    * while moving right, or when it is the previous row once a leftward slide has finished.
    * cursorY keeps the last item's y either way.
    */
   private void drawCarouselItem(Graphics g, int centerX, int itemX, int itemY, int shift) {
      if (this.selected == drawIndex) {
         this.rowSprites[drawIndex].paint(g, centerX - itemX - 0, (Display.getScreenHeight() >> 1) - itemY + 25);
      } else if (drawIndex == this.prevRow(this.selected) && shift == 0 && !this.movingRight || drawIndex == this.nextRow(this.selected) || this.movingRight) {
         this.rowSprites[drawIndex].paint(g, centerX - itemX - 0, (Display.getScreenHeight() >> 1) - itemY + 25);
      }

      cursorY = (Display.getScreenHeight() >> 1) - itemY + 25;
   }
}
