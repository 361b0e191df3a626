/*
 * Checks how FirmwareCatalog picks a firmware package for a beacon from the manifest and package
 * files under the app's files directory. writeCatalog rebuilds the catalog before each test, in a
 * directory named by hardware revision and then type. The tests vary only the model and firmware
 * of the DeviceInfo they pass in. The package chosen depends on which part of the firmware is
 * older than the manifest's, and forced builds get the full package.
 */
package ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCatalogTest {
    private File dir;

    @Before
    public void writeCatalog() throws IOException {
        AcornManager.init(RuntimeEnvironment.getApplication());
        Context context = (Context) LibraryLoader.getLibrary().getContext();
        // the manifest of hardware revision 2, type 3 (fob) offers firmware 8_100_7
        dir = new File(context.getFilesDir(), "firmware/2/3");
        // Runs before each test, and mkdirs leaves an existing directory as it is.
        dir.mkdirs();
        write("manifest.json", "{\"name\":\"bsafebeacon\",\"notes\":\"fixes\",\"hardware_type_name\":\"fob\","
                + "\"hardware_type_id\":3,\"hardware_revision\":2,\"bootloader_version\":8,\"softdevice_version\":100,"
                + "\"application_version\":7,\"scm_commit\":\"abc\",\"scm_version\":\"8.7\",\"debug-mode\":false,"
                + "\"forcefull\":[3],\"dfu_a_pkg\":\"dfu_a.zip\",\"dfu_sa_pkg\":\"dfu_sa.zip\",\"dfu_bsa_pkg\":\"dfu_bsa.zip\"}");
        // The packages hold short strings, because the tests look only at which file is returned.
        write("dfu_a.zip", "a");
        write("dfu_sa.zip", "sa");
        write("dfu_bsa.zip", "bsa");
    }

    private void write(String name, String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(dir, name))) {
            writer.write(text);
        }
    }

    private static DeviceInfo device(String model, String firmware) {
        DeviceInfo info = new DeviceInfo();
        info.setModel(model);
        info.setFirmware(firmware);
        // A fixed SCM string fills the third field, so that only model and firmware vary between
        // cases.
        info.setScm("8.0-abc");
        return info;
    }

    private static String upgrade(FirmwareCatalog catalog, String firmware) {
        // Only the file name is returned, so the cases compare names rather than full paths.
        return new File(catalog.getUpgradePackage(device("fob-0003-0002", firmware)).getPath()).getName();
    }

    @Test
    public void choosesThePackageByTheFirstNewerPart() {
        FirmwareCatalog catalog = new FirmwareCatalog();

        // Bootloader 7 is older than the manifest's 8, which takes the full package.
        assertEquals("dfu_bsa.zip", upgrade(catalog, "7_100_9"));
        // The bootloader matches, but softdevice 99 is older than 100, which takes the
        // softdevice-and-application package.
        assertEquals("dfu_sa.zip", upgrade(catalog, "8_99_9"));
        // Only build 5 is older than 7, which takes the application-only package.
        assertEquals("dfu_a.zip", upgrade(catalog, "8_100_5"));
        // a build listed in forcefull always gets the full package
        assertEquals("dfu_bsa.zip", upgrade(catalog, "8_100_3"));
        assertEquals("cogobeacon", catalog.getDeviceName(2, 3));

        assertTrue(catalog.needsUpgrade(device("fob-0003-0002", "8_100_5")));
        // Equal firmware needs no upgrade, and the package returned for it is a file that does not
        // exist rather than null.
        assertFalse(catalog.needsUpgrade(device("fob-0003-0002", "8_100_7")));
        assertFalse(catalog.getUpgradePackage(device("fob-0003-0002", "8_100_7")).exists());
        // a newer bootloader with an older build is not offered the older firmware
        assertFalse(catalog.needsUpgrade(device("fob-0003-0002", "9_100_1")));
        // no manifest for an OBD beacon
        assertFalse(catalog.needsUpgrade(device("obd-0001-0002", "1_0_0")));
        // With no manifest for type 1, the result is likewise a file that does not exist.
        assertFalse(catalog.getUpgradePackage(device("obd-0001-0002", "1_0_0")).exists());
    }

    @Test
    public void offersNoOlderFirmware() {
        // 9_99_9 is newer than the manifest's 8_100_7, although its minor part is lower
        assertFalse(new FirmwareCatalog().getUpgradePackage(device("fob-0003-0002", "9_99_9")).exists());
    }

    @Test
    public void offersOnlyThePackageOfTheDevicesHardwareType() throws IOException {
        // an OBD package of the same revision and name is listed before the fob's
        File obd = new File(dir.getParentFile(), "1");
        // Type 1 sits beside type 3 under revision 2, in firmware/2/1.
        obd.mkdirs();
        // An empty file is enough, since only its location is compared.
        new FileWriter(new File(obd, "dfu_a.zip")).close();
        File offered = new File(new FirmwareCatalog().getUpgradePackage(device("fob-0003-0002", "8_100_5")).getPath());
        // The offered file must lie in the fob's own directory, firmware/2/3.
        assertEquals(dir, offered.getParentFile());
    }
}
