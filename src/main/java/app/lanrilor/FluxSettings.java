package app.lanrilor;

/**
 * The result codes of the LanriLor agent's SDK service: positive is success, zero is a plain
 * failure and negative codes are errors.
 */
public enum FluxSettings {
    SDK_RES_SUCCESS(1, "The request succeeded"),
    SDK_RES_FAIL(0, "The request failed"),
    SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE(-1, "The LanriLor agent's service is not available"),
    SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT(-2, "The SDK was used before it was initialized with a context"),
    SDK_RES_UNEXPECTED_EXCEPTION(-3, "The LanriLor agent's service gave an unexpected answer");

    private final int code;
    private final String description;

    FluxSettings(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return name() + " (" + code + "): " + description;
    }

    /** The setting with this code; an unknown code is an unexpected answer. */
    public static FluxSettings fromCode(int code) {
        for (FluxSettings settings : values()) {
            if (settings.code == code) {
                return settings;
            }
        }
        return SDK_RES_UNEXPECTED_EXCEPTION;
    }
}
