/*
 * Manages a circular zone of fixed radius around a centre that can be moved, turning start, move,
 * query and stop into events that RegionRequests posts to the regions task. The active flag
 * records whether the last start request was accepted. That flag gates querying and removal, so
 * nothing is sent for a region that has not been started.
 */
package app.region;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.meltevan.GeoPosition;
import app.task.TaskId;

public class CircleRegion 
{
    // members
    private final AppLogger logger = new AppLogger(Subsystem.REGIONS);
    private final String    regionId;
    private       GeoPosition     centre;
    private final float           radius;

    private final TaskId          callback;
    private final RegionRequests        requests;
    private final RegionListener  handler;
    private       boolean         active;
 

    public CircleRegion(String regionId, GeoPosition centre, float metres, TaskId callback, RegionListener handler)
    {
        this.regionId = regionId;
        this.centre = centre;
        this.radius = metres;
        this.callback = callback;
        this.handler = handler;
        this.active = false;
        this.requests = new RegionRequests(this.callback);
     }

    /**
     * Returns the result of posting the state query, not a computed containment test; it returns
     * false when the region is not active.
     */
    public boolean isInside()
    {
        if (active)
        {
            return requests.queryState(regionId);
        }
        return false;
    }

    /**
     * Removes the old zone before adding it again at the new centre with the same radius, callback
     * and handler.
     */
    public boolean moveCentre(GeoPosition centre)
    {
        if (active)
        {
            requests.stopRanging(regionId);
        }

        this.centre = centre;

        active = requests.startRegion(regionId, centre, radius, callback, handler);

        // When the new start is refused, the region stays inactive and a removal is still posted
        // for its id.
        if (!active)
        {
            logger.error(this, "region monitoring was lost while moving a region: " + regionId);
            requests.stopRanging(regionId);
        }
        return active;
    }

    public void stop()
    {
        if (active)
        {
            requests.stopRanging(regionId);
        }
                
        active = false;
    }

    @Override
    public String toString()
    {
        return regionId + ": {centre: " + centre + ", radius: " + radius + "}";
    }

}
