/*
 * Computes an HMAC-style keyed hash of a string and returns it as hex, or null on any failure. The
 * digest runs twice: first over the inner pad plus the message, then over the outer pad plus that
 * inner hash.
 */
package app.util;

import app.store.Digest;

import acorn.core.LibraryLoader;
import acorn.core.SdkException;
import acorn.core.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class Hmac {
	public static String computeHmac(String s, String key) {
		DataOutputStream dataStream;
		byte[] keyBytes;
		try {
			keyBytes = key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		
		// The key must encode to exactly 64 UTF-8 bytes; shorter keys are not padded and longer
		// ones are not hashed down, so both return null. A 64-character key containing a non-ASCII
		// character encodes longer than 64 bytes and also fails.
		if (keyBytes.length != 64) {
			return null;
		}
		
		// outer pad (0x5c) and inner pad (0x36) of a 64-byte key
		byte[] outerPad = new byte[64];
		byte[] innerPad = new byte[64];
		int i = 0;
		while (i < 64) {
			outerPad[i] = (byte) ((keyBytes[i] ^ 92) & 255);
			innerPad[i] = (byte) ((keyBytes[i] ^ 54) & 255);
			++i;
		}
		Digest digest;
		try {
			// If the platform cannot supply a digest, the result is null.
			digest = LibraryLoader.getLibrary().getMessageDigest("");
		} catch (SdkException e) {
			return null;
		}

		try {
			// The data stream over a byte array simply concatenates the pad and the message bytes.
			ByteArrayOutputStream innerStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(innerStream);
			dataStream.write(innerPad);
			dataStream.write(s.getBytes("UTF-8"));
			dataStream.flush();
			innerStream.flush();
			byte[] data = innerStream.toByteArray();
			
			dataStream.close();
			innerStream.close();
			
			digest.update(data);
			byte[] innerHash = digest.getDigest();
			ByteArrayOutputStream outerStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(outerStream);
			dataStream.write(outerPad);
			dataStream.write(innerHash);
			dataStream.flush();
			outerStream.flush();
			data = outerStream.toByteArray();
			
			dataStream.close();
			outerStream.close();
			
			digest.update(data);
			return SessionUtils.toHex(digest.getDigest());
		} catch (IOException io) {
			return null;
		}
	}
}
