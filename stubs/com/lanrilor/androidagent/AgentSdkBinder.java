// Stand-in for the LanriLor agent's SDK service (a device-management host program): the binder that the app binds to, answering from the enrollment and app configuration it was given.
package com.lanrilor.androidagent;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import app.lanrilor.IAnchorService;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentSdkBinder extends IAnchorService.AnchorServiceStub {
    private final Bundle configuration = new Bundle();
    private final Set<String> clients = new HashSet<>();
    private final Set<String> allowedActions = new HashSet<>();
    private final List<String> uploadedLogs = new ArrayList<>();

    /** A value of the app configuration that the agent hands to the app. */
    public synchronized void putConfiguration(String name, String value) {
        configuration.putString(name, value);
    }

    /** A token that the agent's actions (such as a clear request) carry and that it confirms. */
    public synchronized void allowAction(String token) {
        allowedActions.add(token);
    }

    @Override
    public int getVersion() {
        return 4;
    }

    @Override
    public synchronized void registerClientPackage(String packageName) {
        clients.add(packageName);
    }

    /** This agent has enrolled the device. */
    @Override
    public int getEnrollmentStatus() {
        return 1;
    }

    @Override
    public int uploadLogs(ParcelFileDescriptor logs) {
        try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(logs)) {
            StringBuilder text = new StringBuilder();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(new String(buffer, 0, n, "UTF-8"));
            }
            synchronized (this) {
                uploadedLogs.add(text.toString());
            }
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public String getDeviceInfo() {
        return "{}";
    }

    @Override
    public synchronized String getConfiguration() {
        JSONArray entries = new JSONArray();
        try {
            for (String name : configuration.keySet()) {
                entries.put(new JSONObject().put("name", name).put("value", configuration.getString(name)));
            }
            return new JSONObject().put("configuration", entries).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public synchronized Bundle getSdkBundle() {
        return new Bundle(configuration);
    }

    @Override
    public String getAppInfo() {
        return "{}";
    }

    @Override
    public String getSdkSettings() {
        return "{}";
    }

    @Override
    public String getSdkProfile() {
        return "";
    }

    @Override
    public synchronized int checkAction(String action) {
        return allowedActions.contains(action) ? 1 : 0;
    }

    @Override
    public boolean isFeatureEnabled() {
        return true;
    }

    @Override
    public int sendDiagnosticData(String data) {
        return 1;
    }
}
