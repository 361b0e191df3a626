package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import device.DeviceConnection;
import logging.AppLog;
import logging.AppLogs;
import logutil.LogHelper;

abstract class UsbConnection implements DeviceConnection {

    private final static AppLog LOG = AppLogs.forClass(UsbConnection.class);
    
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    
    protected UsbConnection(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        
        LogHelper.log(LOG, "USB connection opened: {}", this);
    }
    
    /**
     * Releases the interface while the connection is still open, then closes it. The log line runs
     * only if both calls return.
     */
    @Override
    public void close() {
        connection.releaseInterface(usbInterface);
        connection.close();
        LogHelper.log(LOG, "USB connection closed: {}", this);

    }    
}
