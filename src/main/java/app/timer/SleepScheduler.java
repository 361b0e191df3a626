/*
 * Task that turns a weekly server schedule into a persisted sleep flag. The schedule string marks
 * active slots in a ring buffer of 672 fifteen-minute slots, one week. updateSleepMode sets sleep
 * to false only when server time is past emergencyCallTime plus CMESP seconds and the current
 * local slot is active; otherwise sleep is true. isOpen parses the schedule, starts a timer at
 * every slot boundary and listens for setting changes, and close undoes this.
 */
package app.timer;

import acorn.core.SdkConfig;
import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TaskTimer;
import app.util.RingBuffer;
import diagnostics.DiagnosticRegistry;

import java.util.Date;

public class SleepScheduler extends ManagedTask
{
    private static final Boolean TRUE_VALUE = true;
    private static final Boolean FALSE_VALUE = false;

    private TaskTimer activeTimer;
    private final AppLogger log12 = new AppLogger(Subsystem.TIME);
    /**
     * Schedule string of three hex fields separated by colons; a change triggers a full rebuild of
     * the slots.
     */
    private PersistedValue oapliSetting = new PersistedValue("OAPLI", SdkConfig.oapliValue);
    private PersistedValue oaplcSetting = new PersistedValue("OAPLC", false);
    private PersistedValue emergencyCallTime = new PersistedValue("emergencyCallTime", 0L);
    /**
     * Length in seconds, after emergencyCallTime, of the window during which the slot is not
     * consulted; defaults to 600.
     */
    private PersistedValue checkInterval = new PersistedValue("CMESP", 600);
    /**
     * Last published sleep state, compared on each update so the diagnostic registry is written
     * only on a change.
     */
    private PersistedValue sleepMode = new PersistedValue("sleepMode", false);
    private DiagnosticRegistry settings = DiagnosticRegistry.getInstance();

    RegistryListener oapliListener = new RegistryListener()
    {
        @Override
        public void onNotify()
        {
            // Slots are cleared first because parseServerSchedule only sets bits and never unsets
            // them.
            clearSlots();
            String oapliValue = oapliSetting.getString();
            parseServerSchedule(oapliValue, SessionUtils.getLocalTimeMillis());
        }
    };

    RegistryListener emergencyCallback = new RegistryListener()
    {
        @Override
        public void onNotify()
        {
            if (oaplcSetting.getBoolean())
            {
                // An empty schedule makes every slot read inactive, so sleep becomes true.
                clearSlots();
                updateSleepMode(SessionUtils.getLocalTimeMillis());
            }
        }
    };

    RegistryListener sleepCallback = new RegistryListener()
    {
        @Override
        public void onNotify()
        {
            long localTime = SessionUtils.getLocalTimeMillis();
            // A new emergencyCallTime moves the window, so the state is evaluated again at once.
            updateSleepMode(localTime);
        }
    };

    private final int slotLength;
    private final int dayLength;
    private final int cycleLength;
    private final RingBuffer slotBits;
    private final TimerScheduler scheduler;

    public SleepScheduler()
    {
        super(TaskId.ACTP);
        // A slot is 900000 ms, a day is 96 slots (86400000 ms) and a week is 604800000 ms, which
        // all fit in an int.
        slotLength = 15 * 60 * 1000;
        dayLength = slotLength * 24 * 4;
        cycleLength = dayLength * 7;
        slotBits = new RingBuffer(4 * 24 * 7);
        scheduler = TimerScheduler.getInstance();
        clearSlots();
    }

    @Override
    protected void handleUnknownMessage(TaskId source, Message2 msg)
    {
        log12.warn(this, "handleMessage(): unexpected message");
    }

    protected void clearSlots()
    {
        for (int i = 0; i < 24 * 4 * 7; i++)
            slotBits.set(i, FALSE_VALUE);
    }

    public int slotIndex(long localTime)
    {
        // the weekly cycle is shifted by three days so that slot 0 starts on Sunday 00:00
        long timeInCycle = (localTime - 3 * dayLength) % cycleLength;
        // The cast applies before the division and is exact because the cycle is below 2^31 ms.
        // For example, three days plus one hour gives 3600000 / 900000 = slot 4.
        return (int)timeInCycle / slotLength;
    }

