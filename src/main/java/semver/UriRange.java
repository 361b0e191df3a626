/*
 * Treats a URI as a range that matches only versions whose text equals the URI's text, and it
 * cannot be ordered.
 */
package semver;

import java.net.URI;

class UriRange extends RangeBase {

    private URI uri;

    public UriRange(String value) {
        // URI.create throws IllegalArgumentException for text that is not a valid URI.
        uri = URI.create(value);
    }

    public int compareWith(Range version) {
        throw new UnsupportedOperationException("for " + this);
    }

    public boolean satisfiedBy(Range version) {
        return uri.toString().equals(version.toString());
    }

    public String format() {
        return uri.toString();
    }

}
