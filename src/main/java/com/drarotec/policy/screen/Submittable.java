package com.drarotec.policy.screen;

/**
 * A page that takes the back key first: submit() returns true when it consumed it.
 */
public interface Submittable {
    boolean submit();
}
