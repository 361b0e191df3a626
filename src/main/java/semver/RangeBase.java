/*
 * Supplies matches by parsing the spec and testing the result with satisfiedBy.
 */
package semver;

abstract class RangeBase extends Range {

    public boolean matches(String spec) {
        return satisfiedBy(parse(spec));
    }

}
