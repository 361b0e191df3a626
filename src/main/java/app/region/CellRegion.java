/*
 * Tracks a region tied to one cell identity and ends its monitoring through RegionRequests, which
 * posts the request to the regions task on behalf of the callback task.
 */
package app.region;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.task.TaskId;

public class CellRegion
{
    // objects
    AppLogger logger = new AppLogger(Subsystem.REGIONS);

    private final String  regionId;
    private CellIdentity  cell;

    private       boolean     active;
    private final TaskId      callback;
    private final RegionRequests   requests;
    private final RegionListener handler;


    public CellRegion(String regionId, CellIdentity cell, TaskId callback, RegionListener handler)
    {
        this.regionId = regionId;
        this.cell = cell;
        this.callback = callback;
        this.requests = new RegionRequests(this.callback);
        this.active = false;
        this.handler = handler;
    }

    /**
     * Posts a removal only while active, so repeated calls send at most one request; active is
     * cleared either way.
     */
    public void stop()
    {
        if (active)
        {
            requests.stopMonitoring(regionId);
            logger.debug(this, "region monitoring inactive for cell region: " + this);
        }
        active = false;
    }

    @Override
    public String toString()
    {
        return regionId + ": {cell: " + cell + "}";
    }
}
