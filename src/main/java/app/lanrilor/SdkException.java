/*
 * A checked SDK exception whose message is the given FluxSettings code's description.
 */
package app.lanrilor;

public class SdkException extends Exception {
    private static FluxSettings errorCode;

    public SdkException(FluxSettings code) {
        super(code.getDescription());
        errorCode = code;
    }

    static {
        errorCode = FluxSettings.SDK_RES_FAIL;
    }
}
