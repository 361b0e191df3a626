/*
 * Receives the token request outcome and any error to display.
 */
package app.onboarding;

public interface TokenCallback {
    public void onTokenResult(boolean ok);
    public void showError(String title, String description, int iconId);
}
