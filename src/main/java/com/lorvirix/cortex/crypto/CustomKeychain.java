/*
 * Supplies keys and IVs to the crypto library. The cipher key comes from a string set by the
 * caller, IVs are fresh random bytes, and there is no MAC key.
 */
package com.lorvirix.cortex.crypto;

import com.facebook.android.crypto.keychain.SecureRandomFix;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

public class CustomKeychain implements KeyChain {

    public final CryptoConfig mCryptoConfig;
    public final SecureRandom mSecureRandom;

    public String encryptKey, encryptFingerprint;

    public CustomKeychain(CryptoConfig cryptoConfig) {
        mCryptoConfig = cryptoConfig;
        mSecureRandom = SecureRandomFix.createLocalSecureRandom();
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public void setEncryptFingerprint(String encryptFingerprint) {
        this.encryptFingerprint = encryptFingerprint;
    }

    /**
     * Uses the platform default charset, so a 32-character ASCII key gives 32 bytes. Throws
     * NullPointerException when no key is set, including after destroyKeys.
     */
    @Override
    public byte[] getCipherKey() throws KeyChainException {
        return encryptKey.getBytes();
    }

    // No MAC key is provided by this keychain.
    @Override
    public byte[] getMacKey() throws KeyChainException {
        throw new AssertionError();
    }

    /**
     * Draws a new random IV of the configured length on every call.
     */
    @Override
    public byte[] getNewIV() throws KeyChainException {
        int byteLen = mCryptoConfig.ivLength;
        byte[] newIv = new byte[byteLen];
        mSecureRandom.nextBytes(newIv);
        return newIv;
    }

    /**
     * Clears the key and the fingerprint, so the key must be set again before further encryption.
     */
    @Override
    public void destroyKeys() {
        encryptKey = null;
        encryptFingerprint = null;
    }

    public String getEncryptFingerprint() {
        return encryptFingerprint;
    }

    public String getEncryptKey() {
        return encryptKey;
    }
}
