/*
 * Base Runnable carrying string-keyed results and an optional expiry timer; subclasses supply run,
 * and EMPTY is a shared no-op.
 */
package app.util;

import app.timer.CountdownTimer;

import java.util.Hashtable;

/**
 * Provides a map of string key with object value
 */
public abstract class ResponseHolder implements Runnable {
    public static String STATUS_KEY = "status";
    public static String ERROR_KEY = "error";
    public static String RESPONSE_KEY = "response";

    public static ResponseHolder EMPTY = new ResponseHolder() {
        @Override
        public void run() {
        }
    };

    /**
     * A Hashtable, so putting a null key or value throws NullPointerException.
     */
    private final Hashtable values = new Hashtable();

    private CountdownTimer cache;

    public boolean hasValue(String str) {
        return this.values.containsKey(str);
    }

    public Object getValue(String str) {
        return this.values.get(str);
    }

    /**
     * False until setExpiry has created a timer; after that it returns that timer's isExpired
     * result.
     */
    public boolean isCacheValid() {
        return this.cache != null && this.cache.isExpired();
    }

    public void putValue(String str, Object obj) {
        this.values.put(str, obj);
    }

    /**
     * Each call replaces the timer with a new one for the given duration.
     */
    public void setExpiry(long duration) {
        this.cache = new CountdownTimer(duration);
    }
}
