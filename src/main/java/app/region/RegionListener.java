/*
 * Callback that receives each region event together with its region id.
 */
package app.region;

public interface RegionListener
{
    void onRegionEvent(String regionId, RegionEvent event);
}
