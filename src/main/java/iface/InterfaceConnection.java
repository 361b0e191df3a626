package iface;

/**
 * An open connection to one interface of a device, released by close.
 */
public interface InterfaceConnection {
    void close();
}
