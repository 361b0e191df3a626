/*
 * Supplies TaskPolicy's state timeout lengths through getters: short 1000, medium 2000 and long
 * 4000, fixed by field initializers at construction.
 */
package app.solrarix;

public class TimerConfig{
    private long mediumTimeout = 2000L;
    private long longTimeout = 4000L;
    private long shortTimeout = 1000L;

    private long retryTimeout = 1000L;
    private int retryCount = 0;
    private String label = "";
    private boolean enabled = false;

    TimerConfig(){}

    long getShortTimeout(){
        return shortTimeout;
    }

    long getMediumTimeout(){
        return mediumTimeout;
    }

    long getLongTimeout(){
        return longTimeout;
    }
}
