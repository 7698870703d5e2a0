/*
 * Shows a framed panel that grows from the screen centre over 600 ms, then shows text chosen by
 * GameScreen.screenId and altMode, with a gauge sprite and a hint icon in its bottom row. init
 * must run first: it loads the sprites, sets a first layout, wraps the four texts and resets
 * progress. update advances progress. After handleKey starts the gauge, the end of its animation
 * sets the static finished flag, and update returns a result code for the current screen. render
 * works out the layout again on every call.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelIntroScreen {

    private Sprite gauge;
    private Sprite hintIcon;
    private boolean selecting;
    private Sprite logo;
    private static Sprite frame;

    /**
     * Corner sprites drawn at the four panel corners; being static, they are shared by every
     * instance.
     */
    public static Sprite[] corners = new Sprite[4];

    private int gaugeX;
    private int hintX;
    private int rowY;
    private int originX;
    private int originY;
    private int panelWidth;
    private int panelHeight;
    private int rulesPanelHeight;
    private int infoMenuHeight;
    private int storyPanelHeight;
    private int optionsMenuHeight;
    private int logoX;
    private int logoY;

    /**
     * Elapsed intro time in ms, clamped to 600 by update; 600 means the panel is fully open.
     */
    public static int progress;
    /**
     * Set when the gauge animation ends; only init resets it, so it stays true for later updates.
     */
    public static boolean finished;

    /**
     * -1 means no result is pending; update sets it to 0 and uses it up in the same call.
     */
    private int pendingAction = -1;

    private String title;
    private Clock textFont;
    private Clock titleFont;
    private String[] infoLines;
    private String[] menuItems;
    private String[] storyLines;
    private String[] rulesLines;

    private int lineHeight;
    private int blinkTimer;

    public final void init() {
        gauge = new Sprite(Images.load(327738, true), false);
        hintIcon = new Sprite(Images.load(327737, true), false);
        logo = new Sprite(Images.load(327723, true), false);

        int[] ids = {262221, 262217, 262224, 262225};
        for (int index = 0; index < corners.length; index++) {
            corners[index] = new Sprite(Images.load(ids[index], true));
        }
        frame = new Sprite(Images.load(327714, true), false);
        finished = false;

        textFont = GameScreen.textFont;
        titleFont = GameScreen.titleFont;

        // First layout: the panel is three quarters of the width and a third of the height,
        // centred. `a - b >> 1` shifts the difference, so on a 240x320 screen a 180x106 panel
        // starts at (30, 107).
        panelWidth = Device.getWidth() * 3 / 4;
        panelHeight = Device.getHeight() / 3;
        originX = Device.getWidth() - panelWidth >> 1;
        originY = Device.getHeight() - panelHeight >> 1;
        // The gauge row sits 5 pixels above the panel bottom, and the gauge and hint are inset by
        // half the frame's side widths.
        rowY = originY + panelHeight - gauge.getHeight() - 5;
        gaugeX = originX + 1 + frame.frameWidth(3) / 2;
        hintX = originX + panelWidth - hintIcon.getWidth() - 1 - frame.frameWidth(5) / 2;
        logoX = (Device.getWidth() - logo.getWidth()) / 2;
        logoY = originY + (panelHeight - logo.getHeight()) / 2;

        title = Device.getText(48);

        // Each text is wrapped once here, at the initial panel width.
        infoLines = Background.wrapText(Device.getText(41), textFont, panelWidth);
        menuItems = Background.wrapText(Device.getText(23), textFont, panelWidth);
        storyLines = Background.wrapText(Device.getText(9), textFont, panelWidth);
        rulesLines = Background.wrapText(Device.getText(50), textFont, panelWidth);

        lineHeight = textFont.getHeight();

        progress = 0;
    }


    public final int update(int deltaTime) {
        progress += deltaTime;

        // Clamping makes progress land exactly on 600, which the equality tests here and in render
        // rely on.
        if (progress > 600) {
            progress = 600;
        }
        if (progress == 600) {
            if (selecting) {
                // blinkTimer cycles from 0 up to 900 ms while the gauge is running.
                if ((blinkTimer += deltaTime) >= 900) {
                    blinkTimer = 0;
                }
            }
            if (selecting) {
                // The gauge animates only after handleKey has started it; when it finishes, it
                // rewinds to frame 0 and queues a result with finished set.
                gauge.update(deltaTime);
                if (gauge.isFinished()) {
                    gauge.setFrame(0);
                    pendingAction = 0;
                    finished = true;
                    selecting = false;
                }
            }
            if (pendingAction != -1) {
                pendingAction = -1;
                // Result codes by screen: 9 returns 199 after clearing the current level's flag,
                // or 299 with a repaint in altMode; 42 returns 299 with a repaint; 4 returns 599;
                // 0 returns 899; any other screen returns 99. Codes 799, 399, 699 and 499 go with
                // finished being false.
                if (GameScreen.screenId == 9) {
                    if (!GameScreen.altMode) {
                        if (finished) {
                            GameScreen.levelFlags[GameState.currentLevel()] = false;
                            return 199;
                        } else {
                            return 799;
                        }
                    } else if (finished) {
                        GameScreen.repaintRequested = true;
                        return 299;
                    } else {
                        return 799;
                    }
                } else if (GameScreen.screenId == 42) {
                    if (finished) {
                        GameScreen.repaintRequested = true;
                        return 299;
                    } else {
                        return 399;
                    }
                } else if (GameScreen.screenId == 4) {
                    if (finished) {
                        return 599;
                    } else {
                        return 699;
                    }
                } else if (GameScreen.screenId == 0) {
                    if (finished) {
                        return 899;
                    } else {
                        return 499;
                    }
                } else {
                    return 99;
                }
            } else {
                // -1 means no result yet, either because nothing is pending or because the panel
                // is still opening.
                return -1;
            }
        } else {
            return -1;
        }
    }


    public final void handleKey(int keyCode, int keyType) {
        int gameKey = Device.getGameAction(keyCode);
        // Only key type 1 with game action 53 starts the gauge from frame 0; other keys are
        // ignored, even during the opening animation.
        if (keyType == 1 && gameKey == 53) {
            selecting = true;
            gauge.setFrame(0);
        }
    }

    public final void render(Graphics graphics) {
        // Each frame clears the screen to black and sets the full-redraw flag.
        RenderState.fullRedraw = true;
        graphics.setColor(0);
        graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        // Panel size depends on the screen. Text screens take an eighth of the screen height plus
        // one font line per wrapped line, e.g. 320 / 8 + 5 * 14 = 110 for five lines. Screen 4
        // adds one extra line and, like screen 0, uses two thirds of the width.
        if (GameScreen.screenId == 9) {
            panelWidth = Device.getWidth() * 3 / 4;

            if (!GameScreen.altMode) {
                rulesPanelHeight = (Device.getHeight() >> 3) + rulesLines.length * GameState.defaultFont.getHeight();
                panelHeight = rulesPanelHeight;
            } else {
                storyPanelHeight = (Device.getHeight() >> 3) + storyLines.length * GameState.defaultFont.getHeight();
                panelHeight = storyPanelHeight;
            }
        } else if (GameScreen.screenId == 42) {
            panelWidth = Device.getWidth() * 3 / 4;
            panelHeight = Device.getHeight() / 4;
        } else if (GameScreen.screenId == 4) {
            panelWidth = Device.getWidth() << 1;
            panelWidth /= 3;
            infoMenuHeight = (Device.getHeight() >> 3) + (infoLines.length + 1) * GameState.defaultFont.getHeight();
            panelHeight = infoMenuHeight;
        } else if (GameScreen.screenId == 0) {
            panelWidth = Device.getWidth() << 1;
            panelWidth /= 3;
            panelHeight = Device.getHeight() / 4;
        } else if (GameScreen.screenId == 37) {
            panelWidth = Device.getWidth() * 3 / 4;

            optionsMenuHeight = (Device.getHeight() >> 3) + menuItems.length * GameState.defaultFont.getHeight();
            panelHeight = optionsMenuHeight;
        } else {
            panelWidth = Device.getWidth() * 3 / 4;
            panelHeight = Device.getHeight() / 4;
        }

        originX = Device.getWidth() - panelWidth >> 1;
        originY = Device.getHeight() - panelHeight >> 1;
        rowY = originY + panelHeight - gauge.getHeight() - 5;
        // Worked out again each frame; here the gauge and hint reach outward by a quarter of the
        // frame's side widths, where init inset them.
        gaugeX = originX + 1 - frame.frameWidth(3) / 4;
        hintX = originX + panelWidth - hintIcon.getWidth() + frame.frameWidth(5) / 4;
        logoX = (Device.getWidth() - logo.getWidth()) / 2;
        logoY = originY + (panelHeight - logo.getHeight()) / 2;

        // The panel grows from the screen centre while the intro animation runs
        int width = (panelWidth + frame.frameWidth(2)) * progress / 600;
        // Width and height both scale with progress / 600. Example: panelWidth 180, frame 2 width
        // 10 and progress 300 give width 95, centred with the same shifted-difference formula.
        int height = (panelHeight + frame.frameHeight(0)) * progress / 600;
        int left = Device.getWidth() - width >> 1;
        int top = Device.getHeight() - height >> 1;
        drawFrameNineSlice(graphics, left, top, width, height);
        corners[0].draw(graphics, left, top);
        corners[1].draw(graphics, left + width, top);
        // The bottom corners are drawn 15 pixels above the bottom edge, and the right corners
        // start at left + width.
        corners[2].draw(graphics, left, top + height - 15);
        corners[3].draw(graphics, left + width, top + height - 15);
        // Text, gauge and hint appear only once the panel is fully open. Lines start lineHeight -
        // 20 below originY, step by lineHeight + 4 and are centred on the screen.
        if (progress == 600) {
            textFont.getHeight();
            if (GameScreen.screenId == 9) {
                int lineY;
                int index;
                if (!GameScreen.altMode) {
                    lineY = originY + lineHeight - 20;
                    for (index = 0; index < rulesLines.length; index++) {
                        textFont.drawString(graphics, rulesLines[index], Device.getWidth() >> 1, lineY, 17);
                        lineY += lineHeight + 4;
                    }
                } else {
                    lineY = originY + lineHeight - 20;
                    for (index = 0; index < storyLines.length; index++) {
                        textFont.drawString(graphics, storyLines[index], Device.getWidth() >> 1, lineY, 17);
                        lineY += lineHeight + 4;
                    }
                }
            } else if (GameScreen.screenId == 4) {
                int lineY = originY + lineHeight - 20;
                for (int index = 0; index < infoLines.length; index++) {
                    textFont.drawString(graphics, infoLines[index], Device.getWidth() >> 1, lineY, 17);
                    lineY += lineHeight + 4;
                }
            } else if (GameScreen.screenId == 0) {
                int lineY = originY - 20 + lineHeight;
                for (int index = 0; index < menuItems.length; index++) {
                    textFont.drawString(graphics, menuItems[index], Device.getWidth() >> 1, lineY, 17);
                    lineY += lineHeight + 4;
                }
            } else {
                // Screens without wrapped text show the title and the logo centred in the panel.
                titleFont.drawString(graphics, title, Device.getWidth() >> 1, originY + textFont.getHeight(), 1);
                logo.draw(graphics, logoX, logoY);
            }
            gauge.draw(graphics, gaugeX, rowY);
            hintIcon.draw(graphics, hintX, rowY);
        }
    }

    // Draws the panel border: top row, repeated middle rows and bottom row of the frame sprite
    private static void drawFrameNineSlice(Graphics graphics, int x, int y, int width, int height) {
        // Frames 0-2, 3-5 and 6-8 of the frame sprite are the top, middle and bottom bars, each
        // drawn by drawBar as left, centre and right pieces.
        RenderState.fullRedraw = true;
        if (frame != null) {
            frame.setFrame(6);
            int bottomHeight = frame.currentFrameHeight();
            frame.setFrame(0);
            int topHeight = frame.currentFrameHeight();
            // Nothing is drawn until the box is at least twice the top-left piece wide and twice
            // the top bar high, so early in the growth only the corners show.
            if (width >= frame.currentFrameWidth() << 1 && height >= topHeight << 1) {
                drawBar(graphics, 0, x, y + 3, width);
                int middleHeight = height - topHeight - bottomHeight;
                int middleY = y + topHeight;
                frame.setFrame(3);
                int rowHeight = frame.currentFrameHeight();
                // Middle rows repeat by rowHeight until they cover middleHeight, so the last row
                // can reach past it. The top and middle bars are drawn 3 pixels below their
                // computed y; the bottom bar is not.
                for (int offset = 0; offset < middleHeight; offset += rowHeight) {
                    drawBar(graphics, 3, x, middleY + offset + 3, width);
                }
                drawBar(graphics, 6, x, y + (middleHeight + topHeight), width);
                // Restores a full-screen clip.
                graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            }
        }
    }

    /**
     * Draws one bar from frames seq, seq + 1 and seq + 2. The left piece goes at x, centre pieces
     * tile from x + leftWidth across width minus twice the left width, and the right piece goes at
     * x + leftWidth + width - frameWidth(0). Example: x 30, width 180 and 8-pixel pieces give
     * middleSpan 164 and 21 centre tiles covering 168 pixels.
     */
    private static void drawBar(Graphics g, int seq, int x, int y, int width) {
        frame.setFrame(seq);
        int leftWidth = frame.currentFrameWidth();
        int middleSpan = width - (frame.currentFrameWidth() << 1);
        frame.draw(g, x, y);
        int cursor = x + leftWidth;

        frame.setFrame(seq + 1);
        int centerWidth = frame.currentFrameWidth();
        for (int offset = 0; offset < middleSpan; offset += centerWidth) {
            frame.draw(g, cursor + offset, y);
        }

        frame.setFrame(seq + 2);
        frame.draw(g, cursor + width - frame.frameWidth(0), y);
    }
}
