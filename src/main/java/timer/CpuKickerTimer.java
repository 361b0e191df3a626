/*
 * Timer task that releases its base class's CPU kicker store when it expires and reports success.
 */
package timer;

class CpuKickerTimer extends TimerManager.KickerTimerBase {

    CpuKickerTimer(TimerManager manager) {
        manager.super();
    }

    @Override
    public boolean onExpired() {
        cpuKicker.release();
        return true;
    }

}
