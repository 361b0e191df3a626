package com.drarotec.lib233.regions;

import android.bluetooth.le.ScanFilter;

import java.nio.ByteBuffer;
import java.util.UUID;

import scanning.AppProvider;

/**
 * iBeacon advertisements: the manufacturer data after the company id is 0x02 0x15, the 16 byte
 * proximity uuid, major and minor (big endian) and the signal strength at 1 m.
 */
abstract class BeaconPackets {

	/**
	 * A filter for the manufacturer's iBeacon packets of the uuid and, when given, major and minor.
	 */
	static ScanFilter createFilter(int manufacturerId, String uuid, Integer major, Integer minor) {
		UUID id = UUID.fromString(uuid);
		ByteBuffer data = ByteBuffer.allocate(22);
		ByteBuffer mask = ByteBuffer.allocate(22);
		data.put((byte) 0x02).put((byte) 0x15).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
		mask.put((byte) 0xff).put((byte) 0xff).putLong(-1L).putLong(-1L);
		data.putShort(major != null ? major.shortValue() : 0).putShort(minor != null ? minor.shortValue() : 0);
		mask.putShort(major != null ? (short) -1 : 0).putShort(minor != null ? (short) -1 : 0);
		return new ScanFilter.Builder().setManufacturerData(manufacturerId, data.array(), mask.array()).build();
	}

	/**
	 * @return the sighting, or null when the data is not an iBeacon packet.
	 */
	static BeaconSighting parse(byte[] manufacturerData, int rssi, AppProvider distances) {
		if (manufacturerData.length < 23 || manufacturerData[0] != 0x02 || manufacturerData[1] != 0x15) {
			return null;
		}
		ByteBuffer data = ByteBuffer.wrap(manufacturerData);
		data.position(2);
		String uuid = new UUID(data.getLong(), data.getLong()).toString().toUpperCase();
		int major = data.getShort() & 0xffff;
		int minor = data.getShort() & 0xffff;
		return new BeaconSighting(uuid, major, minor, data.get(), rssi, distances);
	}
}
