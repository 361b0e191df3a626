/*
 * Holds one version's numbers and its prerelease and build identifiers, and orders versions by
 * them. compareSemver checks major, minor and patch, then prerelease, then build, and equals,
 * compareWith and satisfiedBy all rely on it. nextVersion computes the exclusive upper limit that
 * ComparatorRange uses when it has no high bound.
 */
package semver;

import java.util.Arrays;

class SemVersion extends RangeBase {

    private String version;
    private int major;
    private int minor;
    private int patch;
    private String[] prerelease = new String[0];
    private String[] build = new String[0];

    public SemVersion(String version, int major, int minor, int patch) {
        this.version = version;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Compares identifiers in pairs: two numeric ones by value, two text ones lexically, and a
     * numeric one sorts below text. If the shared prefix ties, the length difference times
     * lengthSign decides. For example, prerelease uses sign -1, so 1.0.0 with no prerelease ranks
     * above 1.0.0-alpha, since 0 - 1 = -1 and -1 times -1 = 1.
     */
    private int compareIdentifiers(String[] key1, String[] key2, int lengthSign) {
        int val = 0;
        int len = Math.min(key1.length, key2.length);

        for (int i = 0; val == 0 && i < len; i++) {
            if (isNumeric(key1[i]) && isNumeric(key2[i])) {
                val = Integer.parseInt(key1[i]) - Integer.parseInt(key2[i]);
            } else if (!isNumeric(key1[i]) && !isNumeric(key2[i])) {
                val = key1[i].compareTo(key2[i]);
            } else {
                if (isNumeric(key1[i])) {
                    val = -1;
                } else {
                    val = 1;
                }
            }
        }

        if (val == 0) {
            val = key1.length - key2.length;
            val *= lengthSign;
        }

        return val;
    }

    /**
     * Integer.parseInt accepts a leading sign, so "-1" also counts as numeric.
     */
    private boolean isNumeric(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Only SemVersion arguments are accepted, and any other Range type fails the cast.
     */
    public int compareWith(Range version) {
        return compareSemver((SemVersion) version);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof SemVersion) {
            return compareSemver((SemVersion) obj) == 0;
        }

        return false;
    }

    public boolean satisfiedBy(Range version) {
        return equals(version);
    }

    /**
     * Uses only major, minor and patch, which equal versions always share, so it agrees with
     * equals.
     */
    public int hashCode() {
        return (major * 31 + minor) * 31 + patch;
    }

    public String format() {
        return version;
    }

    public int compareSemver(SemVersion key2) {
        if (this == key2) {
            return 0;
        }

        int val = major - key2.major;

        if (val != 0) {
            return val;
        }

        val = minor - key2.minor;

        if (val != 0) {
            return val;
        }

        val = patch - key2.patch;

        if (val != 0) {
            return val;
        }

        val = compareIdentifiers(prerelease, key2.prerelease, -1);

        if (val != 0) {
            return val;
        }

        val = compareIdentifiers(build, key2.build, 1);
        return val;
    }

    /**
     * If the second dotted part is "x", as in 1.x, the major rises and minor and patch reset. If
     * the third part is "x", as in 1.2.x, the minor rises and patch resets. Otherwise 1.2.0 gives
     * 2.0.0, 1.0.3 gives 2.0.0 and 1.2.3 gives 1.3.0.
     */
    public SemVersion nextVersion() {
        int maj = major;
        int min = minor;
        int pch = patch;
        int idx = Arrays.asList(version.split("\\.")).indexOf("x");

        if (idx == 1) {
            maj++;
            min = 0;
            pch = 0;
        } else if (idx == 2) {
            min++;
            pch = 0;
        } else {
            if (pch == 0) {
                maj++;
                min = 0;
            } else if (min == 0) {
                maj++;
            } else {
                min++;
            }

            pch = 0;
        }

        return new SemVersion(maj + "." + min + "." + pch, maj, min, pch);
    }

    public void setBuild(String[] build) {
        this.build = build;
    }

    public void setPrerelease(String[] prerelease) {
        this.prerelease = prerelease;
    }
}
