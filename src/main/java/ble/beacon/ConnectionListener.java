/*
 * Callback contract for listeners of the bSafe beacon task; every method is a one-way notification
 * with no return value.
 */
package ble.beacon;

/**
 * Responses sent to clients of the BeaconManager task
 */
public interface ConnectionListener {
	
	public void onAddressChanged(String address); 
	
	public void onFound(String deviceName);
	
	public void onQuit(String deviceName);
	
	public void onSample(long bridge, int emptySet, int duplicate);
	
	public void onReady();

	public void onTimeout(String deviceName, long time);
	
	public void onRemoved(String deviceName);
	
}
