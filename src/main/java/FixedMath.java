/**
 * Converts between ints and fixed-point values with 12 fraction bits, so 4096 is 1.0; fixedDivide
 * widens to long before shifting, e.g. ratioToFixed(1, 2) gives 8192-based 4096 / 8192 = 2048.
 */
public final class FixedMath {
    public static final int fixedDivide(int numerator, int denominator) {
        return (int) (((long) numerator << 12) / denominator);
    }

    public static final int fixedToInt(int value) {
        return value >> 12;
    }

    public static final int ratioToFixed(int numerator, int denominator) {
        return fixedDivide(intToFixed(numerator), intToFixed(denominator));
    }

    public static final int intToFixed(int value) {
        return value << 12;
    }
}
