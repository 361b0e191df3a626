package device;

/**
 * An open connection to a device, released by close.
 */
public interface DeviceConnection {
    void close();
}
