/*
 * Compares a version against one operand, and each static factory returns a fresh subclass whose
 * satisfiedBy tests the sign of compareWith. The operand stays null until chain supplies it, so
 * chain must come before compareWith or satisfiedBy.
 */
package semver;

abstract class OperatorRange extends RangeBase implements Chainable {

    protected Range operand;

    public static OperatorRange equalTo() {
        return new EqualRange();
    }

    public static OperatorRange greaterThan() {
        return new GreaterRange();
    }

    public static OperatorRange greaterOrEqual() {
        return new GreaterEqualRange();
    }

    public static OperatorRange lessThan() {
        return new LessRange();
    }

    public static OperatorRange lessOrEqual() {
        return new LessEqualRange();
    }

    /**
     * Overwrites any earlier operand and returns this same instance.
     */
    public Range chain(Range operand) {
        this.operand = operand;

        return this;
    }

    /**
     * Delegates to the version, so a positive result means the version is above the operand. For
     * example, with operand 1.0.0, version 1.2.0 gives a positive value and GreaterRange accepts
     * it.
     */
    public int compareWith(Range version) {
        return version.compareWith(operand);
    }

    static class EqualRange extends OperatorRange {

        public boolean satisfiedBy(Range version) {
            return compareWith(version) == 0;
        }

        public String format() {
            return "=" + operand;
        }
    }

    static class GreaterRange extends OperatorRange {

        public boolean satisfiedBy(Range version) {
            return compareWith(version) > 0;
        }

        public String format() {
            return ">" + operand;
        }
    }

    static class GreaterEqualRange extends OperatorRange {

        public boolean satisfiedBy(Range version) {
            return compareWith(version) >= 0;
        }

        public String format() {
            return ">=" + operand;
        }
    }

    static class LessRange extends OperatorRange {

        public boolean satisfiedBy(Range version) {
            return compareWith(version) < 0;
        }

        public String format() {
            return "<" + operand;
        }
    }

    static class LessEqualRange extends OperatorRange {

        public boolean satisfiedBy(Range version) {
            return compareWith(version) <= 0;
        }

        public String format() {
            return "<=" + operand;
        }
    }
}
