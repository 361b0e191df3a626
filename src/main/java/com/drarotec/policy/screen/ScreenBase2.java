/*
 * Abstract class with no members; it only provides a common type.
 */
package com.drarotec.policy.screen;

public abstract class ScreenBase2 {
}
