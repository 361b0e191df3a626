/*
 * Receives provisioning outcomes: a success flag with optional data, a pending status, or a dialog
 * request.
 */
package app.onboarding;

import json.JsonException;
import json.JsonObject;

public interface ProvisionCallback {
    public void onProvisioned(boolean ok, JsonObject jsonObject) throws JsonException;
    public void onPending(int status);
    public void showDialog(boolean result, boolean needsFinish, String title, String message, String buttonText, int iconId);
}
