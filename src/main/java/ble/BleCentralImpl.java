/*
 * Runs the app's Bluetooth central: it scans, connects, and reads, writes and subscribes to
 * characteristics, sending each result to the BleCentral callback that owns the peripheral or the
 * registered service. Public calls update three address-keyed maps (discovered, connecting,
 * connected) under the instance lock and post the adapter and BluetoothGatt work to CentralThread,
 * a looper thread. GATT callbacks, adapter broadcasts and scan results arrive on system threads.
 * They move peripherals between the maps, schedule reconnects for bond-required peripherals and
 * map platform statuses to BleError codes. Per peripheral, GATT operations run one at a time from
 * a queue. Firmware upgrades go to a DFU activity and report back through a progress listener.
 */
package ble;

import app.store.SessionManager.ConnectOption;
import app.store.Platform;

import app.defect.AppLogger;
import app.defect.Subsystem;

import app.timer.Clock;

import app.util.Iterables;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

import ble.gatt.BleError;
import ble.gatt.BleEvent;
import ble.gatt.Characteristic;
import ble.gatt.GattService;

import app.receiver.MamReceiver;

import bluetooth.GattStatusFormatter;

import files.FirmwareFile;

import packages.PackageHelper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseArray;

import com.drarotec.lib233.bluetooth.dfu.AcoDfuActivity;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

class BleCentralImpl {
   /**
    * These UUIDs drive the service-changed indication: the service genericAccessUuid holds the
    * characteristic serviceChangedUuid, whose client configuration descriptor is found by
    * cccdUuid.
    */
   private static final UUID genericAccessUuid = UUID.fromString("00001801-0000-1000-8000-00805f9B34Fb");
   private static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
   private static final UUID serviceChangedUuid = UUID.fromString("00002A05-0000-1000-8000-00805f9B34Fb");
   private static final IntentFilter notificationFilter = new IntentFilter();
   private static final IntentFilter stateFilter;
   private static final IntentFilter discoveryFilter;
   /**
    * Shared counter for postDelayedRunnable. Ids start at 1, so 0 can mean "no task" in
    * Peripheral.discoveryTaskId.
    */
   private static int lastRequestId;

   // Status codes reported for local GATT request failures.
   private final int errorReadInProgress;
   /**
    * The constructor sets these to 1000 through 1011. The CentralThread handlers pass the same
    * numbers as literal statuses, and toBleStatus maps that whole range to BleErrorInvalidState.
    */
   private final int errorReadServiceNotFound;
   private final int errorReadCharacteristicNotFound;
   private final int errorWriteInProgress;
   private final int errorWriteServiceNotFound;
   private final int errorWriteCharacteristicNotFound;
   private final int errorDescriptorInProgress;
   private final int errorDescriptorServiceNotFound;
   private final int errorDescriptorCharacteristicNotFound;
   private final int errorAdapterNull;
   private final int errorGattNull;
   private final int errorNoCccd;

   /**
    * Last time each address was seen by either scanner. A device is not reported again while it
    * keeps reappearing within 5000 ms. The map is cleared when a scan stops or times out.
    */
   private final HashMap<String, ScanTimestamp> scanTimes;
   /**
    * Last value set by the allowed/denied broadcast receiver. It starts false and is sent to
    * ANCS-enabled peripherals each time one connects.
    */
   private boolean notificationsEnabled;
   private final MamReceiver notificationReceiver;
   private final MamReceiver stateReceiver;
   private final MamReceiver foundReceiver;
   private final BluetoothGattCallback gattCallback;
   private final DfuProgressListener dfuProgressListener;
   /**
    * Every registered listener gets Bluetooth on/off events. Entries are removed only by
    * unregisterAll.
    */
   private final List<Listener> pendingListeners;
   /**
    * Set by startScan. Each scanner drops its results unless the mode matches it, so a classic
    * discovery broadcast that arrives during an LE scan is ignored.
    */
   private SearchMode searchMode;
   /**
    * The single owner of the current scan; null means scan results are dropped. startScan refuses
    * a second, different owner, and the stop and timeout paths clear it.
    */
   private BleCentral discoveryCallback;
   private ArrayList<String> scanFilters;
   /**
    * Non-null while an upgrade is running. upgradeFirmware ignores new requests while it is set,
    * and every DFU end event in the progress listener clears it.
    */
   private BleCentral dfuCallback;
   /**
    * The peripheral maps are keyed by BluetoothDevice.getAddress(). Discovered holds scan results.
    * Connecting holds peripherals waiting for a link, including bond-required ones that dropped
    * and are being retried. Connected holds live links. movePeripheral logs an error if it finds
    * an address in both the source and target maps.
    */
   private final HashMap<String, Peripheral> discoveredPeripherals;
   private final HashMap<String, Peripheral> connectingPeripherals;
   private final HashMap<String, Peripheral> connectedPeripherals;
   /**
    * Keyed by GattService.getServiceUuid(). Lookups pass platform UUIDs through
    * BleUuids.shortenUuid, so a registration is found only when its key is in that shortened form.
    */
   private final HashMap<String, ServiceRegistration> serviceRegistrations;
   /**
    * Time from Clock.getMonotonicTime() of the last handled disconnect per address, used by the
    * 3000 debounce in onDeviceDisconnected.
    */
   private final HashMap<String, Long> lastDisconnectTimes;
   private final AppLogger logger;
   private final Platform appContext;
   private final BluetoothManager bluetoothManager;
   /**
    * Null when the device has no adapter, and set to null by the quit handler. Every CentralThread
    * handler that issues an adapter or GATT request first checks it.
    */
   private BluetoothAdapter bluetoothAdapter;
   /**
    * Set from the adapter state in the constructor and updated by onBluetoothStateChanged. connect
    * and the reconnect paths check it before looking up devices or scheduling retries.
    */
   private boolean bluetoothOn;
   private final LeScanCallback leScanCallback;
   private final CentralThread centralThread;

   static {
      notificationFilter.addAction("com.cogosense.notifications.allowed");
      notificationFilter.addAction("com.cogosense.notifications.denied");
      stateFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
      discoveryFilter = new IntentFilter();
      discoveryFilter.addAction("android.bluetooth.device.action.FOUND");
      discoveryFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
      discoveryFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
      lastRequestId = 0;
   }

   /**
    * Moves every entry; if an address is in both maps, the value from 'from' wins.
    */
   private void movePeripheralsAll(HashMap<String, Peripheral> from, HashMap<String, Peripheral> to) {
      to.putAll(from);
      from.clear();
   }

   /**
    * Returns the moved peripheral. When 'from' lacks the address, it returns whatever 'to' already
    * holds (possibly null), so callers get the peripheral whichever of the two maps it was in. If
    * both maps held the address, the entry in 'to' is replaced and an error is logged.
    */
   private Peripheral movePeripheral(String address, HashMap<String, Peripheral> from, HashMap<String, Peripheral> to) {
      Peripheral peripheral = from.remove(address);
      if (peripheral != null) {
         if (to.put(address, peripheral) != null) {
            this.logger.error(this, "unexpectedly found peripheral with UUID " + address + " in two connection states");
         }

         return peripheral;
      } else {
         return to.get(address);
      }
   }

   /**
    * Only characteristics whose properties have bit 16 or bit 32 set are accepted, and only on a
    * connected peripheral; those two cases return false. Otherwise the result is
    * enableNotification's return value. The outcome of the CCCD write itself arrives later through
    * onDescriptorWritten.
    */
   private boolean setNotification(String address, String serviceUuid, Characteristic characteristic, NotifyMode mode) {
      if ((characteristic.getProperties() & 16) == 16 || (characteristic.getProperties() & 32) == 32) {
         Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
         if (peripheral == null) {
            this.logger.error(this, "device not found with uuid: " + address + " for setting notification on characteristic: " + characteristic.getName());
            return false;
         } else {
            return this.centralThread.enableNotification(peripheral, mode, BleUuids.toUuid(serviceUuid), characteristic.getName(), BleUuids.toUuid(characteristic.getUuid()), false);
         }
      } else {
         this.logger.error(this, "characteristic: " + characteristic.getName() + " doesn't support notifications");
         return false;
      }
   }

