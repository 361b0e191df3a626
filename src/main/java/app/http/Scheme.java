/*
 * Lists the two URL schemes, each holding its lowercase text, which toString returns and
 * matchesIgnoreCase compares against case-insensitively (a null argument gives false).
 */
package app.http;

import util.Checks;

public enum Scheme {
	HTTP("http"), HTTPS("https");

    public final String value;

    Scheme(final String id) {
        this.value = Checks.notNull(id, "id");
    }

    public boolean matchesIgnoreCase(final String s) {
        return this.value.equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return value;
    }

}
