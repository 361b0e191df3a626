package ble.beacon;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import files.FirmwareFile;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;
import prompts.LocationPromptBuilder;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TaskTimer;
import app.timer.TimerScheduler;
import app.util.Iterables;
import app.util.Longs;
import app.util.ResponseHolder;
import ble.BleCentral;
import ble.gatt.BatteryService;
import ble.gatt.BleError;
import ble.gatt.BleEvent;
import ble.gatt.BleEventListener;
import ble.gatt.Characteristic;
import ble.gatt.DeviceInformationService;
import ble.gatt.DelegatingBleCallback;
import ble.gatt.DfuService;
import ble.gatt.HidKeyboardService;
import ble.gatt.SecureDfuService;
import diagnostics.DiagnosticRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

public class BleBeaconManager extends ManagedTask implements BleEventListener {

    private List<ConnectionListener> listeners;

    private DeviceInformationService deviceInfoService;
    private BatteryService batteryService;
    private HidKeyboardService hidKeyboardService;

    private DfuService dfuService;
    private SecureDfuService secureDfuService;

    private final BeaconLoggerService cogoLoggerService;
    private final BeaconBleService bSafeService;

    private FirmwareCatalog firmwareCatalog;
    private HashMap devices;
    private HashSet blacklist;
    private byte[] pendingBytesA;
    private byte[] pendingBytesB;

    private final AppLogger logger;
    private AppLogger deviceLog;

    private DiagnosticRegistry diagnostics;
    private final ResourceBundle strings;
    private final DelegatingBleCallback central;
    private List deviceNamePatterns;
    private List scanServiceUuids;
    private Vector discoveryUuids;

    private PersistedValue peripheralsSetting;
    private PersistedValue blacklistSetting;
    private PersistedValue beaconVersionSetting;
    private PersistedValue beaconCodeSetting;
    private PersistedValue beaconModelSetting;
    private PersistedValue connectionStatusSetting;

    private StatusTask statusTask;

    private String firstConnectedUuid;
    private int pairedCount = 0;
    private int connectedCount = 0;
    private int bondedCount = 0;
    private int pendingIdentifier = 0;
    private boolean forceResetPending;
    private boolean interfaceReset = false;
    private boolean bluetoothOn = false;
    private boolean lastLimited = false;
    private boolean lastFirstOverride = false;
    private boolean lastSecondOverride = false;

    private PersistedValue voltageSetting;
    private PersistedValue batterySetting;

    private ObdPairingRunnable obdPairingRunnable;
    private PebblePairingRunnable pebblePairingRunnable;
    private PendingUpgradeRunnable upgradeRunnable;
    private PairRunnable pairRunnable;
    private DisconnectRunnable disconnectRunnable;
    private RepairRunnable repairRunnable;
    private RepairNeededRunnable repairNeededRunnable;
    private PersistedValue macSetting;
    private PersistedValue gpsSetting;

    private void handleUpgradeError(DeviceRecord deviceRecord) {
        cleanupDevice(deviceRecord);
        deviceRecord.upgradeMode = true;
        this.central.schedule(30000L, this.deviceNamePatterns, this.scanServiceUuids);
    }

