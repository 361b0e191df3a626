/*
 * Combines two required ranges so that a version matching either one is accepted, and format joins
 * them with " || ".
 */
package semver;

import util.Checks;

class OrRange extends RangeBase {

    private Range left;
    private Range right;

    public OrRange(Range left, Range right) {
        this.left = (Range) Checks.notNull(left, "The left side expression is required.");
        this.right = (Range) Checks.notNull(right, "The right side expression is required.");
    }

    /**
     * Returns 0 when left compares at or above the version and the version compares at or below
     * right, returns -1 when only the first holds, and otherwise returns 1.
     */
    public int compareWith(Range version) {
        boolean infRight = left.compareWith(version) >= 0;
        boolean supRight = version.compareWith(right) <= 0;

        if (infRight && supRight) {
            return 0;
        } else if (infRight) {
            return -1;
        }

        return 1;
    }

    public boolean satisfiedBy(Range version) {
        return left.satisfiedBy(version) || right.satisfiedBy(version);
    }

    public String format() {
        return left + " || " + right;
    }

}
