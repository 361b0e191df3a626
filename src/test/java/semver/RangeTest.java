/*
 * Checks Range through its public calls: versions order by their numeric parts and then by
 * prerelease, VERSION_ORDER sorts newest first with names that are not versions at the end, and
 * ranges match in their AND, OR, x, tilde, hyphen, star and literal forms. Two inputs must throw:
 * a malformed version and an ordering of a URI.
 */
package semver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RangeTest {

    @Test
    public void versionsCompareByNumbersThenPrerelease() {
        // Parts compare as numbers, so a minor of 2 comes before a minor of 10, though as text
        // "10" sorts first.
        assertTrue(Range.parse("1.2.3").compareWith(Range.parse("1.10.0")) < 0);
        assertTrue(Range.parse("2.0.0").compareWith(Range.parse("1.99.99")) > 0);
        // A prerelease ranks below the same release without one.
        assertTrue(Range.parse("1.0.0-alpha").compareWith(Range.parse("1.0.0")) < 0);
        // Numeric prerelease identifiers also compare as numbers: 2 before 10.
        assertTrue(Range.parse("1.0.0-alpha.2").compareWith(Range.parse("1.0.0-alpha.10")) < 0);
        // A leading "v" does not change the value.
        assertEquals(0, Range.parse("v1.0.0").compareWith(Range.parse("1.0.0")));

        List<String> versions = Arrays.asList("1.0.0", "latest", "2.1.0", "1.5.0");
        // The expected order is descending, and "latest", which is not a version, goes last.
        versions.sort(Range.VERSION_ORDER);
        assertEquals(Arrays.asList("2.1.0", "1.5.0", "1.0.0", "latest"), versions);
    }

    @Test
    public void rangesMatchVersions() {
        // Space-separated comparators must all hold, and the upper bound here is exclusive, so
        // 2.0.0 fails.
        Range and = Range.parse(">=1.2.0 <2.0.0");
        assertTrue(and.matches("1.2.0"));
        assertTrue(and.matches("1.9.9"));
        assertFalse(and.matches("2.0.0"));
        assertFalse(and.matches("1.1.9"));

        assertTrue(Range.parse("1.2.x").matches("1.2.9"));
        assertFalse(Range.parse("1.2.x").matches("1.3.0"));
        assertTrue(Range.parse("1.x").matches("1.9.0"));
        assertFalse(Range.parse("1.x").matches("2.0.0"));
        // Tilde lets only the patch rise: 1.2.9 passes and 1.3.0 does not.
        assertTrue(Range.parse("~1.2.3").matches("1.2.9"));
        assertFalse(Range.parse("~1.2.3").matches("1.3.0"));
        // Both ends of a hyphen range are inclusive.
        assertTrue(Range.parse("1.0.0 - 1.4.0").matches("1.4.0"));
        assertFalse(Range.parse("1.0.0 - 1.4.0").matches("1.4.1"));

        Range or = Range.parse("<1.0.0 || >=3.0.0");
        assertTrue(or.matches("0.9.0"));
        assertTrue(or.matches("3.1.0"));
        assertFalse(or.matches("2.0.0"));

        assertTrue(Range.parse("*").matches("7.0.0"));
        // A string that is not a version matches only itself, as text.
        assertTrue(Range.parse("latest").matches("latest"));
        assertTrue(Range.parse("https://example.com/fw.bin").matches("https://example.com/fw.bin"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedVersionIsRejected() {
        // "beta" in a numeric slot is rejected.
        Range.parse(">=1.2.beta");
    }

    @Test(expected = UnsupportedOperationException.class)
    public void uriRangeCannotBeOrdered() {
        // A URI has no order, so comparing it with a version throws.
        Range.parse("https://example.com/fw.bin").compareWith(Range.parse("1.0.0"));
    }
}
