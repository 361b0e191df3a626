/*
 * Wraps an opened USB device connection together with its interface and the in and out endpoints
 * it is given. Logging on open, interface release and closing all come from UsbConnection.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import device.DeviceConnection;

public class UsbBulkConnection extends UsbConnection implements DeviceConnection {
    
    private final UsbDeviceConnection connection2;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    
    UsbBulkConnection(
        final UsbDeviceConnection connection, final UsbInterface usbInterface, 
        final UsbEndpoint inEndpoint, final UsbEndpoint outEndpoint) {
        
        super(connection, usbInterface);
        // Keeps its own reference to the same connection because the base class field is private.
        connection2 = connection;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

}
