/*
 * Lets a range that was built without its operand be given it later and return itself.
 */
package semver;

interface Chainable {
    Range chain(Range operand);
}
