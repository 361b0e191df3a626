/*
 * Indexes firmware manifests found under a "firmware" folder. For a device's hardware revision and
 * type, it answers which update package the device should get and whether it needs one. The
 * constructor reads every manifest.json into a map keyed by revision and type. findManifest looks
 * a manifest up and returns an empty JSON object when none matches. findPackage turns a manifest
 * entry name into the first matching file path. Upgrade decisions compare a DeviceInfo built from
 * the manifest with the device's own DeviceInfo.
 */
package ble.beacon;

import app.defect.AppLogger;
import app.defect.Subsystem;
import files.FileStreamOpener;
import files.FirmwareFile;
import files.FirmwareFolder;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

public class FirmwareCatalog {
    /**
     * Maps the long built by manifestKey to the parsed manifest JsonObject.
     */
    private HashMap manifestsByKey = new HashMap();
    /**
     * Paths relative to the firmware folder, kept in listing order for findPackage to scan.
     */
    private Vector firmwareFiles;

    private AppLogger log = new AppLogger(Subsystem.BSAFE);

    public enum HardwareType {
        obd(1), usb(2), fob(3), cigar(4), any(65535);

        private int id;

        HardwareType(int id) {
            this.id = id;
        }

        /**
         * Any id other than 1 to 4 maps to any.
         */
        public static HardwareType fromId(int id) {
            switch(id) {
                case 1: return obd;
                case 2: return usb;
                case 3: return fob;
                case 4: return cigar;
                default: return any;
            }
        }

        public short getId() {
            return (short)id;
        }
    }

    FirmwareCatalog() {
        FirmwareFolder firmwareFolder = new FirmwareFolder("firmware");
        firmwareFiles = firmwareFolder.list();

        // Paths are expected as revision/type/.../file. The first segment is parsed as an integer
        // for every listed file, not only manifests, so a non-numeric first segment throws.
        for (Object o : firmwareFiles) {
            final String filePath = (String)o;
            String tokens[] = filePath.split("/");
            int deviceRevision = Integer.parseInt(tokens[0]);
            String filename = tokens[tokens.length - 1];
            if(filename.equals("manifest.json")) {
                short deviceTypeId = Short.parseShort(tokens[1]);
                FirmwareFile manifestFile = firmwareFolder.getFile(filePath);
                try {
                    JsonObject manifest = readManifest(manifestFile);
                    // A later manifest with the same revision and type replaces the earlier one in
                    // the map.
                    manifestsByKey.put(manifestKey(deviceRevision, deviceTypeId), manifest);
                } catch (JsonException je) {
                    log.error(this, "unable to parse manifest in file: " + manifestFile.getPath());
                } catch (IOException ioe) {
                    log.error(this, "unable to open manifest file: " + manifestFile.getPath());
                }
            }
        }
    }

    /**
     * Never returns null: a missing manifest gives an empty object, which callers detect with
     * size() == 0.
     */
    private JsonObject findManifest(int rev, int type) {
        JsonObject json = (JsonObject)manifestsByKey.get(manifestKey(rev, type));

        if (null != json) {
            return json;
        } else {
            return new JsonObject();
        }
    }

    private FirmwareFile getDfuAPackage(int rev, HardwareType type) {
        return findPackage(rev, type, "dfu_a_pkg");
    }

