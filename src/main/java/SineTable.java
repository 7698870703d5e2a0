/**
 * Sine/cosine lookup on a computed table.
 * <p>
 * Programmers should call sin/cos directly without worrying about
 * initialisation.
 * <p>
 * Angles are 1/65536ths of a full circle; results are fixed point 15.
 */
public class SineTable {

    // 256 entries covering a full circle, fixed point 15
    private static int[] table;

    /**
     * The sin update uses the cosine that was just updated. This keeps the rotation's amplitude
     * from drifting across the 64 steps.
     */
    private static void initTable() {
        // We compute the first quadrant using the forward difference method
        // with a step of 2*PI/256 (fixed 15)
        final int theta = 804; // change in angle (fixed 15)

        int cos = 32768; // cosine of angle (i.e. Start at angle = 0)
        int sin = 0; // sine of angle
        table = new int[256];

        // first quadrant
        int table8Location = 0;
        for (table8Location = 0; table8Location < 64; table8Location++) {
            table[table8Location] = sin;
            cos -= sin * theta >> 15;
            sin += cos * theta >> 15;
        }

        // end of first quadrant (sin should equal one)
        table[table8Location++] = 32768;

        // second quadrant
        for (; table8Location <= 128; table8Location++) {
            // Mirrors the first quadrant: entry 64+k equals entry 64-k. For example, 65 copies 63
            // and 128 copies 0.
            table[table8Location] = (table[64 - (table8Location - 64)]);
        }

        // second half
        for (; table8Location < 256; table8Location++) {
            // The second half negates the first, so entry k+128 equals minus entry k.
            table[table8Location] = -table[table8Location - 128];
        }
    }

    /**
     * angle is 1/65536th of a full circle.
     */
    public final static int sin(int angle) {
        if (table == null) {
            initTable();
        }
        // we'll interpolate between values..
        int micro = angle & 0xff; // micro
        angle = angle >> 8; // macro
        // The masks wrap the index, so 255+1 reads entry 0 and negative angles wrap too. For
        // example, angle 0x4080 lands halfway between entries 64 and 65.
        return (table[angle + 1 & 0xff] * micro + table[angle & 0xff]
                * (0x100 - micro)) >> 8;
    }

    /**
     * angle is 1/65536th of a full circle.
     */
    public final static int cos(int angle) {
        // 0x4000 is a quarter of the 65536-unit circle.
        return sin(angle + 0x4000);
    }
}