    /**
     * The fields are a day bitmask (bit 0 is slot day 0), a start slot and a length in slots. For
     * example, "3:20:8" marks slots 32 to 39 and 128 to 135, which is 08:00 to 10:00 on the first
     * two days.
     */
    protected void parseServerSchedule(String sval, long localTime)
    {
        int activeDays = 0;
        int activeStart = 0;
        int activeLength = 0;
        String[] params = SessionUtils.splitString(':', sval);
        if (params.length == 3)
        {
            try
            {
                activeDays = Integer.parseInt(params[0], 16);
                activeStart = Integer.parseInt(params[1], 16);
                activeLength = Integer.parseInt(params[2], 16);
            }
            catch (Exception e)
            {
                log12.error(this, e.getClass().toString() + " " + e.getMessage() +
                        " schedule(): Failed to parse server schedule: " + sval);
            }
        }
        else
        {
            log12.error(this, "schedule(): Failed to parse server schedule: " + sval);
        }

        int[] dayBits = new int[] { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 };
        for (int day=0; day < 7; day++)
        {
            if ((dayBits[day] & activeDays) != 0)
            {
                // For days before the last, a span running past the end of the day continues into
                // the next day's slots.
                int slot = day * 4*24 + activeStart;
                int stop = slot + activeLength;
                while (slot < stop)
                {
                    slotBits.set(slot, TRUE_VALUE);
                    slot++;
                }
            }
        }
        // Bits are only added here, so a fresh schedule needs clearSlots first, which the
        // constructor and the OAPLI listener do.
        updateSleepMode(localTime);
    }

    protected void updateSleepMode(long localTime)
    {
        boolean sleep = true;
        long emcst = emergencyCallTime.getLong();
        int emcsp = checkInterval.getInt();
        long serverTimeMillis = SessionUtils.getServerTimeMillis();

        // Inside the window after emergencyCallTime, sleep stays true without looking at the
        // schedule.
        if (serverTimeMillis > emcst + emcsp * 1000)
        {
            long timeInCycle = (localTime - 3 * dayLength) % cycleLength;
            int slot = (int) timeInCycle / slotLength;
            // A null entry leaves sleep true.
            Boolean activeSlot = (Boolean)slotBits.get(slot);
            if (activeSlot != null)
                sleep = !activeSlot;
        }

        if (sleepMode.getBoolean() != sleep)
        {
            // The registry is written and stopped only when the state changes.
            sleepMode.set(sleep);
            settings.setBoolean("SleepMode", sleep);
            settings.stop();
        }
    }

    @Override
    public boolean isOpen()
    {
        // Setup runs only once the base class has opened.
        if (!super.isOpen())
            return false;

        parseServerSchedule(oapliSetting.getString(), SessionUtils.getLocalTimeMillis());

        long localTimeMillis = SessionUtils.getLocalTimeMillis();
        // The first fire is placed at the next 15-minute boundary of local time, shifted onto the
        // server clock. For example, a local time of 10:07:30 gives 450000 ms added to server
        // time.
        long timeUntilNextSlot = slotLength - (localTimeMillis % slotLength);
        long initialDelay = SessionUtils.getServerTimeMillis() + timeUntilNextSlot;
        Date firstTime = new Date(initialDelay);

        activeTimer = new TaskTimer("activePeriodTimer", getTaskId())
        {
            @Override
            public boolean onExpired()
            {
                long localTimeMillis = SessionUtils.getLocalTimeMillis();
                // Looking 10 s ahead means a fire up to 10 s before a boundary already uses the
                // next slot.
                localTimeMillis += 10 * 1000;
                updateSleepMode(localTimeMillis);
                return true;
            }
        };

        // The timer then repeats every slot length after that first boundary.
        scheduler.scheduleAt(activeTimer, firstTime, slotLength);

        oapliSetting.addListener(getTaskId(), oapliListener);
        oaplcSetting.addListener(getTaskId(), emergencyCallback);
        emergencyCallTime.addListener(getTaskId(), sleepCallback);

        // Evaluates now rather than waiting up to 15 minutes for the first timer fire.
        updateSleepMode(SessionUtils.getLocalTimeMillis());
        return true;
    }

    @Override
    public boolean close(boolean forceClose)
    {
        // Teardown happens only once the base class agrees to close.
        if (!super.close(forceClose))
            return false;

        scheduler.remove(activeTimer);
        activeTimer = null;

        // With all slots cleared, updateSleepMode always leaves sleep set to true.
        clearSlots();
        updateSleepMode(SessionUtils.getLocalTimeMillis());

        oapliSetting.unregister();
        oaplcSetting.unregister();
        emergencyCallTime.unregister();

        return true;
    }
}
