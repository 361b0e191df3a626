// Stand-in for the Sonim device SDK's ApplicationPrivileges: the privileges an app asks the device service for.
package com.sonimtech.sdk;

public class ApplicationPrivileges {
    final String packageName;
    boolean noUninstall;
    boolean doNotKill;

    public ApplicationPrivileges(String packageName) {
        this.packageName = packageName;
    }

    public void setNoUninstall(boolean noUninstall) {
        this.noUninstall = noUninstall;
    }

    public void setDoNotKill(boolean doNotKill) {
        this.doNotKill = doNotKill;
    }
}
