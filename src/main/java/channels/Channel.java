/*
 * Joins the send and receive channel APIs, and through Companion exposes the default buffer size
 * that ChannelFactory uses for capacity -2.
 */
package channels;

import kotlinx.coroutines.internal.SystemPropsKt;

public interface Channel extends SendChannel, ReceiveChannel {
    public static final Companion companion = Companion.instance;

    // Holds the default buffer size, read from a system property.
    public static final class Companion {

        static final Companion instance = new Companion();

        /**
         * Read once at class load; 64 unless the property is set, bounded to 1 through 2147483646,
         * which stays below Integer.MAX_VALUE, the capacity create treats as unbounded.
         */
        private static final int defaultBuffer = SystemPropsKt.systemProp("kotlinx.coroutines.channels.defaultBuffer", 64, 1, 2147483646);

        private Companion() {
        }

        public final int getDefaultBuffer() {
            return defaultBuffer;
        }
    }
}
