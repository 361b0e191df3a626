/*
 * Wraps one tar header. The byte-array constructor parses it into a TarHeader by fixed offsets,
 * and the getters read from that parsed header. Directory detection prefers an attached file when
 * one is set; otherwise it uses the type flag or a trailing slash in the name.
 */
package app.tar;

import files.FirmwareFile;

public class TarEntry {
    protected FirmwareFile file = null;

    protected TarHeader header = new TarHeader();

    private TarEntry() {
    }

    public String getName() {
        return header.name.toString();
    }

    public long getSize() {
        return header.size;
    }

    public boolean isDirectory() {
        if (file != null) {
            return file.isDirectory();
        }

        if (header != null) {
            // type flag '5' marks a directory entry
            if (header.typeFlag == 53) {
                return true;
            }

            if (header.name.toString().endsWith("/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads bytes up to offset 344, so a shorter array throws. Numeric fields are octal text, e.g.
     * size bytes 00000001750 give 1000.
     */
    public void parseHeader(byte[] header) {
        this.header.name = TarHeader.readString(header, 0, 100);
        this.header.mode = (int) TarUtils.parseOctal(header, 100, 8);
        this.header.userId = (int) TarUtils.parseOctal(header, 108, 8);
        this.header.groupId = (int) TarUtils.parseOctal(header, 116, 8);
        this.header.size = TarUtils.parseOctal(header, 124, 12);
        this.header.modTime = TarUtils.parseOctal(header, 136, 12);
        this.header.checksum = (int) TarUtils.parseOctal(header, 148, 8);
        this.header.typeFlag = header[156];
        this.header.linkName = TarHeader.readString(header, 157, 100);
        this.header.magic = TarHeader.readString(header, 257, 8);
        this.header.userName = TarHeader.readString(header, 265, 32);
        this.header.groupName = TarHeader.readString(header, 297, 32);
        this.header.devMajor = (int) TarUtils.parseOctal(header, 329, 8);
        this.header.devMinor = (int) TarUtils.parseOctal(header, 337, 8);
    }

    /**
     * Both keep Object identity semantics.
     */
    @Override
    public boolean equals(Object in_obj) {
        return super.equals(in_obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Runs the private constructor first so the default header exists before parsing overwrites
     * its fields.
     */
    public TarEntry(byte[] in_header) {
        this();
        parseHeader(in_header);
    }

}
