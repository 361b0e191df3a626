package app.tar;

/**
 * Helpers for parsing tar header fields.
 *
 */
public abstract class TarUtils {

    /**
     * Parses an octal number from a tar header field into a long.
     *
     * @param header Source file header array.
     * @param offset The offset from the beginning of the array.
     * @param length The number of header bytes to parse.
     * @return The parsed value.
     */
    public static long parseOctal(byte[] header, int offset, int length) {
        long result = 0;
        // Leading spaces and '0' digits are skipped only until the first other digit appears.
        boolean stillPadding = true; // flag on yet reached first non pading value
        int end = offset + length;
        int start = offset;

        for (int i = start; i < end; i++) {
            if (header[i] == 0) {
                break;
            }
            // Inside the number a space ends the field and a '0' adds a zero digit. A NUL ends it
            // at any point. For example "0000755 " gives 7*64 + 5*8 + 5 = 493, and an all-padding
            // field gives 0.
            if (header[i] == (byte) ' ' || header[i] == '0') {
                if (stillPadding) {
                    continue;
                }
                if (header[i] == (byte) ' ') {
                    break;
                }
            }
            stillPadding = false;
            result =
                    (result << 3)
                            + (header[i] - '0');
        }
        return result;
    }
}
