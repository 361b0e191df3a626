/*
 * Represents a version span with a lower bound and an optional upper bound, and its factories
 * build hyphen, tilde or single-version forms that differ only in format. When high is absent, the
 * upper limit is low.nextVersion() and is exclusive. A tilde range starts with no bound, so chain
 * or setLow must run before compareWith.
 */
package semver;

import util.Checks;

abstract class ComparatorRange extends RangeBase implements Chainable {

        protected SemVersion low;
        protected SemVersion high;
        
        public ComparatorRange(Range low) {
            // The cast rejects bounds that are not SemVersion, and notNull rejects null.
            this.low = (SemVersion) Checks.notNull((SemVersion) low, "The left side expression is required.");
        }

        public ComparatorRange() {}

        public static ComparatorRange hyphenRange(final SemVersion low, final SemVersion high) {
            ComparatorRange range = new ComparatorRange() {

                public String format() {
                    return this.low + " - " + this.high;
                }
            };

            range.setLow(low);
            range.setHigh(high);

            return range;
        }

        public static ComparatorRange tildeRange() {
            return new ComparatorRange() {

                public String format() {
                    return "~" + low;
                }
            };
        }

        public static ComparatorRange wrap(final Range low) {
            return new ComparatorRange(low) {

                public String format() {
                    return this.low.toString();
                }
            };
        }

        /**
         * The operand becomes the lower bound and must be a SemVersion.
         */
        public Range chain(Range lessSide) {
            this.setLow((SemVersion) lessSide);
            return this;
        }

        /**
         * For example, a tilde range with low 1.2.3 has the upper limit 1.3.0, so 1.2.9 returns 0,
         * 1.3.0 returns -1 and 1.2.2 returns 1.
         */
        public int compareWith(Range version) {
            boolean infRight = version.compareWith(low) >= 0;
            boolean supRight;

            if (high == null) {
                supRight = version.compareWith(low.nextVersion()) < 0;
            } else {
                supRight = version.compareWith(high) <= 0;
            }

            if (infRight && supRight) {
                return 0;
            } else if (infRight) {
                return -1;
            }

            return 1;
        }

        public boolean satisfiedBy(Range version) {
            return compareWith(version) == 0;
        }

        public void setLow(SemVersion low) {
            this.low = low;
        }

        public void setHigh(SemVersion high) {
            this.high = high;
        }

    }
