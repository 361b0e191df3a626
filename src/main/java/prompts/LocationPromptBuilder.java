package prompts;

import acorn.core.LibraryLoader;

/**
 * A prompt for the user: title, message, up to three buttons with their actions, an action for
 * when it goes away, and a delay before it shows. show hands it to the platform, which puts it up
 * as a dialog over the app or as a notification.
 */
public class LocationPromptBuilder {
    private static final Runnable NOTHING = () -> { };

    private String title;
    private String message;
    private String positiveLabel;
    private Runnable positiveAction = NOTHING;
    private String negativeLabel;
    private Runnable negativeAction = NOTHING;
    private String neutralLabel;
    private Runnable neutralAction = NOTHING;
    private Runnable dismissAction;
    private long delay;

    public LocationPromptBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public LocationPromptBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public LocationPromptBuilder setPositiveButton(String label) {
        return setPositiveButton(label, NOTHING);
    }

    public LocationPromptBuilder setPositiveButton(String label, Runnable action) {
        this.positiveLabel = label;
        this.positiveAction = action;
        return this;
    }

    public LocationPromptBuilder setNegativeButton(String label) {
        return setNegativeButton(label, NOTHING);
    }

    public LocationPromptBuilder setNegativeButton(String label, Runnable action) {
        this.negativeLabel = label;
        this.negativeAction = action;
        return this;
    }

    /** A neutral button that only closes the prompt. */
    public LocationPromptBuilder setCancelButton(String label) {
        this.neutralLabel = label;
        this.neutralAction = NOTHING;
        return this;
    }

    /** Runs when the prompt goes away; null for nothing. */
    public LocationPromptBuilder setOnDismiss(Runnable action) {
        this.dismissAction = action;
        return this;
    }

    /** Milliseconds to wait before the prompt shows. */
    public LocationPromptBuilder setTimeout(long delay) {
        this.delay = delay;
        return this;
    }

    public void show() {
        LibraryLoader.getLibrary().setListener(this);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasPositiveButton() {
        return positiveLabel != null;
    }

    public String getPositiveLabel() {
        return positiveLabel;
    }

    public Runnable getPositiveAction() {
        return positiveAction;
    }

    public boolean hasNegativeButton() {
        return negativeLabel != null;
    }

    public String getNegativeLabel() {
        return negativeLabel;
    }

    public Runnable getNegativeAction() {
        return negativeAction;
    }

    public boolean hasNeutralButton() {
        return neutralLabel != null;
    }

    public String getNeutralLabel() {
        return neutralLabel;
    }

    public Runnable getNeutralAction() {
        return neutralAction;
    }

    public Runnable getDismissAction() {
        return dismissAction;
    }

    public long getDelay() {
        return delay;
    }
}
