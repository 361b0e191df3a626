package ble.beacon;

public abstract class RgbPacker {

	/**
	 * Packs three byte values into a single int, the first in the highest byte
	 * 
	 * @param r first component, lowest 8 bits are used
	 * @param g second component, lowest 8 bits are used
	 * @param b third component, lowest 8 bits are used
	 * @return The packed value
	 */
	public static int pack(int r, int g, int b) {
		// Masking keeps each component in its own byte. For example, pack(2, 0, 0) = 2 << 16 =
		// 131072 and pack(0x1FF, 0, 0) = 0xFF0000. The result never reaches the sign bit.
		return ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
	}
	
}
