/*
 * Turns region operations into RegionMonitor events. It posts them through the shared
 * EventDispatcher to the regions task, with the client task recorded as the sender. Each method
 * returns the boolean that post reports.
 */
package app.region;

import app.meltevan.GeoPosition;
import app.task.EventDispatcher;
import app.task.TaskId;

public class RegionRequests 
{
    private TaskId          client;
    private EventDispatcher manager;

    public RegionRequests(TaskId client)
    {
        this.client = client;
        this.manager = EventDispatcher.getInstance();
    }

    /**
     * Static, so it can be called without an instance; it posts one RefreshEvent rather than a
     * removal for each region.
     */
    public static boolean stopAll(TaskId client)
    {
        return EventDispatcher.getInstance().post(TaskId.REGIONS, new RegionMonitor.RefreshEvent(), client);
    }

    public boolean startRegion(String regionId, GeoPosition centre, float radius, TaskId callback, RegionListener handler)
    {
        return manager.post(TaskId.REGIONS, new RegionMonitor.AddGeozoneEvent(regionId, centre, radius, callback, handler), client);
    }

    public boolean queryState(String regionId)
    {
        return manager.post(TaskId.REGIONS, new RegionMonitor.CheckRegionStateEvent(regionId), client);
    }

    /**
     * Removes a cell region; CellRegion uses this, while CircleRegion uses stopRanging.
     */
    public boolean stopMonitoring(String regionId)
    {
        return manager.post(TaskId.REGIONS, new RegionMonitor.RemoveCellRegionEvent(regionId), client);
    }

    public boolean stopRanging(String regionId)
    {
        return manager.post(TaskId.REGIONS, new RegionMonitor.RemoveRegionEvent(regionId), client);
    }

}
