/*
 * Plays a frame animation over one of several SpriteSet sheets. Playback state is the current part
 * index plus a tick accumulator in fixed point with 10 fraction bits. advance scales elapsed ticks
 * by speed and walks across part durations, forward or backward. direction counts the passes left:
 * -1 means endless, 0 means finished; setFrameIndex resets it from loopMode. drawFrame applies the
 * sheet's effect tracks. When the effect colour differs from the default, the part is drawn into
 * an off-screen ImageBuffer and then copied to the screen. render and renderAtTick first point the
 * shared Profile at the caller's Graphics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 动画播放引擎 - 管理帧索引、时间累加（定点数）、循环次数、正向/反向播放和缓冲区缓存。外部通过 render 方法绘制
public final class Sprite {
    private SpriteSet[] sheets;
    private SpriteSet currentSheet;

    private int frameIndex;
    private int tickAccum;

    /**
     * When true, leftover ticks are discarded at every part change, so each new part starts at its
     * first tick (forward) or its last tick (backward).
     */
    private boolean clamped;
    /**
     * -2 takes the pass count from the sheet's isLooping flag, -1 loops forever, and a positive
     * value is a number of passes; copy depends on these exact values.
     */
    private int loopMode;
    /**
     * Decremented each time playback wraps past either end; at 0 playback pins to the end part,
     * and at -1 it never reaches 0.
     */
    private int direction;
    private boolean reversed;

    private static boolean cacheEnabled = true;
    /**
     * Shared by every Sprite and created on first use. A buffer sits in activeBuffers while a
     * frame is drawn into it and returns to freeBuffers afterwards.
     */
    private static Vector activeBuffers;
    private static Vector freeBuffers;
    private static int FIXED_SHIFT = 10;
    /**
     * One tick at normal speed is 1024 fixed-point units.
     */
    private static int FIXED_ONE = 1 << FIXED_SHIFT;
    private int speed = FIXED_ONE;
    /**
     * Counts wraps; drawFrame adds cycles times the total duration to the time it passes to the
     * sheet.
     */
    private int cycles;

    public Sprite(int id) {
        this(ImageLoader.loadSpriteSet(id));
    }

    /**
     * loopMode -2 makes setFrameIndex read the pass count from the sheet's looping flag.
     */
    private Sprite(SpriteSet[] set) {
        this.load(set, -2);
    }

    public Sprite(SpriteSet set) {
        this(new SpriteSet[]{set});
    }

    public Sprite(SpriteSet[] set, boolean loop) {
        // true gives endless playback; false gives exactly one pass.
        this.load(set, loop ? -1 : 1);
    }

    public Sprite(SpriteSet set, boolean loop) {
        this(new SpriteSet[]{set}, loop);
    }

    public Sprite() {
    }

    public final Sprite copy() {
        // The copy shares the sheets array but goes through load, so each sheet is retained once
        // more. Frame, speed and reversed are not copied, so the copy starts from part 0.
        if (this.loopMode > 1) {
            Sprite copy = new Sprite();
            copy.load(this.sheets, this.loopMode);
            return copy;
        }
        return this.loopMode == -2 ? new Sprite(this.sheets) : new Sprite(this.sheets, this.loopMode == -1);
    }

    private void load(SpriteSet[] set, int loopMode) {
        // Drops this sprite's hold on the previous sheets before taking new ones.
        if (this.sheets != null) {
            this.release();
        }

        this.sheets = set;
        int i = set.length;

        while (--i >= 0) {
            ImageLoader.retain(set[i], 1);
        }

        this.setSheet(0, loopMode, true);
    }

    public final int getFrameCount() {
        // Returns the sheet's total duration in ticks, not its number of parts.
        return this.currentSheet.getTotalDuration();
    }

    private int getTime() {
        // Adds the whole ticks spent in the current part to that part's start; for a part start of
        // 12 and tickAccum 3000, 3000 >> 10 = 2 gives 14.
        return this.currentSheet.getPartStart(this.frameIndex) + (this.tickAccum >> FIXED_SHIFT);
    }

    public final SpriteSet getSheet() {
        return this.currentSheet;
    }

    public final ArrowSprite getFrameData(int id) {
        return this.currentSheet.getPart(this.frameIndex).findPartById(id);
    }

    /**
     * Sets playback to an absolute tick. When isBackward holds (direction -1 or above 1) the time
     * wraps; otherwise it is clamped to the last tick. For a total of 20 and a time of 47 with
     * wrapping, playback lands on tick 7 with cycles 2.
     */
    public final void seekTo(int time) {
        int target = time;
        int frameCount = this.currentSheet.getTotalDuration();
        boolean repeating = this.isBackward();
        if (repeating) {
            target %= frameCount;
        } else if (target >= frameCount) {
            target = frameCount - 1;
        }
        this.setFrameIndex(0);
        boolean savedClamped = this.clamped;
        int savedSpeed = this.speed;
        this.clamped = false;
        this.speed = FIXED_ONE;
        // With clamping off and speed at FIXED_ONE, advance moves exactly target ticks from part
        // 0; the caller's clamp and speed are restored afterwards.
        this.advance(target);
        this.speed = savedSpeed;
        this.clamped = savedClamped;
        if (repeating) {
            this.cycles = time / frameCount;
        }

    }

    /**
     * Moves playback by amount ticks. Only positive amounts are multiplied by speed; zero or
     * negative values go in as raw fixed-point units.
     */
    public final void advance(int amount) {
        int delta = amount;
        if (amount > 0) {
            delta *= this.speed;
            if (delta == 0 && this.speed > 0) {
                delta = 1;
            }
        }

        if (!this.reversed) {
            int duration = this.currentSheet.getPartDuration(this.frameIndex);
            int fixedDuration = duration << FIXED_SHIFT;
            this.tickAccum += delta;

            // Consumes whole parts. With durations 3 and 5 and advance(4) at normal speed: delta
            // is 4096; 4096 >> 10 = 4 ≥ 3, so 3072 is removed, leaving 1024 at part 1, and 1 < 5
            // stops the loop.
            while (this.tickAccum >> FIXED_SHIFT >= duration) {
                this.tickAccum -= fixedDuration;
                if (this.clamped) {
                    this.tickAccum = 0;
                }

                int partCount = this.currentSheet.getPartCount();
                ++this.frameIndex;
                if (this.frameIndex >= partCount) {
                    if (this.direction > 0) {
                        --this.direction;
                    }

                    // Pins to the last tick of the last part; later calls re-enter this branch and
                    // stay pinned, and isFinished turns true.
                    if (this.direction == 0) {
                        this.frameIndex = partCount - 1;
                        this.tickAccum = fixedDuration - 1;
                        break;
                    }

                    this.frameIndex = 0;
                    ++this.cycles;
                }

                duration = this.currentSheet.getPartDuration(this.frameIndex);
                fixedDuration = duration << FIXED_SHIFT;
            }
        } else {
            this.tickAccum -= delta;
            while (this.tickAccum < 0) {
                --this.frameIndex;
                if (this.frameIndex == -1) {
                    if (this.direction > 0) {
                        --this.direction;
                    }

                    if (this.direction == 0) {
                        this.frameIndex = 0;
                        this.tickAccum = 0;
                        break;
                    }

                    this.frameIndex = this.currentSheet.getPartCount() - 1;
                    ++this.cycles;
                }

                int duration;
                // A duration of Integer.MAX_VALUE is added unshifted, because shifting it left by
                // 10 would overflow int.
                if ((duration = this.currentSheet.getPartDuration(this.frameIndex)) != Integer.MAX_VALUE) {
                    duration <<= FIXED_SHIFT;
                }

                this.tickAccum += duration;
                if (this.clamped) {
                    this.tickAccum = duration - 1;
                }
            }
        }

        if (this.tickAccum >= 1073741823) {
            this.tickAccum = 0;
        }

    }

    public final void drawFrame(int x, int y) {
        SpriteSet sheet = this.currentSheet;
        SpritePart part = sheet.getPart(this.frameIndex);
        int[][] commands = part.getCommands();
        if (commands.length == 0) {
            return;
        }

        Profile profile = GameScreen.getProfile();
        int color = -8355712;
        int effectTime = this.getTime();
        // Effect channels 1 and 2 offset x and y, and channel 0 gives the colour, all read at the
        // current time.
        if (this.currentSheet.hasEffects()) {
            x += this.currentSheet.hasEffects() ? this.currentSheet.effectValue(1, this.getTime(), this.isBackward()) : 0;
            y += this.currentSheet.hasEffects() ? this.currentSheet.effectValue(2, this.getTime(), this.isBackward()) : 0;
            color = sheet.effectValue(0, effectTime, this.isBackward());
        }

        // 透明度为 0 时不绘制
        if ((color & -16777216) == 0) {
            return;
        }

        int originX = sheet.getOriginX();
        int originY = sheet.getOriginY();
        boolean useBuffer = false;
        // Only a colour other than the default sends the frame through an off-screen buffer; the
        // default colour draws straight through the sheet.
        if (color != -8355712) {
            useBuffer = true;
        }

        // Adds the completed passes so nested type 9 sub-animations keep advancing across wraps;
        // for a total of 20, cycles 2 and effectTime 5, the result is 45.
        int frameTime = effectTime + this.cycles * sheet.getTotalDuration();
        if (!useBuffer) {
            sheet.drawFrame(x, y, frameTime);
            return;
        }

        // When caching applies, the part's own buffer is used, and it is redrawn only if the part
        // holds a type 9 command.
        boolean isCached = cacheEnabled && sheet.isValid();
        int boxWidth = sheet.getBoxWidth();
        int boxHeight = sheet.getBoxHeight();
        boolean skipRedraw = false;
        ImageBuffer target;
        if (!isCached) {
            if (activeBuffers == null) {
                activeBuffers = new Vector();
                freeBuffers = new Vector();
            }

            // 从空闲缓冲区中取出一个足够大的，否则新建一个稍大的
            boolean reused = false;
            ImageBuffer candidate = null;
            int index = freeBuffers.size();

            while (--index >= 0) {
                candidate = (ImageBuffer) freeBuffers.elementAt(index);
                candidate.setClipArea(0, 0, 0);
                if (boxWidth <= candidate.getWidth() && boxHeight <= candidate.getHeight()) {
                    freeBuffers.removeElementAt(index);
                    reused = true;
                    break;
                }
            }

            if (!reused) {
                // A new buffer is made 20% larger than needed, so 50x40 becomes 60x48, which lets
                // slightly larger frames reuse it later.
                int bufW = boxWidth * 12 / 10;
                int bufH = boxHeight * 12 / 10;
                candidate = new ImageBuffer(bufW, bufH);
            }

            // A reused buffer that is larger than the frame box has its area set to the box size.
            if (boxWidth != candidate.getWidth() || boxHeight != candidate.getHeight()) {
                candidate.setClipArea(0, boxWidth, boxHeight);
            }

            // The buffer was already removed from freeBuffers, so nested drawFrame calls made by
            // the sub-sprites drawn below cannot take the same buffer.
            activeBuffers.addElement(candidate);
            target = candidate;
        } else {
            target = part.getBuffer();
            if (!part.hasSpecialCommand()) {
                skipRedraw = true;
            }
        }

        int savedX = profile.translateX;
        int savedY = profile.translateY;
        Graphics savedGraphics = profile.graphics;
        if (!skipRedraw) {
            // Zero translation and the buffer's Graphics make the sheet draw at its origin inside
            // the box.
            profile.setTranslation(0, 0);
            profile.graphics = target.graphics;
            sheet.drawFrame(originX, originY, frameTime);
            profile.graphics = savedGraphics;
        }

        // Places the buffer so the sheet origin lands on (x, y), then restores the previous
        // translation.
        profile.setTranslation(x, y);
        profile.drawImage(target, -originX, -originY, 0, 20);
        profile.setTranslation(savedX, savedY);
        if (!isCached) {
            activeBuffers.removeElement(target);
            freeBuffers.addElement(target);
        }

    }

    /**
     * drawFrame draws only through the shared Profile, so that Profile is pointed at this Graphics
     * first.
     */
    public final void render(Graphics graphics, int x, int y) {
        Profile profile = GameScreen.getProfile();
        profile.graphics = graphics;
        this.drawFrame(x, y);
    }

    /**
     * Moves to the first part, or to the last part when reversed, and resets the tick position,
     * cycles and direction.
     */
    public final void setSheet(int index, int mode, boolean clamp) {
        this.currentSheet = this.sheets[index];
        this.loopMode = mode;
        this.clamped = clamp;
        if (!this.reversed) {
            this.setFrameIndex(0);
        } else {
            this.setFrameIndex(this.currentSheet.getPartCount() - 1);
        }

    }

    /**
     * Searches by identity; currentSheet must be one of sheets, or the index runs past the end of
     * the array.
     */
    public final int indexOfSheet() {
        int index;
        for (index = 0; this.currentSheet != this.sheets[index]; ++index) {
            ;
        }

        return index;
    }

    public final int getSheetCount() {
        return this.sheets.length;
    }

    /**
     * Forward playback starts at tick 0. Reversed playback starts at the part's last fixed-point
     * unit, so a duration of 4 gives 4095.
     */
    public final void setFrameIndex(int index) {
        this.frameIndex = index;
        this.cycles = 0;
        if (this.loopMode == -2) {
            if (this.currentSheet.isLooping()) {
                this.direction = -1;
            } else {
                this.direction = 1;
            }
        } else {
            this.direction = this.loopMode;
        }

        if (!this.reversed) {
            this.tickAccum = 0;
        } else {
            this.tickAccum = (this.currentSheet.getPartDuration(index) << FIXED_SHIFT) - 1;
        }

    }

    public final boolean isFinished() {
        return this.direction == 0;
    }

    public final int getBoundsLeft() {
        return this.currentSheet.getCollisionX();
    }

    public final int getBoundsTop() {
        return this.currentSheet.getCollisionY();
    }

    public final int getBoundsRight() {
        return this.currentSheet.getCollisionWidth();
    }

    public final int getBoundsBottom() {
        return this.currentSheet.getCollisionHeight();
    }

    public final int getCurrentOffsetX() {
        return this.getFrameOffsetX(this.frameIndex);
    }

    public final int getCurrentOffsetY() {
        return this.getFrameOffsetY(this.frameIndex);
    }

    public final int getFrameOffsetX(int index) {
        return this.currentSheet.getPart(index).getOriginX();
    }

    public final int getFrameOffsetY(int index) {
        return this.currentSheet.getPart(index).getOriginY();
    }

    /**
     * Releases every sheet's parts, then lets ImageLoader drop anything unused; sheets becomes
     * null, so a later load skips this step.
     */
    public final void release() {
        if (this.sheets != null) {
            int i = this.sheets.length;

            while (--i >= 0) {
                this.sheets[i].releaseParts();
            }

            ImageLoader.releaseUnused();
            this.sheets = null;
        }

    }

    public static void initScreen() {
        GameScreen.getProfile();
    }

    public final void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * True for endless playback or when more than one pass remains; seekTo uses it to wrap time
     * and drawFrame passes it to effectValue.
     */
    private boolean isBackward() {
        if (this.direction == -1) {
            return true;
        } else {
            return this.direction > 1;
        }
    }

    /**
     * Keeps the current tick across the change, because setSheet resets the frame and direction
     * before seekTo restores the position.
     */
    public final void setLoopMode(int mode) {
        int time = this.getTime();
        this.setSheet(this.indexOfSheet(), mode, this.clamped);
        this.seekTo(time);
    }

    /**
     * Rewinds to part 0 and advances by tick (scaled by speed) before drawing, so it changes this
     * sprite's playback state.
     */
    public final void renderAtTick(Graphics graphics, int x, int y, int tick) {
        Profile profile = GameScreen.getProfile();
        profile.graphics = graphics;
        this.setFrameIndex(0);
        this.advance(tick);
        this.render(graphics, x, y);
    }
}
