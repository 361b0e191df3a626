/*
 * A byte block source built from a given array, whose default bytes come from converting an empty
 * string through TextBytes.
 */
package app.codec;

final class DefaultBlockFirst extends ByteBlockSource {
    DefaultBlockFirst(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] defaultBytes() {
        return TextBytes.toBytes("");
    }
}
