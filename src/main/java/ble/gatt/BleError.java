/*
 * Pairs an error code with a message to carry the outcome of a Bluetooth operation. The
 * no-argument constructor builds the success value.
 */
package ble.gatt;

public class BleError
{
    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    public enum ErrorCode
    {
        BleErrorNone,
        BleErrorUnknown,
        BleErrorPairing,
        BleErrorBadBleHandle,
        BleErrorNoResources,
        BleErrorInvalidParameter,
        BleErrorInvalidRequest,
        BleErrorRequestNotPermitted,
        BleErrorInvalidState,
        BleErrorPeripheralDisconnected,
        BleErrorConnectionTimeout,
        BleErrorConnectionCancelled,
        BleErrorConnectionFailed,
        BleErrorDfu
    }

    private final BleError.ErrorCode errorCode;
    private final String message;

    public BleError(BleError.ErrorCode errorCode, String message)
    {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Event constructors that report no failure use this, so getErrorCode returns BleErrorNone
     * rather than null.
     */
    public BleError()
    {
        this.errorCode = ErrorCode.BleErrorNone;
        this.message = "no error";
    }
}
