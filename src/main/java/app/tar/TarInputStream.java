package app.tar;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an uncompressed tar archive entry by entry: getNextEntry moves to the next header, and read
 * then returns that entry's data, -1 once it is used up. A header whose checksum does not match
 * throws IOException.
 */
public class TarInputStream extends FilterInputStream {
    private static final int BLOCK = 512;

    /** Bytes of the current entry's data not read yet. */
    private long remaining;
    /** Padding after the current entry's data, up to the next block. */
    private long padding;

    public TarInputStream(InputStream in) {
        super(in);
    }

    /** Returns the next entry, or null at the end of the archive. */
    public TarEntry getNextEntry() throws IOException {
        skipFully(remaining + padding);
        remaining = padding = 0;
        byte[] header = new byte[BLOCK];
        int n = readFully(header);
        if (n == 0 || isZero(header)) {
            return null;
        }
        if (n < BLOCK) {
            throw new EOFException("truncated tar header");
        }
        TarEntry entry = new TarEntry(header);
        if (entry.header.checksum != checksum(header)) {
            throw new IOException("corrupt tar header: checksum mismatch");
        }
        remaining = entry.getSize();
        padding = (BLOCK - remaining % BLOCK) % BLOCK;
        return entry;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n == -1) {
            throw new EOFException("truncated tar entry");
        }
        remaining -= n;
        return n;
    }

    /** Unsigned sum of the header bytes, with the checksum field itself counted as spaces. */
    private static int checksum(byte[] header) {
        int sum = 0;
        for (int i = 0; i < BLOCK; i++) {
            sum += (i >= 148 && i < 156) ? ' ' : header[i] & 0xff;
        }
        return sum;
    }

    private static boolean isZero(byte[] header) {
        for (byte b : header) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private int readFully(byte[] b) throws IOException {
        int total = 0;
        while (total < b.length) {
            int n = in.read(b, total, b.length - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }

    private void skipFully(long n) throws IOException {
        byte[] skip = new byte[BLOCK];
        while (n > 0) {
            int r = in.read(skip, 0, (int) Math.min(skip.length, n));
            if (r == -1) {
                throw new EOFException("truncated tar entry");
            }
            n -= r;
        }
    }
}
