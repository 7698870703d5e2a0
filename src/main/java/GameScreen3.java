/*
 * Runs a pick-a-page screen. setPhase loads the title, sprites and texts in phases 0, 1 and 2;
 * after that, update advances a small state machine and paint draws it. State 0 slides five page
 * sprites into their slots. State 1 waits for a key or tap that chooses a slot. State 2 plays the
 * chosen page's animation, then shows the text picked for that slot at load time. The input
 * handlers only record keys or set nextState, finished and pointerHeld; update applies nextState
 * at the start of its next call and reports results through its return value.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen3 {
    /**
     * Relative pick weights used when the level type is 1, where index i maps directly to textIds
     * index i. Entry 0 adds nothing to the total, yet the pick loop in setPhase can still land on
     * index 0.
     */
    private int[] segmentWeights1 = {
        0,
        100,
        100,
        10,
        10,
        100,
        10,
        10,
        100,
        100,
        100,
        100,
        10,
        10,
        100,
        10,
        100,
        10,
        10,
        10
    };

    /**
     * Weights for level type 2. The picked index is offset by 20, so indices 0 to 12 cover textIds
     * 20 to 32.
     */
    private int[] segmentWeights2 = {
        0,
        100,
        100,
        10,
        10,
        100,
        10,
        10,
        100,
        100,
        100,
        100,
        10
    };

    /**
     * Weights for any other level type. The picked index is offset by 32, covering textIds 32 to
     * 37.
     */
    private int[] segmentWeights3 = {
        0,
        100,
        100,
        100,
        100,
        100
    };
    /**
     * Bitmask of held direction keys. Bits are set on press and cleared on release in onKeyEvent,
     * and resetInput zeroes it.
     */
    private int keyState;
    /**
     * Key from a type-3 key event, consumed once by update; -1 means none.
     */
    private int pendingKey = -1;
    private int state;
    /**
     * State to enter on the next update call, or -1 for none. It starts at the int default of 0,
     * so the first update runs the state-0 setup.
     */
    private int nextState;
    /**
     * Milliseconds gathered since the last animation step; update waits until at least 16 have
     * built up.
     */
    private int tickCounter;
    private TextLabel titleLabel;
    private int selectedIndex;
    /**
     * Set when the player asks to leave the revealed page. Once the animation is also done, update
     * returns 2.
     */
    private boolean finished;
    /**
     * Toggled by the select key, so a first press opens a page and the next press in state 2 sets
     * finished.
     */
    private boolean pointerHeld;
    /**
     * Milliseconds left of the chosen page's animation, starting from the value getLastFrame
     * returns for that sprite.
     */
    private int remainingTime;
    private Sprite ropeSprites;
    private Sprite[] pageSprites;
    private Sprite backgroundSprite;
    private Sprite[] pageSpritesOff;
    private Sprite overlaySprite;
    /**
     * Index into textIds chosen for each of the five slots by the weighted pick in setPhase(1).
     */
    private int[] pageTargetIndex;
    /**
     * Slot positions read from rope sprite bounds 0 to 4. The Y values are relative to the
     * screen's vertical centre, which paint and the hit test add.
     */
    private int[] slotX;
    private int[] slotY;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Y offset the pages slide from during state 0; the state-0 setup sets it to 0.
     */
    private int progressTarget = 100;
    /**
     * Progress of the slide-in, from 0 to progressMax milliseconds; paint interpolates slot
     * positions by progress/progressMax.
     */
    private int progress;
    private int progressMax = 700;

    /**
     * Text keys passed to DeviceInfo.getText, indexed by pageTargetIndex values and by
     * currentTextIndex. The three level types use ranges 0-19, 20-32 and 32-37.
     */
    private int[] textIds = {
        181,
        145,
        146,
        147,
        148,
        149,
        150,
        151,
        152,
        153,
        154,
        155,
        156,
        157,
        158,
        159,
        160,
        161,
        162,
        181,
        165,
        166,
        167,
        168,
        169,
        170,
        171,
        172,
        173,
        181,
        175,
        176,
        159,
        160,
        189,
        188,
        187,
        181
    };

    /**
     * Wrapped lines of the shown text, with the position of each. All three arrays are rebuilt
     * together whenever the text changes.
     */
    private String[] lines = null;
    private int[] lineX = null;
    private int[] lineY = null;
    private String hintText = null;
    private String messageText = null;
    private String titleText = null;
    /**
     * Static, so the index of the last shown text is shared across instances and outlives this
     * screen.
     */
    private static int currentTextIndex = 0;
    /**
     * Counts from 0 to just over 700 ms and wraps; paint shows blinking text while it is below
     * 500.
     */
    private int frameTimer;

    /**
     * Slot highlighted by the keys, kept within 0 to 4. The select key copies it to selectedIndex
     * when it opens a page.
     */
    private int selectedPage = 0;

    /**
     * Loads the screen in steps: phase 0 sets up the title, phase 1 the sprites, slot positions
     * and text picks, phase 2 the message and hint strings. paint needs all three, and update's
     * state 2 needs phase 1's sprites and picks. Any other phase value does nothing.
     */
    public final void setPhase(int phase) {
        if (phase == 0) {
            finished = false;
            pointerHeld = false;
            selectedPage = 0;
            titleText = DeviceInfo.getText(184);
            titleLabel = new TextLabel(titleText, DeviceInfo.getWidth() >> 1, 6, 1, DeviceInfo.getWidth());
            return;
        }

        if (phase == 1) {
            overlaySprite = new Sprite(ImageBank.loadImage(-1, false));
            ropeSprites = new Sprite(ImageBank.loadImage(-1, false));
            backgroundSprite = new Sprite(ImageBank.loadImage(196613, false));

            pageSprites = new Sprite[5];
            pageSprites[0] = new Sprite(ImageBank.loadImage(-1, false));
            pageSprites[1] = new Sprite(ImageBank.loadImage(-1, false));
            pageSprites[2] = new Sprite(ImageBank.loadImage(-1, false));
            pageSprites[3] = new Sprite(ImageBank.loadImage(-1, false));
            pageSprites[4] = new Sprite(ImageBank.loadImage(-1, false));

            pageSpritesOff = new Sprite[5];
            pageSpritesOff[0] = new Sprite(ImageBank.loadImage(-1, false));
            pageSpritesOff[1] = new Sprite(ImageBank.loadImage(-1, false));
            pageSpritesOff[2] = new Sprite(ImageBank.loadImage(-1, false));
            pageSpritesOff[3] = new Sprite(ImageBank.loadImage(-1, false));
            pageSpritesOff[4] = new Sprite(ImageBank.loadImage(-1, false));

            slotX = new int[5];
            slotY = new int[5];

            // Each slot's resting position is the top-left corner of the matching bound in the
            // rope sprite.
            for (int slot = 0; slot < 5; slot++) {
                Rect bounds = ropeSprites.getBounds(slot);
                slotX[slot] = bounds.x;
                slotY[slot] = bounds.y;
            }

            // All slots share the first page sprite's frame size for the pointer hit test.
            spriteHeight = pageSprites[0].getFrameHeight(0);
            spriteWidth = pageSprites[0].getFrameWidth(0);
            pageTargetIndex = new int[5];

            // Totals of each weight table, used as the bound for the random target.
            int totalWeight1 = 0;
            int idx1 = 0;
            while (idx1 < segmentWeights1.length) {
                totalWeight1 += segmentWeights1[idx1];
                idx1++;
            }

            int totalWeight2 = 0;
            int idx2 = 0;
            while (idx2 < segmentWeights2.length) {
                totalWeight2 += segmentWeights2[idx2];
                idx2++;
            }

            int totalWeight3 = 0;
            int idx3 = 0;
            while (idx3 < segmentWeights3.length) {
                totalWeight3 += segmentWeights3[idx3];
                idx3++;
            }

            // Weighted random pick of a text entry for each slot, offset by level type
            int slot = 0;
            while (slot < 5) {
                int chosen = 0;

                if (LevelManager.getLevelType() == 1) {
                    // Walks the table until the running sum plus the next weight passes the
                    // target. With a target of 150: at idx 0 the check is 0+100, not above 150, so
                    // idx becomes 1; then running is 100 and 100+100=200 passes, giving idx 1. A
                    // target of 50 stops at idx 0. Because the loop stops at length-1, idx never
                    // goes past the table's last index.
                    int target = MathUtil.randomUpTo(totalWeight1);
                    int idx = 0;
                    int running = 0;

                    while (idx < segmentWeights1.length - 1) {
                        running += segmentWeights1[idx];
                        if (running + segmentWeights1[idx + 1] > target) {
                            break;
                        }
                        idx++;
                    }

                    chosen = idx;
                } else if (LevelManager.getLevelType() == 2) {
                    // Same walk over segmentWeights2, shifted into textIds 20 to 32.
                    int target = MathUtil.randomUpTo(totalWeight2);
                    int idx = 0;
                    int running = 0;

                    while (idx < segmentWeights2.length - 1) {
                        running += segmentWeights2[idx];
                        if (running + segmentWeights2[idx + 1] > target) {
                            break;
                        }
                        idx++;
                    }

                    chosen = 20 + idx;
                } else {
                    // Same walk over segmentWeights3, shifted into textIds 32 to 37.
                    int target = MathUtil.randomUpTo(totalWeight3);
                    int idx = 0;
                    int running = 0;

                    while (idx < segmentWeights3.length - 1) {
                        running += segmentWeights3[idx];
                        if (running + segmentWeights3[idx + 1] > target) {
                            break;
                        }
                        idx++;
                    }

                    chosen = 32 + idx;
                }

                // Each slot is picked on its own, so two slots may get the same text.
                pageTargetIndex[slot] = chosen;
                slot++;
            }

            return;
        }

        if (phase == 2) {
            messageText = DeviceInfo.getText(183);
            hintText = DeviceInfo.getText(182);
        }
    }

    /**
     * Disposes every sprite loaded in setPhase(1) and drops the phase-2 strings, so setPhase(1)
     * and setPhase(2) must run again before paint or update. A second call skips everything, since
     * each sprite field is null by then.
     */
    public final void releaseResources() {
        if (overlaySprite != null) {
            overlaySprite.dispose();
        }
        overlaySprite = null;

        if (ropeSprites != null) {
            ropeSprites.dispose();
        }
        ropeSprites = null;

        if (backgroundSprite != null) {
            backgroundSprite.dispose();
        }
        backgroundSprite = null;

        // Both page arrays are created together in setPhase(1), so the null check on one covers
        // the other.
        if (pageSprites != null) {
            for (int i = 0; i < 5; i++) {
                pageSprites[i].dispose();
                pageSpritesOff[i].dispose();
            }

            pageSprites = null;
            pageSpritesOff = null;
        }

        messageText = null;
        hintText = null;
    }

    /**
     * Advances the screen by delta milliseconds and returns 0 to stay, or 1, 2 or 3. A pending
     * state change is applied first and ends the call. Otherwise a pending type-3 key is mapped to
     * a result, and only after that does the animation run.
     */
    public final int update(int delta) {
        frameTimer += delta;
        // Keeps frameTimer within 0 to 700 for the blink timing in paint.
        if (frameTimer > 700) {
            frameTimer = 0;
        }

        // Entering a state resets its data here rather than in the input handlers, which only set
        // nextState.
        if (nextState != -1) {
            switch (nextState) {
                case 0:
                    progressTarget = 0;
                    progress = 0;
                    progressMax = 700;
                    break;
                case 1:
                    selectedIndex = -1;
                    break;
                case 2: {
                    // Region 5 of the rope sprite's first frame is the text box; its Y is relative
                    // to the screen's vertical centre.
                    Rect bounds = ropeSprites.getFrameSet().getFrame(0).getBounds(5);
                    int centerY = DeviceInfo.getHeight() >> 1;

                    // Restarts the chosen page's animation. Its length comes from getLastFrame and
                    // is counted down in state 2.
                    pageSpritesOff[selectedIndex].setFrameIndex(0);
                    remainingTime = pageSpritesOff[selectedIndex].getLastFrame();

                    currentTextIndex = pageTargetIndex[selectedIndex];

                    String text = DeviceInfo.getText(textIds[currentTextIndex]);
                    int maxWidth = bounds.width;
                    lines = Dialog.wrapText(text, GameScreen2.fontDefault, maxWidth);

                    int lineHeight = GameScreen2.fontDefault.getLineHeight();
                    int startX = bounds.x + (bounds.width >> 1);
                    // Centres the block of lines on the box. With lineHeight 20, 3 lines, bounds.y
                    // -50, height 100 and centerY 160, startY = 160-50+50-30+10 = 140, so the
                    // lines sit at 140, 160 and 180 around the box centre of 160.
                    int startY = centerY + bounds.y + (bounds.height >> 1) - ((lineHeight * lines.length) >> 1) + (lineHeight >> 1);

                    lineX = new int[lines.length];
                    lineY = new int[lines.length];

                    for (int line = 0; line < lines.length; line++) {
                        lineX[line] = startX;
                        lineY[line] = startY + (lineHeight * line);
                    }

                    break;
                }
            }

            state = nextState;
            nextState = -1;
            // Clears keys pressed during the transition so they do not act on the new state.
            resetInput();
            DeviceInfo.releaseInput();

            return 0;
        }

        // pendingKey 9 returns 1, 13 returns 3 and 0 returns 2. Any other value is dropped by
        // resetInput and the update carries on.
        if (pendingKey != -1) {
            int pending = pendingKey;
            resetInput();

            if (pending == 9) {
                return 1;
            }
            if (pending == 13) {
                return 3;
            }
            if (pending == 0) {
                return 2;
            }
        }

        // Steps under 16 ms are saved up rather than animated, and a single step is capped at 333
        // ms.
        int rawTick = tickCounter;
        tickCounter = rawTick + delta;
        if (tickCounter < 16) {
            return 0;
        }

        int step = tickCounter;
        if (step > 333) {
            step = 333;
        }
        tickCounter = 0;

        backgroundSprite.animate(step);
        TextStyle.tick(step);

        // The overlay animates only while the screen waits for a choice.
        if (!finished && state == 1) {
            overlaySprite.animate(step);
        }

        switch (state) {
            case 0:
                // State 0 runs for progressMax milliseconds of steps, then moves to the choosing
                // state on the next update.
                progress = Math.min(progress + step, progressMax);
                if (progress == progressMax) {
                    nextState = 1;
                }
                break;
            case 2:
                // When the time runs out, the sprite is held on its last frame.
                if (remainingTime > 0) {
                    pageSpritesOff[selectedIndex].animate(step);
                    remainingTime -= step;

                    if (remainingTime <= 0) {
                        pageSpritesOff[selectedIndex].setFrameIndex(pageSpritesOff[selectedIndex].getLastFrame());
                    }
                }

                // Returns 2 only after the animation has ended and a press or tap has set
                // finished.
                if (remainingTime <= 0 && finished) {
                    return 2;
                }
                break;
        }

        return 0;
    }

    /**
     * Positions the sprites and draws the panel, title and state text. It relies on setPhase
     * having run phases 0 to 2.
     */
    public final void paint(Graphics graphics) {
        int width = DeviceInfo.getWidth();
        int height = DeviceInfo.getHeight();
        int halfH = height >> 1;

        ropeSprites.setPosition(0, halfH);
        Dialog.drawPanel(graphics, 0, 0, width, height);

        backgroundSprite.setPosition(0, halfH);

        // During the slide, each page moves in a straight line from (0, progressTarget) to its
        // slot: with slotX 140, progress 350 and progressMax 700, x is 70. Once the slide is done,
        // the selected page is no longer repositioned here.
        for (int slot = 0; slot < 5; slot++) {
            if (progress == progressMax) {
                if (selectedIndex != slot) {
                    pageSprites[slot].setPosition(slotX[slot], halfH + slotY[slot]);
                }
            } else {
                int x = 0 + ((slotX[slot] * progress) / progressMax);
                int y = progressTarget + (((slotY[slot] - progressTarget) * progress) / progressMax);
                pageSprites[slot].setPosition(x, halfH + y);
            }
        }

        titleLabel.draw(graphics);

        switch (state) {
            case 1: {
                int textWidth = GameScreen2.fontDefault.getStringWidth(hintText);
                int maxWidth = width - 24;

                // Blink the hint, but keep it visible while it has to scroll
                if (frameTimer >= 500 && textWidth <= maxWidth) {
                    break;
                }

                GameScreen2.fontDefault.drawScrollingText(graphics, hintText, width >> 1, height - 30, 17, maxWidth);
                return;
            }
            case 2:
                // While the page animation plays, only its position is set; the text appears once
                // remainingTime reaches 0.
                if (remainingTime > 0) {
                    pageSpritesOff[selectedIndex].setPosition(0, halfH);
                    return;
                }

                pageSpritesOff[selectedIndex].setPosition(0, halfH);

                for (int line = 0; line < lines.length; line++) {
                    GameScreen2.fontDefault.drawText(graphics, lines[line], lineX[line], lineY[line], 65);
                }

                // The message blinks on the same 500 ms split as the hint.
                if (frameTimer < 500) {
                    GameScreen2.fontDefault.drawText(graphics, messageText, width >> 1, height - 30, 17);
                }
                break;
        }
    }

    /**
     * Handles key events. Types 0 and 1 update keyState, the page selection and the text cheat;
     * type 3 stores a key for update to map to a result. The select check at the end runs for
     * every type.
     */
    public final void onKeyEvent(int key, int type) {
        if (type != 0 && type != 1) {
            if (type == 3) {
                pendingKey = key;
            }
        } else {
            int keyCode = DeviceInfo.toKeypadCode(key);
            int mask = 0;

            // Maps keypad codes to keyState bits: 52 to 1, 54 to 2, 50 to 4, 56 to 8 and 53 to 16.
            // Other keys give 0 and leave keyState unchanged.
            switch (keyCode) {
                case 50:
                    mask = 4;
                    break;
                case 52:
                    mask = 1;
                    break;
                case 53:
                    mask = 16;
                    break;
                case 54:
                    mask = 2;
                    break;
                case 56:
                    mask = 8;
                    break;
                default:
                    break;
            }

            // On type 1, key 56 steps selectedPage forward and wraps 4 to 0, and key 50 steps back
            // and wraps 0 to 4, so the value stays within 0 to 4.
            if (type == 1 && keyCode == 56) {
                if (selectedPage < 5) {
                    selectedPage++;
                }
                if (selectedPage >= 5) {
                    selectedPage = 0;
                }
            } else if (type == 1 && keyCode == 50) {
                if (selectedPage >= 5) {
                    selectedPage--;
                }
                if (selectedPage <= 0) {
                    selectedPage = 5;
                }
                selectedPage--;
            }

            // Cheat: cycle through the texts with left/right
            if (GameScreen2.cheatActivated && type == 0) {
                boolean handled = false;

                switch (keyCode) {
                    case 52:
                        handled = true;
                        currentTextIndex--;
                        break;
                    case 54:
                        currentTextIndex++;
                        handled = true;
                        break;
                    default:
                        break;
                }

                // Wraps the index within the level's range (0-18, 20-31 or 32-35), then rewraps
                // the text with the same layout as update's state-2 setup. pageTargetIndex is not
                // touched, so only the shown text changes.
                if (handled) {
                    if (LevelManager.getLevelType() == 1) {
                        if (currentTextIndex > 18) {
                            currentTextIndex = 0;
                        }
                        if (currentTextIndex < 0) {
                            currentTextIndex = 18;
                        }
                    } else if (LevelManager.getLevelType() == 2) {
                        if (currentTextIndex > 31) {
                            currentTextIndex = 20;
                        }
                        if (currentTextIndex < 20) {
                            currentTextIndex = 31;
                        }
                    } else if (LevelManager.getLevelType() == 3) {
                        if (currentTextIndex > 35) {
                            currentTextIndex = 32;
                        }
                        if (currentTextIndex < 32) {
                            currentTextIndex = 35;
                        }
                    } else {
                        currentTextIndex = 0;
                    }

                    Rect frameBounds = ropeSprites.getFrameSet().getFrame(0).getBounds(5);
                    int innerCenterY = DeviceInfo.getHeight() >> 1;

                    String text = DeviceInfo.getText(textIds[currentTextIndex]);
                    int maxWidth = frameBounds.width;
                    lines = Dialog.wrapText(text, GameScreen2.fontDefault, maxWidth);

                    int lineHeight = GameScreen2.fontDefault.getLineHeight();
                    int startX = frameBounds.x + (frameBounds.width >> 1);
                    int startY = innerCenterY + frameBounds.y + (frameBounds.height >> 1) - ((lineHeight * lines.length) >> 1) + (lineHeight >> 1);

                    lineX = new int[lines.length];
                    lineY = new int[lines.length];

                    for (int line = 0; line < lines.length; line++) {
                        lineX[line] = startX;
                        lineY[line] = startY + (lineHeight * line);
                    }
                }
            }

            // Type 0 sets the key's bit and type 1 clears it.
            if (type == 0) {
                keyState |= mask;
            } else {
                keyState &= ~mask;
            }
        }

        int keyCode = DeviceInfo.toKeypadCode(key);

        // Key 0, or a type-0 event for key 53, toggles pointerHeld. In state 1 the first toggle
        // opens the highlighted page through nextState, so update does the setup. The next toggle
        // sets finished if the screen is in state 2.
        if (key == 0 && !pointerHeld || type == 0 && keyCode == 53 && !pointerHeld) {
            if (state == 1) {
                pointerHeld = true;
                selectedIndex = selectedPage;
                finished = false;
                nextState = 2;
                return;
            }
        } else if (key == 0 && pointerHeld || type == 0 && keyCode == 53 && pointerHeld) {
            pointerHeld = false;
            if (state == 2) {
                finished = true;
            }
        }
    }

    /**
     * Handles taps. Type 1 in state 1 opens the tapped slot, and in state 2 it sets finished. With
     * the cheat on, a tap inside the text box in state 2 shows the next text instead and returns
     * before finished is set.
     */
    public final void onPointerEvent(int x, int y, int type) {
        if (GameScreen2.cheatActivated && state == 2 && type == 1) {
            boolean handled = false;
            int centerY = DeviceInfo.getHeight() >> 1;
            Rect bounds = ropeSprites.getFrameSet().getFrame(0).getBounds(5);

            // Strict comparisons leave taps on the box edges outside it.
            if (bounds.x < x && bounds.x + bounds.width > x && centerY + bounds.y < y
                    && centerY + bounds.y + bounds.height > y) {
                currentTextIndex++;
                handled = true;
            }

            if (handled) {
                if (LevelManager.getLevelType() == 1) {
                    if (currentTextIndex > 18) {
                        currentTextIndex = 0;
                    }
                    if (currentTextIndex < 0) {
                        currentTextIndex = 18;
                    }
                } else if (LevelManager.getLevelType() == 2) {
                    if (currentTextIndex > 31) {
                        currentTextIndex = 20;
                    }
                    if (currentTextIndex < 20) {
                        currentTextIndex = 31;
                    }
                } else if (LevelManager.getLevelType() == 3) {
                    if (currentTextIndex > 35) {
                        currentTextIndex = 32;
                    }
                    if (currentTextIndex < 32) {
                        currentTextIndex = 35;
                    }
                } else {
                    currentTextIndex = 0;
                }

                // Same wrap and layout as in onKeyEvent and update.
                Rect frameBounds = ropeSprites.getFrameSet().getFrame(0).getBounds(5);
                int innerCenterY = DeviceInfo.getHeight() >> 1;

                String text = DeviceInfo.getText(textIds[currentTextIndex]);
                int maxWidth = frameBounds.width;
                lines = Dialog.wrapText(text, GameScreen2.fontDefault, maxWidth);

                int lineHeight = GameScreen2.fontDefault.getLineHeight();
                int startX = frameBounds.x + (frameBounds.width >> 1);
                int startY = innerCenterY + frameBounds.y + (frameBounds.height >> 1) - ((lineHeight * lines.length) >> 1) + (lineHeight >> 1);

                lineX = new int[lines.length];
                lineY = new int[lines.length];

                for (int line = 0; line < lines.length; line++) {
                    lineX[line] = startX;
                    lineY[line] = startY + (lineHeight * line);
                }

                return;
            }
        }

        if (type == 1) {
            if (state == 1) {
                int centerY = DeviceInfo.getHeight() >> 1;
                int hit = -1;

                // Slots are tested in order, so the first hit wins where sprites overlap; edges
                // count as misses.
                for (int slot = 0; slot < 5; slot++) {
                    if (slotX[slot] < x && slotX[slot] + spriteWidth > x
                            && centerY + slotY[slot] < y && centerY + slotY[slot] + spriteHeight > y) {
                        hit = slot;
                        break;
                    }
                }

                if (hit != -1) {
                    selectedIndex = hit;
                    pointerHeld = true;
                    nextState = 2;
                    return;
                }
                return;
            }

            // Any tap in state 2 sets finished, even during the animation; update still waits for
            // the animation to end before returning 2.
            if (state == 2) {
                finished = true;
            }
        }
    }

    /**
     * Drops any stored key and all held-key bits.
     */
    private void resetInput() {
        pendingKey = -1;
        keyState = 0;
    }
}
