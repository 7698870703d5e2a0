/*
 * Drives the game loop by re-posting itself with callSerially on the LCDUI display, so each run
 * call is one tick. A tick stores the measured frame time in an eight-slot rolling window and
 * passes the average to onKey. A gap of more than 2000 ms is replayed as a pause followed by a
 * resume. The tick also advances the settings trial timer, processes input and updates the layout.
 * startApp, pauseApp and destroyApp only set flags (started, paused, resumePending, quitting), and
 * run reads them to choose between ticking, resuming, shutting down or no longer rescheduling
 * itself. Subclasses supply the abstract hooks, and static flags let other code affect the next
 * tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// GameMidlet — MIDlet lifecycle wrapper around Display
public abstract class GameMidlet extends MIDlet implements Runnable {
	// Set right before platformRequest(); the next tick then skips the long-frame
	// pause/resume handling once.
	static boolean requestingPlatform;

	// When set, the next tick does not advance the trial timer.
	static boolean skipTick;
	/**
	 * When true, ticks still process input, flush keys and update layout, but onKey is not called.
	 */
	private boolean updatesDisabled;

	// True while a run() call is queued through callSerially().
	private boolean loopScheduled;
	/**
	 * Set by the constructor; the static openUrl and trial-expiry code reach the running MIDlet
	 * through it.
	 */
	static GameMidlet instance;

	/**
	 * Guards the one-time setup on the first run: timing buffer, game data load and
	 * onLifecycle(0x02).
	 */
	private boolean initialized;
	protected boolean quitting;
	/**
	 * Set by destroyApp; when true, run skips its own shutdown because destroyApp already sent
	 * onLifecycle(0x03).
	 */
	private boolean forcedDestroy;
	private boolean paused;
	private boolean started;
	/**
	 * Set by startApp after a pause and consumed by the next run, which sends onLifecycle(0x01)
	 * and clears paused.
	 */
	private boolean resumePending;
	
    protected GameMidlet() {
    	instance = this;
        Display.setMidlet(this);
    }
    
    /**
     * Fills every slot with 40 ms so the window sums to 320 and the first ticks get a 40 ms
     * average instead of a spike.
     */
    public final void resetFrameTiming() {
        this.lastTimeMillis = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < TIMING_WINDOW; i++) {
            this.frameTimes[i] = TARGET_FRAME_MS;
        }
        this.frameTimeTotal = TIMING_CLAMPED_TOTAL;
    }
    
    public void run() {
        javax.microedition.lcdui.Display currentDisplay = null;
        try {
	        if (!this.initialized) {
	            // The array must exist before resetFrameTiming writes into it.
	            this.frameTimes = new int[TIMING_WINDOW];
	            resetFrameTiming();
	            Display.loadGameData();
	            onLifecycle(0x02);
	            this.initialized = true;
	        }
	        
	        if (this.resumePending) {
	            onLifecycle(0x01);
	            Display.flushKeys(0x01);
	            this.resumePending = false;
	            this.paused = false;
	            Display.updateLayout();
	        }
	
	        if (!this.paused && !this.quitting) {
	            GameMidlet self = this;
	            long currentTime = System.currentTimeMillis();
	            // Raw elapsed time since the previous tick; it may be huge after a suspend, hence
	            // the clamping below.
	            int perf = (int) (currentTime - self.lastTimeMillis);
	            self.lastTimeMillis = currentTime;
	            // Swaps the oldest sample out of the running sum and the new one in, each capped
	            // at 500, so the sum matches the slots. Example: an old slot of 40 and a new 1200
	            // ms frame give 320 - 40 + 500 = 780.
	            self.frameTimeTotal -= Math.min(self.frameTimes[self.frameIndex], TIMING_CLAMP_CEILING);
	            self.frameTimeTotal += Math.min(perf, TIMING_CLAMP_CEILING);
	            self.frameTimes[self.frameIndex] = perf;
	            // The mask wraps the index from 7 back to 0 and works only because the window size
	            // is a power of two.
	            self.frameIndex = (self.frameIndex + 1) & (TIMING_WINDOW - 1);
	            // Divides by the window size of 8, so a sum of 780 gives an average delta of 97
	            // ms.
	            int deltaTime = self.frameTimeTotal >> 3;
	            GameMidlet _instance = this;
	            // getLastFrameDelta returns the unclamped sample just stored. A gap over 2000 ms
	            // is treated as an unnoticed suspend, so sound stops and a pause and a resume are
	            // sent in that order. After openUrl this check is skipped once.
	            if (!requestingPlatform && _instance.getLastFrameDelta() > LIFECYCLE_GAP_THRESHOLD_MS) {
	                Display.stopMusic();
	                Display.closeCurrentPlayer();
	                _instance.onLifecycle(0x00);
	                Display.flushKeys(0x00);
	                _instance.onLifecycle(0x01);
	                Display.flushKeys(0x01);
	            }
	            requestingPlatform = false;
	            
	            if (!skipTick) {
	            	MenuController lifetime = Display.getSettings();
	            	int frameDelta = getLastFrameDelta();
	            	MenuController trialState = lifetime;
		            // The trial clock runs only when it is active and has a nonzero limit. It adds
		            // the raw last frame time, not the averaged delta. Once elapsed passes
		            // timeLimit, state becomes 1, the clock stops and onLifecycle(0x05) is sent.
		            if (lifetime.running && trialState.timeLimit != 0) {
		            	MenuController trialState2 = trialState;
		            	trialState2.elapsed += frameDelta;
		            	MenuController trialState3 = trialState2;
		                if (trialState3.elapsed > trialState3.timeLimit) {
		                	trialState3.state = 1;
		                	trialState3.running = false;
		                    instance.onLifecycle(0x05);
		                }
		            }
	            }
	            // skipTick lasts one tick; it must be set again before each tick that should not
	            // count.
	            skipTick = false;
	
	            Display.processInput();
	            if (!updatesDisabled) {
	                onKey(deltaTime);
	            }
	            // Key flag group 0x02 is flushed only after onKey has seen this tick's input.
	            Display.flushKeys(0x02);
	            Display.updateLayout();
	        }
	        Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs under the same lock as startApp. The loop stops when quitting, or when paused
            // with no resume pending, and clears loopScheduled so startApp can post it again.
            // Otherwise the next tick is queued.
            synchronized (this) {
                if (this.quitting || (this.paused && !this.resumePending)) {
                    this.loopScheduled = false;
                } else {
                    currentDisplay = javax.microedition.lcdui.Display.getDisplay(this);
                    currentDisplay.callSerially(this);
                }
            }
        }
        // Runs after rescheduling has been decided. It is reached on the tick after quitting was
        // set, unless destroyApp was forced.
        if (this.quitting && !this.forcedDestroy) {
            Display.closeCurrentPlayer();
            Display.stopAndClearMusic();
            onLifecycle(0x03);
            notifyDestroyed();
        }
    }
    
    /**
     * On a forced destroy the shutdown hook is sent here, because run will not be called again. On
     * an unforced one, run sends it and calls notifyDestroyed.
     */
    protected void destroyApp(boolean forced) {
        Display.closeCurrentPlayer();
        Display.stopAndClearMusic();
        this.forcedDestroy = forced;
        this.quitting = true;
        if (forced) {
            onLifecycle(0x03);
        }
    }
    
    /**
     * Repeated calls do nothing while paused; the loop stops at the next finally because no resume
     * is pending.
     */
    protected void pauseApp() {
        if (!this.paused) {
            Display.stopMusic();
            Display.closeCurrentPlayer();
            onLifecycle(0x00);
            Display.flushKeys(0x00);
            this.paused = true;
        }
    }

	/**
	 * The first call shows the canvas and posts the loop once. Later calls while not paused
	 * return. A call while paused resets lastTimeMillis, so the resumed tick does not measure the
	 * paused time as a long gap.
	 */
	protected void startApp() {
        if (!this.started || !this.paused) {
            if (!this.started) {
                Display.showCanvas(true);
                synchronized (this) {
                    if (!this.loopScheduled) {
                        this.loopScheduled = true;
                        javax.microedition.lcdui.Display.getDisplay(this).callSerially(this);
                    }
                }
                this.started = true;
            }
            return;
        }
        this.lastTimeMillis = System.currentTimeMillis();
        this.resumePending = true;
        synchronized (this) {
            // Posts the loop only if it has stopped; a loop still queued will pick up
            // resumePending by itself.
            if (this.paused && !this.loopScheduled) {
                this.loopScheduled = true;
                javax.microedition.lcdui.Display.getDisplay(this).callSerially(this);
            }
        }
    }

    /**
     * Sets requestingPlatform first so the next tick ignores the delay caused by the platform
     * request. If platformRequest returns true, destroyApp(false) makes run quit. The result is
     * false only when an exception is thrown.
     */
    public static boolean openUrl(String url) {
        boolean opened = true;
        try {
            requestingPlatform = true;
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
                return opened;
            }
            return opened;
        } catch (Exception e) {
        	opened = false;
            return opened;
        }
    }

    /**
     * Reads the slot just before frameIndex, which is the most recent sample; index 0 wraps to
     * slot 7.
     */
    private int getLastFrameDelta() {
        int idx = frameIndex - 1;
        if (idx < 0) {
            idx = TIMING_WINDOW - 1;
        }
        return frameTimes[idx];
    }

    public abstract void onKey(int deltaTime);
    public abstract void onLifecycle(int reason);
    public abstract void onPointer(int x, int y);
    public abstract void paint(Graphics g);
    public abstract void paintProgress(Graphics g);

    /**
     * Changing the flag also stops music and closes the current player.
     */
    public final void setUpdatesDisabled(boolean disabled) {
        updatesDisabled = disabled;
        Display.stopMusic();
        Display.closeCurrentPlayer();
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    /**
     * Returns the same object as getInstance.
     */
    public static GameMidlet getCurrent() {
        return instance;
    }

    // Stops the sound when the game pauses.
    public void close() {
        Display.stopMusic();
        Display.closeCurrentPlayer();
    }

    public Painter createPainter() {
        return new ListMenu();
    }

    // A menu or panel is showing: the next tick does not advance the trial timer.
    public static void beginPaint() {
        skipTick = true;
    }

    /**
     * Has the same effect as beginPaint: the next tick does not advance the trial timer.
     */
    public static void clearBackground() {
        skipTick = true;
    }

	private long lastTimeMillis;
	private int frameIndex;
	private int[] frameTimes;

	// Rolling frame-time window; each sample is clamped to TIMING_CLAMP_CEILING ms
	// and the window starts filled with TARGET_FRAME_MS per frame.
	private static final int TARGET_FRAME_MS = 40;
	/**
	 * Must stay a power of two for the index mask, and must equal 8 for the shift by 3 in run to
	 * give the average.
	 */
	private static final int TIMING_WINDOW = 8;
	/**
	 * Cap on one sample's share of the rolling sum.
	 */
	private static final int TIMING_CLAMP_CEILING = 500;
	private static final int TIMING_CLAMPED_TOTAL = TARGET_FRAME_MS * TIMING_WINDOW;
	/**
	 * Raw frame gap in milliseconds above which run replays pause and resume.
	 */
	private static final int LIFECYCLE_GAP_THRESHOLD_MS = 2000;

	/**
	 * Sum of the clamped samples in frameTimes.
	 */
	private int frameTimeTotal;
}
