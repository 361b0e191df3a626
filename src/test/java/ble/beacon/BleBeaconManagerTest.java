/*
 * Drives BleBeaconManager through Robolectric's shadow Bluetooth stack, from scan to disconnect.
 * Two devices advertise the beacon service. One is in the persisted refusal list and must never be
 * connected; the other gets a GATT connection whose interceptor installs three services with fixed
 * values. The test then checks the status bits, device values and battery level that the manager
 * writes to PersistedValue entries. Each is polled with await, since the manager works on its own
 * threads, and BeaconGatt is installed through @Config so that characteristic reads are answered.
 */
package ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import app.registry.PersistedValue;
import app.store.Registry;
import app.task.TaskId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleBeaconManagerTest.BeaconGatt.class)
public class BleBeaconManagerTest {
    private static final String BEACON = "C0:FF:EE:00:00:01";
    private static final String STRANGER = "C0:FF:EE:00:00:02";
    /**
     * Both adverts list this 128-bit service UUID, and the three characteristics of the third GATT
     * service follow the same UUID pattern.
     */
    private static final UUID BSAFE_SERVICE = UUID.fromString("AEE6B5B5-902C-41DD-AE6E-9C4ACF90332E");

    /** The beacon answers every read with the characteristic's value, as the device would. */
    @Implements(BluetoothGatt.class)
    public static class BeaconGatt extends ShadowBluetoothGatt {
        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            // The value returned by the read comes from the characteristic object itself, as
            // filled in by service below.
            return readIncomingCharacteristic(characteristic);
        }
    }

    private static UUID base(int shortUuid) {
        // Expands a 16-bit short UUID onto the Bluetooth base UUID: base(0x180F) gives
        // 0000180F-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", shortUuid));
    }

    private static BluetoothGattService service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Arguments alternate UUID and value, so an even count is expected. Every characteristic
        // is readable and writable, with no permissions.
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i],
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            characteristic.setValue((byte[]) characteristics[i + 1]);
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** An advertisement of the beacon service with a 4-byte identifier as manufacturer data. */
    private static ScanResult advert(BluetoothDevice device, int identifier) {
        ByteBuffer bytes = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN);
        // Each advertising structure is a length byte, counting the type byte and the data,
        // followed by the type. Here a flags structure of length 2 comes first, then a 128-bit
        // UUID list of length 17: one type byte plus 16 UUID bytes.
        bytes.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        // Advertisements carry the UUID least significant byte first, so the low half is written
        // first into the little-endian buffer.
        bytes.putLong(BSAFE_SERVICE.getLeastSignificantBits()).putLong(BSAFE_SERVICE.getMostSignificantBits());
        // Manufacturer data of length 7 holds the type, two company id bytes and the 4-byte
        // identifier. The parts add up to 5 + 16 + 4 + 4 = 29 bytes, filling the buffer exactly.
        bytes.put(new byte[] {7, (byte) 0xFF, 0x59, 0x00}).putInt(identifier);
        // The scan result gets an RSSI of -60 and a timestamp of 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes.array()), -60, 0L);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, before the assertion reports what was
        // awaited.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static int status() {
        // Defaults to 0, so every status bit reads as clear until the manager stores a value.
        return new PersistedValue("bSafeBleServiceConnactionStatus", 0).getInt();
    }

    @Test
    public void aScannedBeaconIsConnectedAndItsValuesReachTheRegistry() throws Exception {
        AcornManager.init(RuntimeEnvironment.getApplication());
        // the device monitor starts on the main thread, as AcornManager.initialize starts it
        Registry monitor = LibraryLoader.getLibrary().getExecutor();
        monitor.isEnabled();
        Context context = (Context) LibraryLoader.getLibrary().getContext();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Turns the shadow adapter on for the manager.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice beacon = adapter.getRemoteDevice(BEACON);
        BluetoothDevice stranger = adapter.getRemoteDevice(STRANGER);
        // Runs when the manager opens a GATT connection to the beacon, so the services exist
        // before discovery. They are the device strings, a battery service whose single value 87
        // is the level checked later, and the beacon service with three empty characteristics.
        shadowOf(beacon).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service(base(0x180A),
                    base(0x2A24), "obd-0001-0002".getBytes(), base(0x2A25), "00000000CAFE0001".getBytes(),
                    base(0x2A26), "1_0_5".getBytes(), base(0x2A28), "1.0.5-abc123".getBytes()));
            shadowOf(gatt).addDiscoverableService(service(base(0x180F), base(0x2A19), new byte[] {87}));
            shadowOf(gatt).addDiscoverableService(service(BSAFE_SERVICE,
                    UUID.fromString("AEE60001-902C-41DD-AE6E-9C4ACF90332E"), new byte[0],
                    UUID.fromString("AEE60002-902C-41DD-AE6E-9C4ACF90332E"), new byte[0],
                    UUID.fromString("AEE60003-902C-41DD-AE6E-9C4ACF90332E"), new byte[0]));
        });
        // both advertise the beacon service; the stranger was refused before
        new PersistedValue("bSafePeripheralBlacklist", "[]").setValue("[\"" + STRANGER + "\"]").save();
        // Scan results carry identifiers 7 and 9. The refused device is added first, so it is the
        // first result the manager meets.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(stranger, 7));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(beacon, 9));

        // started as AcornManager.startBSafe starts it, then asked to scan as SensorHub asks
        BleBeaconManager manager = new BleBeaconManager();
        manager.isOpen();
        manager.activate();
        try {
            new StateQuery(TaskId.ANON).isStopped();

            // The shadow does not complete connections on its own, so once the manager has opened
            // a GATT the test reports the link as connected.
            await("the beacon is connected", () -> !shadowOf(beacon).getBluetoothGatts().isEmpty());
            shadowOf(beacon).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

            // read, then paired and bonded over the control point: paired, connected and bonded bits
            await("paired, connected and bonded", () -> status() == 7);
            // The expected values match the device strings installed above: the SCM string without
            // its last dash part, the model string as is, and build 5 from 1_0_5.
            assertEquals("1.0.5", new PersistedValue("cogoBeaconVersion", "").getString());
            assertEquals("obd-0001-0002", new PersistedValue("cogoBeaconModel", "").getString());
            assertEquals(5L, new PersistedValue("cogoBeaconCode", 0L).getLong());
            assertTrue("the refused beacon is ignored", shadowOf(stranger).getBluetoothGatts().isEmpty());

            new StateQuery(TaskId.ANON).isDriving();
            // The default of 100 differs from the 87 the beacon reports, so the await holds only
            // once the manager has stored the level it read.
            await("the battery level is read", () -> new PersistedValue("bSafeBatteryLevelPercent", 100).getInt() == 87);

            shadowOf(beacon).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            // Of the three bits in 7, only the paired bit, 1, survives the disconnect.
            await("only paired once disconnected", () -> status() == 1);
        } finally {
            manager.close(true);
            // The device monitor is set enabled again even if an assertion failed.
            monitor.setEnabled(true);
        }
    }
}