    private FirmwareFile findPackage(int rev, HardwareType type, String name) {
        FirmwareFile file = new FirmwareFile();

        // a manifest for any hardware takes precedence
        if(hasManifest(0xffff, FirmwareCatalog.HardwareType.any)) {
            // Both revision and type are replaced, so the path prefix below is built from the
            // catch-all values rather than from the device's own.
            rev = 0xffff;
            type = HardwareType.any;
        }

        if(hasManifest(rev, type)) {
            JsonObject manifest = findManifest(rev, type.getId());
            if(null != manifest) {
                try {
                    String filename = manifest.getString(name);
                    int size = firmwareFiles.size();
                    String revision = Integer.toString(rev);
                    // The first path in list order that has the revision and type prefix and the filename
                    // suffix wins.
                    for(int i = 0; i < size; i++)
                    {
                        String path = (String)firmwareFiles.get(i);
                        // The "rev/typeId/" prefix stops a file with the same name under another
                        // revision or type from matching; revision 2 and type 3 give the prefix
                        // "2/3/".
                        if(path.startsWith(revision + "/" + type.getId() + "/")) {
                            if(path.endsWith(filename)) {
                                FirmwareFolder firmwareFolder = new FirmwareFolder("firmware");
                                FirmwareFile result = firmwareFolder.getFile(path);
                                file = result;
                                break;
                            }
                        }
                    }
                } catch (JsonException je) {
                    log.error(this, "unable to parse JSON manifest: " + je.toString());
                }
            }
        }
        // With no manifest or no matching path, the result is the FirmwareFile made by the
        // no-argument constructor.
        return file;
    }

    /**
     * Reads the file with one read call into a buffer sized to the file's length. It logs when
     * fewer bytes arrive and decodes the bytes read with the platform default charset.
     */
    private JsonObject readManifest(FirmwareFile file) throws JsonException, IOException {
        FileStreamOpener fso = new FileStreamOpener(file);
        InputStream inputStream  = fso.open();
        byte[] buffer = new byte[(int)file.length()];
        int read = inputStream.read(buffer);

        if (read != file.length()) {
            log.error(this, "Incomplete read of " + file.getPath() + ". Read chars " + read + " of " + file.length());
        }

        String manifest = new String(buffer, 0, read);
        inputStream.close();

        return new JsonObject(manifest);
    }

    private FirmwareFile getDfuSaPackage(int rev, HardwareType type) {
        return findPackage(rev, type, "dfu_sa_pkg");
    }

    /**
     * Chooses the package kind from how the manifest version exceeds the device's. If the device
     * build is listed in the manifest's forcefull array, or the manifest is in debug mode, the
     * dfu_bsa package is returned at once. Otherwise a higher major gives dfu_bsa. The same major
     * with a higher minor gives dfu_sa. The same major and minor with a higher build gives dfu_a.
     * All low 16 build bits set on either side gives dfu_bsa. Device 8_100_5 against manifest
     * 8_100_7 gives the dfu_a package; with no manifest or no matching case the result is an empty
     * FirmwareFile.
     */
    FirmwareFile getUpgradePackage(DeviceInfo deviceInfo) {
        JsonObject manifest = findManifest(deviceInfo.getHardwareRevision(), deviceInfo.getHardwareTypeId());

        FirmwareFile file = new FirmwareFile();
        if(manifest.size() != 0) {
            DeviceInfo manifestInfo = new DeviceInfo(manifest);
            boolean complete = false;
            try {
                JsonArray forcefull = manifest.getArray("forcefull");
                for(int i = 0; i < forcefull.size(); i++) {
                    // Compared with the device build, which DeviceInfo has already masked to 24
                    // bits.
                    if(forcefull.getLong(i) == deviceInfo.getFirmwareBuild())
                        complete = true;
                }
            } catch (JsonException je) {
                log.error(this, "unable to parse JSON manifest: " + je.toString());
            }

            if(complete || manifestInfo.isDebugMode())
                return getDfuBsaPackage(deviceInfo.getHardwareRevision(), HardwareType.fromId(deviceInfo.getHardwareTypeId()));

            if(manifestInfo.getFirmwareMajor() > deviceInfo.getFirmwareMajor()) {
                file = getDfuBsaPackage(deviceInfo.getHardwareRevision(), HardwareType.fromId(deviceInfo.getHardwareTypeId()));

            } else if(manifestInfo.getFirmwareMajor() == deviceInfo.getFirmwareMajor()
                    && manifestInfo.getFirmwareMinor() > deviceInfo.getFirmwareMinor()) {
                file = getDfuSaPackage(deviceInfo.getHardwareRevision(), HardwareType.fromId(deviceInfo.getHardwareTypeId()));

            } else if(manifestInfo.getFirmwareMajor() == deviceInfo.getFirmwareMajor()
                    && manifestInfo.getFirmwareMinor() == deviceInfo.getFirmwareMinor()
                    && manifestInfo.getFirmwareBuild() > deviceInfo.getFirmwareBuild()) {
                file = getDfuAPackage(deviceInfo.getHardwareRevision(), HardwareType.fromId(deviceInfo.getHardwareTypeId()));

            } else if(((manifestInfo.getFirmwareBuild() & 0xffffL) == 0xffffL) || ((deviceInfo.getFirmwareBuild() & 65535L) == 0xffffL)) {
                // all optional bits of the build field set on either side
                file = getDfuBsaPackage(deviceInfo.getHardwareRevision(), HardwareType.fromId(deviceInfo.getHardwareTypeId()));
            }
        }
        return file;
    }

