/*
 * Immutable holder for one launcher entry: label, package name and icon, where a null icon makes
 * AppAdapter show the default app icon.
 */
package com.drarotec.policy.screen;

import android.graphics.drawable.Drawable;

public class AppItem {

    private String label;
    private String packageName;
    private Drawable icon;


    public AppItem(String label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

}
