package com.drarotec.lib233.common;

import app.store.Digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A Digest over the JDK's MessageDigest of the named algorithm; no name gives SHA-256 (Hmac asks so). */
class DigestHasher implements Digest {
    private final MessageDigest digest;

    DigestHasher(String algorithm) throws NoSuchAlgorithmException {
        this.digest = MessageDigest.getInstance(algorithm.isEmpty() ? "SHA-256" : algorithm);
    }

    @Override
    public byte[] getDigest() {
        return digest.digest();
    }

    @Override
    public void update(byte[] input) {
        digest.update(input);
    }
}
