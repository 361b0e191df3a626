/*
 * Chooses, per mode, whether rendering should fall back to software.
 */
package app.animation;

public enum RenderMode {
    AUTOMATIC,
    HARDWARE,
    SOFTWARE;

    /**
     * Decides by ordinal, so reordering the constants changes the result. HARDWARE (1) never uses
     * software and SOFTWARE (2) always does. AUTOMATIC uses software when there are masks below
     * SDK 28, when complexity is above 4, or at SDK 25 and lower: SDK 26 with no masks and
     * complexity 3 gives false.
     */
    public boolean shouldUseSoftware(int sdkVersion, boolean hasMasks, int complexity) {
        int ordinal = ordinal();
        if (ordinal == 1) {
            return false;
        }
        if (ordinal != 2) {
            if (hasMasks && sdkVersion < 28) {
                return true;
            }
            return complexity <= 4 ? sdkVersion <= 25 : true;
        }
        return true;
    }
}
