package responsemodels;

/** The agent's record of the device (JSON), handed to the anchor app status callback. */
public class DeviceInfo {
}
