/*
 * Holds a device's model, firmware and scm description, both as text and as parsed numbers. It is
 * filled either from a firmware manifest JSON object or piece by piece through the three setters.
 * Each setter stores its string, parses it into the numeric or split fields, and reports whether
 * all three strings are now non-empty. compareFirmware orders two instances by major, then minor,
 * then build. The parse methods log and leave the fields unchanged when a string has an unexpected
 * number of tokens.
 */
package ble.beacon;

import app.defect.AppLogger;
import app.defect.Subsystem;
import json.JsonObject;

public class DeviceInfo {

    private AppLogger log = new AppLogger(Subsystem.BSAFE);

    private String model = "";
    private String firmware = "";
    private String scm = "";

    private String hardwareName = "";
    private int hardwareTypeId = 0;
    private int hardwareRevision = 0;

    private int firmwareMajor = 0;
    private int firmwareMinor = 0;
    private long firmwareBuild = 0;

    private String scmTag;
    private String scmCommit = "";
    private String scmVersion = "";

    private boolean scmHasSuffix;
    private boolean scmShortForm;

    private boolean debugMode = false;

    public DeviceInfo() {

    }

    /**
     * Writes the model and firmware strings in the same formats that parseModel and parseFirmware
     * read, so an instance built from a manifest matches one filled by the setters; only the scm
     * string is parsed back here.
     */
    public DeviceInfo(JsonObject manifest) {
        hardwareName = manifest.getString("hardware_type_name");
        hardwareTypeId = (short)manifest.getInt("hardware_type_id");
        hardwareRevision = (short)manifest.getInt("hardware_revision");

        firmwareMajor = (short)manifest.getInt("bootloader_version");
        firmwareMinor = (short)manifest.getInt("softdevice_version");
        // Keeps only the low 24 bits of the build, the same mask the parser applies.
        firmwareBuild = manifest.getLong("application_version") & 0x00ffffffL;

        scmCommit = manifest.getString("scm_commit");
        scmVersion = manifest.getString("scm_version");

        debugMode = manifest.getBoolean("debug-mode");

        // Type id and revision become four uppercase hex digits: name "x", type 3 and revision 2
        // give "x-0003-0002".
        model = String.format("%s-%04X-%04X", hardwareName, hardwareTypeId, hardwareRevision);
        firmware = Integer.toString(firmwareMajor).toUpperCase() + '_' +
                Integer.toString(firmwareMinor).toUpperCase() + '_' +
                Long.toString(firmwareBuild).toUpperCase();
        scm = scmVersion + '-' + scmCommit;

        parseScm();
    }

    private void parseFirmware() {
        // This exact string is checked before splitting, because splitting it on "_" would give
        // two tokens and reach the error branch.
        if (firmware.equals("SW_VERSION")) {
            firmware = "8_100_1";
            firmwareMajor = 8;
            firmwareMinor = 100;
            firmwareBuild = 1;

        } else {
            String[] params = firmware.split("_");
            if (params.length == 1) {
                // Hex representation
                firmwareMajor = (int) (Long.parseLong(params[0], 16) >> 24);
                firmwareMinor = 100;
                firmwareBuild = Long.parseLong(params[0], 16) & 0x00ffffffL;
            } else if (params.length == 3) {
                firmwareMajor = Integer.parseInt(params[0]);
                firmwareMinor = Integer.parseInt(params[1]);
                firmwareBuild = Long.parseLong(params[2]) & 0x00ffffffL;
            } else {
                log.error(this, "unexpected number of tokens in firmware string: " + firmware);
            }
        }
    }

    private void parseModel() {
        // Expects name, type and revision separated by "-", with the last two in hex; a name that
        // contains "-" produces extra tokens and is only logged.
        String[] params = model.split("-");

        if (params.length == 3) {
            hardwareName = params[0];
            hardwareTypeId = Integer.parseInt(params[1], 16);
            hardwareRevision = Integer.parseInt(params[2], 16);
        } else {
            log.error(this, "unexpected number of tokens in model string: " + model);
        }
    }

    private void parseScm() {
        // In every accepted form the last token is the commit, and the tokens before it, rejoined
        // with "-", form the version. For "1.2-rc-abc" the version is "1.2-rc", the commit is
        // "abc" and scmHasSuffix is true.
        String[] params = scm.split("-");
        switch (params.length) {
            case 2: {
                scmVersion = scmTag = params[0];
                scmCommit = params[1];
                scmHasSuffix = false;
                scmShortForm = true;
                break;
            }
            case 3: {
                scmVersion = scmTag = params[0] + '-' + params[1];
                scmCommit = params[2];
                scmHasSuffix = true;
                scmShortForm = false;
                break;
            }
            case 4: {
                scmVersion = scmTag = params[0] + '-' + params[1] + '-' + params[2];
                scmCommit = params[3];
                scmHasSuffix = false;
                scmShortForm = false;
                break;
            }
            case 5: {
                scmVersion = scmTag = params[0] + '-' + params[1] + '-' + params[2] + '-' + params[3];
                scmCommit = params[4];
                scmHasSuffix = true;
                scmShortForm = false;
                break;
            }
            default: {
                log.error(this, "unexpected number of tokens in SCM string: " + scm);
                break;
            }
        }
    }

    /**
     * Empties only the three strings, so isComplete becomes false, while the parsed numbers keep
     * their last values until a setter parses again.
     */
    public void clear() {
        model = "";
        firmware = "";
        scm = "";
    }

    /**
     * The first part that differs decides, major first, then minor, then build. It returns -1
     * when this firmware is lower, otherwise 1. Example: 8_100_5 against 9_100_1 gives -1.
     */
    public int compareFirmware(DeviceInfo deviceInfo) {
        // When all three parts are equal this returns 0 before the ordered comparison below runs.
        if (this.getFirmwareBuild() == deviceInfo.getFirmwareBuild() &&
                this.getFirmwareMinor() == deviceInfo.getFirmwareMinor() &&
                this.getFirmwareMajor() == deviceInfo.getFirmwareMajor()) {
            return 0;
        } else if (this.getFirmwareMajor() != deviceInfo.getFirmwareMajor()
                ? this.getFirmwareMajor() < deviceInfo.getFirmwareMajor()
                : this.getFirmwareMinor() != deviceInfo.getFirmwareMinor()
                ? this.getFirmwareMinor() < deviceInfo.getFirmwareMinor()
                : this.getFirmwareBuild() < deviceInfo.getFirmwareBuild()) {
            return -1;

        } else {
            return 1;
        }
    }

    public long getFirmwareBuild() {
        return firmwareBuild;
    }

    public int getFirmwareMajor() {
        return firmwareMajor;
    }

    public int getFirmwareMinor() {
        return firmwareMinor;
    }

    public int getHardwareRevision() {
        return hardwareRevision;
    }

    public int getHardwareTypeId() {
        return hardwareTypeId;
    }

    public boolean isComplete() {
        return !model.isEmpty() && !firmware.isEmpty() && !scm.isEmpty();
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getScmVersion() {
        return scmVersion;
    }

    public boolean setFirmware(String firmware) {
        this.firmware = firmware;
        parseFirmware();
        return isComplete();
    }

    public boolean setModel(String model){
        this.model = model;
        parseModel();
        return isComplete();
    }

    public boolean setScm(String scm){
        this.scm = scm;
        parseScm();
        return isComplete();
    }
}
