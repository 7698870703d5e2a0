/*
 * Shows statistics as three ListMenu pages built from the classic, timed and puzzle values in
 * GameState, placed side by side and slid horizontally when the player changes page. setState must
 * be called with 0, 1 and 2 in that order: it loads icons, resolves label texts, then builds every
 * page and resets the view. onKey records key bits, starts slides and stores command events.
 * update moves the slide forward and returns 43 once command 5 arrives. paint draws all panels
 * shifted by the shared static scrollOffset, plus a row of page markers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatsScreen {
    /**
     * Set by setState(2) and requestRedraw; the next update registers the soft command again and
     * clears the flag.
     */
    private boolean needsRedraw;
    /**
     * Key from the last type-3 event in onKey; -1 means none, and update leaves the screen when it
     * equals 5.
     */
    private int pendingKey = -1;
    /**
     * Bits are set on type-0 events and cleared on type-1 events for codes 50, 52, 53, 54 and 56;
     * resetKeyState clears it.
     */
    private int keyMask;
    int titleId;
    String[] labels;
    String[] secondLabels;
    String[] thirdLabels;
    int unusedHeight = 38;
    public int rowHeightA = 26;
    public int rowHeightB = 0;
    public int rowHeightC = 1;
    public int rowHeightD = 2;
    public int keyLeft = 4;
    public int keyRight = 5;
    public int keyUp = 6;
    public int keyDown = 7;
    public int keyFire = 8;
    public int keyLeftSoft = 9;
    public int keyRightSoft = 10;
    public int keyStar = 11;
    public int keyHash = 12;
    public int key0 = 13;
    public int key1 = 14;
    public int key2 = 15;
    public int key3 = 16;
    public int key4 = 17;
    public int key5 = 18;
    public int key6 = 19;
    public int key7 = 20;
    public int key8 = 21;
    public int key9 = 22;
    public int keyClear = 23;
    public int keyBack = 24;
    public int keyMenu = 25;
    /**
     * Text ids that loadLabels resolves. The lengths (12, 13 and 12) set how many label strings
     * each page has to index.
     */
    public static int[] labelIdsA = {101, 102, 103, 104, 105, 106, 107, 108, 110, 111, 112, 113};
    static int[] labelIdsB = {114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 130};
    static int[] labelIdsC = {131, 142, 143, 144, 135, 136, 137, 138, 139, 140, 141, 145};
    /**
     * Built only when resource 65750 is present, so paint checks it for null.
     */
    private TextBanner animation;
    int screenWidth = Display.getScreenWidth();
    int screenHeight = Display.getScreenHeight();
    /**
     * currentTab is compared against these; tabSecond, tabThird and tabFourth map to the left,
     * centre and right panels.
     */
    public int tabFirst = 0;
    public int tabSecond = 1;
    public int tabThird = 2;
    public int tabFourth = 3;
    private final int pageCount = 0;
    public int currentTab;
    public int focusRow = -1;
    /**
     * Horizontal shift for all panels: 0 shows the left panel, -screenWidth the centre one and
     * -2*screenWidth the right one. It is static, so every instance shares it.
     */
    public static int scrollOffset = 0;
    public static boolean extendedLayout;
    private SpritePlayer iconMedal;
    private SpritePlayer iconPrev;
    private SpritePlayer iconNext;
    private SpritePlayer iconGoldA;
    private SpritePlayer iconSilverA;
    private SpritePlayer iconBronzeA;
    private SpritePlayer iconNoneA;
    private int statTotal = 0;
    private int statBest = 0;
    private int statCount = 0;
    private int statLast = 0;
    private int statSum = 0;
    private int statMax = 0;
    private long statTime = 0;
    private int statA = 0;
    private int statB = 0;
    private int statC = 0;
    private int statD = 0;
    /**
     * scrollTo holds the offset when a slide starts and scrollFrom the offset where it ends;
     * update interpolates from the first to the second.
     */
    int scrollFrom;
    int scrollTo;
    boolean scrolling;
    /**
     * These hold the screen width and the height less 7, read once when the object is built, and
     * are passed to every panel's moveTo.
     */
    int marginX = Display.getScreenWidth();
    int marginY = Display.getScreenHeight()-7;
    ListMenu tabPanelLeft;
    ListMenu tabPanelCenter;
    ListMenu tabPanelRight;
    /**
     * tabOffsets and tabSpacing go unchanged into every row call, so all rows share one two-column
     * layout.
     */
    int[] tabWidths = new int[2];
    int[] tabOffsets = { 70,30};
    int[] tabSpacing = { 0,2};
    String[] rowTexts = new String[2];
    /**
     * Only index 1 is ever set (in setState(0), from the last rank), so that its sprite lands in
     * the value column next to a null text.
     */
    SpritePlayer[] rowIconsLeft = new SpritePlayer[2];
    SpritePlayer[] rowIconsRight = new SpritePlayer[2];
    /**
     * Adds up update ticks to at most scrollDuration; one slide lasts 500 ticks.
     */
    int scrollStep;
    int scrollDuration = 500;

    public StatsScreen() {
    }

    /**
     * Builds the screen in steps that must run in order. buildTabs reads titleId and the rank
     * sprites from step 0 and the label arrays from step 1.
     */
    public void setState(int state) {
        if (state == 0) {
            // The banner exists only if this resource loads; the screen works without it.
            if (ImageCache.getResource(65750) != null) {
                animation = new TextBanner(Display.getText(93), Display.getScreenWidth() >> 1, 5, 17, Display.getScreenWidth() * 3 / 4);
            }

            titleId = 93;
            iconMedal = ImageCache.getResource(65780);
            iconPrev = new SpritePlayer(ImageLoader.loadImageById(65561), true);
            iconNext = new SpritePlayer(ImageLoader.loadImageById(65563), true);
            iconGoldA = ImageCache.getResource(65684);
            iconSilverA = ImageCache.getResource(65679);
            iconBronzeA = ImageCache.getResource(65680);
            iconNoneA = ImageCache.getResource(65686);
            // Ranks 2, 1, 0 and 3 pick the gold, silver, bronze and none sprites. Any other value,
            // including -1, leaves rowIconsLeft[1] null; buildTabs shows "-" for -1.
            if (GameState.classicLastColor == 2) {
                rowIconsLeft[1] = iconGoldA;
            } else if (GameState.classicLastColor == 1) {
                rowIconsLeft[1] = iconSilverA;
            } else if(GameState.classicLastColor == 0){
                rowIconsLeft[1] = iconBronzeA;
            }
            else if (GameState.classicLastColor == 3) {
                rowIconsLeft[1] = iconNoneA;
            }
            // timedLastColor uses the same mapping as classicLastColor.
            if (GameState.timedLastColor == 2) {
                rowIconsRight[1] = iconGoldA;
            } else if (GameState.timedLastColor == 1) {
                rowIconsRight[1] = iconSilverA;
            } else if(GameState.timedLastColor == 0){
                rowIconsRight[1] = iconBronzeA;
            } else if (GameState.timedLastColor == 3) {
                rowIconsRight[1] = iconNoneA;
            }
        } else if (state == 1) {
            loadLabels();
        } else if (state == 2) {
            buildTabs();
            needsRedraw = true;
            // Open on the left panel with no slide running; scrollOffset is static, so an offset
            // left over from an earlier visit has to be cleared.
            currentTab = tabSecond;
            scrollOffset = 0;
        }
    }

    /**
     * Fixed identifier 3 for this screen.
     */
    public int getScreenId() {
        return 3;
    }

    /**
     * Turns each id array into a string array of the same length through Display.getText;
     * buildTabs indexes these, so this must run first.
     */
    public void loadLabels() {
        labels = new String[labelIdsA.length];
        secondLabels = new String[labelIdsB.length];

        for (int i = 0; i < labelIdsA.length; i++) {
            labels[i] = Display.getText(labelIdsA[i]);
        }

        for (int i = 0; i < labelIdsB.length; i++) {
            secondLabels[i] = Display.getText(labelIdsB[i]);
        }

        thirdLabels = new String[labelIdsC.length];

        for (int i = 0; i < labelIdsC.length; i++) {
            thirdLabels[i] = Display.getText(labelIdsC[i]);
        }
    }

    /**
     * Layers in order: background, frame, the three panels one screen width apart, the frame again
     * during a slide, the optional banner, then the page markers.
     */
    public void paint(Graphics g) {
        g.setColor(2114124);
        g.fillRect(0, 0, screenWidth * 4, screenHeight);

        ListMenu.drawFrameBox(g, 0, 0, screenWidth, screenHeight);
        // For example, with width 240 and scrollOffset -240 the left panel sits at -240, the
        // centre one at 0 and the right one at 240.
        tabPanelLeft.paintAt(g, scrollOffset, 0);
        tabPanelCenter.paintAt(g, screenWidth + scrollOffset, 0);
        tabPanelRight.paintAt(g, 2 * screenWidth + scrollOffset, 0);

        if (scrolling) {
            ListMenu.drawFrameBox(g, 0, 0, screenWidth, screenHeight);
        }

        // The clip is reset to the whole screen first so that no clip set earlier cuts the banner.
        if (animation != null) {
            g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
            animation.paint(g);
        }
        // Markers sit at the screen centre and one bound width to either side. For example, width
        // 240 and bound width 16 give x 104, 120 and 136; o is the height less 28, so 292 on a
        // 320-pixel screen.
        int x = (screenWidth/2) - (iconMedal.getBoundWidth());
        int y = (screenWidth/2);
		int z = (screenWidth/2) + (iconMedal.getBoundWidth());
        int o = screenHeight - 29+1;
        // resetTo is called again before each paint because the sprite keeps its state: 0 marks
        // the current page and 1 the others. Arrows go two frame widths beyond the outer markers,
        // only on sides where another page exists.
        if(currentTab == tabSecond) {
			iconMedal.resetTo(0);
			iconMedal.paint(g, x, o);
			iconMedal.resetTo(1);
			iconMedal.paint(g, y, o);
			iconMedal.resetTo(1);
			iconMedal.paint(g, z, o);
			iconNext.paint(g, z + iconNext.getFrameWidth(0)*2, o);
		} else if(currentTab == tabThird){
			iconMedal.resetTo(1);
			iconMedal.paint(g, x, o);
			iconMedal.resetTo(0);
			iconMedal.paint(g, y, o);
			iconMedal.resetTo(1);
			iconMedal.paint(g, z, o);
			iconPrev.paint(g, x - iconPrev.getFrameWidth(0)*2, o);
			iconNext.paint(g, z + iconNext.getFrameWidth(0)*2, o);
		} else if(currentTab == tabFourth) {
			iconMedal.resetTo(1);
			iconMedal.paint(g, x, o);
			iconMedal.resetTo(1);
			iconMedal.paint(g, y, o);
			iconMedal.resetTo(0);
			iconMedal.paint(g, z, o);
			iconPrev.paint(g, x - iconPrev.getFrameWidth(0)*2, o);
		} else {
			iconMedal.resetTo(1);
			iconMedal.paint(g, x, o);
			iconMedal.resetTo(1);
			iconMedal.paint(g, y, o);
		}
    }

    private void resetKeyState() {
        pendingKey = -1;
        keyMask = 0;
    }

    /**
     * Called each frame with the elapsed ticks. It first passes them to the active panel's getRow,
     * then returns 43 if the exit command arrived, or -1 to stay.
     */
    public int update(int ticks) {
        if (needsRedraw) {
            resetInput();
            needsRedraw = false;
        }
        if (currentTab == tabSecond) {
            tabPanelLeft.getRow(ticks);
        } else if (currentTab == tabThird) {
            tabPanelCenter.getRow(ticks);
        } else if (currentTab == tabFourth) {
            tabPanelRight.getRow(ticks);
        }
        // 5 is the command that resetInput registers; onKey stores command events here as type 3.
        if (pendingKey == 5) {
            resetKeyState();
            Display.clearCommands();
            return 43;
        } else if (scrolling) {
            // scrollOffset moves linearly from scrollTo to scrollFrom. For example, sliding from 0
            // to -240 at step 250 of 500 gives 0 + (-240 * 250) / 500 = -120.
            scrollStep = Math.min(scrollStep + ticks, scrollDuration);
            scrollOffset = scrollTo + ((scrollFrom - scrollTo) * scrollStep) / scrollDuration;

            // At full duration the offset equals scrollFrom exactly, and the step is cleared for
            // the next slide.
            if (scrollStep >= scrollDuration) {
                scrollStep = 0;
                scrolling = false;
            }
        } else {
            // Every path except the exit registers the command again on each frame.
            resetInput();
            return -1;
        }

        resetInput();
        return -1;
    }

    /**
     * Clears all commands, then registers and shows command 5, the one update treats as exit.
     */
    private void resetInput() {
        Display.clearCommands();
        Display.registerCommand(5, 5, null, 2);
        Display.showCommand(5, 0);
    }

    public void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Type 0 and type 1 events map the key to a code and set or clear its bit. Type 1 on codes 52
     * and 54 also moves one page left or right and starts a slide. Type 3 stores the key for
     * update. Every event is then passed to the active panel.
     */
    public void onKey(int key, int type) {
        if (type == 0 || type == 1) {
            int code = Display.mapKey(key);
            int keyBit = 0;

            switch (code) {
                case 50:
                    keyBit = 4;
                    break;
                case 52:
                    keyBit = 1;

                    // Pages change only on type 1. On tabSecond there is no page to the left, so
                    // code 52 there only updates the mask.
                    if (type == 1) {
                        if (currentTab == tabThird) {
                            currentTab = tabSecond;
                            scrolling = true;
                            scrollStep = 0;
                            scrollFrom = 0;
                            // scrollTo takes the current offset, so a slide started during another
                            // one goes on from where the panels are.
                            scrollTo = scrollOffset;
                        } else if (currentTab == tabFourth) {
                            currentTab = tabThird;
                            scrolling = true;
                            scrollStep = 0;
                            // Target -screenWidth brings tabPanelCenter back to x 0.
                            scrollFrom = -screenWidth;
                            scrollTo = scrollOffset;
                        }
                    }
                    break;
                case 53:
                    keyBit = 16;
                    break;
                case 54:
                    keyBit = 2;

                    if (type == 1) {
                        if (currentTab == tabSecond) {
                            currentTab = tabThird;
                            scrolling = true;
                            scrollStep = 0;
                            // Target -screenWidth puts tabPanelCenter at x 0; -2 * screenWidth
                            // below does the same for tabPanelRight.
                            scrollFrom = -screenWidth;
                            scrollTo = scrollOffset;
                        } else if (currentTab == tabThird) {
                            currentTab = tabFourth;
                            scrolling = true;
                            scrollStep = 0;
                            scrollFrom = -2 * screenWidth;
                            scrollTo = scrollOffset;
                        }
                    }
                    break;
                case 56:
                    keyBit = 8;
                    break;
            }

            // Codes not listed leave keyBit at 0, so the mask stays the same.
            if (type == 0) {
                keyMask |= keyBit;
            } else {
                keyMask &= ~keyBit;
            }
        }
        else if (type == 3) {
            pendingKey = key;
        }

        // Type-3 events reach the panel too, since this runs after every branch.
        if (currentTab == tabSecond) {
            tabPanelLeft.setRow(key, type);
        } else if (currentTab == tabThird) {
            tabPanelCenter.setRow(key, type);
        } else if (currentTab == tabFourth) {
            tabPanelRight.setRow(key, type);
        }
    }

    /**
     * Builds one ListMenu per page, each with the upper-cased title and one row per label. A row
     * pairs the label with a GameState value as text, a rank sprite, or a zero-padded
     * minutes:seconds time.
     */
    public void buildTabs() {
        tabPanelLeft = new ListMenu();
        tabPanelLeft.drawSpan(1, 13, 0);
        tabPanelLeft.addLabel(Display.getText(titleId).toUpperCase(), (Image) null, 3);
        System.out.println("mBackground1 " + tabPanelLeft);
        for (int i = 0; i < labels.length; i++) {
            // Default pair with a null value. Case 4's sprite branch uses it unchanged, so the
            // rank sprite fills the second column.
            this.rowTexts = new String[]{labels[i], null};
            switch (i) {
				case 0: this.rowTexts = new String[]{labels[i], "" + GameState.classicGames};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
                case 1: this.rowTexts = new String[]{labels[i], "" + GameState.classicFirstHeight};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
                case 2: this.rowTexts = new String[]{labels[i], "" + GameState.classicLastHeight};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
			
                case 3: this.rowTexts = new String[]{labels[i], "" + GameState.classicLastStreak};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
			
                case 4: 
				// -1 means no rank, shown as "-"; any other rank uses the sprite that setState(0)
				// chose.
				if (GameState.classicLastColor != -1) {
                    tabPanelLeft.setItemColumnsSprite(i, tabOffsets, tabSpacing, rowTexts, rowIconsLeft);
				} else {
					this.rowTexts = new String[]{labels[i], "-"};
                    tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				}
				break;
			
				case 5: this.rowTexts = new String[]{labels[i], "" + GameState.classicBestStreak};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 6: this.rowTexts = new String[]{labels[i], "" + GameState.classicBestHeight};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 7: this.rowTexts = new String[]{labels[i], "" + GameState.classicBestCoins};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 8: this.rowTexts = new String[]{labels[i], "" + GameState.classicTotalCoins};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 9: this.rowTexts = new String[]{labels[i], "" + GameState.classicLastScore};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 10: this.rowTexts = new String[]{labels[i], "" + GameState.classicBestScore};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 11: this.rowTexts = new String[]{labels[i], "" + GameState.classicBestRun};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 12: this.rowTexts = new String[]{labels[i], "" + GameState.leadCountMode1};
                tabPanelLeft.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
             }
        }
		// Placement and style are applied once all rows exist.
		tabPanelLeft.moveTo(this.marginX, this.marginY);
        tabPanelLeft.setStyle(3);
        tabPanelCenter = new ListMenu();
        tabPanelCenter.drawSpan(1, 13, 0);
        tabPanelCenter.addLabel(Display.getText(titleId).toUpperCase(), (Image) null, 3);
        // The bound 13 is the length of labelIdsB, which keeps secondLabels[i] in range.
        for (int i = 0; i < 13; i++) {
            this.rowTexts = new String[]{secondLabels[i], null};
            switch (i) {
				case 0: this.rowTexts = new String[]{secondLabels[i], "" + GameState.timedGames};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 1: this.rowTexts = new String[]{secondLabels[i], "" + GameState.timedFirstTowers};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 2: this.rowTexts = new String[]{secondLabels[i], "" + GameState.timedLastTowers};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 3: this.rowTexts = new String[]{secondLabels[i], "" + GameState.timedBestTowers};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 4: 
				if (GameState.timedLastColor != -1) {
                    // If timedLastColor is a value setState does not map, rowIconsRight[1] stays null
                    // here even though the rank is not -1.
                    tabPanelCenter.setItemColumnsSprite(i, tabOffsets, tabSpacing, rowTexts, rowIconsRight);
				} else {
					this.rowTexts = new String[]{secondLabels[i], "-"};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				}
				break;
				// minutes is the whole number of 60000-ms units and seconds the leftover whole
				// seconds.
				case 5: int timeMs = GameState.timedBestBonusTime;
                int minutes = timeMs / 60000;
                int seconds = timeMs % 60000 / 1000;
                // Each branch pads any part below 10 with a leading zero. For example, 65000 ms
                // gives 1 and 5, so "01:05"; 725000 gives 12 and 5, so "12:05". Minutes have no
                // upper limit.
                if (minutes < 10 && seconds < 10) {
                    this.rowTexts = new String[]{secondLabels[i], "0" + minutes + ":" + 0 + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (minutes < 10) {
                    this.rowTexts = new String[]{secondLabels[i], "0" + minutes + ":" + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (seconds < 10) {
                    this.rowTexts = new String[]{secondLabels[i], minutes + ":" + 0 + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else {
                    this.rowTexts = new String[]{secondLabels[i], minutes + ":" + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                }
				break;
				
				case 6: this.rowTexts = new String[]{secondLabels[i], "" + GameState.timedBestPerfects};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 7: this.rowTexts = new String[]{secondLabels[i], "" + GameState.timedBestChain};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 8: this.rowTexts = new String[]{secondLabels[i], "" + GameState.timedBestCollapses};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				// timeMs, minutes and seconds were declared in case 5 and stay in scope across
				// this switch block, so cases 9 and 10 only assign them.
				case 9: timeMs = GameState.timedLastTime;
                minutes = timeMs / 60000;
                seconds = timeMs % 60000 / 1000;
                if (minutes < 10 && seconds < 10) {
                    this.rowTexts = new String[]{secondLabels[i], "0" + minutes + ":" + 0 + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (minutes < 10) {
                    this.rowTexts = new String[]{secondLabels[i], "0" + minutes + ":" + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (seconds < 10) {
                    this.rowTexts = new String[]{secondLabels[i], minutes + ":" + 0 + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else {
                    this.rowTexts = new String[]{secondLabels[i], minutes + ":" + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                }
				break;
				
				case 10: timeMs = GameState.timedBestTime;
                minutes = timeMs / 60000;
                seconds = timeMs % 60000 / 1000;
                if (minutes < 10 && seconds < 10) {
                    this.rowTexts = new String[]{secondLabels[i], "0" + minutes + ":" + 0 + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (minutes < 10) {
                    this.rowTexts = new String[]{secondLabels[i], "0" + minutes + ":" + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (seconds < 10) {
                    this.rowTexts = new String[]{secondLabels[i], minutes + ":" + 0 + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else {
                    this.rowTexts = new String[]{secondLabels[i], minutes + ":" + seconds};
                    tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                }
				break;
				
				case 11: this.rowTexts = new String[]{secondLabels[i], "" + GameState.timedTotalTowers};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 12: this.rowTexts = new String[]{secondLabels[i], "" + GameState.leadCountMode2};
                tabPanelCenter.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
			}
        }
		// The centre panel gets the same placement and style as the left one.
		tabPanelCenter.moveTo(this.marginX, this.marginY);
        tabPanelCenter.setStyle(3);
        tabPanelRight = new ListMenu();
        // The right page has 12 rows, one per entry of labelIdsC.
        tabPanelRight.drawSpan(1, 12, 0);
        tabPanelRight.addLabel(Display.getText(titleId).toUpperCase(), (Image) null, 3);
        for (int i = 0; i < 12; i++) {
            this.rowTexts = new String[]{thirdLabels[i], null};
            switch (i) {
				case 0: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.puzzleGames};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 1: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.puzzleFirstRows};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 2: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.puzzleLastRows};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 3: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.puzzleBestRows};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
			
				case 4: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.puzzleFirstCombos};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
			
				case 5: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.puzzleLastCombos};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 6: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.puzzleBestCombos};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
				
				case 7: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.puzzleTotalCombos};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
			
				// This is a new switch block, so the time variables are declared again here and
				// reused by cases 9 and 10.
				case 8: int timeMs = GameState.puzzleFirstTime;
                int minutes = timeMs / 60000;
                int seconds = timeMs % 60000 / 1000;
                if (minutes < 10 && seconds < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], "0" + minutes + ":" + 0 + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (minutes < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], "0" + minutes + ":" + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (seconds < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], minutes + ":" + 0 + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else {
                    this.rowTexts = new String[]{thirdLabels[i], minutes + ":" + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                }
				break;
			
				case 9: timeMs = GameState.puzzleLastTime;
                minutes = timeMs / 60000;
                seconds = timeMs % 60000 / 1000;
                if (minutes < 10 && seconds < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], "0" + minutes + ":" + 0 + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (minutes < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], "0" + minutes + ":" + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (seconds < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], minutes + ":" + 0 + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else {
                    this.rowTexts = new String[]{thirdLabels[i], minutes + ":" + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                }
				break;
				
				case 10: timeMs = GameState.puzzleBestTime;
                minutes = timeMs / 60000;
                seconds = timeMs % 60000 / 1000;
                if (minutes < 10 && seconds < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], "0" + minutes + ":" + 0 + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (minutes < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], "0" + minutes + ":" + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else if (seconds < 10) {
                    this.rowTexts = new String[]{thirdLabels[i], minutes + ":" + 0 + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                } else {
                    this.rowTexts = new String[]{thirdLabels[i], minutes + ":" + seconds};
                    tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
                }
				break;
				
				case 11: this.rowTexts = new String[]{thirdLabels[i], "" + GameState.leadCountMode3};
                tabPanelRight.setItemColumns(i, tabOffsets, tabSpacing, rowTexts,(Image[]) null);
				break;
			}
        }
		// Same placement and style as the other two panels, so they line up when slid.
		tabPanelRight.moveTo(this.marginX, this.marginY);
        tabPanelRight.setStyle(3);
    }
}
