// Builds a 256-entry Q15 sine lookup table by symmetry from first-quadrant values.
public final class Trig {
    private static int[] sineTable;
    public static final int sin(int angle) {
        if (sineTable == null) {
            sineTable = new int[256];
            int cosine = 32768;
            int sine = 0;
            int index = 0;
            // Fills the first quadrant by repeated small Q15 rotation steps, updating cosine first
            // and then sine from the new cosine.
            for (index = 0; index < 64; index++) {
                sineTable[index] = sine;
                cosine -= sine * 804 >> 15;
                sine += cosine * 804 >> 15;
            }
            sineTable[index++] = 32768;
            // Entry i from 65 to 128 copies entry 128 - i, so entry 128 is 0; the second half
            // negates the first.
            while (index <= 128) {
                sineTable[index] = sineTable[64 - (index - 64)];
                index++;
            }
            while (index < 256) {
                sineTable[index] = -sineTable[index - 128];
                index++;
            }
        }
        // The low byte of angle interpolates between adjacent entries; e.g. 0x4080 gives index 64
        // and t 128, averaging entries 64 and 65.
        int t = angle & 255;                 // fractional byte
        int index = angle >> 8;           // table index, wrapped below
        int sine = sineTable[index + 1 & 255];
        int cosine = sineTable[index & 255];
        return (sine * t + cosine * (256 - t)) >> 8;
    }
}
