/*
 * Converts between full 128-bit UUIDs and the 4-character short form of the Bluetooth base UUID,
 * for both java.util.UUID and ParcelUuid. A UUID that matches the base pattern shortens to its
 * four distinguishing characters; any other UUID comes back whole in upper case.
 */
package ble;

import android.os.ParcelUuid;

import java.util.Locale;
import java.util.UUID;

public abstract class BleUuids
{
	static String shortenUuid(UUID uuid)
	{
		if (isBaseUuid(uuid))
		{
			// For example "0000180d-0000-1000-8000-00805f9b34fb" gives "180D".
			return uuid.toString().substring(4, 8).toUpperCase(Locale.ENGLISH);
		}
		return uuid.toString().toUpperCase(Locale.ENGLISH);
	}

	private static boolean isShortUuid(String uuid)
	{
		// Length alone decides, so any 4-character string is treated as a short form.
		return uuid.length() == 4;
	}

	private static boolean isBaseUuid(ParcelUuid uuid)
	{
		return
			uuid.toString().toUpperCase(Locale.ENGLISH).startsWith("0000")
			&& uuid.toString().toUpperCase(Locale.ENGLISH).endsWith("-0000-1000-8000-00805F9B34FB");
	}

	private static boolean isBaseUuid(UUID uuid)
	{
		return
			uuid.toString().toUpperCase(Locale.ENGLISH).startsWith("0000")
			&& uuid.toString().toUpperCase(Locale.ENGLISH).endsWith("-0000-1000-8000-00805F9B34FB");
	}

	static String shortenUuid(ParcelUuid uuid)
	{
		if (isBaseUuid(uuid))
		{
			return uuid.toString().substring(4, 8).toUpperCase(Locale.ENGLISH);
		}
		return uuid.toString().toUpperCase(Locale.ENGLISH);
	}

	static ParcelUuid toParcelUuid(String uuid)
	{
		if (isShortUuid(uuid))
		{
			// Only 4-character input reaches here, so it is inserted unchanged, e.g. "2A37"
			// becomes "00002A37-0000-1000-8000-00805F9B34FB".
			return ParcelUuid.fromString(String.format("0000%4s-0000-1000-8000-00805F9B34FB", uuid));
		}
		return ParcelUuid.fromString(uuid);
	}

	static UUID toUuid(String uuid)
	{
		if (isShortUuid(uuid))
		{
			return UUID.fromString(String.format("0000%4s-0000-1000-8000-00805F9B34FB", uuid));
		}
		return UUID.fromString(uuid);
	}
}