    FirmwareFile getBsaPackage(int rev, int type) {
        return getDfuBsaPackage(rev, HardwareType.fromId(type));
    }

    FirmwareFile getDfuBsaPackage(int rev, HardwareType type) {
        return findPackage(rev, type, "dfu_bsa_pkg");
    }

    private boolean hasManifest(int rev, HardwareType type) {
        JsonObject json = findManifest(rev, type.getId());

        if(json.size() != 0)
            return true;

        return false;
    }

    /**
     * Puts the revision in the upper 32 bits and adds the type below it: revision 2 and type 3
     * give 0x0000000200000003.
     */
    private long manifestKey(int rev, int type) {
        return (((long)rev) << 32) + type;
    }

    String getDeviceName(int rev, int type) {
        JsonObject manifest = findManifest(rev, type);
        String result = manifest.getString("name");
        if (result.equals("bsafebeacon")) {
            result = "cogobeacon";
        }
        return result;
    }

    String getNotes(int rev, int type) {
        JsonObject manifest = findManifest(rev, type);
        return manifest.getString("notes");
    }

    String getScmVersion(int rev, int type) {
        JsonObject manifest = findManifest(rev, type);
        return manifest.getString("scm_version");
    }

    /**
     * Returns true in three cases. The first is when compareFirmware finds the manifest higher at
     * the first part that differs. The second is when bits 16-23 of both builds match and either
     * side has all low 16 bits set. The third is when the manifest is in debug mode.
     */
    boolean needsUpgrade(DeviceInfo deviceInfo) {
        JsonObject manifest = findManifest(deviceInfo.getHardwareRevision(), deviceInfo.getHardwareTypeId());

        if(manifest.size() != 0) {
            DeviceInfo manifestInfo = new DeviceInfo(manifest);

            if (manifestInfo.compareFirmware(deviceInfo) == 1)
                return true;

            // Splits each 24-bit build into bits 16-23 and the low 16 bits. A device build of
            // 0x02FFFF gives 0x02 and 0xFFFF, so against a manifest build of 0x020001 the second
            // javadoc case holds.
            int devBuildSuppCmpBits   = (int)(deviceInfo.getFirmwareBuild() & 0x00ff0000L) >> 16;
            int manifestSuppCmpBits   = (int)(manifestInfo.getFirmwareBuild() & 0x00ff0000L) >> 16;
            int devBuildOptCmpBits    = (int)(deviceInfo.getFirmwareBuild() & 0xffffL);
            int manifestOptCmpBits    = (int)(manifestInfo.getFirmwareBuild() & 0xffffL);

            if( (devBuildSuppCmpBits == manifestSuppCmpBits) &&
                ((devBuildOptCmpBits == 0xffff) || (manifestOptCmpBits == 0xffff)) )
                return true;

            if(manifestInfo.isDebugMode())
                return true;
        }

        return false;
    }
}
