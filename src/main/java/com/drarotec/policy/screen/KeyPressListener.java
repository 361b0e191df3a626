/*
 * Receives a key code with its KeyEvent and returns a boolean.
 */
package com.drarotec.policy.screen;

import android.view.KeyEvent;

public interface KeyPressListener {

    boolean onKeyEvent(int keyCode, KeyEvent event);
}
