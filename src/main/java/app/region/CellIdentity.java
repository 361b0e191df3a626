/*
 * Identifies a cell in one of three forms: any cell, a GSM cell (cell id, area code and operator
 * code), or a CDMA base station position. It gives each form an integer key, an equality test and
 * a log string.
 */
package app.region;

public class CellIdentity
{
    /**
     * Shared wildcard built by the no-argument constructor; it equals every other type-0 identity.
     */
    public static final CellIdentity UNKNOWN = new CellIdentity();

    public final short noLac = (short) -1;
    public final short noCid = (short) -1;
    public final String noLabel = "";

    /**
     * 0 is any cell, 1 is GSM and 2 is a CDMA position; this value picks the branch taken in
     * toKey, equals and toString.
     */
    private final int type;
    private short cid;
    private int latitude, longitude;
    private short lac;
    private String mccMnc;

    public CellIdentity()
    {
        type = 0;
        cid = noCid;
        lac = noLac;
    }

    public CellIdentity(short cid, short lac, String mccMnc)
    {
        type = 1;

        this.cid = cid;
        this.lac = lac;
        
        // A null operator code is stored as empty, so equals can call mccMnc.equals without a null
        // check.
        if (mccMnc != null)
        {
            this.mccMnc = mccMnc;
        }
        else
        {
            this.mccMnc = "";
        }
    }

    public CellIdentity(int bssLatitude, int bssLongitude)
    {
        type = 2;

        latitude = bssLatitude;
        longitude = bssLongitude;
        mccMnc = "";
    }
      
    public Integer toKey()
    {
        if (type == 2)
        {
            // Different positions can share a key, for example latitude 1 with longitude 2 and
            // latitude 2 with longitude 1 both give 3, so equals compares both values.
            return latitude ^ longitude;
        }
        // The lac goes in the upper 16 bits, so cid 258 with lac 3 gives 196866. A negative cid
        // sign-extends and fills the upper half, so the unset -1 values give -1.
        return cid | (lac << 16);
    }

    @Override
    public boolean equals(Object too)
    {
        if (too instanceof CellIdentity)
        {
            CellIdentity ciTgt = (CellIdentity) too;
            if ((type == 0 && ciTgt.type == 0) 
                    || (type == 1 && mccMnc.equals(ciTgt.mccMnc) && lac == ciTgt.lac && cid == ciTgt.cid)
                    || (type == 2 && latitude == ciTgt.latitude && longitude == ciTgt.longitude))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        switch (type)
        {
        case 1: return "GSM:{CID:" + cid + ", LAC:" + lac + ", MCCMNC:" + mccMnc + "}";
        case 2: return "CDMA:{BSS-LATITUDE:" + latitude + ",BSS-LONGITUDE:" + longitude + "}";
        }
        return "ANY:{}";
    }
}
