/*
 * Forwards cancelConsumed to the package-private ConsumeHelperKt, so the helper can be reached
 * from outside the package.
 */
package channels;

public abstract class ChannelUtilsKt {
    public static final void cancelConsumed(ReceiveChannel receiveChannel, Throwable th) {
        ConsumeHelperKt.cancelConsumed(receiveChannel, th);
    }
}
