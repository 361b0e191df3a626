/*
 * Callback that reports a changed value together with the id that names it.
 */
package com.drarotec.policy.screen;

public interface OnValueChangedListener {

    void onValueChanged(String valueId, String value);

}
