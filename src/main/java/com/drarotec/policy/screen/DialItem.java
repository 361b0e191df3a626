/*
 * Immutable holder for one dial entry: label, number and icon, where a null icon makes DialAdapter
 * show the system call icon.
 */
package com.drarotec.policy.screen;

import android.graphics.drawable.Drawable;

public class DialItem {

    private String label;
    private String number;
    private Drawable icon;

    public DialItem(String label, String number, Drawable icon) {
        this.label = label;
        this.number = number;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getNumber() {
        return number;
    }
}
