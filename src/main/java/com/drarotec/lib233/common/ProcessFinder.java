package com.drarotec.lib233.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import acorn.core.Settings2;

import java.util.HashMap;
import java.util.List;

/**
 * Finds running app processes by name. clearAll takes a fresh list of the running processes,
 * hasKey tells whether one of them has the given name and getKeyType gives its process id.
 */
class ProcessFinder implements Settings2 {
    private final Application application;
    private final HashMap<String, Integer> running = new HashMap<>();

    ProcessFinder(Application application) {
        this.application = application;
    }

    @Override
    public synchronized boolean hasKey(String key) {
        return running.containsKey(key);
    }

    /** The process id, or 0 when no such process was running. */
    @Override
    public synchronized int getKeyType(String key) {
        Integer pid = running.get(key);
        return pid == null ? 0 : pid;
    }

    @Override
    public synchronized void clearAll() {
        running.clear();
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                running.put(process.processName, process.pid);
            }
        }
    }
}
