public final class MathUtil {
	private static long seed;
	
	private static short[] sinTable = null;
	
	public static void init() {
		seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & ((1L << 48) - 1);
        
		// 256 values for a whole turn, scaled by 1024
		if (sinTable == null) {
			sinTable = new short[256];
	
			int velocity = 0;
	        int place = 1 << 10;
	        for (int i = 0; i < 256; i++) {
	        	sinTable[i] = (short) velocity;
	
	        	place -= ((velocity * 25) >> 10);
	        	velocity += ((place * 25) >> 10);
	        }
		}
	}
    
	public static final int nextBits() {
		final int bits = 24;
	        seed = (seed * 25214903917L + 11) & ((1L << 48) - 1);
	        return (int) (seed >>> 16) & ((1 << bits) - 1);
	}

	// Plain modulo of 24 random bits; not the same as java.util.Random.nextInt(int).
	public static final int nextInt(int bound) {
		return nextBits() % bound;
	}
	
    // Cubic (Catmull-Rom form) through p0..p3; t, t2 and t3 are fixed-point powers of t (1.0 = 256).
    public static int interpolate(int p0, int p1, int p2, int p3, int t, int t2, int t3) {
        return ((p1 << 1 << 8) + (-p0 + p2) * t + ((p0 << 1) - p1 * 5 + (p2 << 2) - p3) * t2
                + (-p0 + p1 * 3 - p2 * 3 + p3) * t3) / 2 >> 8;
    }
    
    /** Scales 0..15 to 8-bit fixed point: (v << 8) / 15. */
    public static int scaleToFixed(int v){
    	return (v << 8) / 15;
    }    

	public static final int sin(int value) {
        return sinTable[value & 0xFF];
    }

    public static final int cos(int value) {
        return sin(value - 0x40);
    }
}
