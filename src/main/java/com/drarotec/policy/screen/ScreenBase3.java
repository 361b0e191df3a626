/*
 * Empty abstract class with no members or behavior of its own.
 */
package com.drarotec.policy.screen;

public abstract class ScreenBase3 {
}
