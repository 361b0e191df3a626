package com.drarotec.lib233.common;

/** Marks a step that deliberately does nothing. */
public final class NoOpHelper {
    private NoOpHelper() {
    }

    public static void noOp() {
    }
}
