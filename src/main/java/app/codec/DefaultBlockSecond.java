/*
 * It matches DefaultBlockFirst: it passes the array to ByteBlockSource and takes its default bytes
 * from TextBytes applied to an empty string.
 */
package app.codec;

final class DefaultBlockSecond extends ByteBlockSource {
    DefaultBlockSecond(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] defaultBytes() {
        return TextBytes.toBytes("");
    }
}
