import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// GameMidlet — MIDlet lifecycle wrapper around GameScreen
public abstract class GameMidlet extends MIDlet implements Runnable {
	// Set right before platformRequest(); the next tick then skips the long-frame
	// pause/resume handling once.
	static boolean requestingPlatform;

	// When set, the next tick does not advance the trial timer.
	static boolean skipTick;
	private boolean updatesDisabled;

	// True while a run() call is queued through callSerially().
	private boolean loopScheduled;
	static GameMidlet instance;

	private boolean initialized;
	protected boolean quitting;
	private boolean forcedDestroy;
	private boolean paused;
	private boolean started;
	private boolean resumePending;
	
    protected GameMidlet() {
    	instance = this;
        GameScreen.setMidlet(this);
    }
    
    public final void resetFrameTiming() {
        this.lastTimeMillis = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < TIMING_WINDOW; i++) {
            this.frameTimes[i] = TARGET_FRAME_MS;
        }
        this.frameTimeTotal = TIMING_CLAMPED_TOTAL;
    }
    
    public void run() {
        Display currentDisplay = null;
        try {
	        if (!this.initialized) {
	            this.frameTimes = new int[TIMING_WINDOW];
	            resetFrameTiming();
	            GameScreen.loadGameData();
	            onLifecycle(0x02);
	            this.initialized = true;
	        }
	        
	        if (this.resumePending) {
	            onLifecycle(0x01);
	            GameScreen.flushKeys(0x01);
	            this.resumePending = false;
	            this.paused = false;
	            GameScreen.updateLayout();
	        }
	
	        if (!this.paused && !this.quitting) {
	            GameMidlet self = this;
	            long currentTime = System.currentTimeMillis();
	            int perf = (int) (currentTime - self.lastTimeMillis);
	            self.lastTimeMillis = currentTime;
	            self.frameTimeTotal -= Math.min(self.frameTimes[self.frameIndex], TIMING_CLAMP_CEILING);
	            self.frameTimeTotal += Math.min(perf, TIMING_CLAMP_CEILING);
	            self.frameTimes[self.frameIndex] = perf;
	            self.frameIndex = (self.frameIndex + 1) & (TIMING_WINDOW - 1);
	            int deltaTime = self.frameTimeTotal >> 3;
	            GameMidlet _instance = this;
	            if (!requestingPlatform && _instance.getLastFrameDelta() > LIFECYCLE_GAP_THRESHOLD_MS) {
	                GameScreen.stopMusic();
	                GameScreen.closeCurrentPlayer();
	                _instance.onLifecycle(0x00);
	                GameScreen.flushKeys(0x00);
	                _instance.onLifecycle(0x01);
	                GameScreen.flushKeys(0x01);
	            }
	            requestingPlatform = false;
	            
	            if (!skipTick) {
	            	TrialScreen lifetime = GameScreen.getSettings();
	            	int frameDelta = getLastFrameDelta();
	            	TrialScreen trialState = lifetime;
		            if (lifetime.quitRequested && trialState.timeoutMs != 0) {
		            	TrialScreen trialState2 = trialState;
		            	trialState2.elapsed += frameDelta;
		            	TrialScreen trialState3 = trialState2;
		                if (trialState3.elapsed > trialState3.timeoutMs) {
		                	trialState3.state = 1;
		                	trialState3.quitRequested = false;
		                    instance.onLifecycle(0x05);
		                }
		            }
	            }
	            skipTick = false;
	
	            GameScreen.processInput();
	            if (!updatesDisabled) {
	                onKey(deltaTime);
	            }
	            GameScreen.flushKeys(0x02);
	            GameScreen.updateLayout();
	        }
	        Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (this.quitting || this.paused) {
                synchronized (this) { this.loopScheduled = false; }
            } else {
                currentDisplay = Display.getDisplay(this);
                currentDisplay.callSerially(this);
            }
        }
        if (this.quitting && !this.forcedDestroy) {
            GameScreen.closeCurrentPlayer();
            GameScreen.stopAndClearMusic();
            onLifecycle(0x03);
            notifyDestroyed();
        }
    }
    
    protected void destroyApp(boolean forced) {
        GameScreen.closeCurrentPlayer();
        GameScreen.stopAndClearMusic();
        this.forcedDestroy = forced;
        this.quitting = true;
        if (forced) {
            onLifecycle(0x03);
        }
    }
    
    protected void pauseApp() {
        if (!this.paused) {
            GameScreen.stopMusic();
            GameScreen.closeCurrentPlayer();
            onLifecycle(0x00);
            GameScreen.flushKeys(0x00);
            this.paused = true;
        }
    }

	protected void startApp() {
        if (!this.started || !this.paused) {
            if (!this.started) {
                GameScreen.showCanvas(true);
                synchronized (this) {
                    if (!this.loopScheduled) {
                        this.loopScheduled = true;
                        Display.getDisplay(this).callSerially(this);
                    }
                }
                this.started = true;
            }
            return;
        }
        this.lastTimeMillis = System.currentTimeMillis();
        this.resumePending = true;
        synchronized (this) {
            if (this.paused && !this.loopScheduled) {
                this.loopScheduled = true;
                Display.getDisplay(this).callSerially(this);
            }
        }
    }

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

    private int getLastFrameDelta() {
        int idx = frameIndex - 1;
        if (idx < 0) {
            idx = TIMING_WINDOW - 1;
        }
        return frameTimes[idx];
    }

    public abstract void onKey(int deltaTime);
    public abstract void onLifecycle(int reason);
    public abstract void onTimedEvent(int timerId, int x, int y);
    public abstract void onPointer(int x, int y);
    public abstract void paint(Graphics g);

    public final void setUpdatesDisabled(boolean disabled) {
        updatesDisabled = disabled;
        GameScreen.stopMusic();
        GameScreen.closeCurrentPlayer();
    }

	private long lastTimeMillis;
	private int frameIndex;
	private int[] frameTimes;

	// Rolling frame-time window; each sample is clamped to TIMING_CLAMP_CEILING ms
	// and the window starts filled with TARGET_FRAME_MS per frame.
	private static final int TARGET_FRAME_MS = 40;
	private static final int TIMING_WINDOW = 8;
	private static final int TIMING_CLAMP_CEILING = 500;
	private static final int TIMING_CLAMPED_TOTAL = TARGET_FRAME_MS * TIMING_WINDOW;
	private static final int LIFECYCLE_GAP_THRESHOLD_MS = 2000;

	private int frameTimeTotal;
}
