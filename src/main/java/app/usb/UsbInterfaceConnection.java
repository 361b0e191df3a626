/*
 * Interface-level USB connection that records that it was closed and then lets UsbConnection
 * release the interface and close the device.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import iface.InterfaceConnection;

public class UsbInterfaceConnection extends UsbConnection implements InterfaceConnection {

    private boolean closed = false;
    
    private final UsbDeviceConnection connection3;
    private final UsbInterface usbInterface2;

    UsbInterfaceConnection(UsbDeviceConnection connection, final UsbInterface usbInterface) {
        super(connection, usbInterface);
        connection3 = connection;
        usbInterface2 = usbInterface;
    }
    
    @Override
    public void close() {
        // The flag is set before the base close runs, so it reads true even if that close throws.
        closed = true;
        super.close();
    }
}
