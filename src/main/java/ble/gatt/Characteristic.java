/*
 * Describes one GATT characteristic by name, identifier, property mask and size, holds its last
 * written value, and decodes little-endian fields from received byte arrays. Each decode method
 * writes into a small mutable holder and returns the number of bytes it consumed, so callers can
 * advance an offset across several fields. Reads and writes are forwarded to the owning
 * GattService, which the service constructor installs through setService. Without an owner,
 * requestRead returns false and the write methods return 0.
 */
package ble.gatt;

import java.util.Arrays;
import java.util.Vector;

public class Characteristic
{
    private final String name;
    private final String uuid;
    private boolean readable, writable, writeWithoutResponse, notifiable, indicatable;
    private int properties;
    private int dataSize;
    /**
     * Starts as an empty array, so getValue returns zero length before any write.
     */
    private byte value[] = new byte[0];
    private GattService service;

    public Characteristic(String name, String uuid, int properties, int dataSize)
    {
        this.name = name;
        this.uuid = uuid;
        readable = writable = writeWithoutResponse = notifiable = indicatable = false;
        this.properties = properties;
        this.dataSize = dataSize;
        service = null;
    }

    public Characteristic(String name, String uuid, byte value, int properties, int dataSize)
    {
        this.name = name;
        this.uuid = uuid;
        readable = writable = writeWithoutResponse = notifiable = indicatable = false;
        this.properties = properties;
        this.dataSize = dataSize;
        service = null;
        // One-byte initial value; all other fields are set as in the four-argument constructor.
        this.value = new byte[1];
        this.value[0] = value;
    }

    public int getProperties()
    {
        return properties;
    }

    public byte[] getValue()
    {
        return value;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The mutable holders let a decode method hand back its value through an argument, while its
     * return value reports the bytes consumed.
     */
    public static class BooleanValue
    {
        public boolean value;

        public BooleanValue(boolean value)
        {
            this.value = value;
        }

        public BooleanValue()
        {
            this.value = false;
        }
    }

    public static class ByteValue
    {
        public byte value;
    }

    public static class ShortValue
    {
        public short value;
    }

    public static class LongValue
    {
        public long value;
    }

    public static class StringValue
    {
        public String value = "";
    }

    public static class ByteListValue
    {
        public Vector values = new Vector();

        public byte[] toBytes()
        {
            int length = values.size();
            byte[] bytes = new byte[length];

            for (int i = 0; i < length; i++)
                bytes[i] = (byte) values.get(i);

            return bytes;
        }
    }

    public int decodeBoolean(byte[] data, BooleanValue value, int offset)
    {
        // The bounds check comes before the read, so a short array throws
        // IndexOutOfBoundsException. Any nonzero byte decodes as true.
        if (offset + 1 > data.length)
            throw new IndexOutOfBoundsException();

        value.value = (data[offset] != 0);
        return 1;
    }

    public int decodeByte(byte[] data, ByteValue value, int offset)
    {
        if (offset + 1 > data.length)
            throw new IndexOutOfBoundsException();

        value.value = data[offset];
        return 1;
    }

    public int decodeShort(byte[] data, ShortValue value, int offset)
    {
        if (offset + 2 > data.length)
            throw new IndexOutOfBoundsException();

        // Little-endian: the low byte comes first, and each byte is masked to stop sign extension.
        // E.g. 0x34, 0x12 gives 0x1234, and 0xFF, 0xFF gives -1 after the cast to short.
        value.value = (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
        return 2;
    }

    public int decodeString(byte[] data, StringValue value, int offset)
    {
        return decodeStringRange(data, value, offset, 0);
    }

    public int decodeStringRange(byte[] data, StringValue value, int offset, int length)
    {
        // The check uses the requested length, so with length 0 any offset up to data.length
        // passes and the rest of the array is taken. E.g. 5 bytes at offset 2 with length 0 decode
        // 3 bytes and return 3.
        if (offset + length > data.length)
            throw new IndexOutOfBoundsException();

        if (length == 0)
            length = data.length - offset;

        byte[] copied = new byte[length];

        for (int i = offset; i < offset + length; i++)
            copied[i - offset] = data[i];

        // Bytes become characters through the platform default charset.
        value.value = new String(copied);
        return length;
    }

    public int decodeBytes(byte[] data, ByteListValue value, int offset)
    {
        return decodeBytesRange(data, value, offset, 0);
    }

    public int decodeBytesRange(byte[] data, ByteListValue value, int offset, int length)
    {
        if (offset + length > data.length)
            throw new IndexOutOfBoundsException();

        if (length == 0)
            length = data.length - offset;

        // copyOfRange includes offset and excludes offset + length.
        byte[] copied = Arrays.copyOfRange(data, offset, offset + length);

        // Replaces the holder's list rather than appending to it.
        value.values = new Vector();
        for (byte b : copied)
            value.values.add(b);

        return length;
    }

    public long decodeLong(byte[] data, LongValue value, int offset)
    {
        if (offset + 4 > data.length)
            throw new IndexOutOfBoundsException();

        value.value = ((long) (data[offset] & 0xFF) | ((long) (data[offset + 1] & 0xFF) << 8) | ((long) (data[offset + 2] & 0xFF) << 16) | ((long) (data[offset + 3] & 0xFF) << 24) | ((long) (data[offset + 4] & 0xFF) << 32) | ((long) (data[offset + 5] & 0xFF) << 40) | ((long) (data[offset + 6] & 0xFF) << 48) | ((long) (data[offset + 7] & 0xFF) << 56));
        return 8;
    }

    /**
     * The GattService constructor calls this for every characteristic in its table.
     */
    public void setService(GattService service)
    {
        this.service = service;
    }

    public boolean requestRead(String deviceAddress)
    {
        if (service != null)
            return service.readCharacteristic(deviceAddress, this);

        return false;
    }

    public String getUuid()
    {
        return uuid;
    }

    /**
     * Sends the current value unchanged. The uuid argument is passed on as writeCharacteristic's
     * deviceAddress, and the result is the service's return value.
     */
    public int writeEmpty(String uuid)
    {
        if (service != null)
            return service.writeCharacteristic(uuid, this);
        else
            return 0;
    }

    public int writeByte(String uuid, byte value)
    {
        if (service != null)
        {
            // The stored value is replaced before forwarding so the service sees the new byte.
            // Without an owner, the value is left as it was.
            this.value = new byte[1];
            this.value[0] = value;
            return service.writeCharacteristic(uuid, this);
        }
        else
            return 0;
    }

    public int writeBytes(String uuid, byte[] value)
    {
        if (service != null)
        {
            // The new array is stored only when an owner is set.
            this.value = value;
            return service.writeCharacteristic(uuid, this);
        }
        else
            return 0;
    }
}
