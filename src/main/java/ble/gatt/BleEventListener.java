/*
 * Receives each BleEvent, together with the name it was built with, when its task runs.
 */
package ble.gatt;

public interface BleEventListener
{
    void onEvent(String type, BleEvent event);
}
