/*
 * Defines the common range API and two shared constants: LATEST, which matches only ranges that
 * format as "latest", and ANY, which matches everything. parse hands the text to RangeParser, and
 * VERSION_ORDER sorts version strings by parsing each one.
 */
package semver;

import java.util.Comparator;

public abstract class Range implements Comparable {
    
    public static final Range LATEST = new RangeBase() {

        public int compareWith(Range version) {
            return satisfiedBy(version) ? 0 : 1;
        }

        public boolean satisfiedBy(Range version) {
            return format().equals(version.format());
        }

        public String format() {
            return "latest";
        }
    };

    public static final Range ANY = new RangeBase() {

        public int compareWith(Range r) {
            return 0;
        }

        public boolean satisfiedBy(Range version) {
            return true;
        }

        public String format() {
            return "*";
        }
    };

    /**
     * Sorts LATEST after every other range by an identity check, so this applies only when parse
     * returns that constant. All other pairs use the negated compareWith, which reverses its
     * order.
     */
    public static final Comparator VERSION_ORDER = new Comparator() {

        public int compare(Object o1, Object o2) {
            return compareVersions((String) o1, (String) o2);
        }

        public int compareVersions(String v1, String v2) {
            Range range1 = Range.parse(v1);
            Range range2 = Range.parse(v2);

            if (range1 == Range.LATEST) {
                return range2 == Range.LATEST ? 0 : 1;
            } else if(range2 == Range.LATEST) {
                return -1;
            }

            return -range1.compareWith(range2);
        }
    };

    public static Range parse(String range) {
        return new RangeParser(range).parse();
    }

    public int compareTo(Object obj) {
        // Because of the cast, comparing with an object that is not a Range throws
        // ClassCastException.
        return this.compareWith((Range) obj);
    }

    public String toString() {
        return format();
    }

    public abstract String format();

    public abstract int compareWith(Range version);

    public abstract boolean matches(String spec);

    public abstract boolean satisfiedBy(Range version);
}
