package app.codec;

import java.nio.charset.StandardCharsets;

/**
 * Text to bytes in UTF-8.
 */
abstract class TextBytes {
    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