    private void saveDevicesState() {
        JsonObject deviceMap = new JsonObject();
        int paired = 0;
        int connected = 0;
        int bonded = 0;
        try {
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                JsonObject deviceJson;
                if (((DeviceRecord) entry.getValue()).paired) {
                    paired++;
                }
                if (((DeviceRecord) entry.getValue()).connected) {
                    connected++;
                }
                if (((DeviceRecord) entry.getValue()).bonded) {
                    bonded++;
                }
                deviceJson = new JsonObject();
                JsonArray clones = new JsonArray();
                for (Map.Entry clone : (Set<Map.Entry>) ((DeviceRecord) entry.getValue()).obdIdentities.entrySet()) {
                    JsonObject clonejson = new JsonObject();
                    clonejson.put("serial_num", clone.getKey());
                    clonejson.put("obdid", ((DeviceRecord.ObdIdentity) clone.getValue()).obdId);
                    clones.add(clonejson);
                }
                deviceJson.put("clones", clones);
                deviceJson.put("identifier", ((DeviceRecord) entry.getValue()).identifier);
                deviceJson.put("obdid", ((DeviceRecord) entry.getValue()).obdId);
                deviceJson.put("paired", ((DeviceRecord) entry.getValue()).paired);
                deviceJson.put("serial", ((DeviceRecord) entry.getValue()).serial);
                deviceJson.put("keys", ((DeviceRecord) entry.getValue()).keyStore);
                deviceMap.put((String) entry.getKey(), deviceJson);
            }
        } catch (JsonException exception) {
            this.logger.error(this, "unable to save beacon peripherals state");
        }
        // whatever was collected is stored, even after a failure
        this.peripheralsSetting.setValue(deviceMap.toString()).save();
        this.pairedCount = paired;
        this.connectedCount = connected;
        this.bondedCount = bonded;
        updateCounts();
    }

    private void disconnectDevice(DeviceRecord deviceRecord) {
        if (deviceRecord.connecting || deviceRecord.connected) {
            this.central.select(deviceRecord.uuid);
        }
    }

    private void sendDataPacket(DeviceRecord deviceRecord) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
            byte[] payload = SessionUtils.hexToBytes(deviceRecord.keyStore.getString("data"));
            byte[] payloadNew = new byte[(payload.length + 1)];
            payloadNew[0] = (byte) 16;
            System.arraycopy(payload, 0, payloadNew, 1, payload.length);
            if (bSafeService.controlPointCharacteristic.writeBytes(deviceRecord.uuid, payloadNew) == 0) {
                writeCommand(deviceRecord, bSafeService.controlPointCharacteristic, payloadNew);
            }
            deviceRecord.resetPending = true;
        }
    }

    private void cleanupIfRequested(DeviceRecord deviceRecord) {
        if (deviceRecord.removeBondKeys) {
            this.central.select(deviceRecord.uuid);
        }
    }

    private void sendPendingBytesA(DeviceRecord deviceRecord) {
        if (this.pendingBytesA.length > 2 && bSafeService.controlPointCharacteristic.writeBytes(deviceRecord.uuid, this.pendingBytesA) == 0) {
            writeCommand(deviceRecord, bSafeService.controlPointCharacteristic, this.pendingBytesA);
        }
    }

    private void resetDeviceState(DeviceRecord deviceRecord) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
            deviceRecord.keyStore = new JsonObject();
            saveDevicesState();
        }
    }

    private void updateCharacteristicMode(boolean enable) {
        if (enable) {
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                if (((DeviceRecord) entry.getValue()).notifyPending && ((DeviceRecord) entry.getValue()).deviceInfo.getFirmwareBuild() > RgbPacker.pack(1, 1, 2) && bSafeService.controlPointCharacteristic.writeByte(((DeviceRecord) entry.getValue()).uuid, (byte) 11) == 0) {
                    writeCommandByte((DeviceRecord) entry.getValue(), bSafeService.controlPointCharacteristic, (byte) 11);
                }
            }
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
            if (((DeviceRecord) entry.getValue()).notifyPending && ((DeviceRecord) entry.getValue()).deviceInfo.getFirmwareBuild() > RgbPacker.pack(1, 1, 2) && bSafeService.controlPointCharacteristic.writeByte(((DeviceRecord) entry.getValue()).uuid, (byte) 10) == 0) {
                writeCommandByte((DeviceRecord) entry.getValue(), bSafeService.controlPointCharacteristic, (byte) 10);
            }
        }
    }

    private void resetAllDevices() {
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            this.central.setEnabledFor((String) entry.getKey(), false);
            this.central.select((String) entry.getKey());
        }
        this.devices.clear();
        this.peripheralsSetting.setValue("{}");
        saveDevicesState();
        this.blacklist.clear();
        this.blacklistSetting.setValue("[]");
        saveBlacklist();
        if (this.central.isConnected()) {
            this.central.reset();
        }
    }

    private void sendIvRequest(DeviceRecord deviceRecord) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
            deviceRecord.macChanged = false;
            byte[] payload = SessionUtils.hexToBytes(deviceRecord.keyStore.getString("iv"));
            byte[] payloadNew = new byte[(payload.length + 1)];
            payloadNew[0] = (byte) 13;
            System.arraycopy(payload, 0, payloadNew, 1, payload.length);
            if (bSafeService.controlPointCharacteristic.writeBytes(deviceRecord.uuid, payloadNew) == 0) {
                writeCommand(deviceRecord, bSafeService.controlPointCharacteristic, payloadNew);
            }
        }
    }

    private DeviceRecord getDevice(String uuid) throws DeviceUuidException {
        DeviceRecord deviceRecord = (DeviceRecord) this.devices.get(uuid);
        if (deviceRecord == null) {
            throw new DeviceUuidException(uuid);
        }
        return deviceRecord;
    }

    private void sendMacAddress(DeviceRecord deviceRecord, String mac, Boolean flag) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
            byte[] payloadIn;
            int position;
            String[] macValue = mac.split(":");
            if (macValue.length == 6) {
                // command byte followed by the MAC bytes in reverse order
                payloadIn = new byte[7];
                payloadIn[0] = (byte) 12;
                position = macValue.length - 1;
                for (int k = 1; k < 7; k++) {
                    payloadIn[k] = (byte) Integer.parseInt(macValue[position], 16);
                    position--;
                }
                if (bSafeService.controlPointCharacteristic.writeBytes(deviceRecord.uuid, payloadIn) == 0) {
                    writeCommand(deviceRecord, bSafeService.controlPointCharacteristic, payloadIn);
                }
                if (!flag.booleanValue()) {
                    deviceRecord.macChanged = true;
                    return;
                }
                return;
            }
            payloadIn = new byte[]{(byte) 12};
            if (bSafeService.controlPointCharacteristic.writeBytes(deviceRecord.uuid, payloadIn) == 0) {
                writeCommand(deviceRecord, bSafeService.controlPointCharacteristic, payloadIn);
            }
        }
    }

    private FirmwareFile findFirmware(String uuid, int firmwareType) {
        for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
            if (((DeviceRecord) entry.getValue()).upgradeMode && ((DeviceRecord) entry.getValue()).firmwareFile.exists()) {
                return ((DeviceRecord) entry.getValue()).firmwareFile;
            }
            if (uuid.equals(((DeviceRecord) entry.getValue()).uuid)) {
                return this.firmwareCatalog.getBsaPackage(((DeviceRecord) entry.getValue()).deviceInfo.getHardwareRevision(), ((DeviceRecord) entry.getValue()).deviceInfo.getHardwareTypeId());
            }
        }
        showSoftwareSelection(uuid, firmwareType);
        return new FirmwareFile();
    }

    private void sendPendingBytesB(DeviceRecord deviceRecord) {
        if (this.pendingBytesB.length > 2 && bSafeService.controlPointCharacteristic.writeBytes(deviceRecord.uuid, this.pendingBytesB) == 0) {
            writeCommand(deviceRecord, bSafeService.controlPointCharacteristic, this.pendingBytesB);
        }
    }

    private void requestDeviceStatus(DeviceRecord deviceRecord) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() > RgbPacker.pack(1, 0, 0) && !deviceRecord.identityKnown && bSafeService.controlPointCharacteristic.writeByte(deviceRecord.uuid, (byte) 8) == 0) {
            writeCommandByte(deviceRecord, bSafeService.controlPointCharacteristic, (byte) 8);
        }
    }

    private void updateCounts() {
        int status;
        if (this.pairedCount < 0) {
            this.logger.error(this, "number of beacons paired is unexpectedly less than 0");
            this.pairedCount = 0;
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                if (((DeviceRecord) entry.getValue()).paired) {
                    this.pairedCount++;
                }
            }
        }
        if (this.pairedCount > this.devices.size()) {
            this.logger.error(this, "number of beacons paired is unexpectedly more than the number of known beacons");
            this.pairedCount = 0;
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                if (((DeviceRecord) entry.getValue()).paired) {
                    this.pairedCount++;
                }
            }
        }
        if (this.connectedCount < 0) {
            this.logger.error(this, "number of beacons connected is unexpectedly less than 0");
            this.connectedCount = 0;
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                if (((DeviceRecord) entry.getValue()).connected) {
                    this.connectedCount++;
                }
            }
        }
        if (this.connectedCount > this.devices.size()) {
            this.logger.error(this, "number of beacons connected is unexpectedly more than the number of known beacons");
            this.connectedCount = 0;
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                if (((DeviceRecord) entry.getValue()).connected) {
                    this.connectedCount++;
                }
            }
        }
        if (this.bondedCount < 0) {
            this.logger.error(this, "number of beacons bonded is unexpectedly less than 0");
            this.bondedCount = 0;
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                if (((DeviceRecord) entry.getValue()).bonded) {
                    this.bondedCount++;
                }
            }
        }
        if (this.bondedCount > this.devices.size()) {
            this.logger.error(this, "number of beacons bonded is unexpectedly more than the number of known beacons");
            this.bondedCount = 0;
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                if (((DeviceRecord) entry.getValue()).bonded) {
                    this.bondedCount++;
                }
            }
        }
        if (this.bondedCount > this.pairedCount) {
            this.logger.error(this, "number of beacons bonded is unexpectedly more than the number of beacons paired");
        }
        if (this.bondedCount > this.connectedCount) {
            this.logger.error(this, "number of beacons bonded is unexpectedly more than the number of beacons connected");
        }
        // bit 1: paired, bit 2: connected, bit 4: bonded
        status = (this.pairedCount > 0 ? 1 : 0) | (this.connectedCount > 0 ? 2 : 0);
        if (this.bondedCount > 0) {
            status |= 4;
        }
        this.connectionStatusSetting.setValue(status);
    }

    private void requestStatus(DeviceRecord deviceRecord) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0) && SessionUtils.isNullOrEmpty(deviceRecord.identifierKey) && bSafeService.controlPointCharacteristic.writeByte(deviceRecord.uuid, (byte) 18) == 0) {
            writeCommandByte(deviceRecord, bSafeService.controlPointCharacteristic, (byte) 18);
        }
    }

    private void onNotificationsDisabled(DeviceRecord deviceRecord) {
        deviceRecord.notificationsEnabled = false;
        if (deviceRecord.bonded) {
            disconnectDevice(deviceRecord);
        }
    }

    private void setDeviceIdentifier(DeviceRecord deviceRecord, long value) {
        String formatLong = Longs.formatLong(value);
        if (((DeviceRecord.ObdIdentity) deviceRecord.obdIdentities.get(formatLong)) == null) {
            deviceRecord.obdIdentities.put(formatLong, new DeviceRecord.ObdIdentity());
        }
        deviceRecord.identifierKey = formatLong;
        saveDevicesState();
    }

    private void onNotificationsEnabled(DeviceRecord deviceRecord) {
        deviceRecord.notificationsEnabled = true;
        if (deviceRecord.bonded) {
            requestNotificationSettings(deviceRecord);
        }
    }

    private void setDeviceObdId(DeviceRecord deviceRecord, short index) {
        if (deviceRecord.obdId != index) {
            for (ConnectionListener connectionListener : this.listeners) {
                connectionListener.onSample(deviceRecord.serial, deviceRecord.obdId, index);
            }
            deviceRecord.obdId = index;
            saveDevicesState();
        }
        deviceRecord.identityKnown = true;
    }

    private void markBatteryReady(DeviceRecord deviceRecord) {
        deviceRecord.batteryDiscovered = true;
    }

    private void setCloneObdId(DeviceRecord deviceRecord, short index) {
        DeviceRecord.ObdIdentity obdIdentity = (DeviceRecord.ObdIdentity) deviceRecord.obdIdentities.get(deviceRecord.identifierKey);
        if (obdIdentity != null) {
            if (obdIdentity.obdId == 0) {
                obdIdentity.obdId = index;
                saveDevicesState();
            } else if (obdIdentity.obdId != index) {
                for (ConnectionListener connectionListener : this.listeners) {
                    connectionListener.onRemoved(deviceRecord.identifierKey);
                }
                obdIdentity.obdId = index;
                saveDevicesState();
            }
        } else {
            deviceRecord.obdIdentities.put(deviceRecord.identifierKey, new DeviceRecord.ObdIdentity(index));
        }
        deviceRecord.identityKnown = true;
    }

    private void applyBatteryLevel(DeviceRecord deviceRecord, byte[] level) {
        Characteristic.ByteValue byteValue = new Characteristic.ByteValue();

        batteryService.batteryLevel.decodeByte(level, byteValue, 0);
        deviceRecord.batteryLevel = byteValue.value;
        this.batterySetting.setValue((int) byteValue.value);
    }

    private void applyVoltage(int value) {
        this.voltageSetting.setValue(value);
        if (this.diagnostics.setInt("cogoB Supply milliVolts", value)) {
            this.diagnostics.stop();
        }
    }

    private void handleConnectionState(DeviceRecord deviceRecord) {
        this.interfaceReset = false;
        deviceRecord.identityKnown = false;
        reportConnectedNoErrors(deviceRecord);
        if (deviceRecord.deviceInfo.isComplete()) {
            deviceRecord.readyPending = false;
            if (!deviceRecord.setupDone) {
                if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
                    if (deviceRecord.repairRequested) {
                        if (bSafeService.controlPointCharacteristic.writeByte(deviceRecord.uuid, (byte) 20) == 0) {
                            this.logger.error(this, "failed to write controlPoint characteristic to erase peripheral keys - force disconnecting device with uuid [" + deviceRecord.uuid + "]");
                            disconnectDevice(deviceRecord);
                        }
                        deviceRecord.repairRequested = false;
                    } else {
                        this.logger.info(this, "cogoBeacon v2.x firmware detected - waiting for beacon to start connection sharing procedure");

                        bSafeService.readValue(deviceRecord.uuid, bSafeService.eventSourceCharacteristic.getUuid());
                    }
                } else if (!deviceRecord.paired) {
                    this.logger.info(this, "cogoBeacon v1.x firmware is ready - initiating pairing");
                    startPairingByUuid(deviceRecord.uuid);
                } else if (!deviceRecord.bonded) {
                    this.logger.info(this, "cogoBeacon v1.x firmware is ready - initiating bonding");
                    startBonding(deviceRecord);
                }
            } else {
                return;
            }
        } else if (deviceRecord.pendingWrites.size() > 0) {
            Iterator it = deviceRecord.pendingWrites.iterator();
            while (it.hasNext()) {
                ((Runnable) it.next()).run();
            }
            deviceRecord.pendingWrites.clear();
            return;
        } else {
            deviceRecord.readyPending = true;
            return;
        }
        deviceRecord.setupDone = true;
        warnGpsActivation(deviceRecord);
    }

    private void requestNotificationSettings(DeviceRecord deviceRecord) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 21) && deviceRecord.notificationsEnabled && bSafeService.controlPointCharacteristic.writeByte(deviceRecord.uuid, (byte) 24) == 0) {
            writeCommandByte(deviceRecord, bSafeService.controlPointCharacteristic, (byte) 24);
        }
    }

    private void handleCharRead(DeviceRecord deviceRecord, String uuid, byte[] bytes) {
        Characteristic.StringValue stringValue;

        switch (uuid) {
            case "AEE60002-902C-41DD-AE6E-9C4ACF90332E":
                handleCharacteristicValue(deviceRecord, bytes);
                break;
            case "6E400003-B5A3-F393-E0A9-E50E24DCCA9E":
                Characteristic.StringValue stringValue2 = new Characteristic.StringValue();
                this.cogoLoggerService.txCharacteristic.decodeString(bytes, stringValue2, 0);
                if (deviceRecord.debugLogEnabled || !stringValue2.value.contains("ble_cli:~$")) {
                    try {
                        deviceRecord.logBuffer = deviceRecord.logBuffer + stringValue2.value;
                        int start = deviceRecord.logBuffer.indexOf("<debug> ");
                        int end;

                        if (start != -1) {
                            end = deviceRecord.logBuffer.indexOf("\r\n", start);
                            if (end != -1) {
                                this.deviceLog.debug(this, deviceRecord.logBuffer.substring(start + "<debug> ".length(), end));
                            }
                        } else {
                            start = deviceRecord.logBuffer.indexOf("<info> ");
                            if (start != -1) {
                                end = deviceRecord.logBuffer.indexOf("\r\n", start);
                                if (end != -1) {
                                    this.deviceLog.info(this, deviceRecord.logBuffer.substring(start + "<info> ".length(), end));
                                }
                            } else {
                                start = deviceRecord.logBuffer.indexOf("<warning> ");
                                if (start != -1) {
                                    end = deviceRecord.logBuffer.indexOf("\r\n", start);
                                    if (end != -1) {
                                        this.deviceLog.warn(this, deviceRecord.logBuffer.substring(start + "<warning> ".length(), end));
                                    }
                                } else {
                                    start = deviceRecord.logBuffer.indexOf("<error> ");
                                    if (start != -1) {
                                        end = deviceRecord.logBuffer.indexOf("\r\n", start);
                                        if (end != -1) {
                                            this.deviceLog.error(this, deviceRecord.logBuffer.substring(start + "<error> ".length(), end));
                                        }
                                    } else {
                                        end = -1;
                                    }
                                }
                            }
                        }
                        if (end != -1) {
                            deviceRecord.logBuffer = deviceRecord.logBuffer.substring(end);
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        this.logger.error(this, "logging failed - log message out of bounds, resetting log buf");
                        deviceRecord.logBuffer = "";
                    }
                } else if (this.cogoLoggerService.rxCharacteristic.writeBytes(deviceRecord.uuid, "log enable debug MOTION APP APP_CSBS\r\n".getBytes()) == 0) {
                    this.logger.error(this, "unable to write the command to start cogoBeacon logging");
                } else {
                    deviceRecord.debugLogEnabled = true;
                }
                break;
            case "2A19":
                applyBatteryLevel(deviceRecord, bytes);
                break;
            case "2A24":
                Characteristic.StringValue stringValue3 = new Characteristic.StringValue();
                this.deviceInfoService.modelNumber.decodeStringRange(bytes, stringValue3, 0, 0);
                deviceRecord.deviceInfo.setModel(stringValue3.value);
                this.beaconModelSetting.setValue(stringValue3.value);
                break;
            case "2A25":
                Characteristic.StringValue serialValue = new Characteristic.StringValue();
                deviceInfoService.serialNumber.decodeStringRange(bytes, serialValue, 0, 0);
                if (!serialValue.value.equals("na") && serialValue.value.length() == 16) {
                    try {
                        deviceRecord.serial = Long.parseUnsignedLong(serialValue.value, 16);
                        int serialIdentifier = (int) deviceRecord.serial;
                        if (serialIdentifier != deviceRecord.identifier) {
                            if (deviceRecord.identifier != 0) {
                                this.logger.warn(this, "beacon identifier mismatch with serial number - updating beacon identifier");
                            }
                            deviceRecord.identifier = serialIdentifier;
                            if (this.pendingIdentifier != 0 && this.pendingIdentifier == serialIdentifier) {
                                this.pendingIdentifier = 0;
                            }
                            saveDevicesState();
                        }
                    } catch (NumberFormatException e2) {
                        this.logger.error(this, "bad serial number format: " + serialValue);
                    }
                }
                break;
            case "2A26":
                stringValue = new Characteristic.StringValue();
                this.deviceInfoService.firmwareRevision.decodeStringRange(bytes, stringValue, 0, 0);
                deviceRecord.deviceInfo.setFirmware(stringValue.value);
                break;
            case "2A28":
                stringValue = new Characteristic.StringValue();
                this.deviceInfoService.softwareRevision.decodeStringRange(bytes, stringValue, 0, 0);
                deviceRecord.deviceInfo.setScm(stringValue.value);
                this.beaconVersionSetting.setValue(deviceRecord.deviceInfo.getScmVersion());
                this.beaconCodeSetting.setValue((long) deviceRecord.deviceInfo.getFirmwareBuild());
                break;
            default:
                break;
        }
        if (deviceRecord.deviceInfo.isComplete()) {
            if (deviceRecord.deviceInfo.getFirmwareBuild() <= RgbPacker.pack(0, 0, 1)) {
                onDeviceBonded(deviceRecord);
            }

            if (deviceRecord.statusUpdatePending) {

                deviceRecord.statusUpdatePending = false;
                if (firmwareCatalog.needsUpgrade(deviceRecord.deviceInfo)) {
                    showUpgradeDialog(deviceRecord, strings.getString("There is updated software available for the connected cogoBeacon"));
                }
            }

            if (deviceRecord.readyPending) {
                handleConnectionState(deviceRecord);
            }
        }
    }

    private void storeEncryptedPayload(DeviceRecord deviceRecord, byte[] payload) {
        try {
            if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
                if (payload == null || payload.length < 33) {
                    this.logger.error(this, "encrypted payload too short from device with uuid [" + deviceRecord.uuid + "]");
                    return;
                }
                int dataLength = payload[32] & 0xff;
                if (dataLength > payload.length - 33) {
                    this.logger.error(this, "encrypted payload length mismatch from device with uuid [" + deviceRecord.uuid + "]");
                    return;
                }
                deviceRecord.keyStore.put("iv", SessionUtils.toHexRange(payload, 0, 16));
                deviceRecord.keyStore.put("hash", SessionUtils.toHexRange(payload, 16, 16));
                deviceRecord.keyStore.put("data", SessionUtils.toHexRange(payload, 33, dataLength));
                saveDevicesState();
            }
        } catch (JsonException exception) {
            this.logger.error(this, "unable to encode json string");
        }
    }

    private void handleWriteError(DeviceRecord deviceRecord, String uuid, BleError error) {
        if (error.getErrorCode() == BleError.ErrorCode.BleErrorPairing) {
            handlePairingError(deviceRecord);
        }
    }

    private void sendHashCheck(DeviceRecord deviceRecord, byte[] payload) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
            int hashResult;
            if (Arrays.equals(SessionUtils.hexToBytes(deviceRecord.keyStore.getString("hash")), payload)) {
                hashResult = 14;
            } else {
                hashResult = 15;
            }
            if (bSafeService.controlPointCharacteristic.writeByte(deviceRecord.uuid, (byte) hashResult) == 0) {
                writeCommandByte(deviceRecord, bSafeService.controlPointCharacteristic, (byte) hashResult);
            }
        }
    }

    private void writeCommandByte(DeviceRecord deviceRecord, Characteristic characteristic, byte command) {
        queueWrite(deviceRecord, characteristic, new byte[]{command});
    }

    private void repairDevice(String uuid) {
        try {
            DeviceRecord deviceRecord = getDevice(uuid);
            deviceRecord.repairRequested = true;
            disconnectDevice(deviceRecord);
        } catch (DeviceUuidException e) {
            this.logger.error(this, "unexpected error - unable to locate device record with UUID: " + uuid);
        }
    }

    private void writeCommand(DeviceRecord deviceRecord, Characteristic characteristic, byte[] command) {
        queueWrite(deviceRecord, characteristic, command);
    }

    private void handleWriteOk(DeviceRecord deviceRecord, String uuid) {
        this.connectionStatusSetting.setValue(this.connectionStatusSetting.getIntValue() | 4);
        if (uuid.equals("AEE60003-902C-41DD-AE6E-9C4ACF90332E")) {
            if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
                if (!deviceRecord.paired) {
                    onPaired(deviceRecord);
                }
                onDeviceBonded(deviceRecord);
                requestStatus(deviceRecord);
            } else if (!bSafeService.eventSourceCharacteristic.requestRead(deviceRecord.uuid)) {
                this.logger.error(this, "failed to start notifications on characteristic " + bSafeService.eventSourceCharacteristic.getName());
            }
        } else if (uuid.equals("AEE60001-902C-41DD-AE6E-9C4ACF90332E") && deviceRecord.deviceInfo.getFirmwareBuild() < RgbPacker.pack(2, 0, 0)) {
            if (!deviceRecord.paired) {
                onPaired(deviceRecord);
            }
            if (!deviceRecord.bonded) {
                onDeviceBonded(deviceRecord);
            }
        }
    }

    private void readDeviceInfo(DeviceRecord deviceRecord) {
        if (!deviceRecord.deviceInfo.isComplete()) {
            if (!this.deviceInfoService.writeValue(deviceRecord.uuid, "2A25")) {
                this.logger.error(this, "unable to read characteristic serialNumber");
            }
            if (!this.deviceInfoService.writeValue(deviceRecord.uuid, "2A24")) {
                this.logger.error(this, "unable to read characteristic modelNumber");
            }
            if (!this.deviceInfoService.writeValue(deviceRecord.uuid, "2A26")) {
                this.logger.error(this, "unable to read characteristic firmwareRevision");
            }
            if (!this.deviceInfoService.writeValue(deviceRecord.uuid, "2A28")) {
                this.logger.error(this, "unable to read characteristic softwareRevision");
            }
        }
    }

    private void handleCharacteristicValue(DeviceRecord deviceRecord, byte[] data) {
        Characteristic.ByteValue byteValue = new Characteristic.ByteValue();
        int offset = this.bSafeService.eventSourceCharacteristic.decodeByte(data, byteValue, 0);

        // the first byte carries the event id, its arguments follow
        switch (byteValue.value) {
            case 1: {
                Characteristic.ShortValue shortValue = new Characteristic.ShortValue();
                this.bSafeService.eventSourceCharacteristic.decodeShort(data, shortValue, offset);
                applyVoltage(shortValue.value);
                if (deviceRecord.deviceInfo.getFirmwareBuild() < RgbPacker.pack(2, 0, 0)) {
                    requestDeviceStatus(deviceRecord);
                }
                return;
            }
            case 2: {
                Characteristic.ShortValue shortValue = new Characteristic.ShortValue();
                this.bSafeService.eventSourceCharacteristic.decodeShort(data, shortValue, offset);
                if (deviceRecord.deviceInfo.getFirmwareBuild() < RgbPacker.pack(2, 0, 0)) {
                    setDeviceObdId(deviceRecord, shortValue.value);
                } else {
                    setCloneObdId(deviceRecord, shortValue.value);
                }
                sendPendingBytesA(deviceRecord);
                sendPendingBytesB(deviceRecord);
                requestNotificationSettings(deviceRecord);
                return;
            }
            case 3: {
                if (this.forceResetPending) {
                    this.logger.info(this, "force reset beacon is enabled - sending factory reset");
                    this.forceResetPending = false;
                    deviceRecord.resetPending = true;
                    deviceRecord.forceResetRequested = true;
                    if (this.bSafeService.controlPointCharacteristic.writeByte(deviceRecord.uuid, (byte) 3) == 0) {
                        writeCommandByte(deviceRecord, this.bSafeService.controlPointCharacteristic, (byte) 3);
                    }
                    return;
                }
                Characteristic.BooleanValue booleanValue = new Characteristic.BooleanValue(false);
                if (deviceRecord.deviceInfo.getFirmwareBuild() > RgbPacker.pack(2, 0, 15)) {
                    this.bSafeService.eventSourceCharacteristic.decodeBoolean(data, booleanValue, offset);
                }
                sendMacAddress(deviceRecord, this.macSetting.getStringValue(), booleanValue.value);
                return;
            }
            case 4:
                sendIvRequest(deviceRecord);
                return;
            case 5: {
                Characteristic.ByteListValue byteListValue = new Characteristic.ByteListValue();
                this.bSafeService.eventSourceCharacteristic.decodeBytesRange(data, byteListValue, offset, 16);
                sendHashCheck(deviceRecord, byteListValue.toBytes());
                return;
            }
            case 6:
                sendDataPacket(deviceRecord);
                return;
            case 7: {
                Characteristic.ByteListValue byteListValue = new Characteristic.ByteListValue();
                this.bSafeService.eventSourceCharacteristic.decodeBytes(data, byteListValue, offset);
                storeEncryptedPayload(deviceRecord, byteListValue.toBytes());
                return;
            }
            case 8: {
                Characteristic.BooleanValue booleanValue2 = new Characteristic.BooleanValue();
                this.bSafeService.eventSourceCharacteristic.decodeBoolean(data, booleanValue2, offset);
                if (!booleanValue2.value) {
                    showPairDialog(deviceRecord.uuid);
                    return;
                }
                startBonding(deviceRecord);
                return;
            }
            case 9: {
                Characteristic.LongValue longValue = new Characteristic.LongValue();
                this.bSafeService.eventSourceCharacteristic.decodeLong(data, longValue, offset);
                setDeviceIdentifier(deviceRecord, longValue.value);
                for (ConnectionListener connectionListener : this.listeners) {
                    connectionListener.onRemoved(deviceRecord.identifierKey);
                }
                DeviceRecord.ObdIdentity obdIdentity = (DeviceRecord.ObdIdentity) deviceRecord.obdIdentities.get(deviceRecord.identifierKey);
                if (obdIdentity != null) {
                    obdIdentity.obdId = 0;
                    saveDevicesState();
                }
                return;
            }
            case 11: {
                Characteristic.LongValue longValue2 = new Characteristic.LongValue();
                this.bSafeService.eventSourceCharacteristic.decodeLong(data, longValue2, offset);
                if (SessionUtils.isNullOrEmpty(deviceRecord.identifierKey)) {
                    setDeviceIdentifier(deviceRecord, longValue2.value);
                    for (ConnectionListener connectionListener : this.listeners) {
                        connectionListener.onAddressChanged(deviceRecord.identifierKey);
                    }
                }
                for (ConnectionListener connectionListener2 : this.listeners) {
                    connectionListener2.onTimeout(deviceRecord.identifierKey, deviceRecord.deviceInfo.getFirmwareBuild());
                }
                if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
                    requestDeviceStatus(deviceRecord);
                }
                return;
            }
            case 14: {
                Vector vector = new Vector<>(Collections.singletonList(this.hidKeyboardService.getServiceUuid()));
                this.central.update(deviceRecord.uuid, vector);
                return;
            }
            case 16:
                this.central.reset();
                deviceRecord.removeBondKeys = true;
                this.central.setEnabledFor(deviceRecord.uuid, false);
                if (deviceRecord.pairingWaitTimer != null) {
                    TimerScheduler.getInstance().remove(deviceRecord.pairingWaitTimer);
                    deviceRecord.pairingWaitTimer = null;
                }
                return;
            case 17: {
                Characteristic.ByteValue lengthValue = new Characteristic.ByteValue();
                int textOffset = offset + this.bSafeService.eventSourceCharacteristic.decodeByte(data, lengthValue, offset);
                Characteristic.StringValue stringValue3 = new Characteristic.StringValue();
                this.bSafeService.eventSourceCharacteristic.decodeStringRange(data, stringValue3, textOffset, lengthValue.value);
                HashMap hashMap3 = new HashMap();
                hashMap3.put("com.cogosense.arg.callingaddress", stringValue3.value);
                EventSink.sendEvent("com.cogosense.call.in", hashMap3);
                return;
            }
            case 18: {
                Characteristic.ByteValue lengthValue = new Characteristic.ByteValue();
                int textOffset = offset + this.bSafeService.eventSourceCharacteristic.decodeByte(data, lengthValue, offset);
                Characteristic.StringValue stringValue2 = new Characteristic.StringValue();
                this.bSafeService.eventSourceCharacteristic.decodeStringRange(data, stringValue2, textOffset, lengthValue.value);
                HashMap hashMap2 = new HashMap();
                hashMap2.put("com.cogosense.arg.callingaddress", stringValue2.value);
                EventSink.sendEvent("com.cogosense.call.missed", hashMap2);
                return;
            }
            case 19: {
                Characteristic.ByteValue lengthValue = new Characteristic.ByteValue();
                int textOffset = offset + this.bSafeService.eventSourceCharacteristic.decodeByte(data, lengthValue, offset);
                Characteristic.StringValue stringValue5 = new Characteristic.StringValue();
                this.bSafeService.eventSourceCharacteristic.decodeStringRange(data, stringValue5, textOffset, lengthValue.value);
                HashMap hashMap5 = new HashMap();
                hashMap5.put("com.cogosense.arg.originatingaddress", stringValue5.value);
                EventSink.sendEvent("com.cogosense.text.in", hashMap5);
                return;
            }
            case 20:
                this.blacklist.add(deviceRecord.uuid);
                saveBlacklist();
                this.central.setEnabledFor(deviceRecord.uuid, false);
                deviceRecord.blacklisted = true;
                disconnectDevice(deviceRecord);
                return;
            case 21: {
                Characteristic.BooleanValue booleanValue3 = new Characteristic.BooleanValue();
                this.bSafeService.eventSourceCharacteristic.decodeBoolean(data, booleanValue3, offset);
                if (booleanValue3.value) {
                    EventSink.sendEvent("com.cogosense.notifications.allowed", new HashMap());
                    return;
                }
                EventSink.sendEvent("com.cogosense.notifications.denied", new HashMap());
                return;
            }
            default:
                return;
        }
    }

    private void showUpgradeFailedDialog() {
        new LocationPromptBuilder().setTitle(this.strings.getString("Unable to Upgrade cogoB Software")).setMessage(this.strings.getString("A firmware image for the hardware could not be found. Please contact us at \"support@helpdesk.example\"")).setPositiveButton(this.strings.getString("Ok")).setTimeout(0L).show();
    }

    private void onNusDiscovered(DeviceRecord deviceRecord) {
        deviceRecord.logBuffer = "";
        deviceRecord.debugLogEnabled = false;
        this.cogoLoggerService.readValue(deviceRecord.uuid, this.cogoLoggerService.txCharacteristic.getUuid());
    }

    private void showSoftwareSelection(String uuid, int firmwareType) {
        this.obdPairingRunnable.uuid = uuid;
        this.obdPairingRunnable.hardwareId = firmwareType;
        this.pebblePairingRunnable.uuid = uuid;
        this.pebblePairingRunnable.hardwareId = firmwareType;
        new LocationPromptBuilder().setTitle(this.strings.getString("The cogoB Needs Some Software")).setMessage(this.strings.getString("What type of cogoB do you have?")).setPositiveButton(this.strings.getString("OBD"), this.obdPairingRunnable).setNegativeButton(this.strings.getString("Pebble"), this.pebblePairingRunnable).setCancelButton(this.strings.getString("Cancel")).setTimeout(0L).show();
    }

    private void handlePairingError(DeviceRecord deviceRecord) {
        if ((deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0) || !deviceRecord.bonded) && (deviceRecord.deviceInfo.getFirmwareBuild() < RgbPacker.pack(2, 0, 0) || !deviceRecord.connected)) {
            showPairDialog(deviceRecord.uuid);
            return;
        }
        if (deviceRecord.deviceInfo.getFirmwareBuild() < RgbPacker.pack(2, 0, 0)) {
            this.logger.warn(this, "device connection error pairing info corrupt, removing peripheral");
            new LocationPromptBuilder().setTitle(this.strings.getString("cogoBeacon Pairing Problem")).setMessage(this.strings.getString("The bonding information is corrupt, start the \"Settings App\", select \"Bluetooth\", click on the (i) next to the Connected cogoBeacon, and then click on \"Forget This Device\". The beacon will automatically repair")).setPositiveButton(this.strings.getString("Ok")).setTimeout(0L).show();
        } else {
            this.logger.warn(this, "device connection error bonding info lost (handset may have been reset to factory or restored from old backup), requesting reset of peripheral");
            this.repairRunnable.uuid = deviceRecord.uuid;
            this.repairNeededRunnable.uuid = deviceRecord.uuid;
            new LocationPromptBuilder().setTitle(this.strings.getString("The cogoBeacon Has a Problem")).setMessage(this.strings.getString("It appears your device settings have been wiped, or it has been restored from an old backup. The cogoBeacon encryption keys no longer work with this device. Do you want to remove the encryption keys from the cogoBeacon and retry \"Pairing\" it?")).setPositiveButton(this.strings.getString("Yes"), this.repairRunnable).setNegativeButton(this.strings.getString("No"), this.repairNeededRunnable).setTimeout(0L).show();
        }
        deviceRecord.paired = false;
        resetDeviceState(deviceRecord);
        disconnectDevice(deviceRecord);
    }

    private void showUpgradeDialog(DeviceRecord deviceRecord, String upgradeText) {
        if (this.upgradeRunnable.pending) {
            return;
        }
        String deviceName = this.firmwareCatalog.getDeviceName(deviceRecord.deviceInfo.getHardwareRevision(), deviceRecord.deviceInfo.getHardwareTypeId()) + " - " + this.firmwareCatalog.getScmVersion(deviceRecord.deviceInfo.getHardwareRevision(), deviceRecord.deviceInfo.getHardwareTypeId());
        // underline of the same length as the title line
        char[] chars = new char[deviceName.length()];
        String deviceVersion = new String(chars).replace('\u0000', '=');
        String upgradeNotes = this.firmwareCatalog.getNotes(deviceRecord.deviceInfo.getHardwareRevision(), deviceRecord.deviceInfo.getHardwareTypeId());
        LocationPromptBuilder builder = new LocationPromptBuilder();
        this.upgradeRunnable.pending = true;
        this.upgradeRunnable.uuid = deviceRecord.uuid;
        StringBuilder sb = new StringBuilder();
        sb.append(upgradeText);
        sb.append("\n\n");
        sb.append(deviceName);
        sb.append("\n");
        sb.append(deviceVersion);
        sb.append("\n");
        sb.append(upgradeNotes);
        builder.setTitle(this.strings.getString("Upgrade cogoBeacon Software?")).setMessage(sb.toString()).setPositiveButton(this.strings.getString("Yes"), this.upgradeRunnable).setNegativeButton(this.strings.getString("No")).setOnDismiss(() -> upgradeRunnable.pending = false).setTimeout(0L).show();
    }

    private void onServicesDiscovered(BleEvent bleEvent) throws DeviceUuidException {

        if (bleEvent.getUuid().equals(this.bSafeService.getServiceUuid())) {
            this.logger.info(this, "BSBS discovered on device: " + bleEvent.getAddress());
            handleConnectionState(getDevice(bleEvent.getAddress()));
        } else if (bleEvent.getUuid().equals(this.cogoLoggerService.getServiceUuid())) {
            this.logger.info(this, "NUS discovered on device: " + bleEvent.getAddress());
            onNusDiscovered(getDevice(bleEvent.getAddress()));
        } else if (bleEvent.getUuid().equals(this.deviceInfoService.getServiceUuid())) {
            this.logger.info(this, "DIS discovered on device: " + bleEvent.getAddress());
            readDeviceInfo(getDevice(bleEvent.getAddress()));
        } else if (bleEvent.getUuid().equals(this.batteryService.getServiceUuid())) {
            this.logger.info(this, "BAS discovered on device: " + bleEvent.getAddress());
            markBatteryReady(getDevice(bleEvent.getAddress()));
        }
    }

    private void showPairDialog(String uuid) {
        this.pairRunnable.uuid = uuid;
        this.disconnectRunnable.uuid = uuid;
        new LocationPromptBuilder().setTitle(this.strings.getString("Pair to cogoBeacon?")).setMessage(this.strings.getString("An unknown cogoBeacon has been detected. Do you want to pair with it?")).setPositiveButton(this.strings.getString("Yes"), this.pairRunnable).setNegativeButton(this.strings.getString("No"), this.disconnectRunnable).setTimeout(0L).show();
    }

    private void onServiceDiscoveryError(DeviceRecord deviceRecord) {
        disconnectDevice(deviceRecord);
    }

    private void onBluetoothOff() {
        this.bluetoothOn = false;
        for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
            if (((DeviceRecord) entry.getValue()).connecting) {
                resetDeviceFlags((DeviceRecord) entry.getValue());
            } else if (((DeviceRecord) entry.getValue()).connected) {
                cleanupDevice((DeviceRecord) entry.getValue());
            }
            ((DeviceRecord) entry.getValue()).statusUpdatePending = true;
        }
        this.connectedCount = 0;
        this.bondedCount = 0;
        this.central.reset();
    }

    private void queueWrite(DeviceRecord deviceRecord, Characteristic characteristic, byte[] bytes) {
        logger.error(this, "failed to write characteristic " + characteristic.getName());
        deviceRecord.pendingWrites.add(new PendingWrite(characteristic, deviceRecord.uuid, bytes));
        if (deviceRecord.pendingWrites.size() == 1) {
            this.central.update(deviceRecord.uuid, this.discoveryUuids);
        }
    }

    private void onBluetoothOn() {
        this.bluetoothOn = true;
        updateCounts();
        Vector deviceUuids = new Vector();
        this.central.add(this.dfuService.getServiceName(), this.dfuService.getServiceUuid(), deviceUuids);
        FirmwareFile firmwareFile;
        if (deviceUuids.size() > 0) {
            firmwareFile = findFirmware((String) deviceUuids.firstElement(), 1);
            if (firmwareFile.exists()) {
                this.central.setCredentials((String) deviceUuids.firstElement(), firmwareFile);
            }
        } else {
            deviceUuids = new Vector();
            this.central.add(this.secureDfuService.getServiceName(), this.secureDfuService.getServiceUuid(), deviceUuids);

            Vector bsbsDeviceUuids = new Vector();

            this.central.add(this.bSafeService.getServiceName(), this.bSafeService.getServiceUuid(), bsbsDeviceUuids);
            for (String devType : (Vector<String>) bsbsDeviceUuids) {
                deviceUuids.remove(devType);
            }

            if (deviceUuids.size() > 0) {
                firmwareFile = findFirmware((String) deviceUuids.firstElement(), 2);
                if (firmwareFile.exists()) {
                    this.central.setCredentials((String) deviceUuids.firstElement(), firmwareFile);
                }
            }
        }
    }

    private void tryPairing(String uuid) {
        try {
            DeviceRecord deviceRecord = getDevice(uuid);
            deviceRecord.firmwareFile = findFirmwareFor(deviceRecord);
            if (deviceRecord.firmwareFile.exists()) {
                this.central.reset();
                if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
                    this.central.setCredentials(uuid, deviceRecord.firmwareFile);
                    return;
                }

                this.central.setEnabledFor(uuid, false);
                deviceRecord.upgradeMode = true;
                if (this.bSafeService.controlPointCharacteristic.writeByte(uuid, (byte) 2) == 0) {
                    writeCommandByte(deviceRecord, this.bSafeService.controlPointCharacteristic, (byte) 2);
                }
            }
        } catch (DeviceUuidException e) {
            this.logger.error(this, "unexpected error - unable to locate device record with UUID: " + uuid, e);
        }
    }

    private void startBonding(DeviceRecord deviceRecord) {
        deviceRecord.bondingPending = true;
        if (deviceRecord.bondAttempts < 5) {

            if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {

                if (this.bSafeService.osTypeCharacteristic.writeEmpty(deviceRecord.uuid) == 0) {
                    this.logger.error(this, "failed to write osType characteristic force disconnecting device with uuid [" + deviceRecord.uuid + "]");
                    disconnectDevice(deviceRecord);
                    return;
                }
            } else if (this.bSafeService.controlPointCharacteristic.writeByte(deviceRecord.uuid, (byte) 4) == 0) {
                this.logger.error(this, "failed to write controlPoint characteristic force disconnecting device with uuid [" + deviceRecord.uuid + "]");
                disconnectDevice(deviceRecord);
                return;
            }
        } else {
            this.logger.warn(this, "bonding has not succeeded in 5 attempts, central keys must be missing");
            if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {
                deviceRecord.bondingPending = false;
                deviceRecord.bondAttempts = 0;
                resetDeviceState(deviceRecord);
                if (this.bSafeService.controlPointCharacteristic.writeByte(deviceRecord.uuid, (byte) 20) == 0) {
                    this.logger.error(this, "failed to write controlPoint characteristic to erase peripheral keys - force disconnecting device with uuid [" + deviceRecord.uuid + "]");
                    disconnectDevice(deviceRecord);
                    return;
                }
                return;
            }
        }
        deviceRecord.bondingTimer = new BondingPeriodTimer(getTaskId(), deviceRecord.uuid);
        TimerScheduler.getInstance().schedule(deviceRecord.bondingTimer, 5000L);
    }

    private void startPairingByUuid(String uuid) {
        try {
            int result;
            String str;

            DeviceRecord deviceRecord = getDevice(uuid);

            if (deviceRecord.deviceInfo.getFirmwareBuild() >= RgbPacker.pack(2, 0, 0)) {

                str = this.bSafeService.osTypeCharacteristic.getName();
                result = this.bSafeService.osTypeCharacteristic.writeEmpty(deviceRecord.uuid);

            } else {

                str = this.bSafeService.controlPointCharacteristic.getName();
                result = this.bSafeService.controlPointCharacteristic.writeByte(uuid, (byte) 4);

            }

            if (result == 0) {

                this.logger.error(this, "failed to write characteristic " + str + "force disconnecting device with uuid [" + uuid + "]");
                disconnectDevice(deviceRecord);

            } else {

                deviceRecord.pairingWaitTimer = new PairingWaitPeriodTimer(getTaskId(), uuid);
                TimerScheduler.getInstance().schedule(deviceRecord.pairingWaitTimer, 30000L);
            }
        } catch (DeviceUuidException e) {
            this.logger.error(this, "unexpected error - unable to locate device record with UUID: " + uuid);
        }
    }

    private void disconnectByUuidNow(String uuid) {
        try {
            DeviceRecord deviceRecord = getDevice(uuid);
            this.central.setEnabledFor(uuid, false);
            disconnectDevice(deviceRecord);
        } catch (DeviceUuidException e) {
            this.logger.error(this, "unexpected error - unable to locate device record with UUID: " + uuid);
        }
    }

    private void loadBlacklist() {
        try {
            JsonArray blacklistArray = new JsonArray(this.blacklistSetting.getStringValue());
            for (int i = 0; i < blacklistArray.length(); i++) {
                this.blacklist.add(blacklistArray.getString(i));
            }
        } catch (JsonException exception) {
            this.logger.error(this, "unable to decode JSON peripheral blacklist: " + this.blacklistSetting.getStringValue());
        }
    }

    private FirmwareFile findFirmwareFor(DeviceRecord deviceRecord) {
        if (this.firmwareCatalog.needsUpgrade(deviceRecord.deviceInfo)) {
            return this.firmwareCatalog.getUpgradePackage(deviceRecord.deviceInfo);
        }
        return new FirmwareFile();
    }

    private void loadPeripherals() {
        try {
            JsonObject devicesJson = new JsonObject(this.peripheralsSetting.getStringValue());
            Enumeration deviceKeys = devicesJson.keys();
            while (deviceKeys.hasMoreElements()) {
                String deviceKey = (String) deviceKeys.nextElement();
                JsonObject deviceJson = devicesJson.getObject(deviceKey);
                JsonArray clonesJson = deviceJson.getArray("clones");
                HashMap obdIdentities = new HashMap();
                if (clonesJson != null) {
                    for (int i = 0; i < clonesJson.length(); i++) {
                        JsonObject cloneJson = clonesJson.getObject(i);
                        obdIdentities.put(cloneJson.getString("serial_num"), new DeviceRecord.ObdIdentity((short) cloneJson.getInt("obdid")));
                    }
                }
                this.devices.put(deviceKey, new DeviceRecord(deviceKey, deviceJson.getInt("identifier", 0), (short) deviceJson.getInt("obdid", 0), deviceJson.getBoolean("paired", false), deviceJson.getLong("serial"), deviceJson.optObject("keys"), obdIdentities));
                if (deviceJson.getBoolean("paired", false)) {
                    this.pairedCount++;
                }
            }
        } catch (JsonException e) {
            this.logger.error(this, "unable to decode JSON peripheral list");
        }
        updateCounts();
    }

    private void warnGpsActivation(DeviceRecord deviceRecord) {
        if (deviceRecord.deviceInfo.getFirmwareBuild() < RgbPacker.pack(2, 0, 0) && !this.gpsSetting.getBooleanValue()) {
            new LocationPromptBuilder().setTitle(this.strings.getString("Warning Enable GPS Activation")).setMessage(this.strings.getString("The v1 beacon you have connected to requires that GPS activation is enabled in the settings to function correctly")).setPositiveButton(this.strings.getString("Ok")).setTimeout(0L).show();
        }
    }

    private void showRepairingMessage(String uuid) {
        try {
            DeviceRecord deviceRecord = getDevice(uuid);
            this.central.setEnabledFor(uuid, false);
            disconnectDevice(deviceRecord);
        } catch (DeviceUuidException e) {
            this.logger.error(this, "unexpected error - unable to locate device record with UUID: " + uuid);
        }
        new LocationPromptBuilder().setTitle(this.strings.getString("The cogoBeacon Still Needs Repairing")).setMessage(this.strings.getString("The cogoBeacon will be unusable until the old keys are removed. Turn Bluetooth off and on to restart the process to remove them")).setPositiveButton(this.strings.getString("Ok")).setTimeout(0L).show();
    }

    private void updateStatusMessage() {
        int status = this.connectionStatusSetting.getIntValue();
        StringBuilder statusStringBuilder = new StringBuilder();
        if ((status & 1) == 1) {
            statusStringBuilder.append(this.pairedCount);
            statusStringBuilder.append(" paired");
            if ((status & 2) == 2) {
                statusStringBuilder.append(':');
                statusStringBuilder.append(this.connectedCount);
                statusStringBuilder.append(" connected");
                if ((status & 4) == 4) {
                    statusStringBuilder.append(':');
                    statusStringBuilder.append(this.bondedCount);
                    statusStringBuilder.append(" bonded");
                }
            } else {
                statusStringBuilder.append(":disconnected");
            }
        } else {
            statusStringBuilder.append("no devices paired");
        }
        if (this.diagnostics.setString("bSafe Service", statusStringBuilder.toString())) {
            this.diagnostics.stop();
        }
    }

    private void reportConnectedNoErrors(DeviceRecord deviceRecord) {
        if (this.diagnostics.setString("bSafe Error", deviceRecord.uuid + ": connected no errors")) {
            this.diagnostics.stop();
        }
    }

    private void showInterfaceStatus() {
        StringBuilder errorStringBuilder = new StringBuilder();
        if (this.interfaceReset) {
            errorStringBuilder.append("Bluetooth LE interface reset");
        } else {
            errorStringBuilder.append("Bluetooth LE interface no errors");
        }
        if (this.diagnostics.setString("bSafe Error", errorStringBuilder.toString())) {
            this.diagnostics.stop();
        }
    }

    private void connectDevice(DeviceRecord deviceRecord) {
        connectDeviceAuto(deviceRecord, true);
    }

    private void showConnectionError(DeviceRecord deviceRecord) {
        StringBuilder errorStringBuilder = new StringBuilder();
        if (!deviceRecord.paired) {
            errorStringBuilder.append(deviceRecord.uuid);
            errorStringBuilder.append(": pairing error");
        } else {
            errorStringBuilder.append(deviceRecord.uuid);
            errorStringBuilder.append(": connection error");
        }
        if (this.diagnostics.setString("bSafe Error", errorStringBuilder.toString())) {
            this.diagnostics.stop();
        }
    }

    private void connectDeviceAuto(DeviceRecord deviceRecord, boolean auto) {
        connectDeviceInternal(deviceRecord, auto, 0L);
    }

    private void updateBasNotifications(BasUpdateMessage msg) {
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected) {
                this.batteryService.writeValue(((DeviceRecord) entry.getValue()).uuid, this.batteryService.batteryLevel.getUuid());
            }
        }
    }

    private void connectDeviceInternal(DeviceRecord deviceRecord, boolean auto, long delay) {
        this.logger.info(this, "device connecting with UUID: " + deviceRecord.uuid);
        if (deviceRecord.connecting || deviceRecord.connected) {
            this.logger.warn(this, "device connected ignored");
            return;
        }
        deviceRecord.connecting = true;
        HashMap headers = new HashMap();
        headers.put(BleCentral.ConnectOption.ConnectOptionAuto, auto);
        headers.put(BleCentral.ConnectOption.ConnectOptionDelay, delay);
        headers.put(BleCentral.ConnectOption.ConnectOptionAncs, Boolean.TRUE);
        this.central.setHeaders(deviceRecord.uuid, headers);
    }

    private void sendWriteAuth(SendStringMessage msg) {
        // command byte, text with ';' replaced by NUL, trailing NUL
        this.pendingBytesA = new byte[(msg.text.getBytes().length + 2)];
        this.pendingBytesA[0] = (byte) 21;
        System.arraycopy(msg.text.getBytes(), 0, this.pendingBytesA, 1, this.pendingBytesA.length - 2);
        this.pendingBytesA[this.pendingBytesA.length - 1] = (byte) 0;
        for (int i = 0; i < this.pendingBytesA.length; i++) {
            if (this.pendingBytesA[i] == 59) {
                this.pendingBytesA[i] = (byte) 0;
            }
        }
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected) {
                sendPendingBytesA((DeviceRecord) entry.getValue());
            }
        }
    }

    private void connectAt(String uuid, int identifier) {
        connectDeviceWithFlag(uuid, identifier, true);
    }

    private void notifyListenerAdded(ListenerAddedMessage msg) {
        for (ConnectionListener cl : this.listeners) {
            if (cl == msg.listener) {
                cl.onReady();
                for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                    if (((DeviceRecord) entry.getValue()).connected) {
                        cl.onFound(((DeviceRecord) entry.getValue()).identifierKey);
                    }
                }
                return;
            }
        }
    }

    private void connectDeviceWithFlag(String uuid, int identifier, boolean auto) {
        try {
            if (hasDevice(uuid)) {
                connectDeviceAuto(getDevice(uuid), auto);
                return;
            }
            connectDeviceAuto(createDeviceRecord(uuid, identifier), auto);
        } catch (DeviceUuidException e) {
            this.logger.error(this, "unexpected device not found exception");
        }
    }

    private void onScanTimer(ScanRequestMessage msg) {
        scanForDevices(0);
    }

    private DeviceRecord createDeviceRecord(String uuid, int identifier) {
        DeviceRecord deviceRecord = new DeviceRecord(uuid, identifier);
        this.devices.put(uuid, deviceRecord);
        saveDevicesState();
        return deviceRecord;
    }

    private int readIntLe(byte[] buf, IntHolder result, int offset) {
        if (offset + 4 > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        result.value = buf[offset] & 0xff | (buf[offset + 3] & 0xff) << 24 | (buf[offset + 2] & 0xff) << 16 | (buf[offset + 1] & 0xff) << 8;
        return 4;
    }

    private void forceConnect(ForceResetMessage msg) {
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected) {
                ((DeviceRecord) entry.getValue()).forceResetRequested = true;
                ((DeviceRecord) entry.getValue()).resetPending = true;
                if (this.bSafeService.controlPointCharacteristic.writeByte(((DeviceRecord) entry.getValue()).uuid, (byte) 3) == 0) {
                    writeCommandByte((DeviceRecord) entry.getValue(), this.bSafeService.controlPointCharacteristic, (byte) 3);
                    return;
                }
                return;
            }
        }
        this.forceResetPending = true;
    }

    private int readShortLe(byte[] buf, ShortHolder result, int offset) {
        if (offset + 2 > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        result.value = (short) (buf[offset + 1] << 8);
        result.value = (short) (buf[offset] | result.value);
        return 2;
    }

    private void onSyncRequest(SyncRequestMessage msg) {
        byte[] command = new byte[]{(byte) 23};
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected && this.bSafeService.controlPointCharacteristic.writeBytes(((DeviceRecord) entry.getValue()).uuid, command) == 0) {
                writeCommand((DeviceRecord) entry.getValue(), this.bSafeService.controlPointCharacteristic, command);
            }
        }
    }

    private void onDeviceBonded(DeviceRecord deviceRecord) {
        this.logger.info(this, "bonded connection active for device: " + deviceRecord.uuid);
        if (!deviceRecord.bonded) {
            this.bondedCount++;
        }
        if (deviceRecord.bondingTimer != null) {
            TimerScheduler.getInstance().remove(deviceRecord.bondingTimer);
            deviceRecord.bondingTimer = null;
        }
        deviceRecord.bondingPending = false;
        deviceRecord.bondAttempts = 0;
        deviceRecord.bonded = true;
        updateCounts();
        if (deviceRecord.deviceInfo.getFirmwareBuild() < RgbPacker.pack(2, 0, 0) && this.bSafeService.osTypeCharacteristic.writeEmpty(deviceRecord.uuid) == 0) {
            this.logger.error(this, "failed to write osType characteristic force disconnecting device with uuid [" + deviceRecord.uuid + "]");
            disconnectDevice(deviceRecord);
        }
    }

    private void onFactoryCheck(FactoryCheckMessage msg) {
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected && this.bSafeService.controlPointCharacteristic.writeByte(((DeviceRecord) entry.getValue()).uuid, (byte) 1) == 0) {
                writeCommandByte((DeviceRecord) entry.getValue(), this.bSafeService.controlPointCharacteristic, (byte) 1);
            }
        }
    }

    private void onDeviceConnected(DeviceRecord deviceRecord) {
        if (!deviceRecord.connected) {
            this.connectedCount++;
        }
        deviceRecord.connecting = false;
        deviceRecord.connected = true;
        deviceRecord.resetPending = false;
        deviceRecord.bondingPending = false;
        deviceRecord.bonded = false;
        deviceRecord.notifyPending = false;
        if (this.firstConnectedUuid == null) {
            this.firstConnectedUuid = deviceRecord.uuid;
        }
        if (deviceRecord.postDfuTimer != null) {
            TimerScheduler.getInstance().remove(deviceRecord.postDfuTimer);
            deviceRecord.postDfuTimer = null;
        }
        this.central.update(deviceRecord.uuid, this.discoveryUuids);
        for (ConnectionListener cl : this.listeners) {
            cl.onFound(deviceRecord.identifierKey);
        }
        updateCounts();
        if (this.diagnostics.setString("cogoB engine", "pending") | this.diagnostics.setString("cogoB vehicle", "pending")) {
            this.diagnostics.stop();
        }
    }

    private void sendAltString(SendAltStringMessage msg) {
        this.pendingBytesB = new byte[(msg.text.getBytes().length + 2)];
        this.pendingBytesB[0] = (byte) 22;
        System.arraycopy(msg.text.getBytes(), 0, this.pendingBytesB, 1, this.pendingBytesB.length - 2);
        this.pendingBytesB[this.pendingBytesB.length - 1] = (byte) 0;
        for (int i = 0; i < this.pendingBytesB.length; i++) {
            if (this.pendingBytesB[i] == 59) {
                this.pendingBytesB[i] = (byte) 0;
            }
        }
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected) {
                sendPendingBytesB((DeviceRecord) entry.getValue());
            }
        }
    }

    private void onConnectionError(DeviceRecord deviceRecord, BleError error) {
        if (deviceRecord.resetPending) {
            String obdRemoval = cleanupDevice(deviceRecord);
            if (obdRemoval != null) {
                removeDevice(deviceRecord, obdRemoval);
                return;
            }
            return;
        }
        if (deviceRecord.upgradeMode) {

            cleanupDevice(deviceRecord);
            SessionUtils.isReady(5000L);
            Vector deviceUuids = new Vector();
            this.central.add(this.dfuService.getServiceName(), this.dfuService.getServiceUuid(), deviceUuids);
            if (deviceUuids.size() > 0) {
                this.central.setCredentials(deviceRecord.uuid, deviceRecord.firmwareFile);
            }
            deviceUuids.clear();

            this.central.add(this.secureDfuService.getServiceName(), this.secureDfuService.getServiceUuid(), deviceUuids);
            if (deviceUuids.size() > 0) {
                this.central.setCredentials(deviceRecord.uuid, deviceRecord.firmwareFile);
            }

            return;
        } else if (deviceRecord.macChanged) {
            removeDevice(deviceRecord, null);
            this.central.schedule(30000L, this.deviceNamePatterns, this.scanServiceUuids);
            return;
        } else if (error.getErrorCode() == BleError.ErrorCode.BleErrorPairing) {
            handlePairingError(deviceRecord);
            return;
        } else {
            String obdRemoval = cleanupDevice(deviceRecord);
            if (obdRemoval != null) {
                removeDevice(deviceRecord, obdRemoval);
            }
            showConnectionError(deviceRecord);
            return;
        }
    }

    private void onStatusRequest(StatusRequestMessage msg) {
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected && this.bSafeService.controlPointCharacteristic.writeByte(((DeviceRecord) entry.getValue()).uuid, (byte) 5) == 0) {
                writeCommandByte((DeviceRecord) entry.getValue(), this.bSafeService.controlPointCharacteristic, (byte) 5);
            }
        }
    }

    private String cleanupDevice(DeviceRecord deviceRecord) {
        boolean remove = deviceRecord.forceResetRequested;
        boolean macChanged = deviceRecord.macChanged;
        boolean blacklisted = deviceRecord.blacklisted;
        boolean removeBondKeys = deviceRecord.removeBondKeys;
        String identifierKey = deviceRecord.identifierKey;
        boolean remove2 = false;

        if (remove) {

            if (this.blacklist.remove(deviceRecord.uuid)) {

                saveBlacklist();
            }
            remove2 = true;
        }
        if (deviceRecord.connected) {
            this.connectedCount--;
        }
        if (deviceRecord.bonded) {
            this.bondedCount--;
        }

        resetDeviceFlags(deviceRecord);
        this.firstConnectedUuid = null;
        if (macChanged) {
            this.logger.info(this, "device MAC address was changed, removing device record for: " + deviceRecord.uuid);
            remove2 = true;
        }
        if (blacklisted) {
            this.logger.info(this, "device was blacklisted, removing device record for: " + deviceRecord.uuid);
            remove2 = true;
        }
        if (removeBondKeys) {
            this.logger.info(this, "device requesting central bonding keys to be removed: " + deviceRecord.uuid);
            this.central.delete(deviceRecord.uuid);
        }

        for (ConnectionListener cl : this.listeners) {
            cl.onQuit(identifierKey);
        }
        updateCounts();
        if (this.diagnostics.setString("cogoB engine", "unavailable") | this.diagnostics.setString("cogoB vehicle", "unavailable")) {
            this.diagnostics.stop();
        }
        if (remove2) {
            return identifierKey;
        }
        return null;
    }

    private void onPowerState(PowerStateMessage msg) {
        boolean changed = false;
        boolean z = false;
        if (!(this.lastLimited == msg.limited && this.lastFirstOverride == msg.firstOverride && this.lastSecondOverride == msg.secondOverride)) {
            changed = true;
        }
        this.lastLimited = msg.limited;
        this.lastFirstOverride = msg.firstOverride;
        this.lastSecondOverride = msg.secondOverride;
        if (!changed) {
            return;
        }
        if (!msg.limited || (msg.firstOverride && msg.secondOverride)) {
            z = true;
        }
        updateCharacteristicMode(z);
    }

    private void onDeviceDiscovered(String uuid, String extra, byte[] data) {
        if (this.forceResetPending || !this.blacklist.contains(uuid)) {
            boolean isDfu = extra.matches("^DfuTarg$") || extra.equals(this.dfuService.getServiceUuid());

            boolean isSecureDfu = extra.matches("^DfuCogoB-2$") || extra.equals(this.secureDfuService.getServiceUuid());

            boolean isBSafeDevice = extra.matches("^cogoB(eacon)?(-debug)?$") || extra.matches("^bSafeBeacon(-debug)?$") || extra.equals(this.bSafeService.getServiceUuid());

            FirmwareFile firmwareFile;

            if (isDfu) {
                SessionUtils.isReady(5000L);
                firmwareFile = findFirmware(uuid, 1);
                if (firmwareFile.exists()) {
                    this.central.reset();
                    this.central.setCredentials(uuid, firmwareFile);
                }
            } else if (isSecureDfu) {
                SessionUtils.isReady(5000L);
                firmwareFile = findFirmware(uuid, 2);
                if (firmwareFile.exists()) {
                    this.central.reset();
                    this.central.setCredentials(uuid, firmwareFile);
                }
            } else if (isBSafeDevice) {
                if (hasDevice(uuid)) {
                    try {
                        DeviceRecord deviceRecord = getDevice(uuid);

                        if (deviceRecord.connecting) {
                            this.logger.warn(this, "device is already in connecting state - ignoring scan");
                            return;
                        } else if (deviceRecord.connected) {
                            this.logger.warn(this, "device is already in connected state - ignoring scan");
                            return;
                        } else {
                            connectDevice(deviceRecord);
                            return;
                        }
                    } catch (DeviceUuidException e) {
                        this.logger.error(this, "device record missing");
                        return;
                    }
                } else if (data.length == 6) {
                    // 2-byte prefix followed by the 4-byte little-endian identifier
                    ShortHolder shortHolder = new ShortHolder();
                    IntHolder intHolder = new IntHolder();

                    readIntLe(data, intHolder, readShortLe(data, shortHolder, 0));

                    if (intHolder.value == this.pendingIdentifier || this.pendingIdentifier == 0) {
                        this.pendingIdentifier = 0;
                        connectAt(uuid, intHolder.value);
                    }
                } else if (data.length == 4) {
                    IntHolder intHolder2 = new IntHolder();
                    readIntLe(data, intHolder2, 0);

                    if (intHolder2.value == this.pendingIdentifier || this.pendingIdentifier == 0) {
                        this.pendingIdentifier = 0;
                        connectAt(uuid, intHolder2.value);
                        return;
                    }
                } else {
                    this.logger.warn(this, "manufacturer advertising data missing from device with uuid [" + uuid + "], device already connected to phone or v2 device");
                    connectAt(uuid, 0);
                }
            }
        }
    }

    private void tryPairingAll(RescanMessage msg) {
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected) {
                tryPairing(((DeviceRecord) entry.getValue()).uuid);
                return;
            }
        }
    }

    private boolean hasDevice(String str) {
        return this.devices.containsKey(str);
    }

    private void onConnectionState(ConnectionStateMessage msg) {
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).connected) {
                ((DeviceRecord) entry.getValue()).notifyPending = true;
                if (this.bSafeService.controlPointCharacteristic.writeByte(((DeviceRecord) entry.getValue()).uuid, (byte) 6) == 0) {
                    writeCommandByte((DeviceRecord) entry.getValue(), this.bSafeService.controlPointCharacteristic, (byte) 6);
                }
                updateCharacteristicMode(!this.lastLimited || (this.lastFirstOverride && this.lastSecondOverride));
            }
        }
    }

    private void onDeviceNotFound(DeviceRecord deviceRecord) {
        if (deviceRecord.paired) {
            deviceRecord.connecting = true;
        } else {
            removeDevice(deviceRecord, null);
        }
    }

    private void onClearFlag(ClearFlagMessage msg) {
        for (Map.Entry entry : (Iterable<Map.Entry>) Iterables.orEmpty(this.devices.entrySet())) {
            if (((DeviceRecord) entry.getValue()).notifyPending) {
                ((DeviceRecord) entry.getValue()).notifyPending = false;
                if (this.bSafeService.controlPointCharacteristic.writeByte(((DeviceRecord) entry.getValue()).uuid, (byte) 7) == 0) {
                    writeCommandByte((DeviceRecord) entry.getValue(), this.bSafeService.controlPointCharacteristic, (byte) 7);
                }
            }
        }
    }

    private void onPaired(DeviceRecord deviceRecord) {
        this.logger.info(this, "paired device: " + deviceRecord.uuid);
        deviceRecord.paired = true;
        if (deviceRecord.pairingWaitTimer != null) {
            TimerScheduler.getInstance().remove(deviceRecord.pairingWaitTimer);
            deviceRecord.pairingWaitTimer = null;
        }
        saveDevicesState();
    }

    private void onBondTimeout(DeviceRecord deviceRecord) {
        boolean enabled = this.central.contains(deviceRecord.uuid);
        disconnectDevice(deviceRecord);
        cleanupDevice(deviceRecord);
        connectDeviceInternal(deviceRecord, enabled, 2000L);
    }

    private void scanForDevices(int identifier) {
        if (this.bluetoothOn) {
            this.pendingIdentifier = identifier;
            Vector connectedDevices = new Vector();
            this.central.add(this.bSafeService.getServiceName(), this.bSafeService.getServiceUuid(), connectedDevices);
            for (String deviceUuid : (Vector<String>) connectedDevices) {
                DeviceRecord deviceRecord = (DeviceRecord) this.devices.get(deviceUuid);
                if (deviceRecord == null || !(deviceRecord.connecting || deviceRecord.connected)) {
                    this.logger.warn(this, "found unknown connected cogoB with uuid : " + deviceUuid + " recovering connection now");
                    connectAt(deviceUuid, identifier);
                    return;
                }

            }
            Vector knownDevices = new Vector(this.devices.size());
            for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                if (!connectedDevices.contains(((DeviceRecord) entry.getValue()).uuid)) {
                    knownDevices.add(((DeviceRecord) entry.getValue()).uuid);
                }
            }
            if (knownDevices.size() > 0) {
                this.central.setItems(knownDevices);
                for (Object deviceUuidObj : knownDevices) {
                    DeviceRecord deviceRecord = (DeviceRecord) this.devices.get((String) deviceUuidObj);
                    if (deviceRecord == null || !(deviceRecord.connecting || deviceRecord.connected)) {
                        this.logger.warn(this, "found known unconnected cogoB with uuid : " + ((String) deviceUuidObj) + " recovering connection now");
                        connectAt((String) deviceUuidObj, identifier);
                    }
                }
            }
            this.logger.info(this, "starting device scan");
            this.central.schedule(30000L, this.deviceNamePatterns, this.scanServiceUuids);
            return;
        }
        new LocationPromptBuilder().setTitle(this.strings.getString("Turn On Bluetooth to Connect")).setMessage(this.strings.getString("Bluetooth is currently turned off and is required to connect to a cogoBeacon. Turn it on from the \"Control Center\" or from the \"Bluetooth Settings App\"")).setPositiveButton(this.strings.getString("Ok")).setTimeout(0L).show();
    }

    private void removeDevice(DeviceRecord deviceRecord, String obdidKey) {
        if (obdidKey == null) {
            obdidKey = deviceRecord.identifierKey;
        }
        if (deviceRecord.obdIdentities.size() <= 1 || obdidKey == null) {
            this.central.setEnabledFor(deviceRecord.uuid, false);
            this.central.select(deviceRecord.uuid);
            if (deviceRecord.paired) {
                this.central.delete(deviceRecord.uuid);
            }
            this.devices.remove(deviceRecord.uuid);
        } else {
            deviceRecord.obdIdentities.remove(obdidKey);
        }
        saveDevicesState();
    }

    private void onUpgradeAborted(DeviceRecord deviceRecord) {
        cleanupDevice(deviceRecord);
        deviceRecord.upgradeMode = true;
        this.central.schedule(30000L, this.deviceNamePatterns, this.scanServiceUuids);
    }

    private void resetDeviceFlags(DeviceRecord deviceRecord) {
        applyVoltage(0);
        deviceRecord.connecting = false;
        deviceRecord.connected = false;
        deviceRecord.bondingPending = false;
        deviceRecord.bonded = false;
        deviceRecord.notifyPending = false;
        deviceRecord.setupDone = false;
        deviceRecord.deviceInfo.clear();
        deviceRecord.removeBondKeys = false;
        deviceRecord.identifierKey = null;
    }

    private void onUpgradeComplete(DeviceRecord deviceRecord) {
        cleanupDevice(deviceRecord);
        deviceRecord.upgradeMode = false;
        deviceRecord.firmwareFile = new FirmwareFile();
        deviceRecord.deviceInfo.clear();
        connectDeviceAuto(deviceRecord, true);
        deviceRecord.postDfuTimer = new PostDfuMaxConnectTimer(getTaskId(), deviceRecord.uuid);
        TimerScheduler.getInstance().schedule(deviceRecord.postDfuTimer, 3000L);
    }

    private void saveBlacklist() {
        JsonArray array = new JsonArray();
        Iterator it = this.blacklist.iterator();
        while (it.hasNext()) {
            array.add((String) it.next());
        }
        this.blacklistSetting.setValue(array.toString()).save();
    }

    @Override
    protected void handleUnknownMessage(TaskId source, Message2 msg) {
        if (msg instanceof ListenerAddedMessage) {
            notifyListenerAdded((ListenerAddedMessage) msg);
        } else if (msg instanceof ScanRequestMessage) {
            onScanTimer((ScanRequestMessage) msg);
        } else if (msg instanceof FactoryCheckMessage) {
            onFactoryCheck((FactoryCheckMessage) msg);
        } else if (msg instanceof StatusRequestMessage) {
            onStatusRequest((StatusRequestMessage) msg);
        } else if (msg instanceof RescanMessage) {
            tryPairingAll((RescanMessage) msg);
        } else if (msg instanceof ResetMessage) {
            onResetRequest((ResetMessage) msg);
        } else if (msg instanceof ForceResetMessage) {
            forceConnect((ForceResetMessage) msg);
        } else if (msg instanceof ConnectionStateMessage) {
            onConnectionState((ConnectionStateMessage) msg);
        } else if (msg instanceof ClearFlagMessage) {
            onClearFlag((ClearFlagMessage) msg);
        } else if (msg instanceof PowerStateMessage) {
            onPowerState((PowerStateMessage) msg);
        } else if (msg instanceof SendStringMessage) {
            sendWriteAuth((SendStringMessage) msg);
        } else if (msg instanceof SendAltStringMessage) {
            sendAltString((SendAltStringMessage) msg);
        } else if (msg instanceof SyncRequestMessage) {
            onSyncRequest((SyncRequestMessage) msg);
        } else if (msg instanceof BasUpdateMessage) {
            updateBasNotifications((BasUpdateMessage) msg);
        } else {
            this.logger.warn(this, "Unrecognized message: source task = " + source.getName() + " message type = " + msg.getClass().getName());
        }
    }

    @Override
    protected void handleTimer(TaskTimer timer) {
        if (this.bluetoothOn) {
            DeviceRecord deviceRecord;
            String uuid;
            switch (timer.getName()) {
                case PostDfuMaxConnectTimer.POST_DFU_MAX_CONNECT_TIMER_NAME:
                    uuid = ((PostDfuMaxConnectTimer) timer).uuid;
                    try {
                        deviceRecord = getDevice(uuid);
                        deviceRecord.postDfuTimer = null;
                        if (!deviceRecord.connected) {
                            disconnectDevice(deviceRecord);
                            deviceRecord.postDfuTimer = new PostDfuMaxConnectTimer(getTaskId(), deviceRecord.uuid);
                            TimerScheduler.getInstance().schedule(deviceRecord.postDfuTimer, 3000L);
                            return;
                        }
                        return;
                    } catch (DeviceUuidException e) {
                        this.logger.error(this, "discarding unexpected timer " + timer.getName() + " for the device with uuid: " + uuid);
                        return;
                    }
                case PairingWaitPeriodTimer.PAIRING_WAIT_PERIOD_TIMER_NAME:
                    uuid = ((PairingWaitPeriodTimer) timer).uuid;
                    try {
                        deviceRecord = getDevice(uuid);
                        deviceRecord.pairingWaitTimer = null;
                        if ((deviceRecord.bonded && deviceRecord.paired) || !deviceRecord.connected) {
                            return;
                        }
                        this.logger.error(this, "pairing failed to complete, attempting to iniate pairing again");
                        showPairDialog(deviceRecord.uuid);
                        return;
                    } catch (DeviceUuidException e) {
                        this.logger.error(this, "discarding unexpected pairing wait timer " + timer.getName() + " for the device with uuid: " + uuid);
                        return;
                    }
                case BondingPeriodTimer.BONDING_PERIOD_TIMER_NAME:
                    uuid = ((BondingPeriodTimer) timer).uuid;
                    try {
                        deviceRecord = getDevice(uuid);
                        deviceRecord.bondingTimer = null;
                        if (!deviceRecord.bonded) {
                            this.logger.error(this, "bonding failed to complete, reconnecting device, bonding will be attempted again on connect");
                            deviceRecord.bondAttempts++;
                            onBondTimeout(deviceRecord);
                            return;
                        }
                        return;
                    } catch (DeviceUuidException e) {
                        this.logger.error(this, "discarding unexpected bonding timer " + timer.getName() + " for the device with uuid: " + uuid);
                        return;
                    }
                default:
                    this.logger.error(this, "unhandled timer: " + timer.getName());
                    return;
            }
        }
    }

    public void addListener(ConnectionListener listener) {
        for (ConnectionListener existingListener : listeners) {
            if (existingListener == listener) {
                return;
            }
        }
        this.listeners.add(listener);
        enqueueMsg(new ListenerAddedMessage(listener));
    }

    @Override
    public boolean isOpen() {
        if (!super.isOpen()) {
            return false;
        }
        this.voltageSetting.setValue(0);
        this.connectionStatusSetting.register(getTaskId(), this.statusTask);
        this.central.removeEntry("bSafeBleCentral");
        this.central.setListener(this.bSafeService);
        this.central.setListener(this.deviceInfoService);
        this.central.setListener(this.batteryService);
        this.central.setListener(this.cogoLoggerService);
        this.central.setListener(this.hidKeyboardService);
        loadPeripherals();
        loadBlacklist();
        Iterator it = this.devices.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((DeviceRecord) entry.getValue()).paired) {
                connectDevice((DeviceRecord) entry.getValue());
            }
        }
        return true;
    }

    @Override
    public boolean close(boolean forceClose) {
        if (!super.close(forceClose)) {
            return false;
        }
        this.central.reset();
        this.central.setServiceEnabled(this.bSafeService, false);
        this.central.setServiceEnabled(this.deviceInfoService, false);
        this.central.setServiceEnabled(this.batteryService, false);
        this.central.setServiceEnabled(this.cogoLoggerService, false);
        this.central.setServiceEnabled(this.hidKeyboardService, false);
        this.central.close();
        this.connectionStatusSetting.clear();
        this.voltageSetting.setValue(0);
        return true;
    }

    public void removeListener(ConnectionListener connectionListener) {
        this.listeners.remove(connectionListener);
    }

    @Override
    public void onEvent(String str, BleEvent bleEvent) {
        try {
            switch (bleEvent.getType()) {
                case BLE_BLUETOOTH_ON:
                    onBluetoothOn();
                    break;
                case BLE_BLUETOOTH_OFF:
                    onBluetoothOff();
                    break;
                case BLE_BLUETOOTH_RESET:
                    onBluetoothOff();
                    this.interfaceReset = true;
                    showInterfaceStatus();
                    break;
                case BLE_DEVICE_DISCOVERED:
                    onDeviceDiscovered(bleEvent.getAddress(), bleEvent.getExtra(), bleEvent.getData());
                    break;
                case BLE_DEVICE_NOT_FOUND:
                    onDeviceNotFound(getDevice(bleEvent.getAddress()));
                    break;
                case BLE_DEVICE_DISCOVERY_CANCELLED:
                    this.logger.info(this, "device scan finished - timed out");
                    this.pendingIdentifier = 0;
                    break;
                case BLE_DEVICE_DISCOVERY_STOPPED:
                    this.logger.info(this, "device scan finished - stopped");
                    for (Map.Entry entry : (Set<Map.Entry>) this.devices.entrySet()) {
                        cleanupIfRequested((DeviceRecord) entry.getValue());
                    }
                    break;
                case BLE_DEVICE_CONNECTED:
                    onDeviceConnected(getDevice(bleEvent.getAddress()));
                    break;
                case BLE_DEVICE_CONNECTION_ERROR:
                    onConnectionError(getDevice(bleEvent.getAddress()), bleEvent.getResult());
                    break;
                case BLE_DEVICE_DISCONNECTED:
                    DeviceRecord deviceRecord = getDevice(bleEvent.getAddress());
                    String obdRemoval = cleanupDevice(deviceRecord);
                    if (obdRemoval != null) {
                        removeDevice(deviceRecord, obdRemoval);
                        break;
                    }
                    break;
                case BLE_DEVICE_BOND_REMOVAL_ERROR:
                    removeDevice(getDevice(bleEvent.getAddress()), null);
                    this.central.schedule(30000L, this.deviceNamePatterns, this.scanServiceUuids);
                    break;
                case BLE_DEVICE_BOND_REMOVED:
                    removeDevice(getDevice(bleEvent.getAddress()), null);
                    this.central.schedule(30000L, this.deviceNamePatterns, this.scanServiceUuids);
                    break;
                case BLE_DEVICE_UPGRADE_COMPLETE:
                    onUpgradeComplete(getDevice(bleEvent.getAddress()));
                    break;
                case BLE_DEVICE_UPGRADE_ABORTED:
                    onUpgradeAborted(getDevice(bleEvent.getAddress()));
                    break;
                case BLE_DEVICE_UPGRADE_ERROR:
                    handleUpgradeError(getDevice(bleEvent.getAddress()));
                    break;
                case BLE_SERVICE_DISCOVERY_ERROR:
                    onServiceDiscoveryError(getDevice(bleEvent.getAddress()));
                    break;
                case BLE_SERVICE_DISCOVERY_COMPLETE:
                    onServicesDiscovered(bleEvent);
                    break;
                case BLE_CHAR_WRITE_OK:
                    handleWriteOk(getDevice(bleEvent.getAddress()), bleEvent.getUuid());
                    break;
                case BLE_CHAR_WRITE_ERROR:
                    handleWriteError(getDevice(bleEvent.getAddress()), bleEvent.getUuid(), bleEvent.getResult());
                    break;
                case BLE_CHAR_READ_OK:
                    handleCharRead(getDevice(bleEvent.getAddress()), bleEvent.getUuid(), bleEvent.getData());
                    break;
                case BLE_CHAR_NOTIFY_ENABLED:
                    if (bleEvent.getUuid().equals(this.cogoLoggerService.txCharacteristic.getUuid()) && this.cogoLoggerService.rxCharacteristic.writeBytes(bleEvent.getAddress(), "\r\n".getBytes()) == 0) {
                        this.logger.error(this, "unable to write the command to start cogoBeacon logging");
                    }
                    break;
                case BLE_CHAR_NOTIFY_ERROR:
                    if (bleEvent.getResult().getErrorCode() == BleError.ErrorCode.BleErrorBadBleHandle && !"6E400003-B5A3-F393-E0A9-E50E24DCCA9E".equals(bleEvent.getUuid())) {
                        this.central.update(bleEvent.getAddress(), this.discoveryUuids);
                    }
                    break;
                case BLE_NOTIFICATION_SERVICE_ENABLED:
                    onNotificationsEnabled(getDevice(bleEvent.getAddress()));
                    break;
                case BLE_NOTIFICATION_SERVICE_DISABLED:
                    onNotificationsDisabled(getDevice(bleEvent.getAddress()));
                    break;
                default:
                    break;
            }
        } catch (DeviceUuidException e) {
            if (bleEvent.getType() == BleEvent.BleEventType.BLE_DEVICE_CONNECTED) {
                onDeviceConnected(createDeviceRecord(bleEvent.getAddress(), 0));
            } else {
                this.logger.error(this, "discarding unexpected event " + bleEvent.getTypeName() + " from device with uuid: " + bleEvent.getAddress());
            }
        }
    }

    public BleBeaconManager() {
        super(TaskId.BSAFE);
        this.firmwareCatalog = new FirmwareCatalog();
        this.devices = new HashMap();
        this.blacklist = new HashSet();
        this.pendingBytesA = new byte[0];
        this.pendingBytesB = new byte[0];
        this.logger = new AppLogger(Subsystem.BSAFE);
        this.deviceLog = new AppLogger(Subsystem.COGOBEACON);

        this.diagnostics = DiagnosticRegistry.getInstance();
        this.strings = ResourceBundle.getBundle("com.drarotec.strings.AcornStrings", Locale.getDefault());

        this.dfuService = new DfuService();
        this.secureDfuService = new SecureDfuService();
        this.deviceInfoService = new DeviceInformationService();
        this.batteryService = new BatteryService();
        this.hidKeyboardService = new HidKeyboardService();
        this.cogoLoggerService = new BeaconLoggerService();
        this.bSafeService = new BeaconBleService();

        this.central = new DelegatingBleCallback(getTaskId(), this);

        this.deviceNamePatterns = new ArrayList(Arrays.asList("^cogoB(eacon)?(-debug)?$", "^bSafeBeacon(-debug)?$", "^DfuTarg$", "^DfuCogoB-2$"));
        this.scanServiceUuids = new ArrayList(Arrays.asList(this.bSafeService.getServiceUuid(), this.secureDfuService.getServiceUuid(), this.dfuService.getServiceUuid()));
        this.discoveryUuids = new Vector(Arrays.asList(this.bSafeService.getServiceUuid(), this.deviceInfoService.getServiceUuid(), this.batteryService.getServiceUuid(), this.cogoLoggerService.getServiceUuid()));
        this.listeners = new ArrayList<>();

        this.peripheralsSetting = new PersistedValue("bSafePeripherals", "{}");
        this.blacklistSetting = new PersistedValue("bSafePeripheralBlacklist", "[]");
        this.beaconVersionSetting = new PersistedValue("cogoBeaconVersion", "", true);
        this.beaconCodeSetting = new PersistedValue("cogoBeaconCode", 0L, true);
        this.beaconModelSetting = new PersistedValue("cogoBeaconModel", "", true);

        this.connectionStatusSetting = new PersistedValue("bSafeBleServiceConnactionStatus", 0);
        this.connectionStatusSetting.setValue(0);
        this.statusTask = new StatusTask(this);
        new PersistedValue("bSafeScanStarted", false).reset();

        this.voltageSetting = new PersistedValue("bSafeVoltageLevelMilliVolts", 0);
        this.batterySetting = new PersistedValue("bSafeBatteryLevelPercent", 100, true);
        this.obdPairingRunnable = new ObdPairingRunnable();
        this.pebblePairingRunnable = new PebblePairingRunnable();
        this.upgradeRunnable = new PendingUpgradeRunnable();
        this.pairRunnable = new PairRunnable();
        this.disconnectRunnable = new DisconnectRunnable();
        this.repairRunnable = new RepairRunnable();
        this.repairNeededRunnable = new RepairNeededRunnable();
        this.macSetting = new PersistedValue("CBMAC", "");
        this.gpsSetting = new PersistedValue("MGPS", false);
    }

    private void onResetRequest(ResetMessage resetMsg) {
        resetAllDevices();
    }

    private class ObdPairingRunnable extends ResponseHolder {
        String uuid;
        int hardwareId;
        final FirmwareCatalog.HardwareType hardwareType;

        @Override
        public void run() {
            FirmwareFile firmwareFile = BleBeaconManager.this.firmwareCatalog.getDfuBsaPackage(this.hardwareId, this.hardwareType);
            if (firmwareFile.exists()) {
                BleBeaconManager.this.central.setCredentials(this.uuid, firmwareFile);
            } else {
                showUpgradeFailedDialog();
            }
        }

        private ObdPairingRunnable() {
            this.hardwareType = FirmwareCatalog.HardwareType.obd;
        }
    }

    private class PebblePairingRunnable extends ResponseHolder {
        String uuid;
        int hardwareId;
        final FirmwareCatalog.HardwareType hardwareType;

        @Override
        public void run() {
            FirmwareFile firmwareFile = BleBeaconManager.this.firmwareCatalog.getDfuBsaPackage(this.hardwareId, this.hardwareType);
            if (firmwareFile.exists()) {
                BleBeaconManager.this.central.setCredentials(this.uuid, firmwareFile);
            } else {
                showUpgradeFailedDialog();
            }
        }

        private PebblePairingRunnable() {
            this.hardwareType = FirmwareCatalog.HardwareType.fob;
        }
    }

    private class PendingUpgradeRunnable extends ResponseHolder {
        String uuid;
        boolean pending;

        @Override
        public void run() {
            BleBeaconManager.this.tryPairing(this.uuid);
        }

        private PendingUpgradeRunnable() {
        }
    }

    private class PairRunnable extends ResponseHolder {
        String uuid;

        @Override
        public void run() {
            BleBeaconManager.this.startPairingByUuid(this.uuid);
        }

        private PairRunnable() {
        }
    }

    private class DisconnectRunnable extends ResponseHolder {
        String uuid;

        @Override
        public void run() {
            BleBeaconManager.this.disconnectByUuidNow(this.uuid);
        }

        private DisconnectRunnable() {
        }
    }

    private class RepairRunnable extends ResponseHolder {
        String uuid;

        @Override
        public void run() {
            BleBeaconManager.this.repairDevice(this.uuid);
        }

        private RepairRunnable() {
        }
    }

    private class RepairNeededRunnable extends ResponseHolder {
        String uuid;

        @Override
        public void run() {
            BleBeaconManager.this.showRepairingMessage(this.uuid);
        }

        private RepairNeededRunnable() {
        }
    }

    private static class DeviceRecord {
        final String uuid;
        int identifier;
        long serial;
        short obdId;
        String identifierKey;
        boolean debugLogEnabled;
        HashMap obdIdentities;
        DeviceInfo deviceInfo;
        FirmwareFile firmwareFile;
        boolean statusUpdatePending;
        boolean bonded;
        boolean blacklisted;
        ArrayList pendingWrites;
        int extraCount;
        boolean readyPending;
        boolean setupDone;
        JsonObject keyStore;
        boolean notificationsEnabled;
        boolean paired;
        boolean connecting;
        boolean connected;
        boolean resetPending;
        boolean bondingPending;
        int bondAttempts;
        boolean identityKnown;
        boolean notifyPending;
        boolean pendingFlag;
        boolean upgradeMode;
        boolean batteryDiscovered;
        int batteryLevel;
        boolean macChanged;
        boolean repairRequested;
        boolean removeBondKeys;
        boolean forceResetRequested;
        TaskTimer postDfuTimer;
        TaskTimer pairingWaitTimer;
        TaskTimer bondingTimer;
        String logBuffer;

        static class ObdIdentity {
            short obdId;

            ObdIdentity() {
                this.obdId = (short) 0;
            }

            ObdIdentity(short id) {
                this.obdId = id;
            }
        }

        DeviceRecord(String uuid) {
            this.deviceInfo = new DeviceInfo();
            this.logBuffer = "";
            this.uuid = uuid;
            this.identifier = 0;
            this.serial = 0;
            this.obdId = (short) 0;
            this.debugLogEnabled = false;
            this.obdIdentities = new HashMap();
            this.keyStore = new JsonObject();
            this.pendingWrites = new ArrayList();
            this.paired = false;
            this.connecting = false;
            this.connected = false;
            this.resetPending = false;
            this.bondingPending = false;
            this.bondAttempts = 0;
            this.bonded = false;
            this.identityKnown = false;
            this.notifyPending = false;
            this.pendingFlag = false;
            this.statusUpdatePending = true;
            this.upgradeMode = false;
            this.extraCount = 0;
            this.readyPending = false;
            this.setupDone = false;
            this.batteryDiscovered = false;
            this.batteryLevel = 0;
            this.macChanged = false;
            this.blacklisted = false;
            this.repairRequested = false;
            this.removeBondKeys = false;
            this.forceResetRequested = false;
            this.notificationsEnabled = false;
        }

        DeviceRecord(String uuid, int identifier) {
            this(uuid);
            this.identifier = identifier;
        }

        DeviceRecord(String uuid, int identifier, short obdId, boolean paired, long serial, JsonObject keyStore, HashMap obdIdentities) {
            this(uuid);
            this.identifier = identifier;
            this.obdId = obdId;
            this.paired = paired;
            this.serial = serial;
            this.keyStore = keyStore;
            this.obdIdentities = obdIdentities;
        }
    }

    class BondingPeriodTimer extends TaskTimer {
        private static final String BONDING_PERIOD_TIMER_NAME = "BondingPeriodTimerName";
        final String uuid;

        BondingPeriodTimer(TaskId taskId, String uuid) {
            super(BONDING_PERIOD_TIMER_NAME, taskId);
            this.uuid = uuid;
        }
    }

    class PairingWaitPeriodTimer extends TaskTimer {
        private static final String PAIRING_WAIT_PERIOD_TIMER_NAME = "PairingWaitPeriodTimerName";
        final String uuid;

        PairingWaitPeriodTimer(TaskId taskId, String uuid) {
            super(PAIRING_WAIT_PERIOD_TIMER_NAME, taskId);
            this.uuid = uuid;
        }
    }

    class PostDfuMaxConnectTimer extends TaskTimer {
        private static final String POST_DFU_MAX_CONNECT_TIMER_NAME = "PostDfuMaxConnectTimerName";
        final String uuid;

        PostDfuMaxConnectTimer(TaskId taskId, String uuid) {
            super(POST_DFU_MAX_CONNECT_TIMER_NAME, taskId);
            this.uuid = uuid;
        }
    }

    public class IntHolder {
        public int value = 0;
    }

    private class ShortHolder {
        public short value;

        private ShortHolder() {
        }
    }

    private class PendingWrite implements Runnable {
        Characteristic characteristic;
        String uuid;
        byte[] bytes;

        PendingWrite(Characteristic characteristic, String uuid, byte[] bytes) {
            this.characteristic = characteristic;
            this.uuid = uuid;
            this.bytes = bytes;
        }

        @Override
        public void run() {
            this.characteristic.writeBytes(this.uuid, this.bytes);
        }
    }

    private class StatusTask extends RegistryListener {
        BleBeaconManager manager;

        StatusTask(BleBeaconManager manager) {
            this.manager = manager;
        }

        @Override
        public boolean onValueChanged() {
            this.manager.updateStatusMessage();
            return true;
        }

        @Override
        public void onNotify() {
            this.manager.updateStatusMessage();
        }
    }

    static class BasUpdateMessage extends Message2 {
        BasUpdateMessage() {
        }
    }

    static class SyncRequestMessage extends Message2 {
        SyncRequestMessage() {
        }
    }

    static class SendAltStringMessage extends Message2 {
        String text;

        SendAltStringMessage(String text) {
            this.text = text;
        }
    }

    static class SendStringMessage extends Message2 {
        String text;

        SendStringMessage(String text) {
            this.text = text;
        }
    }

    static class PowerStateMessage extends Message2 {
        boolean limited;
        boolean firstOverride;
        boolean secondOverride;

        PowerStateMessage(boolean limited, boolean firstOverride, boolean secondOverride) {
            this.limited = limited;
            this.firstOverride = firstOverride;
            this.secondOverride = secondOverride;
        }
    }

    static class ClearFlagMessage extends Message2 {
        ClearFlagMessage() {
        }
    }

    static class ConnectionStateMessage extends Message2 {
        int state;

        ConnectionStateMessage(int state) {
            this.state = state;
        }
    }

    static class ForceResetMessage extends Message2 {
        ForceResetMessage() {
        }
    }

    static class ResetMessage extends Message2 {
        ResetMessage() {
        }
    }

    static class RescanMessage extends Message2 {
        RescanMessage() {
        }
    }

    static class StatusRequestMessage extends Message2 {
        int value;

        StatusRequestMessage(int value) {
            this.value = value;
        }
    }

    static class FactoryCheckMessage extends Message2 {
        int value;

        FactoryCheckMessage(int value) {
            this.value = value;
        }
    }

    static class ScanRequestMessage extends Message2 {
        ScanRequestMessage() {
        }
    }

    static class ListenerAddedMessage extends Message2 {
        ConnectionListener listener;

        ListenerAddedMessage(ConnectionListener listener) {
            this.listener = listener;
        }
    }
}
