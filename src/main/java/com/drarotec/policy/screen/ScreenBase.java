/*
 * Empty abstract base class with only a no-argument constructor.
 */
package com.drarotec.policy.screen;

public abstract class ScreenBase {
    public ScreenBase() {
    }
}
