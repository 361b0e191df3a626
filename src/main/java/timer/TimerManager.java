/*
 * Schedules TaskTimer callbacks either as wakeup alarms through AlarmManager or as Runnables on a
 * private looper thread, and runs them when they fire. onProgress schedules relative to elapsed
 * realtime and onTimestamp at a wall-clock time; both assign an id, store a Timer in the timers
 * table under timersLock, and either set an alarm whose broadcast carries the id or post to the
 * timer thread. When a timer fires through the broadcast receiver or its own run method, runTimer
 * records its lateness and does the fixed-rate and one-shot bookkeeping, validateTimer runs or
 * dispatches the task, and periodic timers are then rescheduled. startTimerThread must be called
 * before non-wakeup timers are used or alarms are received.
 */
package timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.store.ChangeListener;
import app.store.Platform;
import app.store.ProgressListener;
import store.WakeLock;
import app.task.EventDispatcher;
import app.task.TaskId;
import app.task.TaskTimer;
import app.receiver.MamReceiver;
import broadcast.PendingIntents;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import java.util.Date;
import java.util.Hashtable;

public class TimerManager implements ProgressListener, ChangeListener {

    /**
     * Double-checked locking: instance is volatile, so a thread that sees it non-null also sees
     * the fully constructed manager.
     */
    public static TimerManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) instance = new TimerManager();
            }
        }

        return instance;
    }

    @Override
    public void onChanged() {
        // Schedules a new kicker timer to run once, immediately, on the timer thread; this
        // non-wakeup path needs startTimerThread to have run, since timerThread is null until
        // then.
        CpuKickerTimer kickerTimer = new CpuKickerTimer(this);
        onProgress(kickerTimer, 0L, 0L, false, true);
    }

    /**
     * Cancel the timer and remove it from the timers table so it
     * cannot be rescheduled; returns false if the timer is unknown.
     **/
    @Override
    public boolean isReady(TaskTimer timerTask) {
        synchronized (timersLock) {

            // delete it from the timers table
            int timerId = timerTask.getId();
            // Removing the entry means later fires find nothing in runTimer or scheduleTimer and
            // stop, and a periodic timer cancelled while being handled is not rescheduled.
            Timer timer = (Timer) timers.remove(timerId);
            if (timer == null) return false;

            if (!timer.nonWakeup) {
                // cancel the alarm
                Context context = (Context) contextProvider.getContext();
                // The Intent action and request code match those used when scheduling; extras are
                // not compared when PendingIntents are matched, so this resolves to the same
                // PendingIntent and cancels it.
                Intent intent = new Intent(alarmAction);
                intent.putExtra(timerIdKey, timerId);
                PendingIntent pendingIntent = PendingIntents.getBroadcast(context, timerId, intent);
                alarmManager.cancel(pendingIntent);
            } else {
                // cancel the callback
                timerThread.cancelCallback(timer);
            }
        }

        return true;
    }

    /**
     * Record the timer configuration data and schedule it to fire
     * startTime milliseconds from now
     **/
    @Override
    public void onProgress(TaskTimer task, long startTime, long intervalTime, boolean fixedRate, boolean nonWakeup) {
        synchronized (timersLock) {
            // Ids start at 1 and serve both as the table key and as the PendingIntent request
            // code, which keeps each timer's alarm distinct.
            ++nextTimerId;
            task.setId(nextTimerId);
            Timer timer = new Timer(task);

            if (!nonWakeup) {
                // schedule a wakeup alarm
                Context context = (Context) contextProvider.getContext();
                Intent intent = new Intent(alarmAction);
                intent.putExtra(timerIdKey, nextTimerId);
                PendingIntent pendingIntent = PendingIntents.getBroadcast(context, nextTimerId, intent);

                timer.type = TimerType.RELATIVE;
                timer.nonWakeup = false;
                // An intervalTime of 0 without fixedRate means one-shot; fixedRate selects
                // RUNFIXEDRATE even when the interval is 0.
                if (!fixedRate) {
                    if (intervalTime == 0L) {
                        timer.repeatType = RepeatType.RUNONCE;
                    } else {
                        timer.repeatType = RepeatType.RUNPERIODIC;
                        timer.period = intervalTime;
                    }
                } else {
                    timer.repeatType = RepeatType.RUNFIXEDRATE;
                    timer.period = intervalTime;
                }
                // For example, startTime 5000 at elapsed realtime 100000 gives fireTime 105000,
                // against which runTimer later measures lateness.
                timer.fireTime = SystemClock.elapsedRealtime() + startTime;
                // The entry is stored before the alarm is set, because setAlarm broadcasts at once
                // when startTime is zero or negative and the receiver must find the entry.
                timers.put(nextTimerId, timer);

                // wake up on expiration of startTime
                setAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, timer.fireTime, pendingIntent, context, intent);
            } else {
                // run on the timer thread without waking the device

                timer.type = TimerType.RELATIVE;
                timer.nonWakeup = true;
                if (!fixedRate) {
                    if (intervalTime == 0L) {
                        timer.repeatType = RepeatType.RUNONCE;
                    } else {
                        timer.repeatType = RepeatType.RUNPERIODIC;
                        timer.period = intervalTime;
                    }
                } else {
                    timer.repeatType = RepeatType.RUNFIXEDRATE;
                    timer.period = intervalTime;
                }
                timer.fireTime = SystemClock.elapsedRealtime() + startTime;
                timers.put(nextTimerId, timer);
                // Handler delays run on the uptime clock, which stops in deep sleep while fireTime
                // uses elapsed realtime, so the recorded lateness here can include time spent
                // asleep.
                timerThread.postDelayed(timer, startTime);
            }
        }
    }

    @Override
    public void onTimestamp(TaskTimer task, Date abstime, long intervalTime, boolean fixedRate, boolean nonWakeup) {
        synchronized (timersLock) {
            ++nextTimerId;
            task.setId(nextTimerId);
            Timer timer = new Timer(task);

            if (!nonWakeup) {
                // schedule a wakeup alarm
                Context context = (Context) contextProvider.getContext();
                Intent intent = new Intent(alarmAction);
                intent.putExtra(timerIdKey, nextTimerId);
                PendingIntent pendingIntent = PendingIntents.getBroadcast(context, nextTimerId, intent);

                timer.type = TimerType.ABSOLUTE;
                timer.nonWakeup = false;
                if (!fixedRate) {
                    if (intervalTime == 0L) {
                        timer.repeatType = RepeatType.RUNONCE;
                    } else {
                        timer.repeatType = RepeatType.RUNPERIODIC;
                        timer.period = intervalTime;
                    }
                } else {
                    timer.repeatType = RepeatType.RUNFIXEDRATE;
                    timer.period = intervalTime;
                }
                // Wall-clock milliseconds, paired with RTC_WAKEUP so the alarm follows the system
                // clock.
                timer.fireTime = abstime.getTime();
                timers.put(nextTimerId, timer);

                // wake up at abstime
                setAlarm(AlarmManager.RTC_WAKEUP, timer.fireTime, pendingIntent, context, intent);
            } else {
                // run on the timer thread without waking the device

                timer.type = TimerType.ABSOLUTE;
                timer.nonWakeup = true;
                task.setId(nextTimerId);
                if (!fixedRate) {
                    if (intervalTime == 0L) {
                        timer.repeatType = RepeatType.RUNONCE;
                    } else {
                        timer.repeatType = RepeatType.RUNPERIODIC;
                        timer.period = intervalTime;
                    }
                } else {
                    timer.repeatType = RepeatType.RUNFIXEDRATE;
                    timer.period = intervalTime;
                }
                timer.fireTime = abstime.getTime();
                timers.put(nextTimerId, timer);
                timerThread.postAtTime(timer, abstime);
            }
        }
    }

    /* ----------------------------------------------------------------------------
     * private
     * ---------------------------------------------------------------------------- */

    private static volatile TimerManager instance = null;
    private static final Object instanceLock = new Object();
    private final AppLogger logger = new AppLogger(Subsystem.TIME);
    /**
     * Maps an Integer timer id to its Timer and is guarded by timersLock; with capacity 100 and
     * load factor 100 it rehashes only after 10000 entries.
     */
    private final Hashtable timers;
    private final Platform contextProvider;
    private final AlarmManager alarmManager;
    private TimerThread timerThread;
    private final MamReceiver timerReceiver;

    /**
     * Last id issued; it is changed only under timersLock.
     */
    private int nextTimerId;

    private final static String timerIdKey = "timerId";
    /**
     * Used both for the alarm Intents and for the receiver's IntentFilter, so the two stay
     * matched; including the install id keeps the action distinct per install.
     */
    private final static String alarmAction = "com.example." + SessionUtils.getInstallId() + ".alarm";
    /**
     * timersLock guards the table and the id counter, while fieldLock serializes the broadcast
     * receiver's handling of alarms.
     */
    private final static Object timersLock = new Object();
    private final static Object fieldLock = new Object();

    private enum TimerType {
        UNKNOWN,
        RELATIVE,
        ABSOLUTE
    }

    /**
     * RUNPERIODIC timers are rescheduled one period after their handling finishes, RUNFIXEDRATE
     * wakeup timers one period after their previous fire time, and RUNONCE timers are dropped when
     * they fire.
     */
    private enum RepeatType {
        RUNONCE,
        RUNPERIODIC,
        RUNFIXEDRATE
    }

    /**
     * The Runnable posted to the timer thread for non-wakeup timers is the same object kept in the
     * table, which is what lets cancelCallback remove it from the handler.
     */
    private class Timer implements Runnable {

        Timer(TaskTimer task) {
            this.task = task;
        }

        @Override
        public void run() {
            final TimerManager manager = TimerManager.this;
            Context context = (Context) manager.contextProvider.getContext();

            Timer timer = manager.fireTimer(context, task.getId());
            if (timer == null) return;
            // Periodic timers are rescheduled only after handleTimer returns, so the next run
            // comes a full period after handling ends; a timer cancelled during handling is then
            // absent from the table and is not rescheduled.
            boolean run = (timer.repeatType == RepeatType.RUNPERIODIC);

            int timerId = task.getId();
            manager.handleTimer(timer);
            if (run) context = (Context) manager.contextProvider.getContext();
            if (run) manager.rescheduleTimer(context, timerId);
        }

        TimerType type;
        RepeatType repeatType;
        long fireTime;
        long period;
        boolean nonWakeup;
        TaskTimer task;
    }


    abstract class KickerTimerBase extends TaskTimer {

        KickerTimerBase() {
            super("kickerTimer");
        }

        /**
         * Each kicker timer opens this store when constructed; being an inner class gives the
         * initializer access to contextProvider.
         */
        WakeLock cpuKicker = contextProvider.openStore("CPU_AVAILABLE_TIMER_KICKER", true);
    }


    private class TimerThread extends Thread {

        private volatile Handler handler;
        private volatile Handler callbackHandler;

        void cancelCallback(Runnable timer) {
            handler.removeCallbacks(timer);
        }

        boolean isReady() {
            return ready;
        }

        @Override
        public void run() {
            // The Handlers are created after Looper.prepare so they bind to this thread's looper,
            // and ready is set only after both exist.
            Looper.prepare();
            handler = new Handler();
            callbackHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message m) {
                    // Any message sent to callbackHandler stops the loop and ends this thread.
                    Looper.myLooper().quit();
                    return true;
                }
            });
            ready = true;
            Looper.loop();
        }

        void postDelayed(Runnable timer, long delay) {
            if (delay == 0L) {
                handler.post(timer);
            } else {
                handler.postDelayed(timer, delay);
            }
        }

        void postAtTime(Runnable timer, Date abstime) {
            if (abstime.getTime() <= System.currentTimeMillis()) {
                handler.post(timer);
            } else {
                // Converts the wall-clock target into the uptime clock that Handler uses: with the
                // wall clock at 1000000, abstime 1005000 and uptime 50000, the timer is posted for
                // uptime 55000. Times already reached are posted at once.
                handler.postAtTime(timer, SystemClock.uptimeMillis() + abstime.getTime() - System.currentTimeMillis());
            }
        }

        volatile boolean ready = false;
    }

    private TimerManager() {
        // The receiver is created here but is registered only by startTimerThread.
        timerReceiver = new MamReceiver(new MAMBroadcastReceiver() {
            @Override
            public void onMAMReceive(Context context, Intent intent) {
                synchronized (getLock()) {
                    // unique for each alarm
                    int timerId = intent.getIntExtra(timerIdKey, -1);
                    final TimerManager manager = TimerManager.this;
                    context = (Context) manager.contextProvider.getContext();

                    Timer timer = manager.fireTimer(context, timerId);
                    if (timer == null) return;
                    RepeatType type = timer.repeatType;
                    boolean rescheduled = (type == RepeatType.RUNPERIODIC);

                    manager.handleTimer(timer);
                    if (rescheduled) {
                        context = (Context) manager.contextProvider.getContext();
                        manager.rescheduleTimer(context, timerId);
                    }
                }
            }
        }, new IntentFilter(alarmAction));

        this.nextTimerId = 0;
        timers = new Hashtable(100, 100.0f);
        timerThread = null;
        contextProvider = LibraryLoader.getLibrary();
        Context context = (Context) contextProvider.getContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        contextProvider.supports(this);
    }

    private static Object getLock() {
        return fieldLock;
    }

    private void rescheduleTimer(Context context, int timerId) {
        scheduleTimer(context, timerId);
    }

    private Timer fireTimer(Context context, int timerId) {
        return runTimer(context, timerId);
    }

    private void handleTimer(Timer task) {
        validateTimer(task);
    }

    private void validateTimer(Timer timer) {
        // Timers without an owning task run onExpired on the current thread, which is the timer
        // thread or the receiver's thread; otherwise they are handed to the owning task's thread
        // through EventDispatcher. Either kind of failure is only logged.
        if (timer.task.getTaskId() == null || timer.task.getTaskId().equals(TaskId.ANON)) {
            // no task context to hold the registered timer so execute the
            // event "locally" (i.e., on current thread)
            if (!timer.task.onExpired()) {
                logger.error(this, "timer (" + timer.task.getName() + ") not handled: no expiration handler defined");
            }
        } else {
            // run the associated task timer on the task thread
            if (!EventDispatcher.getInstance().dispatchTimer(timer.task.getTaskId(), timer.task, TaskId.TIMER)) {
                logger.error(this, "timer (" + timer.task.getName() + ") not handled: owning task does not exist");
            }
        }
    }

    /**
     * Reschedule a periodic timer to fire one period from now.
     **/

    private void scheduleTimer(Context context, int timerId) {

        synchronized (timersLock) {
            // A timer cancelled through isReady is gone from the table, so a periodic timer stops
            // here.
            Timer timer = (Timer) timers.get(timerId);

            // timer has vanished?
            if (timer == null) return;

            // reschedule a wakeup-type timer through the alarm manager
            if (!timer.nonWakeup) {

                // create a timer event to trigger execution of the triggering task
                Intent intent = new Intent(alarmAction);
                intent.putExtra(timerIdKey, timerId);
                PendingIntent pendingIntent = PendingIntents.getBroadcast(context, timerId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // schedule the next event with the alarm manager
                if (timer.type == TimerType.RELATIVE) {
                    // The next fire is one period from now, so handling time and lateness push
                    // later runs back: period 60000 rescheduled at 200000 fires next at 260000.
                    timer.fireTime = SystemClock.elapsedRealtime() + timer.period;
                    setAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, timer.fireTime, pendingIntent, context, intent);
                } else if (timer.type == TimerType.ABSOLUTE) {
                    timer.fireTime = System.currentTimeMillis() + timer.period;
                    setAlarm(AlarmManager.RTC_WAKEUP, timer.fireTime, pendingIntent, context, intent);
                }

            } else {
                // reschedule a non-wakeup timer on the timer thread
                if (timer.type == TimerType.RELATIVE) {
                    timer.fireTime = SystemClock.elapsedRealtime() + timer.period;
                } else if (timer.type == TimerType.ABSOLUTE) {
                    timer.fireTime = System.currentTimeMillis() + timer.period;
                }
                // The non-wakeup path always waits timer.period on the Handler, whichever
                // TimerType the timer has.
                timerThread.postDelayed(timer, timer.period);
            }
        }
    }

    /**
     * Record how late a fired timer ran.  One-shot timers are removed from
     * the timers list; fixed-rate timers are rescheduled for their next run.
     **/


    private Timer runTimer(Context context, int timerId) {

        Timer timer;

        synchronized (timersLock) {
            timer = (Timer) timers.get(timerId);

            // timer has vanished?
            if (timer == null) return null;

            // set the event's elapsed time
            long delta = 0L;
            if (timer.type == TimerType.RELATIVE) {
                long now = SystemClock.elapsedRealtime();
                // Lateness of this fire: with fireTime 105000 and now 105040 the task sees an
                // elapsed value of 40; the value is negative when the timer fires before fireTime.
                delta = now - timer.fireTime;
            } else if (timer.type == TimerType.ABSOLUTE) {
                long now = System.currentTimeMillis();
                delta = now - timer.fireTime;
            }
            timer.task.setElapsed(delta);

            // handle timer re-scheduling
            switch (timer.repeatType) {
                // Fixed-rate timers are rescheduled here, before the task is handled, unlike
                // periodic ones.
                case RUNFIXEDRATE:
                    // create a timer event to trigger execution of the triggering task
                    Intent intent = new Intent(alarmAction);
                    intent.putExtra(timerIdKey, timerId);
                    PendingIntent pendingIntent = PendingIntents.getBroadcast(context, timerId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    if (!timer.nonWakeup) {
                        // reschedule a fixed-rate timer
                        timer.fireTime += timer.period;
                        if (timer.type == TimerType.RELATIVE) {
                            setAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, timer.fireTime, pendingIntent, context, intent);
                        } else if (timer.type == TimerType.ABSOLUTE) {
                            setAlarm(AlarmManager.RTC_WAKEUP, timer.fireTime, pendingIntent, context, intent);
                        }

                    } else
                    {
                        // reschedule a non-wakeup timer on the timer thread
                        if (timer.type == TimerType.RELATIVE) {
                            // Non-wakeup fixed-rate timers are instead rescheduled one period from
                            // now, as periodic ones are.
                            timer.fireTime = SystemClock.elapsedRealtime() + timer.period;
                        } else if (timer.type == TimerType.ABSOLUTE) {
                            timer.fireTime = System.currentTimeMillis() + timer.period;
                        }
                        timerThread.postDelayed(timer, timer.period);
                    }
                    break;

                case RUNONCE:
                    // one-shot timer; remove it from the timers list
                    timers.remove(timerId);
                    break;

                case RUNPERIODIC:
                    // rescheduled by the caller after the timer has been handled
                    break;
            }
        }

        // The returned Timer is still used for handling even when its one-shot entry was just
        // removed.
        return timer;
    }

    private void setAlarm(int type, long time, PendingIntent pendingIntent, Context context, Intent intent) {

        // A time that has already passed is broadcast at once, and no alarm is set.
        if (type == AlarmManager.RTC_WAKEUP && time <= System.currentTimeMillis()) {
            // The immediate broadcast carries the same action and timer id that the alarm would,
            // so the receiver handles it identically.
            context.sendBroadcast(intent);
            return;
        } else if (type == AlarmManager.ELAPSED_REALTIME_WAKEUP && time <= SystemClock.elapsedRealtime()) {
            context.sendBroadcast(intent);
            return;
        }

        // Below Android 12, exact alarms are set unconditionally. From Android 12 on, the alarm is
        // exact only if exact alarms are allowed; otherwise an inexact alarm is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The AllowWhileIdle variants let the alarm fire while the device is idle in Doze.
            alarmManager.setExactAndAllowWhileIdle(type, time, pendingIntent);
            return;
        }

        if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(type, time, pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(type, time, pendingIntent);
        }
    }

    public void startTimerThread() {

        // initialize the timer support
        if (timerThread == null) {
            // register for timer alarms
            Context context = (Context) contextProvider.getContext();
            // The receiver is registered before the thread starts, so alarm broadcasts can be
            // handled once this call returns.
            timerReceiver.register(context);

            // create and start the timer thread
            timerThread = new TimerThread();
            timerThread.setName("ACORN_TIMER_THREAD");
            timerThread.start();
            // Blocks the caller, calling SessionUtils.isReady(100L) each round, until the thread
            // has created its Handlers, so posts made after this returns never find a null
            // handler.
            while (!timerThread.isReady()) {
                SessionUtils.isReady(100L);
            }
        }
    }
}
