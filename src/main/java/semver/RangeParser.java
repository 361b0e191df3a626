/*
 * Turns a range text into a tree of Range objects. parse splits the text at "||" and folds the
 * sets into OrRange nodes. parseSet splits each set at whitespace and folds its parts into
 * AndRange nodes. version reads every operand with one regex.
 */
package semver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a range text: "*" or "" (any), "latest", a URI, ranges joined by "||", comparators joined
 * by spaces, "a - b" hyphen ranges, the operators =, >, >=, <, <= and ~, and x-ranges such as
 * "1.2.x" or "1.2". A version that does not parse throws IllegalArgumentException.
 */
class RangeParser {

    private static final Pattern VERSION = Pattern.compile(
            "v?(\\d+)(?:\\.(\\d+|[xX*]))?(?:\\.(\\d+|[xX*]))?(?:-([0-9A-Za-z.-]+))?(?:\\+([0-9A-Za-z.-]+))?");
    /**
     * Two-character operators come first: checking ">" before ">=" would take "=1.0" as the
     * operand, which fails the version regex.
     */
    private static final String[] OPERATORS = {">=", "<=", ">", "<", "=", "~"};

    private final String text;

    RangeParser(String text) {
        // A null text becomes empty, which parse answers with Range.ANY.
        this.text = text == null ? "" : text.trim();
    }

    Range parse() {
        if (text.isEmpty() || text.equals("*") || text.equalsIgnoreCase("x")) {
            return Range.ANY;
        }
        if (text.equals("latest")) {
            return Range.LATEST;
        }
        if (text.contains("://")) {
            return new UriRange(text);
        }
        Range result = null;
        for (String part : text.split("\\|\\|")) {
            Range set = parseSet(part.trim());
            // Sets nest to the left: "a || b || c" gives OrRange(OrRange(a, b), c).
            result = result == null ? set : new OrRange(result, set);
        }
        return result;
    }

    private Range parseSet(String set) {
        // Gluing operators to their operand splits ">= 1.2.3 < 2" into the two tokens ">=1.2.3"
        // and "<2".
        String[] tokens = set.replaceAll("(>=|<=|>|<|=|~)\\s+", "$1").split("\\s+");
        Range result = null;
        for (int i = 0; i < tokens.length; i++) {
            Range range;
            // A hyphen range needs spaces around the dash: "1.2 - 1.4" is three tokens, while
            // "1.2-1.4" is one token, read as 1.2.0 with prerelease 1.4.
            if (i + 2 < tokens.length && tokens[i + 1].equals("-")) {
                range = ComparatorRange.hyphenRange(version(tokens[i], false), version(tokens[i + 2], false));
                i += 2;
            } else {
                range = comparator(tokens[i]);
            }
            result = result == null ? range : new AndRange(result, range);
        }
        return result;
    }

    private Range comparator(String token) {
        for (String op : OPERATORS) {
            if (token.startsWith(op)) {
                String operand = token.substring(op.length());
                switch (op) {
                case ">=": return OperatorRange.greaterOrEqual().chain(version(operand, false));
                case "<=": return OperatorRange.lessOrEqual().chain(version(operand, false));
                case ">": return OperatorRange.greaterThan().chain(version(operand, false));
                case "<": return OperatorRange.lessThan().chain(version(operand, false));
                case "=": return OperatorRange.equalTo().chain(version(operand, false));
                // The tilde keeps wildcards, so "~1.2" chains a version whose text is "1.2.x".
                default: return ComparatorRange.tildeRange().chain(version(operand, true));
                }
            }
        }
        SemVersion version = version(token, true);
        // With wildcards kept, a bare "1" or "1.2" gets the text "1.x" or "1.2.x". A version whose
        // formatted form has that shape is wrapped as an x-range; any other version is itself the
        // range.
        return version.format().matches("\\d+(\\.\\d+)?\\.x") ? ComparatorRange.wrap(version) : version;
    }

    /**
     * Missing or wildcard parts count as 0; with keepWildcard the text names them "x", so that
     * nextVersion bumps the part before the first one.
     */
    private static SemVersion version(String token, boolean keepWildcard) {
        Matcher m = VERSION.matcher(token);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid version: " + token);
        }
        int major = Integer.parseInt(m.group(1));
        boolean minorWild = m.group(2) == null || !Character.isDigit(m.group(2).charAt(0));
        // A wildcard minor makes the patch wild too, so "1.x.5" parses as 1.0.0.
        boolean patchWild = minorWild || m.group(3) == null || !Character.isDigit(m.group(3).charAt(0));
        int minor = minorWild ? 0 : Integer.parseInt(m.group(2));
        int patch = patchWild ? 0 : Integer.parseInt(m.group(3));
        String text;
        if (keepWildcard && minorWild) {
            text = major + ".x";
        } else if (keepWildcard && patchWild) {
            text = major + "." + minor + ".x";
        } else {
            // Without keepWildcard the text is the token minus a leading "v", wildcards included.
            text = token.startsWith("v") ? token.substring(1) : token;
        }
        SemVersion version = new SemVersion(text, major, minor, patch);
        if (m.group(4) != null) {
            version.setPrerelease(m.group(4).split("\\."));
        }
        if (m.group(5) != null) {
            version.setBuild(m.group(5).split("\\."));
        }
        return version;
    }
}
