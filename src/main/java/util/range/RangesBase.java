package util.range;

/**
 * Base of the range helpers; holds no members of its own.
 */
abstract class RangesBase {
}
