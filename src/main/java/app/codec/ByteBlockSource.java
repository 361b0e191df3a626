package app.codec;

/**
 * A block of bytes given at construction; a subclass names the bytes that stand for an empty block.
 */
abstract class ByteBlockSource {
    protected final byte[] bytes;

    ByteBlockSource(byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] defaultBytes();
}
