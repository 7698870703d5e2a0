/**
 * Keeps five integer counters: reset sets offset to -2000 and zeroes the rest, and flush zeroes
 * currentTime and offset; construction first calls ImageCache.getSprite(-1).
 */
public final class Accumulator {
	public Accumulator() {
		ImageCache.getSprite(-1);
	}

    public final void reset() {
    	this.offset = -2000;
    	this.currentTime = 0;
    	this.unused = 0;
    	this.spare = 0;
        this.baseline = 0;
    }
    
    public final void flush() {
        if (this.baseline == 0) {
            this.baseline = this.baseline * this.currentTime;
        }
        this.currentTime = 0;
        this.offset = 0;
    }

	int currentTime;
	int unused;
	int offset;
	int baseline;
	int spare;
}
