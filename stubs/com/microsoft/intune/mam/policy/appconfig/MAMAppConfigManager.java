// Stand-in for the Intune MAM SDK's MAMAppConfigManager: the app configuration assigned to an account.
package com.microsoft.intune.mam.policy.appconfig;

public interface MAMAppConfigManager {
    MAMAppConfig getAppConfig(String identity);
}
