/*
 * Callback interface whose single method receives a new integer index.
 */
package com.drarotec.policy.screen;

public interface IndexListener {

    void onIndexChanged(final int index);
}
