package acorn.core;

import java.util.Random;

/**
 * A utility that is responsible for generating universally unique identifiers.
 * </p>UUIDs are generated locally.
 */
public abstract class UuidGenerator {
	
	/**
	 * Generate a version 4 Simple UUID.
	 * @return a randomly generated Simple UUID
	 */
	public static String generateUuid() {
		return generateUuidFormatted(true);
	}

	/**
	 * Generate a formatted UUID. If format is equals <tt>true</tt>, 
	 * generated UUID's are represented as a sequence of hexadecimal 
	 * digits in groups separated by hyphens, 
	 * e.g. xxxxxxxx-xxxx-4xxx-xxxx-xxxxxxxxxxxx
	 * If format is equals <tt>false</tt>, 
	 * generated UUID's are represented as a sequence of hexadecimal 
	 * digits without hyphens, 
	 * e.g. xxxxxxxxxxxx4xxxxxxxxxxxxxxxxxxx
	 * @param format specify a UUID format.
	 * @return a randomly generated Simple UUID
	 */
	public static String generateUuidFormatted(boolean format) {
    	// java.util.Random is thread-safe, so concurrent callers can share this one generator.
    	long mostSigBits = random.nextLong();
    	long leastSigBits = random.nextLong();
    		    
	    // set version 4
	    mostSigBits &= 0xFFFFFFFFFFFF0FFFL; 
	    // Clears bits 12 to 15 and sets them to 0100, so the 13th hex digit is always 4.
	    mostSigBits |= 0x0000000000004000L;
		// set variant
	    leastSigBits &= 0x3FFFFFFFFFFFFFFFL; 
		// Clears the top two bits and sets them to 10, so the 17th hex digit is always 8, 9, a or
		// b.
		leastSigBits |= 0x8000000000000000L;
		return formatUuid(mostSigBits, leastSigBits, format);
	}
    
	/**
	 * Returns string representation of unique UUID.
	 * @param mostSigBits The most significant 64 bits of this UUID's 128 bit value 
	 * @param leastSigBits The least significant 64 bits of this UUID's 128 bit value 
	 * @param format specify a UUID format.
	 * @return string representation of unique UUID.
	 */
	private static String formatUuid(long mostSigBits, long leastSigBits, boolean format) {
	    StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 16; ++i) {
			// Moves nibble i, counted from the most significant, to the bottom: i = 1 shifts by 60
			// and i = 16 by 0. Sign extension does not matter because only the low 4 bits are
			// kept.
			sb.append(toHexDigit(mostSigBits >> 64 - i * 4));
			if(format && (i == 8 || i == 12)) sb.append('-');
		}
		// Hyphens after digits 8, 12, 16 and 20 give the 8-4-4-4-12 layout of 36 characters.
		// Without format the result is 32 characters.
		if(format) sb.append('-');
		for (int i = 1; i <= 16; ++i) {
			sb.append(toHexDigit(leastSigBits >> 64 - i * 4));
			if(format && (i == 4)) sb.append('-');
		}
		return sb.toString();
	}

	/**
	 * Convert unsigned integer to hex symbol
	 * @param v is initial unsigned integer
	 * @return corresponding hex symbol
	 */
	private static char toHexDigit(long v) {
		// The mask keeps the value within 0 to 15, so the default case is never reached.
		switch ((int) v & 0xF) {
			case 0: return '0';
			case 1: return '1';
			case 2: return '2';
			case 3: return '3';
			case 4: return '4';
			case 5: return '5';
			case 6: return '6';
			case 7: return '7';
			case 8: return '8';
			case 9: return '9';
			case 10: return 'a';
			case 11: return 'b';
			case 12: return 'c';
			case 13: return 'd';
			case 14: return 'e';
			case 15: return 'f';
			default: return '0';
		}
	}
	
	/** 
	 * Random number generator used to create random based UUIDs, seeded with the current time.
	 */
	private static final Random random = new java.util.Random(SessionUtils.getServerTimeMillis());
}
