package app.tar;

/**
 * Header file object.
 *
 */
public class TarHeader {
    /**
     * name of entry
     */
    public StringBuffer name;
    /**
     * unix permission mode of entry
     */
    public int mode;
    /**
     * user id of owner of entry
     */
    public int userId;
    /**
     * group id of owner of entry
     */
    public int groupId;
    /**
     * byte size of content of entry
     */
    public long size;
    /**
     * last modified tiem of entry
     */
    public long modTime;
    /**
     * checksum of entry header
     */
    public int checksum;
    /**
     * indicator for links
     */
    public byte typeFlag;
    /**
     * name of linked entry
     */
    public StringBuffer linkName;
    /**
     * magic tag identifying tar entry
     */
    public StringBuffer magic;
    /**
     * user name of owner of entry
     */
    public StringBuffer userName;
    /**
     * group name of owner of entry
     */
    public StringBuffer groupName;
    /**
     * major number of character or block device entry
     */
    public int devMajor;
    /**
     * minor number of character or block device entry
     */
    public int devMinor;

    public TarHeader() {
        // These are defaults only. parseHeader overwrites every field, including magic.
        this.magic = new StringBuffer("ustar");
        this.name = new StringBuffer();
        this.linkName = new StringBuffer();

        this.userId = 0;
        this.groupId = 0;
        this.userName = new StringBuffer("");
        this.groupName = new StringBuffer("");
    }

    /**
     * Get string data from header array.
     *
     * @param header header bytes array to parse
     * @param offset offset to place to get bytes from
     * @param length number of bytes to translate into string
     * @return translated string from header bytes data
     */
    public static StringBuffer readString(byte[] header, int offset, int length) {
        // Each byte becomes one char with no charset decoding.
        StringBuffer result = new StringBuffer(length);

        int end = offset + length;
        for (int i = offset; i < end; ++i) {
            // Reading stops at the first NUL. A field filled to its full width with no NUL returns
            // all of its bytes, so a 100-byte name is returned whole.
            if (header[i] == 0) {
                break;
            }
            result.append((char) (header[i] & 0xFF));
        }
        return result;
    }
}
