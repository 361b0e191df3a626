// Stand-in for the Intune MAM SDK's MAMAppConfig: one account's app configuration, as a list of key/value maps.
package com.microsoft.intune.mam.policy.appconfig;

import java.util.List;
import java.util.Map;

public interface MAMAppConfig {
    List<Map<String, String>> getFullData();
}
