/*
 * Holds a beacon identifier made of a UUID, optionally narrowed by a major value and then a minor
 * value, plus a range and a transmit power, and renders it as text. The constructor that is called
 * fixes the has-flags for good. Callers should test hasMajor or hasMinor before trusting getMajor
 * or getMinor, which return 0 when the part is absent.
 */
package app.region;

public class BeaconIdentifier 
{
    // members
    private final String     uuid;
    private final int        major, minor;
    private final boolean    hasMajor, hasMinor;
    private final float      range;
    private final boolean    hasRange;
    private       int        txPower;
    private       boolean    ready;

    
    /**
     * Matches any major and minor. The range is stored, but hasRange stays false, so toString
     * leaves it out.
     */
    public BeaconIdentifier(String uuid, float range, int txPower)
    {
        this.uuid = uuid;

        this.hasMajor = false;
        this.major = 0;

        this.hasMinor = false;
        this.minor = 0;

        this.hasRange = false;
        this.range = range;

        this.txPower = txPower;
        this.ready = true;
    }
 
    /**
     * Narrows the identifier to one major value while any minor matches; minor is held at 0 only
     * as a placeholder behind a false hasMinor.
     */
    public BeaconIdentifier(String uuid, int major, float range, int txPower)
    {
        this.uuid = uuid;

        this.hasMajor = true;
        this.major = major;

        this.hasMinor = false;
        this.minor = 0;

        this.hasRange = true;
        this.range = range;

        this.txPower = txPower;
        this.ready = true;
    }

    public BeaconIdentifier(String uuid, int major, int minor, float range, int txPower)
    {
        this.uuid = uuid;

        this.hasMajor = true;
        this.major = major;

        this.hasMinor = true;
        this.minor = minor;

        this.hasRange = true;
        this.range = range;

        this.txPower = txPower;
        this.ready = true;
    }

    private boolean hasRange()
    {
        return hasRange;
    }
    
    private boolean hasUuid()
    {
        // An empty uuid counts as absent. The uuid must not be null, because isEmpty on null
        // throws NullPointerException.
        return !uuid.isEmpty();
    }

    public boolean hasMajor()
    {
        return hasMajor;
    }

    public boolean hasMinor()
    {
        return hasMinor;
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public String getUuid() 
    {
        return uuid;
    }

    @Override
    public String toString() 
    {
        // Example: uuid "A", major 5 and range 2.0 from the major-only constructor give
        // {UUID:A,major:5,range:2.0}. An empty uuid gives {NULL}, whatever else is set.
        StringBuffer buffer = new StringBuffer();

        buffer.append('{');
        if (!hasUuid())
        {
            buffer.append("NULL");
        }
        else
        {
            buffer.append("UUID:");
            buffer.append(uuid);
            if (hasMajor())
            {
                buffer.append(",major:");
                buffer.append(major);
            }
            if (hasMinor())
            {
                buffer.append(",minor:");
                buffer.append(minor);
            }
            if (hasRange())
            {
                buffer.append(",range:");
                buffer.append(range);
            }
        }
        buffer.append('}');

        return buffer.toString();
    }

}
