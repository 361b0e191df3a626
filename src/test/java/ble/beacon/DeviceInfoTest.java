/*
 * Checks how DeviceInfo parses the firmware, model and SCM strings a beacon reports, how it reads
 * the same fields from a firmware manifest, and how compareFirmware orders two firmwares part by
 * part.
 */
package ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import json.JsonObject;

import org.junit.Test;

public class DeviceInfoTest {

    @Test
    public void parsesTheStringsTheBeaconReports() {
        DeviceInfo info = new DeviceInfo();
        assertFalse(info.setFirmware("2_0_21"));
        assertFalse(info.setModel("fob-0003-0002"));
        // Only the third setter returns true here, after firmware and model were already set.
        assertTrue(info.setScm("2.0.21-rc1-abc123"));

        assertEquals(2, info.getFirmwareMajor());
        assertEquals(0, info.getFirmwareMinor());
        assertEquals(21, info.getFirmwareBuild());
        // Type and revision come from the model's middle and last dash parts, so fob-0003-0002
        // gives 3 and 2.
        assertEquals(3, info.getHardwareTypeId());
        assertEquals(2, info.getHardwareRevision());
        // The last dash part of the SCM string is dropped.
        assertEquals("2.0.21-rc1", info.getScmVersion());

        // a single token is the hex form: major in the top byte, build in the low 24 bits
        info.setFirmware("0200000F");
        assertEquals(2, info.getFirmwareMajor());
        // In the hex form, 0x02 in the top byte is major 2 and 0x0F in the low 24 bits is build
        // 15, while the minor reads as 100.
        assertEquals(100, info.getFirmwareMinor());
        assertEquals(15, info.getFirmwareBuild());

        info.clear();
        assertFalse(info.isComplete());
    }

    @Test
    public void readsAManifestAndComparesFirmware() {
        DeviceInfo manifest = new DeviceInfo(new JsonObject("{\"hardware_type_name\":\"fob\",\"hardware_type_id\":3,"
                + "\"hardware_revision\":2,\"bootloader_version\":8,\"softdevice_version\":100,"
                + "\"application_version\":" + 0x7F000005L + ",\"scm_commit\":\"abc\",\"scm_version\":\"8.1\",\"debug-mode\":false}"));
        // application_version 0x7F000005 keeps 5 in its low 24 bits, which is the build asserted
        // next.
        assertTrue(manifest.isComplete());
        assertEquals(5, manifest.getFirmwareBuild());
        assertEquals("8.1", manifest.getScmVersion());

        DeviceInfo device = new DeviceInfo();
        device.setFirmware("8_100_5");
        // 8_100_5 matches the manifest's bootloader 8, softdevice 100 and build 5, so the
        // comparison gives 0.
        assertEquals(0, device.compareFirmware(manifest));
        device.setFirmware("8_99_1");
        // The minor part 99 is below 100 and decides the result before the build is looked at.
        assertEquals(-1, device.compareFirmware(manifest));
        // the first part that differs decides: a newer major with an older build is not lower
        device.setFirmware("9_100_1");
        assertEquals(1, device.compareFirmware(manifest));
        // The comparison is antisymmetric for this pair: swapping the sides flips 1 to -1.
        assertEquals(-1, manifest.compareFirmware(device));
    }
}
