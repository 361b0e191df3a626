/*
 * Carries one region notification as a Task. When run, it passes itself to the region's listener
 * and then signals the optional completion. Each constructor fixes the event type: a type given by
 * the caller, a STATE result carrying the active flag, STATE_FAILED, or a range change carrying a
 * beacon identifier. isActive means something only for STATE events, because every other
 * constructor sets it to false.
 */
package app.region;

import acorn.core.NamedValue;
import app.store.Completion;
import app.task.Task;

public class RegionEvent extends Task
{
    // types
    static final EventType CELL_CHANGED = new EventType("REGION_CELL_CHANGED");

    public  static final EventType ENTERED = new EventType("REGION_ENTERED_EVENT");
    public  static final EventType EXITED = new EventType("REGION_EXITED_EVENT");
    private static final EventType RANGE_CHANGED = new EventType("REGION_RANGE_CHANGED");

    public  static final EventType STATE = new EventType("REGION_STATE");
    public  static final EventType STATE_FAILED = new EventType("REGION_STATE_FAILED");
    static final EventType RANGING_FAILED = new EventType("REGION_RANGING_FAILED");

    // objects
    private final RegionListener handler;

    // members
    private final String regionId;
    private final EventType type;
    private final boolean active;
    /**
     * Non-null only for range-change events.
     */
    private final BeaconIdentifier beacon;
    private final Completion callback;


    /**
     * For any type given by the caller, with no beacon and active set to false.
     */
    RegionEvent(RegionListener handler, String regionId, EventType type, Completion callback)
    {
        // Every event for a region shares the task name region_<regionId>.
        super("region_" + regionId);
        
        this.handler = handler;
        this.regionId = regionId;
        this.type = type;
        this.active = false;
        this.callback = callback;
        this.beacon = null;
    }

    RegionEvent(RegionListener handler, String regionId, boolean active, Completion callback)
    {
        super("region_" + regionId);

        this.handler = handler;
        this.regionId = regionId;
        this.type = STATE;
        this.active = active;
        this.callback = callback;
        this.beacon = null;
    }

    RegionEvent(RegionListener handler, String regionId, Completion callback)
    {
        super("region_" + regionId);
        
        this.handler = handler;
        this.regionId = regionId;
        this.type = STATE_FAILED;
        this.active = false;
        this.callback = callback;
        this.beacon = null;
    }

    RegionEvent(RegionListener handler, String regionId, BeaconIdentifier beacon, Completion callback)
    {
        super("region_" + regionId);

        this.handler = handler;
        this.regionId = regionId;
        this.type = RANGE_CHANGED;
        this.active = false;
        this.callback = callback;
        this.beacon = beacon;
    }
    

    @Override
    public void execute(Object data)
    {
        // The listener runs before the completion, so work waiting on callback sees the handler's
        // effects; a null callback is allowed.
        handler.onRegionEvent(regionId, RegionEvent.this);
        if (callback != null)
        {
            callback.complete();
        }
    }


    public boolean isActive()
    {
        return active;
    }

    public EventType getType()
    {
        return type;
    } 

    /**
     * The private constructor limits event types to the constants declared above, so each type is
     * a single unique instance.
     */
    public static class EventType extends NamedValue
    {
        private EventType(String type)
        {
            super(type);
        }

    }
}
