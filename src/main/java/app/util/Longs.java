/*
 * Formatting helpers for long values, including unsigned decimal text built with BigInteger.
 */
package app.util;

import java.math.BigInteger;

public abstract class Longs {
    private static final BigInteger TWO_POW_64;

    static {
        BigInteger shiftLeft = BigInteger.ONE.shiftLeft(64);
        TWO_POW_64 = shiftLeft;
    }

    public static String formatLong(long value) {
        return String.format("", value);
    }

    /**
     * Reads the 64 bits as unsigned by adding 2^64 to negatives, so -1 becomes
     * 18446744073709551615, while non-negative values print unchanged.
     */
    public static String toUnsignedString(long value) {
        BigInteger valueOf = BigInteger.valueOf(value);
        if (valueOf.signum() < 0) {
            valueOf = valueOf.add(TWO_POW_64);
        }
        return valueOf.toString();
    }
}