   /**
    * Only queues the read. The value arrives later through onCharacteristicReadResult, and local
    * failures come through onReadError.
    */
   private boolean readCharacteristic(String address, String serviceUuid, Characteristic characteristic) {
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral == null) {
         this.logger.error(this, "device not found with uuid: " + address + " for reading characteristic: " + characteristic.getName());
         return false;
      } else {
         return this.centralThread.enqueueRead(peripheral, BleUuids.toUuid(serviceUuid), characteristic.getName(), BleUuids.toUuid(characteristic.getUuid()));
      }
   }

   private void removePeripheral(String address, HashMap<String, Peripheral> peripherals) {
      peripherals.remove(address);
   }

   /**
    * Connection-level events carry the fixed key "interface" instead of a device address.
    */
   private void notifyCallback(BleCentral callback, BleEvent.BleEventType event) {
      callback.enqueueConnect("interface", event);
   }

   /**
    * Returns the number of bytes queued, not written. For a 20-byte value on a connected
    * peripheral the result is 20 as soon as the write is queued. It is 0 when the address is not
    * connected. withResponse is true unless property bit 4 is set.
    */
   private int writeCharacteristic(String address, String serviceUuid, Characteristic characteristic) {
      boolean withResponse;
      if ((characteristic.getProperties() & 4) != 4) {
         withResponse = true;
      } else {
         withResponse = false;
      }

      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral == null) {
         this.logger.error(this, "device not found with uuid: " + address + " for writing characteristic: " + characteristic.getName());
         return 0;
      } else {
         byte[] value = characteristic.getValue();
         return this.centralThread.enqueueWrite(peripheral, value, BleUuids.toUuid(serviceUuid), characteristic.getName(), BleUuids.toUuid(characteristic.getUuid()), withResponse) ? value.length : 0;
      }
   }

   /**
    * Maps statuses by exact value. 0 gives none; 2 or 3 request not permitted; 19 or 22 peripheral
    * disconnected; 5 or 15 pairing; 7 or 13 invalid parameter; 6 invalid request; 8 connection
    * failed; 143 no resources; 257 unknown; 1000 to 1011, the local codes from the central
    * thread's handlers, invalid state. Any other value, such as 1012, is logged and reported as
    * unknown.
    */
   private BleError.ErrorCode toBleStatus(int status) {
      if (status == 0) {
         return BleError.ErrorCode.BleErrorNone;
      } else if (status != 2 && status != 3) {
         if (status != 19 && status != 22) {
            if (status != 15 && status != 5) {
               if (status != 7 && status != 13) {
                  if (status == 6) {
                     return BleError.ErrorCode.BleErrorInvalidRequest;
                  } else if (status == 8) {
                     return BleError.ErrorCode.BleErrorConnectionFailed;
                  } else if (status == 143) {
                     return BleError.ErrorCode.BleErrorNoResources;
                  } else if (status == 257) {
                     return BleError.ErrorCode.BleErrorUnknown;
                  } else {
                     // The listed local codes break to the shared invalid-state return below; only
                     // the default case returns unknown.
                     switch(status) {
                     case 1000:
                     case 1001:
                     case 1002:
                     case 1003:
                     case 1004:
                     case 1005:
                     case 1006:
                     case 1007:
                     case 1008:
                     case 1009:
                     case 1010:
                     case 1011:
                        break;
                     default:
                        this.logger.error(this, "new error code (unaccounted for in implementation): " + status);
                        return BleError.ErrorCode.BleErrorUnknown;
                     }

                     return BleError.ErrorCode.BleErrorInvalidState;
                  }
               } else {
                  return BleError.ErrorCode.BleErrorInvalidParameter;
               }
            } else {
               return BleError.ErrorCode.BleErrorPairing;
            }
         } else {
            return BleError.ErrorCode.BleErrorPeripheralDisconnected;
         }
      } else {
         return BleError.ErrorCode.BleErrorRequestNotPermitted;
      }
   }

   /**
    * Returns null both when the address is absent and when the stored peripheral has no device
    * yet.
    */
   private BluetoothDevice getDeviceByAddress(String address, HashMap<String, Peripheral> peripherals) {
      Peripheral peripheral = peripherals.get(address);
      return peripheral != null ? peripheral.device : null;
   }

   private Peripheral getPeripheral(String address, HashMap<String, Peripheral> peripherals) {
      return peripherals.get(address);
   }

   /**
    * The holder class builds the instance on the first call, so the constructor's service lookup,
    * thread start and receiver registration happen then. JVM class initialisation runs that only
    * once.
    */
   static BleCentralImpl getInstance() {
      return InstanceHolder.instance;
   }

   /**
    * Falls back to "unavailable" for a null device or an empty name, so event payloads and log
    * lines never carry a null name.
    */
   private String getDeviceName(BluetoothDevice device) {
      return device != null && !SessionUtils.isNullOrEmpty(device.getName()) ? device.getName() : "unavailable";
   }

   /**
    * Tolerates a null at each level, because the CCCD handlers call it with a GATT that may be
    * null.
    */
   private String getGattDeviceName(BluetoothGatt gatt) {
      return gatt != null && gatt.getDevice() != null && !SessionUtils.isNullOrEmpty(gatt.getDevice().getName()) ? gatt.getDevice().getName() : "unavailable";
   }

   /**
    * Sends the current notificationsEnabled state to a connected peripheral that asked for ANCS at
    * connect time. A connected peripheral that did not ask takes the logging branch, as does an
    * address not in the connected map.
    */
   private void notifyAncsStatus(BluetoothDevice device) {
      String address = device.getAddress();
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral != null && peripheral.ancsEnabled) {
         BleCentral callback = peripheral.callback;
         String name = this.getDeviceName(device);
         BleEvent.BleEventType event;
         if (this.notificationsEnabled) {
            event = BleEvent.BleEventType.BLE_NOTIFICATION_SERVICE_ENABLED;
         } else {
            event = BleEvent.BleEventType.BLE_NOTIFICATION_SERVICE_DISABLED;
         }

         callback.enqueueNotify(address, name, address, event);
      } else {
         this.logger.error(this, "peripheral with UUID " + address + " not found on the connected devices list when ANCS status received");
      }
   }

   /**
    * Synchronized with the public methods because it rewrites the peripheral maps. State 10 moves
    * every connected peripheral to connecting and closes its GATT, so the next connect creates a
    * new one. State 12 resolves devices deferred while the adapter was off and reconnects every
    * connecting entry that has a device. Any other state changes nothing and notifies nobody.
    */
   private synchronized void onBluetoothStateChanged(int state) {
      BleEvent.BleEventType event;
      if (state != 10) {
         if (state != 12) {
            event = BleEvent.BleEventType.BLE_NULL_EVENT;
         } else {
            this.bluetoothOn = true;
            // Unfound addresses are collected and removed after the loop, since removing them
            // during the for-each would break the iteration.
            ArrayList<String> notFound = new ArrayList<>();

            for (Map.Entry<String, Peripheral> entry : Iterables.orEmpty(this.connectingPeripherals.entrySet())) {
               // needsDeviceLookup is set by connect when Bluetooth was off and the device could
               // not be looked up.
               if (entry.getValue().needsDeviceLookup) {
                  BluetoothDevice device = this.findDevice(entry.getKey());
                  if (device == null) {
                     entry.getValue().callback.enqueueNotify(entry.getKey(), "device", entry.getKey(), BleEvent.BleEventType.BLE_DEVICE_NOT_FOUND);
                     notFound.add(entry.getKey());
                  }

                  entry.getValue().device = device;
                  entry.getValue().needsDeviceLookup = false;
               }

               // This runs for every connecting entry with a device, including those moved over
               // when the adapter went off, so they all reconnect together.
               if (entry.getValue().device != null) {
                  this.centralThread.connect(entry.getValue());
               }
            }

            for (String address : notFound) {
               this.connectingPeripherals.remove(address);
            }

            event = BleEvent.BleEventType.BLE_BLUETOOTH_ON;
         }
      } else {
         this.bluetoothOn = false;
         // Moved entries keep their callbacks, flags and counters in the connecting map; only
         // their GATT objects are dropped.
         this.movePeripheralsAll(this.connectedPeripherals, this.connectingPeripherals);

         for (Map.Entry<String, Peripheral> entry : this.connectingPeripherals.entrySet()) {
            if (entry.getValue().gatt != null) {
               entry.getValue().gatt.close();
               entry.getValue().gatt = null;
            }
         }

         event = BleEvent.BleEventType.BLE_BLUETOOTH_OFF;
      }

      // Only on and off transitions reach listeners, each on its own callback.
      if (event != BleEvent.BleEventType.BLE_NULL_EVENT) {
         for (Listener listener : Iterables.orEmpty(this.pendingListeners)) {
            this.notifyCallback(listener.callback, event);
         }
      }

   }

   /**
    * Handles both read responses and notification payloads (status 0, empty message). It scans the
    * device's discovered services in order and stops at the first registration whose GattService
    * knows the characteristic by shortened UUID, so each result reaches one callback. A
    * characteristic in an unregistered service is dropped silently.
    */
   private void onCharacteristicReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, String message) {
      String address = gatt.getDevice().getAddress();
      UUID characteristicUuid = characteristic.getUuid();
      List<BluetoothGattService> services = gatt.getServices();
      String reason;
      if (SessionUtils.isNullOrEmpty(message)) {
         reason = "none";
      } else {
         reason = message;
      }

      BleError.ErrorCode error = this.toBleStatus(status);

      for (BluetoothGattService service : Iterables.orEmpty(services)) {
         ServiceRegistration registration = this.serviceRegistrations.get(BleUuids.shortenUuid(service.getUuid()));
         if (registration != null) {
            Characteristic registered = registration.service.getCharacteristic(BleUuids.shortenUuid(characteristicUuid));
            if (registered != null) {
               if (error == BleError.ErrorCode.BleErrorNone) {
                  registration.callback.enqueueWriteBytes(address, registered.getName(), registered.getUuid(), characteristic.getValue());
               } else {
                  registration.callback.enqueueWriteValue(address, registered.getName(), registered.getUuid(), BleEvent.BleEventType.BLE_CHAR_READ_ERROR, error, reason);
               }
               break;
            }
         }
      }

   }

   /**
    * Uses the same lookup as the read path. Success sends BLE_CHAR_WRITE_OK without the written
    * value; failure sends the mapped error with the reason.
    */
   private void onCharacteristicWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, String message) {
      String address = gatt.getDevice().getAddress();
      UUID characteristicUuid = characteristic.getUuid();
      List<BluetoothGattService> services = gatt.getServices();
      String reason;
      if (SessionUtils.isNullOrEmpty(message)) {
         reason = "none";
      } else {
         reason = message;
      }

      BleError.ErrorCode error = this.toBleStatus(status);

      for (BluetoothGattService service : Iterables.orEmpty(services)) {
         ServiceRegistration registration = this.serviceRegistrations.get(BleUuids.shortenUuid(service.getUuid()));
         if (registration != null) {
            Characteristic registered = registration.service.getCharacteristic(BleUuids.shortenUuid(characteristicUuid));
            if (registered != null) {
               if (error == BleError.ErrorCode.BleErrorNone) {
                  registration.callback.enqueueNotify(address, registered.getName(), registered.getUuid(), BleEvent.BleEventType.BLE_CHAR_WRITE_OK);
               } else {
                  registration.callback.enqueueWriteValue(address, registered.getName(), registered.getUuid(), BleEvent.BleEventType.BLE_CHAR_WRITE_ERROR, error, reason);
               }
               break;
            }
         }
      }

   }

   /**
    * Handles a failed connection or a failed service discovery. The GATT passed in is closed
    * first, and a different stored GATT is closed too, so neither client object is left open.
    * Bond-required peripherals stay in the connecting map and retry after 3000 ms while Bluetooth
    * is on; others are dropped. A known peripheral's owner then gets BLE_DEVICE_CONNECTION_ERROR
    * with the mapped status. For an unknown address, only the GATT is closed.
    */
   private synchronized void onConnectionError(BluetoothGatt gatt, String message, int status) {
      BluetoothDevice device = gatt.getDevice();
      String address = device.getAddress();
      gatt.close();
      BleError.ErrorCode error = this.toBleStatus(status);
      Peripheral peripheral = this.movePeripheral(address, this.connectedPeripherals, this.connectingPeripherals);
      if (peripheral != null) {
         if (peripheral.gatt != null && peripheral.gatt != gatt) {
            this.logger.error(this, "gatt passed to handleError is not the same as the gatt stored in the peripheral handler closing other gatt(" + peripheral.gatt.hashCode() + ")");
            peripheral.gatt.close();
         }

         peripheral.gatt = null;
         if (peripheral.bondRequired) {
            if (this.bluetoothOn) {
               this.centralThread.connectDelayed(peripheral, 3000L);
            }
         } else {
            this.removePeripheral(address, this.connectingPeripherals);
         }

         BleCentral callback = peripheral.callback;
         String name = this.getDeviceName(device);
         callback.enqueueWriteValue(address, name, address, BleEvent.BleEventType.BLE_DEVICE_CONNECTION_ERROR, error, message);
      }

   }

   /**
    * Promotes a connecting peripheral to connected. Operations queued on the earlier link are
    * discarded, so the new link starts with an empty queue. The stored GATT is replaced by the one
    * the callback reports, and any different old one is closed.
    */
   private synchronized void onDeviceConnected(BluetoothGatt gatt) {
      String address = gatt.getDevice().getAddress();
      if (this.getPeripheral(address, this.connectingPeripherals) != null) {
         Peripheral peripheral = this.movePeripheral(address, this.connectingPeripherals, this.connectedPeripherals);
         if (peripheral != null) {
            synchronized(peripheral.operationQueue.lock) {
               peripheral.operationQueue.queue.clear();
            }

            BluetoothGatt previousGatt = peripheral.gatt;
            if (previousGatt == null) {
               this.logger.warn(this, "Gatt unexpectedly null on device connect");
               peripheral.gatt = gatt;
            } else if (previousGatt != gatt) {
               this.logger.warn(this, "Gatt unexpectedly different on device connect - closing old gatt(" + peripheral.gatt.hashCode() + ")");
               peripheral.gatt.close();
               peripheral.gatt = gatt;
            }

            peripheral.callback.enqueueNotify(address, this.getDeviceName(gatt.getDevice()), address, BleEvent.BleEventType.BLE_DEVICE_CONNECTED);
         }
      } else {
         this.logger.error(this, "peripheral with UUID " + address + " not found on connecting devices list when device connected");
      }
   }

   /**
    * Reports a CCCD write result. It tries each candidate service in order and stops at the first
    * registration that knows the characteristic. BleErrorUnknown is reported as
    * BleErrorBadBleHandle: status 257 reaches the owner as a bad handle, while 1006 stays invalid
    * state.
    */
   private void onDescriptorWritten(String address, List<String> serviceUuids, String characteristicUuid, boolean enabled, int status, String message) {
      BleError.ErrorCode error = this.toBleStatus(status);
      BleError.ErrorCode reported = error == BleError.ErrorCode.BleErrorUnknown ? BleError.ErrorCode.BleErrorBadBleHandle : error;

      for (String serviceUuid : Iterables.orEmpty(serviceUuids)) {
         ServiceRegistration registration = this.serviceRegistrations.get(serviceUuid);
         if (registration != null) {
            Characteristic characteristic = registration.service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
               if (reported == BleError.ErrorCode.BleErrorNone) {
                  if (enabled) {
                     registration.callback.enqueueNotify(address, characteristic.getName(), characteristic.getUuid(), BleEvent.BleEventType.BLE_CHAR_NOTIFY_ENABLED);
                  } else {
                     registration.callback.enqueueNotify(address, characteristic.getName(), characteristic.getUuid(), BleEvent.BleEventType.BLE_CHAR_NOTIFY_DISABLED);
                  }
               } else {
                  registration.callback.enqueueWriteValue(address, characteristic.getName(), characteristic.getUuid(), BleEvent.BleEventType.BLE_CHAR_NOTIFY_ERROR, reported, message);
               }
               break;
            }
         }
      }

   }

   /**
    * Handles a disconnect that arrives with status 0. The GATT is closed first. A second
    * disconnect for the same address within 3000 of the last handled one then returns early: one
    * at 10000 followed by one at 11500 stops, because 13000 > 11500. Whether the peripheral was
    * connecting or connected decides which events are sent and whether it stays for a retry.
    */
   private synchronized void onDeviceDisconnected(BluetoothGatt gatt) {
      BluetoothDevice device = gatt.getDevice();
      String address = device.getAddress();
      gatt.close();
      Long lastDisconnect = this.lastDisconnectTimes.get(address);
      if (lastDisconnect != null && lastDisconnect + 3000L > Clock.getMonotonicTime()) {
         return;
      }

      this.lastDisconnectTimes.put(address, Clock.getMonotonicTime());
      Peripheral peripheral = this.getPeripheral(address, this.connectingPeripherals);
      if (peripheral != null) {
         // Queued operations are marked complete so that threads blocked in readDescriptorSync or
         // enableNotification wake up. The queue itself is emptied later, in onDeviceConnected.
         synchronized(peripheral.operationQueue.lock) {
            for (GattOperation operation : peripheral.operationQueue.queue) {
               operation.complete();
            }
         }

         // The count only ever grows; a new Peripheral, such as the one connect creates, starts
         // again at 0.
         ++peripheral.disconnectCount;

         // A drop while still connecting is reported as a discovery error to each registered
         // service in the device's cached UUID list.
         for (ParcelUuid uuid : Iterables.asIterable(peripheral.device.getUuids())) {
            ServiceRegistration registration = this.serviceRegistrations.get(BleUuids.shortenUuid(uuid));
            if (registration != null) {
               registration.callback.enqueueNotify(address, registration.service.getServiceName(), registration.service.getServiceUuid(), BleEvent.BleEventType.BLE_SERVICE_DISCOVERY_ERROR);
            }
         }

         // On the 21st drop the peripheral stops retrying. Clearing bondRequired makes the check
         // below skip the reconnect, and the owner gets a connection error. The entry stays in the
         // connecting map.
         if (peripheral.disconnectCount > 20) {
            this.logger.error(this, "excessive disconnects remove known peripheral name: " + this.getDeviceName(device) + " bonding info corrupt, repair device");
            peripheral.bondRequired = false;
            peripheral.callback.enqueueNotify(address, this.getDeviceName(device), address, BleEvent.BleEventType.BLE_DEVICE_CONNECTION_ERROR);
         } else if (!peripheral.bondRequired) {
            this.removePeripheral(address, this.connectingPeripherals);
            peripheral.callback.enqueueNotify(address, this.getDeviceName(device), address, BleEvent.BleEventType.BLE_DEVICE_DISCONNECTED);
         }
      } else {
         // A drop from a live link sends bond-required peripherals back to connecting and counts
         // the drop; other peripherals are removed. The owner gets BLE_DEVICE_DISCONNECTED either
         // way.
         peripheral = this.getPeripheral(address, this.connectedPeripherals);
         if (peripheral != null) {
            if (!peripheral.bondRequired) {
               this.removePeripheral(address, this.connectedPeripherals);
            } else {
               this.movePeripheral(address, this.connectedPeripherals, this.connectingPeripherals);
               ++peripheral.disconnectCount;
            }

            peripheral.callback.enqueueNotify(address, this.getDeviceName(device), address, BleEvent.BleEventType.BLE_DEVICE_DISCONNECTED);
         }
      }

      // The retry is scheduled here only while Bluetooth is on and the peripheral still requires a
      // bond, so a peripheral that passed 20 drops is not retried.
      if (peripheral != null) {
         peripheral.gatt = null;
         if (this.bluetoothOn && peripheral.bondRequired) {
            this.centralThread.connectDelayed(peripheral, 3000L);
         }
      }
   }

   /**
    * Called on the GATT callback thread after a successful discovery; the non-bonded path stays on
    * that thread because it never blocks.
    */
   private void onServicesDiscovered2(final BluetoothGatt gatt) {
      if (gatt.getDevice().getBondState() == 12) {
         // bonded devices read the service changed descriptor synchronously, so leave the callback thread
         (new Thread() {
            @Override
            public void run() {
               BleCentralImpl.this.onServicesReady(gatt, true);
            }
         }).start();
      } else {
         this.onServicesReady(gatt, false);
      }

   }

   /**
    * Cancels the 5000 ms watchdog posted by discoverServices. For bonded devices it then blocks in
    * readServiceChangedCccd and, if that finds the indication off, in
    * enableServiceChangedIndication. Afterwards each discovered service that has a registration
    * gets BLE_SERVICE_DISCOVERY_COMPLETE; unregistered services produce nothing.
    */
   private void onServicesReady(BluetoothGatt gatt, boolean bonded) {
      String address = gatt.getDevice().getAddress();
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral != null) {
         int taskId = peripheral.discoveryTaskId;
         if (taskId > 0) {
            this.centralThread.removeRequest(taskId);
         }

         // The watchdog checks this id, so a watchdog that runs after this point sees 0 and leaves
         // the link alone.
         peripheral.discoveryTaskId = 0;
         if (bonded && !this.centralThread.readServiceChangedCccd(peripheral)) {
            this.centralThread.enableServiceChangedIndication(peripheral);
         }

         for (BluetoothGattService service : Iterables.orEmpty(gatt.getServices())) {
            String serviceUuid = BleUuids.shortenUuid(service.getUuid());
            ServiceRegistration registration = this.serviceRegistrations.get(serviceUuid);
            if (registration != null) {
               for (BluetoothGattCharacteristic characteristic : Iterables.orEmpty(service.getCharacteristics())) {
               }

               registration.callback.enqueueNotify(address, registration.service.getServiceName(), registration.service.getServiceUuid(), BleEvent.BleEventType.BLE_SERVICE_DISCOVERY_COMPLETE);
            }
         }
      }

   }

   /**
    * The three upgrade outcomes share one rule: notify the stored callback if there is one, then
    * clear dfuCallback so that upgradeFirmware accepts the next request.
    */
   private void onUpgradeAborted(BluetoothDevice device) {
      String address = device.getAddress();
      BleCentral callback = this.dfuCallback;
      if (callback != null) {
         String name = this.getDeviceName(device);
         callback.enqueueNotify(address, name, address, BleEvent.BleEventType.BLE_DEVICE_UPGRADE_ABORTED);
      }

      this.dfuCallback = null;
   }

   private void onUpgradeComplete(BluetoothDevice device) {
      String address = device.getAddress();
      BleCentral callback = this.dfuCallback;
      if (callback != null) {
         String name = this.getDeviceName(device);
         callback.enqueueNotify(address, name, address, BleEvent.BleEventType.BLE_DEVICE_UPGRADE_COMPLETE);
      }

      this.dfuCallback = null;
   }

   private void onDfuError(BluetoothDevice device, String message) {
      String address = device.getAddress();
      BleCentral callback = this.dfuCallback;
      if (callback != null) {
         String name = this.getDeviceName(device);
         callback.enqueueWriteValue(address, name, address, BleEvent.BleEventType.BLE_DEVICE_UPGRADE_ERROR, BleError.ErrorCode.BleErrorDfu, message);
      }

      this.dfuCallback = null;
   }

   /**
    * Synchronized because stop, timeout and acquireDiscovery change discoveryCallback. A result
    * that arrives with no scan owner is logged and dropped. The first sighting of an address
    * stores a Peripheral owned by the scan owner, with bondRequired and ANCS off. Later sightings
    * keep that entry but still forward the result with its filter, data and RSSI.
    */
   private synchronized void onPeripheralFound(BluetoothDevice device, String filter, byte[] manufacturerData, int rssi) {
      String address = device.getAddress();
      this.logger.info(this, "peripheral discovered " + this.getDeviceName(device) + " with UUID " + address);
      if (this.discoveryCallback == null) {
         return;
      } else {
         if (this.getPeripheral(address, this.discoveredPeripherals) == null) {
            this.discoveredPeripherals.put(address, new Peripheral(this.discoveryCallback, device, false, false));
         }

         this.discoveryCallback.enqueueDiscover(address, filter, manufacturerData, rssi);
      }
   }

   /**
    * Used when a scan times out: the owner gets BLE_DEVICE_DISCOVERY_CANCELLED. An explicit stop
    * (next method) sends BLE_DEVICE_DISCOVERY_STOPPED instead. Either way the owner is released.
    */
   private synchronized void cancelDiscoveryCallback() {
      BleCentral callback = this.discoveryCallback;
      if (callback == null) {
         return;
      } else {
         callback.enqueueConnect("device_discovery_cancelled", BleEvent.BleEventType.BLE_DEVICE_DISCOVERY_CANCELLED);
         this.discoveryCallback = null;
      }
   }

   private synchronized void stopDiscoveryCallback() {
      BleCentral callback = this.discoveryCallback;
      if (callback == null) {
         return;
      } else {
         callback.enqueueConnect("discovery_stopped", BleEvent.BleEventType.BLE_DEVICE_DISCOVERY_STOPPED);
         this.discoveryCallback = null;
      }
   }

   /**
    * Reports local read failures from the central thread. The owner is found from the service UUID
    * alone, and the characteristic UUID is sent in its toString form rather than as the registered
    * characteristic's UUID.
    */
   private void onReadError(String address, UUID serviceUuid, String key, UUID characteristicUuid, int status, String message) {
      String reason;
      if (SessionUtils.isNullOrEmpty(message)) {
         reason = "none";
      } else {
         reason = message;
      }

      BleError.ErrorCode error = this.toBleStatus(status);
      ServiceRegistration registration = this.serviceRegistrations.get(BleUuids.shortenUuid(serviceUuid));
      if (registration != null) {
         BleCentral callback = registration.callback;
         String uuid = characteristicUuid.toString();
         callback.enqueueWriteValue(address, key, uuid, BleEvent.BleEventType.BLE_CHAR_READ_ERROR, error, reason);
      }

   }

   /**
    * Same lookup and reporting as onReadError, for local write failures.
    */
   private void onWriteError(String address, UUID serviceUuid, String key, UUID characteristicUuid, int status, String message) {
      String reason;
      if (SessionUtils.isNullOrEmpty(message)) {
         reason = "none";
      } else {
         reason = message;
      }

      BleError.ErrorCode error = this.toBleStatus(status);
      ServiceRegistration registration = this.serviceRegistrations.get(BleUuids.shortenUuid(serviceUuid));
      if (registration != null) {
         BleCentral callback = registration.callback;
         String uuid = characteristicUuid.toString();
         callback.enqueueWriteValue(address, key, uuid, BleEvent.BleEventType.BLE_CHAR_WRITE_ERROR, error, reason);
      }

   }

   /**
    * A failed RSSI read still forwards the rssi value given by the platform, together with the
    * mapped error and a fixed reason.
    */
   private void onRssiReceived(BluetoothGatt gatt, int rssi, int status) {
      String address = gatt.getDevice().getAddress();
      BleError.ErrorCode error = this.toBleStatus(status);
      String reason;
      if (error != BleError.ErrorCode.BleErrorNone) {
         reason = "error while reading RSSI";
      } else {
         reason = "none";
      }

      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral != null) {
         BleCentral callback = peripheral.callback;
         String name = this.getDeviceName(gatt.getDevice());
         callback.enqueueWrite(address, name, rssi, error, reason);
      } else {
         this.logger.error(this, "peripheral with UUID " + address + " not found on the connected devices list when RSSI received");
      }

   }

   /**
    * Searches scan results first, then the devices the system reports connected, then the devices
    * findBondedDevice searches. Returns null when none of them has the address.
    */
   private BluetoothDevice findDevice(String address) {
      BluetoothDevice device = this.getDeviceByAddress(address, this.discoveredPeripherals);
      if (device != null) {
         return device;
      }

      BluetoothDevice connectedDevice = this.centralThread.findConnectedDevice(address);
      if (connectedDevice != null) {
         return connectedDevice;
      }

      BluetoothDevice bondedDevice = this.centralThread.findBondedDevice(address);
      if (bondedDevice != null) {
         return bondedDevice;
      }

      return null;
   }

   /**
    * Not synchronized, because it can spin while the central thread starts. It refuses to register
    * once the thread's looper has exited, and polls until the handlers exist. The new listener is
    * told the current adapter state at once, so it need not wait for a broadcast. It then
    * registers the classic discovery and notification receivers, which unregisterAll unregisters.
    */
   void registerListener(BleCentral callback, String key) {
      if (this.centralThread.isStopped()) {
         this.logger.error(this, "BLE central thread is dead, recreate the AcoBleCentralImpl");
         return;
      }

      while(!this.centralThread.isReady()) {
         SessionUtils.isReady(100L);
      }

      this.pendingListeners.add(new Listener(key, callback));
      if (this.bluetoothOn) {
         this.notifyCallback(callback, BleEvent.BleEventType.BLE_BLUETOOTH_ON);
      } else {
         this.notifyCallback(callback, BleEvent.BleEventType.BLE_BLUETOOTH_OFF);
      }

      this.foundReceiver.register((Application)this.appContext.getContext());
      this.notificationReceiver.registerLocal((Context)this.appContext.getContext());
   }

   /**
    * Despite its name, this only queues the read; the value comes later through the owner's
    * callback.
    */
   synchronized boolean readCharacteristicSync(String address, String serviceUuid, Characteristic characteristic) {
      return this.readCharacteristic(address, serviceUuid, characteristic);
   }

   /**
    * Looks for the device in this order: the connected map, the connecting map, the system's
    * connected devices, then findBondedDevice's list. In the two map cases device stays null, so
    * the event name is "unavailable". BLE_DEVICE_BOND_REMOVED is sent even if the reflective call
    * threw, since removeBondReflective only logs. BLE_DEVICE_BOND_REMOVAL_ERROR is sent only when
    * no device is found.
    */
   synchronized void removeBond(BleCentral callback, String address) {
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      BluetoothDevice device;
      if (peripheral != null) {
         this.centralThread.removeBondReflective(peripheral.device);
         device = null;
      } else {
         Peripheral connecting = this.getPeripheral(address, this.connectingPeripherals);
         if (connecting == null) {
            device = this.centralThread.findConnectedDevice(address);
            if (device != null) {
               this.centralThread.removeBondReflective(device);
            } else {
               device = this.centralThread.findBondedDevice(address);
               if (device != null) {
                  this.centralThread.removeBondReflective(device);
               } else {
                  callback.enqueueNotify(address, "unavailable", address, BleEvent.BleEventType.BLE_DEVICE_BOND_REMOVAL_ERROR);
                  return;
               }
            }
         } else {
            this.centralThread.removeBondReflective(connecting.device);
            device = null;
         }
      }

      callback.enqueueNotify(address, this.getDeviceName(device), address, BleEvent.BleEventType.BLE_DEVICE_BOND_REMOVED);
   }

   /**
    * Drops every peripheral whose cached UUID list contains the service from all three maps, then
    * drops the registration. With disconnect true, connecting and connected peripherals also get a
    * disconnect posted. The maps are edited through their iterators so entries can be removed
    * during the walk. Connecting entries still waiting for a device lookup are skipped and stay.
    */
   synchronized void removeService(String serviceUuid, boolean disconnect) {
      Iterator<Map.Entry<String, Peripheral>> discovered = this.discoveredPeripherals.entrySet().iterator();

      while(discovered.hasNext()) {
         for (ParcelUuid uuid : Iterables.asIterable(discovered.next().getValue().device.getUuids())) {
            if (BleUuids.shortenUuid(uuid).equals(serviceUuid)) {
               discovered.remove();
               break;
            }
         }
      }

      Iterator<Map.Entry<String, Peripheral>> connecting = this.connectingPeripherals.entrySet().iterator();

      while(connecting.hasNext()) {
         Map.Entry<String, Peripheral> entry = connecting.next();
         if (entry.getValue().device == null) {
            continue;
         }
         for (ParcelUuid uuid : Iterables.asIterable(entry.getValue().device.getUuids())) {
            if (BleUuids.shortenUuid(uuid).equals(serviceUuid)) {
               if (disconnect) {
                  this.centralThread.disconnect(entry.getValue());
               }

               connecting.remove();
               break;
            }
         }
      }

      Iterator<Map.Entry<String, Peripheral>> connected = this.connectedPeripherals.entrySet().iterator();

      while(connected.hasNext()) {
         Map.Entry<String, Peripheral> entry = connected.next();
         for (ParcelUuid uuid : Iterables.asIterable(entry.getValue().device.getUuids())) {
            if (BleUuids.shortenUuid(uuid).equals(serviceUuid)) {
               if (disconnect) {
                  this.centralThread.disconnect(entry.getValue());
               }

               connected.remove();
               break;
            }
         }
      }

      this.serviceRegistrations.remove(serviceUuid);
   }

   /**
    * Searches only the system's connected devices, matching their cached UUIDs against the service
    * by exact ParcelUuid equality. Matches are appended to the caller's vector, which is not
    * cleared first.
    */
   synchronized void findDevicesByService(BleCentral callback, String key, String serviceUuid, Vector<String> addresses) {
      ParcelUuid uuid = BleUuids.toParcelUuid(serviceUuid);

      for (BluetoothDevice device : Iterables.orEmpty(this.bluetoothManager.getConnectedDevices(7))) {
         for (ParcelUuid deviceUuid : Iterables.asIterable(device.getUuids())) {
            if (deviceUuid.equals(uuid)) {
               addresses.add(device.getAddress());
            }
         }
      }
   }

   /**
    * Replaces the caller's list with the addresses of matching devices, in the order the system
    * lists them and in the system's spelling, since matching ignores case. Addresses with no match
    * disappear.
    */
   synchronized void filterConnectedDevices(Vector<String> addresses) {
      List<BluetoothDevice> devices = this.centralThread.filterConnected(addresses);
      addresses.clear();

      for (BluetoothDevice device : devices) {
         addresses.add(device.getAddress());
      }

   }

   /**
    * Falls back to the UUID itself, so events about unregistered services still carry a printable
    * name.
    */
   String getServiceName(String serviceUuid) {
      ServiceRegistration registration = this.serviceRegistrations.get(serviceUuid);
      return registration != null ? registration.service.getServiceName() : serviceUuid;
   }

   /**
    * Looks in the connected map first, then connecting. Clearing the flag on a connecting
    * peripheral disconnects and drops it, which ends its retry loop. On a connected peripheral it
    * only changes what the next drop does. Unknown addresses are ignored.
    */
   synchronized void setBondRequired(String address, boolean bondRequired) {
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral != null) {
         peripheral.bondRequired = bondRequired;
         return;
      }

      Peripheral connecting = this.getPeripheral(address, this.connectingPeripherals);
      if (connecting != null) {
         connecting.bondRequired = bondRequired;
         if (!bondRequired) {
            this.centralThread.disconnect(connecting);
            this.removePeripheral(address, this.connectingPeripherals);
         }
      }
   }

   /**
    * Queues a CCCD write of the notification-enable value without waiting for it (sync false).
    */
   synchronized boolean enableCharacteristicNotification(String address, String serviceUuid, Characteristic characteristic) {
      return this.setNotification(address, serviceUuid, characteristic, NotifyMode.NOTIFY);
   }

   /**
    * Affects only the scan owner: its scan is stopped, and while the adapter exists the owner then
    * gets BLE_DEVICE_DISCOVERY_STOPPED. Peripherals it owns stay; unregisterAll removes those.
    */
   synchronized void unregisterCallback(BleCentral callback) {
      if (this.discoveryCallback == callback) {
         this.centralThread.stopScan();
      }

   }

   /**
    * Runs one upgrade at a time: a request made while another is running is dropped without an
    * event. The progress listener is registered for the address before the activity starts. The
    * device name extra falls back to "DfuTarg" when the bonded device or its name is missing.
    */
   synchronized void upgradeFirmware(BleCentral callback, String address, FirmwareFile firmware) {
      if (this.dfuCallback != null) {
         return;
      }

      this.dfuCallback = callback;
      BluetoothDevice device = this.centralThread.findBondedDevice(address);
      DfuServiceListenerHelper.registerProgressListener((Context)this.appContext.getContext(), this.dfuProgressListener, address);
      Intent intent = new Intent((Context)this.appContext.getContext(), AcoDfuActivity.class);
      intent.addFlags(268435456);
      intent.putExtra("com.cogosense.acorn.EXTRA_DEVICE_ADDR", address);
      intent.putExtra("com.cogosense.acorn.EXTRA_FIRMWARE_IMAGE", firmware.getPath());
      if (device != null && device.getName() != null) {
         intent.putExtra("com.cogosense.acorn.EXTRA_DEVICE_NAME", device.getName());
      } else {
         intent.putExtra("com.cogosense.acorn.EXTRA_DEVICE_NAME", "DfuTarg");
      }

      ((Context)this.appContext.getContext()).startActivity(intent);
   }

   /**
    * A second registration for the same service UUID replaces the first owner.
    */
   synchronized void addServiceRegistration(BleCentral callback, GattService service) {
      this.serviceRegistrations.put(service.getServiceUuid(), new ServiceRegistration(callback, service));
   }

   /**
    * Despite its name, this returns as soon as the write is queued, with the byte count from
    * writeCharacteristic.
    */
   synchronized int writeCharacteristicSync(String address, String serviceUuid, Characteristic characteristic) {
      return this.writeCharacteristic(address, serviceUuid, characteristic);
   }

   /**
    * Removes every map entry and listener entry that belongs to the callback, then unregisters
    * both receivers that registerListener registered.
    */
   synchronized void unregisterAll(BleCentral callback) {
      if (this.centralThread.isStopped()) {
         this.logger.error(this, "BLE central thread is dead, recreate the AcoBleCentralImpl");
         return;
      }

      Iterator<Map.Entry<String, Peripheral>> discovered = this.discoveredPeripherals.entrySet().iterator();
      while(discovered.hasNext()) {
         if (discovered.next().getValue().callback == callback) {
            discovered.remove();
         }
      }

      Iterator<Map.Entry<String, Peripheral>> connecting = this.connectingPeripherals.entrySet().iterator();
      while(connecting.hasNext()) {
         if (connecting.next().getValue().callback == callback) {
            connecting.remove();
         }
      }

      Iterator<Map.Entry<String, Peripheral>> connected = this.connectedPeripherals.entrySet().iterator();
      while(connected.hasNext()) {
         if (connected.next().getValue().callback == callback) {
            connected.remove();
         }
      }

      Iterator<Listener> listeners = this.pendingListeners.iterator();
      while(listeners.hasNext()) {
         if (listeners.next().callback == callback) {
            listeners.remove();
         }
      }

      this.foundReceiver.unregister();
      this.notificationReceiver.unregister();
   }

   /**
    * Starts or restarts a connection. Option keys count by presence alone, except
    * ConnectOptionDelay, whose value must be a Long number of milliseconds. Any running scan is
    * stopped first. ConnectOptionAuto becomes the peripheral's bondRequired flag, which decides
    * autoConnect and the reconnect-on-drop loop. The new Peripheral replaces any connecting entry
    * for the address.
    */
   synchronized void connect(BleCentral callback, String address, HashMap options) {
      boolean autoConnect = options.containsKey(ConnectOption.ConnectOptionAuto);
      long delay;
      if (options.containsKey(ConnectOption.ConnectOptionDelay)) {
         delay = (Long)options.get(ConnectOption.ConnectOptionDelay);
      } else {
         delay = 0L;
      }

      boolean ancs = options.containsKey(ConnectOption.ConnectOptionAncs);
      if (this.centralThread.isScanning()) {
         this.centralThread.stopScan();
      }

      // If the peripheral is already connected with a live GATT, nothing is done. A connected
      // entry without a GATT is moved to connecting and handled like one.
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral != null) {
         if (peripheral.gatt != null) {
            this.logger.warn(this, "ignoring connect device request - already connected : " + this.getDeviceName(peripheral.gatt.getDevice()));
            return;
         }

         this.movePeripheral(address, this.connectedPeripherals, this.connectingPeripherals);
         this.logger.error(this, "gatt unexpectedly null");
      }

      // A connecting entry with a GATT is disconnected first. If it requires a bond, the
      // disconnect path already schedules its retry, so no new entry is made. Otherwise the new
      // attempt waits at least 3000 ms: a requested delay of 500 becomes 3000, while 5000 stays.
      Peripheral connecting = this.getPeripheral(address, this.connectingPeripherals);
      if (connecting != null) {
         if (connecting.gatt == null) {
            this.logger.error(this, "gatt unexpectedly null");
         } else {
            this.logger.warn(this, "reconnecting on connect device request - already connecting : " + this.getDeviceName(connecting.gatt.getDevice()));
            this.centralThread.disconnect(connecting);
            if (connecting.bondRequired) {
               return;
            }

            if (delay < 3000L) {
               delay = 3000L;
            }
         }
      }

      // With Bluetooth off the device cannot be looked up. The entry is stored with
      // needsDeviceLookup, and onBluetoothStateChanged resolves and connects it when the adapter
      // comes on.
      BluetoothDevice device;
      if (this.bluetoothOn) {
         device = this.findDevice(address);
         if (device == null) {
            callback.enqueueNotify(address, "device", address, BleEvent.BleEventType.BLE_DEVICE_NOT_FOUND);
            return;
         }
      } else {
         device = null;
      }

      Peripheral created = new Peripheral(callback, device, autoConnect, ancs);
      this.connectingPeripherals.put(address, created);
      if (created.device == null) {
         created.needsDeviceLookup = true;
         return;
      }

      // A delay of 0 connects at once; any other value posts a delayed connect on the central
      // thread.
      if (delay == 0L) {
         this.centralThread.connect(created);
      } else {
         this.centralThread.connectDelayed(created, delay);
      }

   }

   /**
    * Posts a disconnect for each map that holds the address. The maps themselves change only when
    * the disconnect callback arrives.
    */
   synchronized void disconnect(String address) {
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral != null) {
         this.centralThread.disconnect(peripheral);
      }

      Peripheral connecting = this.getPeripheral(address, this.connectingPeripherals);
      if (connecting != null) {
         this.centralThread.disconnect(connecting);
      }

   }

   /**
    * Starts a scan owned by callback. A different owner already scanning is refused; the same
    * owner may restart. The manifest must declare coarse location, which is checked through the
    * package's requested permissions, not the runtime grant. Classic discovery is the default; LE
    * is used when the store writer reports committed. The filters for the chosen mode are copied,
    * the discovered map is emptied and the central thread starts the scan.
    */
   synchronized void startScan(BleCentral callback, long timeout, List<String> classicFilters, List<String> bleFilters) {
      BleCentral current = this.discoveryCallback;
      if (current != null && current != callback) {
         this.logger.error(this, "multiple simultaneous searches not supported");
         return;
      }

      this.searchMode = SearchMode.BREDR;
      boolean hasPermission = false;

      try {
         String[] permissions = PackageHelper.getPackageInfo(((Application)this.appContext.getContext()).getPackageManager(), ((Application)this.appContext.getContext()).getPackageName(), 4096).requestedPermissions;

         // If the package lookup throws, hasPermission stays false and the scan is refused below.
         for (int i = 0; i < permissions.length; ++i) {
            if (permissions[i].equals("android.permission.ACCESS_COARSE_LOCATION")) {
               hasPermission = true;
               break;
            }
         }
      } catch (PackageManager.NameNotFoundException e) {
         this.logger.error(this, "wtf - my package name was not found");
      }

      if (!hasPermission) {
         this.logger.error(this, "bluetooth scanning requires permission.ACCESS_COARSE_LOCATION in the AndroidManifest.xml");
         return;
      }

      if (this.appContext.getStorage().getWriter().isCommitted()) {
         this.searchMode = SearchMode.BLE;
      }

      if (this.searchMode == SearchMode.BLE) {
         this.scanFilters = new ArrayList<>(bleFilters);
      } else {
         this.scanFilters = new ArrayList<>(classicFilters);
      }

      this.discoveryCallback = callback;
      this.discoveredPeripherals.clear();
      this.centralThread.startScan(this.scanFilters, timeout);
   }

   /**
    * The serviceUuids list is used only to send BLE_SERVICE_NOT_FOUND for each service when the
    * address is not connected. The discovery result comes back through onServicesDiscovered and
    * onServicesReady.
    */
   synchronized void discoverServices(BleCentral callback, final String address, Vector<String> serviceUuids) {
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral == null) {
         for (String serviceUuid : Iterables.orEmpty(serviceUuids)) {
            callback.enqueueNotify(address, this.getServiceName(serviceUuid), serviceUuid, BleEvent.BleEventType.BLE_SERVICE_NOT_FOUND);
         }

         return;
      }

      // reconnect if service discovery has not completed within the timeout
      peripheral.discoveryTaskId = this.centralThread.postDelayedRunnable(new Runnable() {
         @Override
         public void run() {
            // The watchdog acts only if the peripheral is still connected and its id is nonzero,
            // and onServicesReady clears the id. On timeout it moves the peripheral to connecting,
            // posts a disconnect and schedules a reconnect 2000 ms later. A discovery that stalls
            // therefore leads to a fresh connect about 7000 ms after the request.
            Peripheral current = BleCentralImpl.this.getPeripheral(address, BleCentralImpl.this.connectedPeripherals);
            if (current != null) {
               int taskId = current.discoveryTaskId;
               current.discoveryTaskId = 0;
               if (taskId > 0) {
                  Peripheral moved = BleCentralImpl.this.movePeripheral(address, BleCentralImpl.this.connectedPeripherals, BleCentralImpl.this.connectingPeripherals);
                  BleCentralImpl.this.centralThread.disconnect(moved);
                  BleCentralImpl.this.centralThread.connectDelayed(moved, 2000L);
               }
            }
         }
      }, 5000L);
      // Discovery is requested after the watchdog is posted, so its id is already stored when
      // onServicesReady tries to cancel it.
      this.centralThread.requestServiceDiscovery(peripheral);
   }

   /**
    * Checks the connected map first, then connecting; an unknown address returns false.
    */
   synchronized boolean isBondRequired(String address) {
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral != null) {
         return peripheral.bondRequired;
      }

      Peripheral connecting = this.getPeripheral(address, this.connectingPeripherals);
      if (connecting != null) {
         return connecting.bondRequired;
      }

      return false;
   }

   /**
    * Adopts a running scan that has no owner. The return value says whether any scan is running,
    * even one that another owner keeps.
    */
   synchronized boolean acquireDiscovery(BleCentral callback) {
      boolean scanning = this.centralThread.isScanning();
      if (scanning && this.discoveryCallback == null) {
         this.discoveryCallback = callback;
      }

      return scanning;
   }

   /**
    * Compares the live GATT's discovered services by full UUID, so this returns true only after
    * discovery has run on a connected peripheral.
    */
   synchronized boolean hasService(String address, String serviceUuid) {
      Peripheral peripheral = this.getPeripheral(address, this.connectedPeripherals);
      if (peripheral != null) {
         if (peripheral.gatt == null) {
            this.logger.warn(this, "gatt client unexpectedly null for connected device with uuid " + address);
            return false;
         }

         UUID uuid = BleUuids.toUuid(serviceUuid);

         for (BluetoothGattService service : Iterables.orEmpty(peripheral.gatt.getServices())) {
            if (service.getUuid().equals(uuid)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * All callbacks are built before CentralThread starts, because its handlers use gattCallback
    * and leScanCallback. The Bluetooth system service must exist, or requireNonNull throws. A
    * missing adapter leaves bluetoothOn false. The adapter state receiver is registered last,
    * after the maps exist, so early broadcasts can use them.
    */
   private BleCentralImpl() {
      this.errorReadInProgress = 1000;
      this.errorReadServiceNotFound = 1001;
      this.errorReadCharacteristicNotFound = 1002;
      this.errorWriteInProgress = 1003;
      this.errorWriteServiceNotFound = 1004;
      this.errorWriteCharacteristicNotFound = 1005;
      this.errorDescriptorInProgress = 1006;
      this.errorDescriptorServiceNotFound = 1007;
      this.errorDescriptorCharacteristicNotFound = 1008;
      this.errorAdapterNull = 1009;
      this.errorGattNull = 1010;
      this.errorNoCccd = 1011;
      this.scanTimes = new HashMap<>();
      this.notificationsEnabled = false;
      // The allowed and denied broadcasts set the flag and re-send the status to every connected
      // peripheral through notifyAncsStatus. Other actions are ignored.
      this.notificationReceiver = new MamReceiver(new MAMBroadcastReceiver() {
         @Override
         public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
               if (action.equals("com.cogosense.notifications.allowed")) {
                  BleCentralImpl.this.notificationsEnabled = true;
                  for (Peripheral peripheral : BleCentralImpl.this.connectedPeripherals.values()) {
                     BleCentralImpl.this.notifyAncsStatus(peripheral.device);
                  }
               } else if (action.equals("com.cogosense.notifications.denied")) {
                  BleCentralImpl.this.notificationsEnabled = false;
                  for (Peripheral peripheral : BleCentralImpl.this.connectedPeripherals.values()) {
                     BleCentralImpl.this.notifyAncsStatus(peripheral.device);
                  }
               }
            }
         }
      }, notificationFilter);
      this.stateReceiver = new MamReceiver(new MAMBroadcastReceiver() {
         @Override
         public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
               // A missing state extra yields Integer.MIN_VALUE, which onBluetoothStateChanged
               // treats as neither on nor off.
               int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
               BleCentralImpl.this.onBluetoothStateChanged(state);
            }
         }
      }, stateFilter);
      // Reports classic discovery results only in BREDR mode. A named device is checked against
      // each filter as a whole-name regex, so a name matching two patterns is reported twice, each
      // time with the name itself as the filter. A device that keeps reappearing within 5000 ms is
      // not reported again: seen at 0 it is reported, at 3000 it is not but lastSeen moves to
      // 3000, and at 9000 it is reported because 8000 < 9000.
      this.foundReceiver = new MamReceiver(new MAMBroadcastReceiver() {
         @Override
         public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("android.bluetooth.device.action.FOUND")) {
               if (BleCentralImpl.this.searchMode != SearchMode.BREDR) {
                  BleCentralImpl.this.logger.warn(this, "classic scan ignored as search mode is not BREDR");
                  return;
               }

               BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
               String name = BleCentralImpl.this.getDeviceName(device);
               if (name != null && name.equals("cogoB")) {
                  BleCentralImpl.this.logger.info(this, "found cogoB using classic scanner");
               }

               if (!SessionUtils.isNullOrEmpty(name) && device != null) {
                  String address = device.getAddress();
                  if (address != null) {
                     ScanTimestamp timestamp = BleCentralImpl.this.scanTimes.get(address);
                     if (timestamp == null || timestamp.lastSeenMillis + 5000L < SystemClock.elapsedRealtime()) {
                        for (String filter : Iterables.orEmpty(BleCentralImpl.this.scanFilters)) {
                           if (Pattern.compile(filter).matcher(name).matches()) {
                              BleCentralImpl.this.onPeripheralFound(device, name, new byte[0], 0);
                           }
                        }
                     }

                     // The first sighting stores a new timestamp; later sightings refresh the
                     // existing one, whether or not they were reported.
                     if (timestamp == null) {
                        BleCentralImpl.this.scanTimes.put(address, new ScanTimestamp(SystemClock.elapsedRealtime()));
                        return;
                     }

                     timestamp.lastSeenMillis = SystemClock.elapsedRealtime();
                  }
               }
            }
         }
      }, discoveryFilter);
      // One GATT callback serves every connection made in connectHandler. It runs on a platform
      // callback thread and hands off to the synchronized handlers above.
      this.gattCallback = new BluetoothGattCallback() {
         private boolean isNotifiable(BluetoothGattDescriptor descriptor) {
            if (descriptor == null) {
               return false;
            }

            return (descriptor.getCharacteristic().getProperties() & 16) == 16 || (descriptor.getCharacteristic().getProperties() & 32) == 32;
         }

         // Completes the queue head when a read, write or descriptor callback arrives, then starts
         // the next queued operation. The peripheral is looked up in the connected map only, so a
         // callback for any other peripheral completes nothing.
         private void completeOperation(BluetoothGatt gatt) {
            Peripheral peripheral = BleCentralImpl.this.getPeripheral(gatt.getDevice().getAddress(), BleCentralImpl.this.connectedPeripherals);
            if (peripheral != null) {
               synchronized(peripheral.operationQueue.lock) {
                  peripheral.operationQueue.queue.removeFirst().complete();
                  if (peripheral.operationQueue.queue.size() > 0) {
                     peripheral.operationQueue.queue.getFirst().execute();
                  }
               }
            }
         }

         // Notifications and indications use the read-result path with status 0 and leave the
         // queue alone, since no queued request is waiting for them.
         @Override
         public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleCentralImpl.this.onCharacteristicReadResult(gatt, characteristic, 0, "");
         }

         @Override
         public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleCentralImpl.this.onCharacteristicReadResult(gatt, characteristic, status, status == 0 ? "" : "error occurred while reading from device");
            this.completeOperation(gatt);
         }

         @Override
         public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleCentralImpl.this.onCharacteristicWriteResult(gatt, characteristic, status, status == 0 ? "" : "error occurred while writing to device");
            this.completeOperation(gatt);
         }

         // Status 0 with newState 2 is handled as a connection and followed by the ANCS status;
         // status 0 with newState 0 as a disconnect; other states with status 0 are ignored. Any
         // nonzero status goes to onConnectionError.
         @Override
         public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == 0) {
               if (newState == 2) {
                  BleCentralImpl.this.logger.info(this, "device connected : " + BleCentralImpl.this.getDeviceName(gatt.getDevice()));
                  BleCentralImpl.this.onDeviceConnected(gatt);
                  BleCentralImpl.this.notifyAncsStatus(gatt.getDevice());
                  return;
               }

               if (newState == 0) {
                  BleCentralImpl.this.logger.info(this, "device disconnected : " + BleCentralImpl.this.getDeviceName(gatt.getDevice()));
                  BleCentralImpl.this.onDeviceDisconnected(gatt);
               }

               return;
            }

            BleCentralImpl.this.logger.info(this, "device " + BleCentralImpl.this.getDeviceName(gatt.getDevice()) + " connection error: " + GattStatusFormatter.describe(status));
            BleCentralImpl.this.onConnectionError(gatt, "error occurred in the device connection", status);
         }

         // Completing here releases the readDescriptorSync waiter, which then reads the cached
         // descriptor value itself.
         @Override
         public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == 0 && cccdUuid.equals(descriptor.getUuid())) {
               serviceChangedUuid.equals(descriptor.getCharacteristic().getUuid());
            }

            this.completeOperation(gatt);
         }

         // Writes to the service-changed CCCD are reported to no owner. Other descriptor writes on
         // characteristics with bit 16 or 32 go to onDescriptorWritten, with all of the device's
         // shortened service UUIDs as candidates. enabled is true only when the first written byte
         // is 1. The queue head is completed in every case.
         @Override
         public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (cccdUuid.equals(descriptor.getUuid()) && serviceChangedUuid.equals(descriptor.getCharacteristic().getUuid())) {
               // The service changed CCCD is written by onServicesReady, and no owner is told.
            } else if (this.isNotifiable(descriptor)) {
               boolean enabled = value != null && value.length > 0 && value[0] == 1;
               ArrayList<String> serviceUuids = new ArrayList<>();

               for (BluetoothGattService service : Iterables.orEmpty(gatt.getServices())) {
                  serviceUuids.add(BleUuids.shortenUuid(service.getUuid()));
               }

               BleCentralImpl.this.onDescriptorWritten(gatt.getDevice().getAddress(), serviceUuids, BleUuids.shortenUuid(descriptor.getCharacteristic().getUuid()), enabled, status, status == 0 ? "" : "error occurred while writing characteristic descriptor");
            }

            this.completeOperation(gatt);
         }

         @Override
         public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BleCentralImpl.this.onRssiReceived(gatt, rssi, status);
         }

         // A failed discovery is handled as a connection failure: the GATT is closed and
         // onConnectionError's retry rules apply.
         @Override
         public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == 0) {
               BleCentralImpl.this.onServicesDiscovered2(gatt);
               return;
            }

            BleCentralImpl.this.onConnectionError(gatt, "error occurred during service discovery", status);
         }
      };
      // Each end event unregisters this listener, looks for the bonded device under the
      // decremented address and then under the given one, and reports through dfuCallback. When
      // neither is found, the callback is cleared without an event.
      this.dfuProgressListener = new DfuProgressListenerAdapter() {
         // Returns the address with its last byte decremented by one.
         private String decrementAddress(String address) {
            // Expects a 17-character colon-separated address. The first 15 characters run through
            // the last colon, and the last two hex digits are reduced by one modulo 256 and
            // printed as two upper-case digits: a last byte of 10 becomes 0F, and 00 wraps to FF.
            String prefix = address.substring(0, 15);
            int lastByte = Integer.valueOf(address.substring(15), 16) - 1 & 255;
            return prefix + String.format(Locale.US, "%02X", lastByte);
         }

         private BluetoothDevice findDfuDevice(String address) {
            BluetoothDevice device = BleCentralImpl.this.centralThread.findBondedDevice(this.decrementAddress(address));
            if (device == null) {
               device = BleCentralImpl.this.centralThread.findBondedDevice(address);
            }

            return device;
         }

         @Override
         public void onDfuAborted(String address) {
            DfuServiceListenerHelper.unregisterProgressListener((Context)BleCentralImpl.this.appContext.getContext(), this);
            BluetoothDevice device = this.findDfuDevice(address);
            if (device != null) {
               BleCentralImpl.this.onUpgradeAborted(device);
            } else {
               BleCentralImpl.this.dfuCallback = null;
            }
         }

         @Override
         public void onDfuCompleted(String address) {
            DfuServiceListenerHelper.unregisterProgressListener((Context)BleCentralImpl.this.appContext.getContext(), this);
            BluetoothDevice device = this.findDfuDevice(address);
            if (device != null) {
               BleCentralImpl.this.onUpgradeComplete(device);
            } else {
               BleCentralImpl.this.dfuCallback = null;
            }
         }

         @Override
         public void onError(String address, int error, int errorType, String message) {
            DfuServiceListenerHelper.unregisterProgressListener((Context)BleCentralImpl.this.appContext.getContext(), this);
            BluetoothDevice device = this.findDfuDevice(address);
            if (device != null) {
               BleCentralImpl.this.onDfuError(device, message);
            } else {
               BleCentralImpl.this.dfuCallback = null;
            }
         }
      };
      this.pendingListeners = new ArrayList<>();
      this.searchMode = SearchMode.NONE;
      this.discoveryCallback = null;
      this.scanFilters = null;
      this.dfuCallback = null;
      this.discoveredPeripherals = new HashMap<>();
      this.connectingPeripherals = new HashMap<>();
      this.connectedPeripherals = new HashMap<>();
      this.serviceRegistrations = new HashMap<>();
      this.lastDisconnectTimes = new HashMap<>();
      this.logger = new AppLogger(Subsystem.BLUETOOTH);
      this.appContext = LibraryLoader.getLibrary();
      Object systemService = ((Context)this.appContext.getContext()).getSystemService("bluetooth");
      Objects.requireNonNull(systemService);
      this.bluetoothManager = (BluetoothManager)systemService;
      BluetoothAdapter adapter = this.bluetoothManager.getAdapter();
      this.bluetoothAdapter = adapter;
      // With no adapter, bluetoothOn stays false, so connect defers every device lookup.
      if (adapter != null) {
         this.bluetoothOn = adapter.getState() == 12;
      }

      this.leScanCallback = new LeScanCallback();
      this.centralThread = new CentralThread();
      this.centralThread.start();
      this.stateReceiver.register((Context)this.appContext.getContext());
   }

   private abstract static class InstanceHolder {
      static BleCentralImpl instance = new BleCentralImpl();
   }

   private static class Listener {
      final String key;
      final BleCentral callback;

      Listener(String key, BleCentral callback) {
         this.key = key;
         this.callback = callback;
      }
   }

   /**
    * Connection state for one address. The same object moves between the connecting and connected
    * maps, so its queue, flags and counters survive a reconnect.
    */
   private static class Peripheral {
      BluetoothGatt gatt;
      private final GattQueue operationQueue = new GattQueue();
      BleCentral callback;
      BluetoothDevice device;
      /**
       * Set when connect ran with Bluetooth off; device stays null until onBluetoothStateChanged
       * resolves it.
       */
      boolean needsDeviceLookup;
      /**
       * Comes from ConnectOptionAuto. When true, connectHandler may use autoConnect, and drops or
       * connection errors schedule a 3000 ms reconnect while Bluetooth is on.
       */
      boolean bondRequired;
      boolean ancsEnabled;
      int disconnectCount;
      /**
       * Id of the pending discovery watchdog message, or 0 when there is none.
       */
      int discoveryTaskId;

      Peripheral(BleCentral callback, BluetoothDevice device, boolean bondRequired, boolean ancsEnabled) {
         this.callback = callback;
         this.device = device;
         this.needsDeviceLookup = false;
         this.bondRequired = bondRequired;
         this.ancsEnabled = ancsEnabled;
         this.disconnectCount = 0;
         this.discoveryTaskId = 0;
      }
   }

   /**
    * Mutable so that the scanners can refresh lastSeenMillis in place.
    */
   private static class ScanTimestamp {
      long lastSeenMillis;

      ScanTimestamp(long lastSeenMillis) {
         this.lastSeenMillis = lastSeenMillis;
      }
   }

   private static class ServiceRegistration {
      final BleCentral callback;
      final GattService service;

      ServiceRegistration(BleCentral callback, GattService service) {
         this.callback = callback;
         this.service = service;
      }
   }

   /**
    * A looper thread that makes the adapter and GATT calls for queued requests. Its methods post
    * messages to handlers created in run(), and those fields stay null until isReady returns true.
    * lock is the monitor on which sync callers wait for their queued operation.
    */
   private class CentralThread extends Thread {
      private volatile Handler readDescriptorHandler;
      private volatile Handler rssiHandler;
      private volatile Handler disconnectHandler;
      /**
       * readyFlag is set once every handler exists, and stoppedFlag once the looper exits. Both
       * are volatile because caller threads poll them.
       */
      private volatile boolean readyFlag;
      private volatile boolean stoppedFlag;
      private volatile boolean scanningFlag;
      private volatile Handler quitHandler;
      private volatile Handler runnableHandler;
      private volatile Handler discoveryHandler;
      private volatile Handler leScanHandler;
      private volatile Handler scanTimeoutHandler;
      private volatile Handler stopScanHandler;
      private volatile Handler connectHandler;
      private volatile Handler discoverHandler;
      private volatile Handler writeHandler;
      private volatile Handler readHandler;
      private volatile Handler writeCccdHandler;
      private final Object lock = new Object();

      // Completes the operation and, if it is still the queue head, removes it and starts the next
      // queued request.
      private void finishOperation(Peripheral peripheral, GattOperation operation) {
         // Used when a handler fails before the request reaches the platform, so no GATT callback
         // will ever complete the operation.
         synchronized(peripheral.operationQueue.lock) {
            operation.complete();
            if (peripheral.operationQueue.queue.peekFirst() == operation) {
               peripheral.operationQueue.queue.removeFirst();
               if (peripheral.operationQueue.queue.size() > 0) {
                  peripheral.operationQueue.queue.getFirst().execute();
               }
            }
         }
      }

      /**
       * Turns on indications for the service-changed characteristic and, when a CCCD write is
       * queued, blocks until it completes, like readServiceChangedCccd.
       */
      private void enableServiceChangedIndication(Peripheral peripheral) {
         this.enableNotification(peripheral, NotifyMode.INDICATE, genericAccessUuid, "serviceChanged", serviceChangedUuid, true);
      }

      /**
       * Blocks on a CCCD read, then returns true only when the cached value equals the two-byte
       * indication-enable value. Local routing for the characteristic is set to match: on when
       * indications are on, off otherwise.
       */
      private boolean readServiceChangedCccd(Peripheral peripheral) {
         byte[] value = this.readDescriptorSync(peripheral, genericAccessUuid, "serviceChange", serviceChangedUuid, true);
         boolean indicationEnabled = false;
         if (value != null && value.length == 2) {
            byte first = value[0];
            byte[] enableValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            if (first == enableValue[0] && value[1] == enableValue[1]) {
               indicationEnabled = true;
            }
         }

         BluetoothGatt gatt = peripheral.gatt;
         BluetoothGattService service = gatt != null ? gatt.getService(genericAccessUuid) : null;
         if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(serviceChangedUuid);
            if (characteristic != null) {
               gatt.setCharacteristicNotification(characteristic, indicationEnabled);
            }
         }

         return indicationEnabled;
      }

      final void requestServiceDiscovery(Peripheral peripheral) {
         this.discoverHandler.sendMessage(Message.obtain(this.discoverHandler, 0, peripheral));
      }

      /**
       * Compares addresses without regard to case over the devices the manager reports connected;
       * the first match wins.
       */
      final BluetoothDevice findConnectedDevice(String address) {
         for (BluetoothDevice device : Iterables.orEmpty(BleCentralImpl.this.bluetoothManager.getConnectedDevices(7))) {
            if (device.getAddress().equalsIgnoreCase(address)) {
               return device;
            }
         }

         return null;
      }

      /**
       * Same search as findConnectedDevice, over the devices matching the four listed connection
       * states.
       */
      final BluetoothDevice findBondedDevice(String address) {
         for (BluetoothDevice device : Iterables.orEmpty(BleCentralImpl.this.bluetoothManager.getDevicesMatchingConnectionStates(7, new int[]{2, 1, 0, 3}))) {
            if (device.getAddress().equalsIgnoreCase(address)) {
               return device;
            }
         }

         return null;
      }

      /**
       * A device is added once for each input address it matches, so an address repeated in the
       * input adds the device twice. The list starts at the full device count and is trimmed
       * afterwards.
       */
      final List<BluetoothDevice> filterConnected(List<String> addresses) {
         List<BluetoothDevice> devices = BleCentralImpl.this.bluetoothManager.getDevicesMatchingConnectionStates(7, new int[]{2, 1, 0, 3});
         ArrayList<BluetoothDevice> matches = new ArrayList<>(devices.size());

         for (BluetoothDevice device : Iterables.orEmpty(devices)) {
            for (String address : addresses) {
               if (device.getAddress().equalsIgnoreCase(address)) {
                  matches.add(device);
               }
            }
         }

         matches.trimToSize();
         return matches;
      }

      final boolean isStopped() {
         return this.stoppedFlag;
      }

      final boolean isReady() {
         return this.readyFlag;
      }

      /**
       * startScan sets this flag and stopScan or the timeout handler clears it, from different
       * threads.
       */
      final boolean isScanning() {
         return this.scanningFlag;
      }

      /**
       * Queues a CCCD read behind any operation already in flight for this peripheral. When sync
       * is true it blocks the caller until complete() clears pending, from the GATT callback, a
       * local failure or a disconnect. It must not block on the central thread, because
       * readDescriptorHandler runs there and would never issue the read. The result is the
       * descriptor's cached value after the wait, or null when sync is false or the service,
       * characteristic or CCCD is absent.
       */
      final byte[] readDescriptorSync(Peripheral peripheral, UUID serviceUuid, String key, UUID characteristicUuid, boolean sync) {
         GattOperation operation = new ReadDescriptorOperation(peripheral, serviceUuid, key, characteristicUuid);
         synchronized(peripheral.operationQueue.lock) {
            peripheral.operationQueue.queue.add(operation);
            // The queue has at most one executing operation, its head. Only the operation that
            // makes the queue non-empty is started here. Every later one is started by
            // completeOperation or finishOperation once the head is removed, so a head that never
            // completes stalls everything behind it.
            if (peripheral.operationQueue.queue.size() == 1) {
               operation.execute();
            }
         }

         if (sync) {
            synchronized(this.lock) {
               try {
                  while(operation.isPending()) {
                     this.lock.wait();
                  }
               } catch (InterruptedException e) {
                  // An interrupt ends the wait early, and the method goes on to return whatever
                  // the descriptor holds at that moment.
                  BleCentralImpl.this.logger.error(this, "sync wait for readDescriptor interrupted");
               }
            }

            BluetoothGatt gatt = peripheral.gatt;
            BluetoothGattService service = gatt != null ? gatt.getService(serviceUuid) : null;
            if (service != null) {
               BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
               if (characteristic != null) {
                  BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);
                  if (descriptor != null) {
                     return descriptor.getValue();
                  }
               }
            }
         }

         return null;
      }

      /**
       * Returns true once the read is queued. The result and any local failure arrive later
       * through the callbacks.
       */
      final boolean enqueueRead(Peripheral peripheral, UUID serviceUuid, String key, UUID characteristicUuid) {
         GattOperation operation = new ReadOperation(peripheral, serviceUuid, key, characteristicUuid);
         synchronized(peripheral.operationQueue.lock) {
            peripheral.operationQueue.queue.add(operation);
            if (peripheral.operationQueue.queue.size() == 1) {
               operation.execute();
            }
         }

         return true;
      }

      /**
       * Calls the hidden removeBond method by reflection. Any exception, including a missing
       * method, is logged and not rethrown.
       */
      final void removeBondReflective(BluetoothDevice device) {
         try {
            device.getClass().getMethod("removeBond", (Class<?>[])null).invoke(device, (Object[])null);
         } catch (Exception e) {
            BleCentralImpl.this.logger.error(this, "unable to remove bond because of exception", e);
         }

      }

      /**
       * Every handler is created on this thread's looper, so all messages run here in the order
       * they were posted. readyFlag is set only after the last handler exists. stoppedFlag is set
       * when Looper.loop returns, which happens once quitHandler quits the looper.
       */
      @Override
      public void run() {
         this.setName("AGS_BLE_CENTRAL_THREAD");
         Looper.prepare();
         // Cancels classic discovery and drops the adapter so later handlers do nothing, then ends
         // the loop.
         this.quitHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               if (BleCentralImpl.this.bluetoothAdapter.isDiscovering()) {
                  BleCentralImpl.this.bluetoothAdapter.cancelDiscovery();
               }

               BleCentralImpl.this.bluetoothAdapter = null;
            }

            Looper looper = Looper.myLooper();
            if (looper != null) {
               looper.quit();
            }

            return true;
         });
         // message.what carries the request id from postDelayedRunnable, so removeRequest can
         // cancel a single runnable by id.
         this.runnableHandler = new Handler(message -> {
            ((Runnable)message.obj).run();
            return true;
         });
         // Any previous LE scan on this callback is stopped first, then one ScanFilter is built
         // per service UUID string. An empty filter list starts the scan without filters.
         this.leScanHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               List<String> filters = (List<String>)message.obj;
               BluetoothLeScanner scanner = BleCentralImpl.this.bluetoothAdapter.getBluetoothLeScanner();
               if (scanner != null) {
                  scanner.stopScan(BleCentralImpl.this.leScanCallback);
                  ScanSettings.Builder builder = new ScanSettings.Builder();
                  builder.setScanMode(2);
                  builder.setCallbackType(1);
                  ScanSettings settings = builder.build();
                  List<ScanFilter> scanFilterList = new ArrayList<>();

                  for (String filter : Iterables.orEmpty(filters)) {
                     ParcelUuid uuid = BleUuids.toParcelUuid(filter);
                     scanFilterList.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
                  }

                  scanner.startScan(scanFilterList, settings, BleCentralImpl.this.leScanCallback);
               }
            }

            return true;
         });
         // Classic discovery takes no filters; the found receiver matches device names against
         // scanFilters instead.
         this.discoveryHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               BleCentralImpl.this.bluetoothAdapter.startDiscovery();
            }

            return true;
         });
         // An explicit stop cancels classic discovery if it is running and otherwise stops the LE
         // scan. It then clears the sighting times and sends the owner
         // BLE_DEVICE_DISCOVERY_STOPPED. With a null adapter none of this happens, not even the
         // event.
         this.stopScanHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               if (BleCentralImpl.this.bluetoothAdapter.isDiscovering()) {
                  BleCentralImpl.this.bluetoothAdapter.cancelDiscovery();
               } else {
                  BluetoothLeScanner scanner = BleCentralImpl.this.bluetoothAdapter.getBluetoothLeScanner();
                  if (scanner != null) {
                     scanner.stopScan(BleCentralImpl.this.leScanCallback);
                  }
               }

               BleCentralImpl.this.scanTimes.clear();
               BleCentralImpl.this.stopDiscoveryCallback();
            }

            return true;
         });
         // Does the same shutdown as stopScanHandler, but the owner gets
         // BLE_DEVICE_DISCOVERY_CANCELLED. scanningFlag is cleared here even when the adapter is
         // null.
         this.scanTimeoutHandler = new Handler(message -> {
            this.scanningFlag = false;
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               if (BleCentralImpl.this.bluetoothAdapter.isDiscovering()) {
                  BleCentralImpl.this.bluetoothAdapter.cancelDiscovery();
               } else {
                  BluetoothLeScanner scanner = BleCentralImpl.this.bluetoothAdapter.getBluetoothLeScanner();
                  if (scanner != null) {
                     scanner.stopScan(BleCentralImpl.this.leScanCallback);
                  }
               }

               BleCentralImpl.this.scanTimes.clear();
               BleCentralImpl.this.cancelDiscoveryCallback();
            }

            return true;
         });
         // autoConnect is used only for bond-required peripherals whose device reports a bond
         // state other than 10. A missing GATT is created with the shared gattCallback and stored
         // on the peripheral; an existing one is reconnected with connect(). A null result from
         // connectGatt is only logged.
         this.connectHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               Peripheral peripheral = (Peripheral)message.obj;
               boolean autoConnect = peripheral.bondRequired;
               if (peripheral.device.getBondState() == 10) {
                  autoConnect = false;
               }

               BluetoothGatt gatt = peripheral.gatt;
               if (gatt == null) {
                  peripheral.gatt = peripheral.device.connectGatt((Context)BleCentralImpl.this.appContext.getContext(), autoConnect, BleCentralImpl.this.gattCallback);
                  if (peripheral.gatt == null) {
                     BleCentralImpl.this.logger.error(this, "unable to connect gatt, is bluetooth off? [ " + (BleCentralImpl.this.bluetoothOn ? "no it isn't" : "yes it is") + "]");
                  }
               } else if (!autoConnect) {
                  gatt.connect();
               } else {
                  gatt.connect();
               }
            }

            return true;
         });
         // The result arrives in onServicesDiscovered. If the GATT is null here, nothing is
         // reported, but the watchdog from discoverServices still fires.
         this.discoverHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               BluetoothGatt gatt = ((Peripheral)message.obj).gatt;
               if (gatt != null) {
                  gatt.discoverServices();
               } else {
                  BleCentralImpl.this.logger.error(this, "gatt null when trying to discover services");
               }
            }

            return true;
         });
         // On success the head stays in place until onCharacteristicWrite completes it. Each local
         // failure is reported through onWriteError and finishes the head so the queue moves on.
         // withResponse selects write type 2, otherwise write type 1.
         this.writeHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               WriteOperation operation = (WriteOperation)message.obj;
               BluetoothGatt gatt = operation.peripheral.gatt;
               if (gatt != null) {
                  BluetoothGattService service = gatt.getService(operation.serviceUuid);
                  if (service == null) {
                     BleCentralImpl.this.onWriteError(gatt.getDevice().getAddress(), operation.serviceUuid, operation.key, operation.characteristicUuid, 1004, "write failed due to service not discovered");
                     this.finishOperation(operation.peripheral, operation);
                     return true;
                  }

                  BluetoothGattCharacteristic characteristic = service.getCharacteristic(operation.characteristicUuid);
                  if (characteristic == null) {
                     BleCentralImpl.this.onWriteError(gatt.getDevice().getAddress(), operation.serviceUuid, operation.key, operation.characteristicUuid, 1005, "write failed due to characteristic not discovered");
                     this.finishOperation(operation.peripheral, operation);
                     return true;
                  }

                  if (operation.withResponse) {
                     characteristic.setWriteType(2);
                  } else {
                     characteristic.setWriteType(1);
                  }

                  if (!characteristic.setValue(operation.value) || !gatt.writeCharacteristic(characteristic)) {
                     BleCentralImpl.this.onWriteError(gatt.getDevice().getAddress(), operation.serviceUuid, operation.key, operation.characteristicUuid, 1003, "write failed due to operation in progress");
                     this.finishOperation(operation.peripheral, operation);
                     return true;
                  }
               } else {
                  // No owner event is sent for a null GATT; the head is still finished so later
                  // operations can run.
                  BleCentralImpl.this.logger.error(this, "gatt null when trying to write value");
                  this.finishOperation(operation.peripheral, operation);
               }
            }

            return true;
         });
         // Follows the write handler's pattern with statuses 1000 to 1002. On success
         // onCharacteristicRead completes the head.
         this.readHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               ReadOperation operation = (ReadOperation)message.obj;
               BluetoothGatt gatt = operation.peripheral.gatt;
               if (gatt != null) {
                  BluetoothGattService service = gatt.getService(operation.serviceUuid);
                  if (service != null) {
                     BluetoothGattCharacteristic characteristic = service.getCharacteristic(operation.characteristicUuid);
                     if (characteristic != null) {
                        if (!gatt.readCharacteristic(characteristic)) {
                           BleCentralImpl.this.onReadError(gatt.getDevice().getAddress(), operation.serviceUuid, operation.key, operation.characteristicUuid, 1000, "read failed due to operation in progress");
                           this.finishOperation(operation.peripheral, operation);
                        }
                     } else {
                        BleCentralImpl.this.onReadError(gatt.getDevice().getAddress(), operation.serviceUuid, operation.key, operation.characteristicUuid, 1002, "read failed due to characteristic not discovered");
                        this.finishOperation(operation.peripheral, operation);
                     }
                  } else {
                     BleCentralImpl.this.onReadError(gatt.getDevice().getAddress(), operation.serviceUuid, operation.key, operation.characteristicUuid, 1001, "read failed due to service not discovered");
                     this.finishOperation(operation.peripheral, operation);
                  }
               } else {
                  BleCentralImpl.this.logger.error(this, "gatt null when trying to read value");
                  this.finishOperation(operation.peripheral, operation);
               }
            }

            return true;
         });
         // Status 0 means the write reached the platform and onDescriptorWrite will complete the
         // head. On a local failure the head is finished first. A service-changed failure is then
         // only logged, while others reach the owner through onDescriptorWritten with enabled
         // false.
         this.writeCccdHandler = new Handler(message -> {
            NotifyOperation operation = (NotifyOperation)message.obj;
            BluetoothGatt gatt = operation.peripheral.gatt;
            BluetoothAdapter adapter = BleCentralImpl.this.bluetoothAdapter;
            String address = "unavailable";
            int status;
            String reason;
            if (adapter != null) {
               if (gatt != null) {
                  address = gatt.getDevice().getAddress();
                  BluetoothGattService service = gatt.getService(operation.serviceUuid);
                  if (service != null) {
                     BluetoothGattCharacteristic characteristic = service.getCharacteristic(operation.characteristicUuid);
                     if (characteristic != null) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);
                        if (descriptor != null) {
                           descriptor.setValue(operation.bytes);
                           operation.characteristicUuid.equals(serviceChangedUuid);
                           if (!gatt.writeDescriptor(descriptor)) {
                              status = 1006;
                              reason = "write descriptor failed due to operation in progress";
                           } else {
                              status = 0;
                              reason = null;
                           }
                        } else {
                           status = 1011;
                           reason = "write descriptor failed due to characteristic having no CCCD";
                        }
                     } else {
                        status = 1008;
                        reason = "write descriptor failed due to characteristic not discovered";
                     }
                  } else {
                     status = 1007;
                     reason = "write descriptor failed due to service not discovered";
                  }
               } else {
                  BleCentralImpl.this.logger.error(this, "gatt null when trying to write CCCD");
                  status = 1010;
                  reason = "gatt was null";
               }
            } else {
               status = 1009;
               reason = "Bluetooth adapter was null";
            }

            if (status != 0) {
               this.finishOperation(operation.peripheral, operation);
               if (operation.characteristicUuid.equals(serviceChangedUuid)) {
                  BleCentralImpl.this.logger.error(this, "device " + BleCentralImpl.this.getGattDeviceName(gatt) + " unable to set service changed characteristic to indicate attribute changes because of error: " + reason);
               } else {
                  BleCentralImpl.this.onDescriptorWritten(address, Collections.singletonList(BleUuids.shortenUuid(operation.serviceUuid)), BleUuids.shortenUuid(operation.characteristicUuid), false, status, reason);
               }
            }

            return true;
         });
         // Mirrors the CCCD write handler, but no owner is told on failure: the log line is the
         // only record, and finishOperation wakes the readDescriptorSync waiter.
         this.readDescriptorHandler = new Handler(message -> {
            ReadDescriptorOperation operation = (ReadDescriptorOperation)message.obj;
            BluetoothGatt gatt = operation.peripheral.gatt;
            int status;
            String reason;
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               if (gatt != null) {
                  BluetoothGattService service = gatt.getService(operation.serviceUuid);
                  if (service != null) {
                     BluetoothGattCharacteristic characteristic = service.getCharacteristic(operation.characteristicUuid);
                     if (characteristic != null) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);
                        if (descriptor != null) {
                           if (!gatt.readDescriptor(descriptor)) {
                              status = 1006;
                              reason = "read descriptor failed due to operation in progress";
                           } else {
                              status = 0;
                              reason = null;
                           }
                        } else {
                           status = 1011;
                           reason = "write descriptor failed due to characteristic having no CCCD";
                        }
                     } else {
                        status = 1008;
                        reason = "write descriptor failed due to characteristic not discovered";
                     }
                  } else {
                     status = 1007;
                     reason = "read descriptor failed due to service not discovered";
                  }
               } else {
                  BleCentralImpl.this.logger.error(this, "gatt null when trying to read CCCD");
                  status = 1010;
                  reason = "gatt was null";
               }
            } else {
               status = 1009;
               reason = "Bluetooth adapter was null";
            }

            if (status != 0) {
               this.finishOperation(operation.peripheral, operation);
               if (operation.characteristicUuid.equals(serviceChangedUuid)) {
                  BleCentralImpl.this.logger.error(this, "device " + BleCentralImpl.this.getGattDeviceName(gatt) + " unable to read value of service changed characteristic descriptor because of error: " + reason);
               } else {
                  BleCentralImpl.this.logger.error(this, "device " + BleCentralImpl.this.getGattDeviceName(gatt) + " unable to read value of " + operation.key + "characteristic descriptor because of error: " + reason);
               }
            }

            return true;
         });
         // The result arrives in onReadRemoteRssi, which forwards it through onRssiReceived.
         this.rssiHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               BluetoothGatt gatt = ((Peripheral)message.obj).gatt;
               if (gatt != null) {
                  gatt.readRemoteRssi();
               } else {
                  BleCentralImpl.this.logger.error(this, "gatt null when trying to read RSSI");
               }
            }

            return true;
         });
         // The maps change only when the disconnect callback arrives.
         this.disconnectHandler = new Handler(message -> {
            if (BleCentralImpl.this.bluetoothAdapter != null) {
               BluetoothGatt gatt = ((Peripheral)message.obj).gatt;
               if (gatt != null) {
                  gatt.disconnect();
               } else {
                  BleCentralImpl.this.logger.error(this, "gatt null when trying to disconnect");
               }
            }

            return true;
         });
         this.readyFlag = true;
         Looper.loop();
         this.stoppedFlag = true;
      }

      /**
       * Cancels a pending runnable by its id; a runnable that has already run is unaffected.
       */
      final void removeRequest(int requestId) {
         this.runnableHandler.removeMessages(requestId);
      }

      final void connect(Peripheral peripheral) {
         this.connectHandler.sendMessage(Message.obtain(this.connectHandler, 0, peripheral));
      }

      /**
       * Each call posts its own connect; an earlier delayed connect for the same peripheral is not
       * cancelled.
       */
      final void connectDelayed(Peripheral peripheral, long delay) {
         this.connectHandler.sendMessageDelayed(this.connectHandler.obtainMessage(0, peripheral), delay);
      }

      final void disconnect(Peripheral peripheral) {
         this.disconnectHandler.sendMessage(Message.obtain(this.disconnectHandler, 0, peripheral));
      }

      /**
       * Ids come from the shared static counter, so each watchdog gets a distinct nonzero id while
       * the count stays below Integer.MAX_VALUE. Its only caller, discoverServices, holds the
       * instance lock.
       */
      final int postDelayedRunnable(Runnable runnable, long delay) {
         int requestId = lastRequestId + 1;
         lastRequestId = requestId;
         this.runnableHandler.sendMessageDelayed(this.runnableHandler.obtainMessage(requestId, runnable), delay);
         return requestId;
      }

      /**
       * Picks the scanner from searchMode, which startScan sets before calling. Message 1001 is
       * the timeout: removing it first means a restart replaces the old timeout, and a timeout of
       * 0 or less leaves the scan running until stopScan. scanningFlag is set immediately, before
       * the handler starts the scan.
       */
      final void startScan(List<String> filters, long timeout) {
         if (BleCentralImpl.this.searchMode == SearchMode.BREDR) {
            this.discoveryHandler.sendMessage(Message.obtain(this.discoveryHandler, 0, filters));
         } else {
            this.leScanHandler.sendMessage(Message.obtain(this.leScanHandler, 0, filters));
         }

         this.scanTimeoutHandler.removeMessages(1001);
         if (timeout > 0L) {
            this.scanTimeoutHandler.sendMessageDelayed(this.scanTimeoutHandler.obtainMessage(1001), timeout);
         }

         this.scanningFlag = true;
      }

      /**
       * Cancelling the pending timeout keeps the owner from also receiving a cancellation event
       * later.
       */
      final void stopScan() {
         this.scanTimeoutHandler.removeMessages(1001);
         this.stopScanHandler.sendMessage(Message.obtain(this.stopScanHandler, 0, (Object)null));
         this.scanningFlag = false;
      }

      /**
       * The CCCD value comes from the mode, with NONE giving the disable value. Local routing is
       * turned on first. A CCCD write is queued only if the cached descriptor differs from the
       * wanted two bytes, so repeating an enable already in place sends no event. With sync the
       * caller blocks until the write completes. Failures reach owners through the handler or the
       * log; the result is true on every path.
       */
      final boolean enableNotification(Peripheral peripheral, NotifyMode mode, UUID serviceUuid, String key, UUID characteristicUuid, boolean sync) {
         byte[] value;
         switch(mode) {
         case NOTIFY:
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            break;
         case INDICATE:
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            break;
         default:
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            break;
         }

         BluetoothGatt gatt = peripheral.gatt;
         BluetoothGattService service = gatt != null ? gatt.getService(serviceUuid) : null;
         if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
               if (gatt.setCharacteristicNotification(characteristic, true)) {
                  BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);
                  if (descriptor != null) {
                     byte[] current = descriptor.getValue();
                     if (current == null || current.length != 2 || current[0] != value[0] || current[1] != value[1]) {
                        GattOperation operation = new NotifyOperation(peripheral, value, serviceUuid, key, characteristicUuid);
                        synchronized(peripheral.operationQueue.lock) {
                           peripheral.operationQueue.queue.add(operation);
                           if (peripheral.operationQueue.queue.size() == 1) {
                              operation.execute();
                           }
                        }

                        if (sync) {
                           synchronized(this.lock) {
                              try {
                                 while(operation.isPending()) {
                                    this.lock.wait();
                                 }
                              } catch (InterruptedException e) {
                                 BleCentralImpl.this.logger.error(this, "sync wait for writeDescriptor interrupted");
                              }
                           }
                        }
                     }
                  }
               } else {
                  BleCentralImpl.this.logger.error(this, "call to setCharacteristicNotification() for characteristic " + key);
               }
            }
         }

         return true;
      }

      /**
       * Returns true once the write is queued; results and local failures arrive later through the
       * callbacks.
       */
      final boolean enqueueWrite(Peripheral peripheral, byte[] value, UUID serviceUuid, String key, UUID characteristicUuid, boolean withResponse) {
         GattOperation operation = new WriteOperation(peripheral, value, serviceUuid, key, characteristicUuid, withResponse);
         synchronized(peripheral.operationQueue.lock) {
            peripheral.operationQueue.queue.add(operation);
            if (peripheral.operationQueue.queue.size() == 1) {
               operation.execute();
            }
         }

         return true;
      }

      /**
       * execute posts this to writeHandler. complete clears pending and wakes every thread waiting
       * on CentralThread.lock, and each waiter re-checks its own operation. The three operation
       * classes below follow the same pattern.
       */
      class WriteOperation implements GattOperation {
         final Peripheral peripheral;
         final byte[] value;
         final UUID serviceUuid;
         final String key;
         final UUID characteristicUuid;
         final boolean withResponse;
         boolean pending;

         WriteOperation(Peripheral peripheral, byte[] value, UUID serviceUuid, String key, UUID characteristicUuid, boolean withResponse) {
            this.peripheral = peripheral;
            this.value = value;
            this.serviceUuid = serviceUuid;
            this.key = key;
            this.characteristicUuid = characteristicUuid;
            this.withResponse = withResponse;
            this.pending = true;
         }

         @Override
         public void execute() {
            CentralThread.this.writeHandler.sendMessage(Message.obtain(CentralThread.this.writeHandler, 0, this));
         }

         @Override
         public void complete() {
            this.pending = false;
            synchronized(CentralThread.this.lock) {
               CentralThread.this.lock.notifyAll();
            }
         }

         @Override
         public boolean isPending() {
            return this.pending;
         }
      }

      /**
       * A queued characteristic read, posted to readHandler.
       */
      class ReadOperation implements GattOperation {
         final Peripheral peripheral;
         final UUID serviceUuid;
         final String key;
         final UUID characteristicUuid;
         boolean pending;

         ReadOperation(Peripheral peripheral, UUID serviceUuid, String key, UUID characteristicUuid) {
            this.peripheral = peripheral;
            this.serviceUuid = serviceUuid;
            this.key = key;
            this.characteristicUuid = characteristicUuid;
            this.pending = true;
         }

         @Override
         public void execute() {
            CentralThread.this.readHandler.sendMessage(Message.obtain(CentralThread.this.readHandler, 0, this));
         }

         @Override
         public void complete() {
            this.pending = false;
            synchronized(CentralThread.this.lock) {
               CentralThread.this.lock.notifyAll();
            }
         }

         @Override
         public boolean isPending() {
            return this.pending;
         }
      }

      /**
       * A queued CCCD write of the given bytes, posted to writeCccdHandler.
       */
      class NotifyOperation implements GattOperation {
         final Peripheral peripheral;
         final byte[] bytes;
         final UUID serviceUuid;
         final String key;
         final UUID characteristicUuid;
         boolean pending;

         NotifyOperation(Peripheral peripheral, byte[] bytes, UUID serviceUuid, String key, UUID characteristicUuid) {
            this.peripheral = peripheral;
            this.bytes = bytes;
            this.serviceUuid = serviceUuid;
            this.key = key;
            this.characteristicUuid = characteristicUuid;
            this.pending = true;
         }

         @Override
         public void execute() {
            CentralThread.this.writeCccdHandler.sendMessage(Message.obtain(CentralThread.this.writeCccdHandler, 0, this));
         }

         @Override
         public void complete() {
            this.pending = false;
            synchronized(CentralThread.this.lock) {
               CentralThread.this.lock.notifyAll();
            }
         }

         @Override
         public boolean isPending() {
            return this.pending;
         }
      }

      /**
       * A queued CCCD read, posted to readDescriptorHandler. Its waiter reads the cached value
       * after completion.
       */
      class ReadDescriptorOperation implements GattOperation {
         final Peripheral peripheral;
         final UUID serviceUuid;
         final String key;
         final UUID characteristicUuid;
         boolean pending;

         ReadDescriptorOperation(Peripheral peripheral, UUID serviceUuid, String key, UUID characteristicUuid) {
            this.peripheral = peripheral;
            this.serviceUuid = serviceUuid;
            this.key = key;
            this.characteristicUuid = characteristicUuid;
            this.pending = true;
         }

         @Override
         public void execute() {
            CentralThread.this.readDescriptorHandler.sendMessage(Message.obtain(CentralThread.this.readDescriptorHandler, 0, this));
         }

         @Override
         public void complete() {
            this.pending = false;
            synchronized(CentralThread.this.lock) {
               CentralThread.this.lock.notifyAll();
            }
         }

         @Override
         public boolean isPending() {
            return this.pending;
         }
      }
   }

   /**
    * NONE makes enableNotification write the disable value; NOTIFY and INDICATE write the matching
    * enable values.
    */
   private enum NotifyMode {
      NONE,
      NOTIFY,
      INDICATE
   }

   /**
    * Says which scanner startScan used; it stays NONE until the first scan.
    */
   enum SearchMode {
      NONE,
      BREDR,
      BLE
   }

   /**
    * Receives LE scan results, which are accepted only while searchMode is BLE.
    */
   private class LeScanCallback extends ScanCallback {
      @Override
      public void onBatchScanResults(List<ScanResult> results) {
      }

      @Override
      public void onScanFailed(int errorCode) {
      }

      /**
       * Reports a device whose advertised service UUIDs include one of the filters, with its
       * merged manufacturer data and RSSI, under the same 5000 ms rule as classic results. A
       * result without a scan record is ignored entirely, timestamp included.
       */
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
         if (BleCentralImpl.this.searchMode != SearchMode.BLE) {
            BleCentralImpl.this.logger.warn(this, "BLE scan ignored as search mode is not BLE");
            return;
         }

         String name = result.getDevice().getName();
         if (name != null && name.equals("cogoB")) {
            BleCentralImpl.this.logger.info(this, "found cogoB using LE scanner");
         }

         ScanRecord record = result.getScanRecord();
         if (record != null) {
            SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
            // Manufacturer data values are joined in SparseArray order and their company keys are
            // dropped: values of 3 and 5 bytes give an 8-byte array.
            int totalLength = 0;
            for (int i = 0; i < manufacturerData.size(); ++i) {
               totalLength += manufacturerData.valueAt(i).length;
            }

            byte[] data = new byte[totalLength];
            int offset = 0;
            for (int i = 0; i < manufacturerData.size(); ++i) {
               byte[] chunk = manufacturerData.valueAt(i);
               System.arraycopy(chunk, 0, data, offset, chunk.length);
               offset += chunk.length;
            }

            ScanTimestamp timestamp = BleCentralImpl.this.scanTimes.get(result.getDevice().getAddress());
            if (timestamp == null || timestamp.lastSeenMillis + 5000L < SystemClock.elapsedRealtime()) {
               String matchedFilter = null;

               // The break leaves only the inner loop, so when several advertised UUIDs match, the
               // last matching one sets matchedFilter.
               for (ParcelUuid uuid : Iterables.orEmpty(record.getServiceUuids())) {
                  for (String filter : Iterables.orEmpty(BleCentralImpl.this.scanFilters)) {
                     UUID filterUuid = BleUuids.toUuid(filter);
                     if (uuid.getUuid().equals(filterUuid)) {
                        matchedFilter = filter;
                        break;
                     }
                  }
               }

               if (matchedFilter != null) {
                  BleCentralImpl.this.onPeripheralFound(result.getDevice(), matchedFilter, data, result.getRssi());
               }
            }

            if (timestamp == null) {
               BleCentralImpl.this.scanTimes.put(result.getDevice().getAddress(), new ScanTimestamp(SystemClock.elapsedRealtime()));
               return;
            }

            timestamp.lastSeenMillis = SystemClock.elapsedRealtime();
         }
      }
   }

   /**
    * lock guards queue, and the head of the queue is the operation in flight.
    */
   private static class GattQueue {
      final Object lock = new Object();
      final ArrayDeque<GattOperation> queue = new ArrayDeque<>();
   }

   /**
    * execute posts the request to the central thread; complete marks it done and wakes sync
    * waiters, which poll isPending.
    */
   interface GattOperation {
      void execute();

      void complete();

      boolean isPending();
   }
}
