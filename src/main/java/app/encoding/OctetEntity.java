package app.encoding;

/**
 * Raw bytes of a response body of type application/octet-per.
 */
public final class OctetEntity
{
    private final byte[] bytes;

    private OctetEntity(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public static OctetEntity wrap(byte[] bytes)
    {
        return new OctetEntity(bytes);
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
