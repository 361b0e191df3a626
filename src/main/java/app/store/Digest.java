/*
 * Declares a hashing contract: feed bytes through update, then read the result from getDigest.
 */
package app.store;

public interface Digest 
{
	byte[] getDigest();
	void update(byte input[]);
}
