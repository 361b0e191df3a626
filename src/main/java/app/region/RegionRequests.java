package app.region;

import app.meltevan.GeoPosition;
import app.task.EventDispatcher;
import app.task.TaskId;

/**
 * Posts region commands to the region manager task, with the given client task as the sender.
 */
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
     * Static, so a stop-all can be sent without creating an instance.
     */
    public static boolean stopAll(TaskId client)
    {
        return EventDispatcher.getInstance().post(TaskId.REGION_MANAGER, new RegionCommands.StopAllRequest(), client);
    }

    public boolean startRegion(String regionId, GeoPosition centre, float radius, TaskId callback, RegionListener handler)
    {
        return manager.post(TaskId.REGION_MANAGER, new RegionCommands.StartRegionRequest(regionId, centre, radius, callback, handler), client);
    }

    /**
     * Returns the result of the dispatcher's post, not the region's state.
     */
    public boolean queryState(String regionId)
    {
        return manager.post(TaskId.REGION_MANAGER, new RegionCommands.QueryStateRequest(regionId), client);
    }

    public boolean stopMonitoring(String regionId)
    {
        return manager.post(TaskId.REGION_MANAGER, new RegionCommands.StopMonitoringRequest(regionId), client);
    }

    public boolean stopRanging(String regionId)
    {
        return manager.post(TaskId.REGION_MANAGER, new RegionCommands.StopRangingRequest(regionId), client);
    }

}
