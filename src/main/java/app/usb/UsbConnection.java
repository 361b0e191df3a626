/*
 * Base for USB connections: it holds the device connection and the interface it was opened with,
 * logs when created, and on close releases the interface before closing the connection.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import device.DeviceConnection;
import logging.Logger;
import logging.LoggerFactory;

abstract class UsbConnection implements DeviceConnection {

    private final static Logger LOG = LoggerFactory.getLogger(UsbConnection.class);
    
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    
    protected UsbConnection(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        
        LOG.info("USB connection opened: " + this);
    }
    
    @Override
    public void close() {
        // Release comes first, while the connection is still open to carry the request; after
        // close() the connection can no longer be used.
        connection.releaseInterface(usbInterface);
        connection.close();
        LOG.info("USB connection closed: " + this);

    }    
}
