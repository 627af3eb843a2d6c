/*
 * Encrypts strings with the public half of an RSA key pair held in the Android KeyStore under a
 * single alias, and prepares a matching decrypt cipher wrapped for FingerprintManager.
 * encryptString and getCryptoObject both run initKeyStore, initCipher, initKey and initCipherMode
 * in that order; each step fills the static fields the next one reads, so calling a later step
 * first finds them null. The private key is generated with user authentication required, so the
 * cipher from getCryptoObject decrypts only after the user authenticates, and decryptString then
 * takes it. When cipher setup throws, restoreKey deletes the alias, generates a new pair and
 * retries a bounded number of times.
 */
package com.lorvirix.axon.flask.utils;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

@TargetApi(Build.VERSION_CODES.M)
public final class CryptUtils {

    // Access the Fingerprint KeyStore
    public static final String KEY_STORE = "AndroidKeyStore";

    // Represents a Fingerprint Key Pair
    public static final String KEY_ALIAS = "FINGERPRINT_KEY_PAIR_ALIAS";

    /**
     * The highest attempt number initCipherMode accepts: tries run with attempt 0, 1 and 2, and a
     * call with 3 returns false at once.
     */
    public static final int NUMBER_OF_KEY_FIX_ATTEMPTS = 2;

    // Fingerprint KeyStore
    public static KeyStore sKeyStore;

    // Fingerprint KeyPairGenerator
    public static KeyPairGenerator sKeyPairGenerator;

    // Fingerprint Cipher
    public static Cipher sCipher;

    /**
     * Reverses encryptString's NO_WRAP Base64 and UTF-8 steps. The cipher must already be in
     * decrypt mode, such as the one inside getCryptoObject's result. Block-size or padding
     * failures give null, for example for data encrypted under a since-replaced key.
     */
    @Nullable
    public static String decryptString(final String encrypted, final Cipher cipher) {
        try {
            byte[] bytes = Base64.decode(encrypted, Base64.NO_WRAP);
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when any setup step fails or encryption throws; otherwise returns single-line
     * Base64 of the RSA-OAEP ciphertext.
     */
    @Nullable
    public static String encryptString(final String string) {
        try {
            if (initKeyStore() && initCipher() && initKey() && initCipherMode(Cipher.ENCRYPT_MODE, 0)) {
                byte[] bytes = sCipher.doFinal(string.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the pair inside the keystore under KEY_ALIAS, allowing SHA-256 and SHA-512 digests
     * with OAEP padding and requiring user authentication for the key. Returns false if the
     * generator cannot be obtained or the spec is rejected.
     */
    public static boolean generateNewKey() {
        if (initKeyGenerator()) {

            try {
                KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).
                        setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).
                        setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP).
                        setUserAuthenticationRequired(true).
                        build();

                // Create a Fingerprint Key Pair and store it in the AndroidKeyStore
                sKeyPairGenerator.initialize(keySpec);
                sKeyPairGenerator.generateKeyPair();
                return true;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Nullable
    public static FingerprintManager.CryptoObject getCryptoObject() {
        // Returns null if any setup step fails; otherwise sCipher is set to decrypt with the
        // private key.
        if (initKeyStore() && initCipher() && initKey() && initCipherMode(Cipher.DECRYPT_MODE, 0)) {
            return new FingerprintManager.CryptoObject(sCipher);
        }
        return null;
    }

    /**
     * Replaces the shared sCipher, so encryption and getCryptoObject overwrite each other's
     * cipher.
     */
    public static boolean initCipher() {
        try {
            sCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            return true;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reloads the keystore, then sets sCipher up for the mode. Any listed key or keystore
     * exception calls restoreKey, which comes back here with attempt+1. A mode other than encrypt
     * or decrypt returns false without a retry.
     */
    public static boolean initCipherMode(int mode, int attempt) {
        if (attempt > NUMBER_OF_KEY_FIX_ATTEMPTS) {
            return false;
        }

        try {
            sKeyStore.load(null);
            switch (mode) {
                case Cipher.ENCRYPT_MODE:
                    Certificate cert = sKeyStore.getCertificate(KEY_ALIAS);
                    PublicKey key = cert.getPublicKey();

                    // Encrypt using the Public Key
                    PublicKey unrestricted = KeyFactory.getInstance(key.getAlgorithm())
                            .generatePublic(new X509EncodedKeySpec(key.getEncoded()));
                    OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
                    sCipher.init(mode, unrestricted, spec);
                    break;

                case Cipher.DECRYPT_MODE:
                    // Decrypt using the Private Key
                    PrivateKey privateKey = (PrivateKey) sKeyStore.getKey(KEY_ALIAS, null);
                    sCipher.init(mode, privateKey);
                    break;

                default:
                    return false;
            }
            return true;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException | InvalidKeySpecException e) {
            e.printStackTrace();
            return restoreKey(mode, attempt);
        }
    }

    /**
     * Generates a pair only when the alias is absent, so an existing key is reused. A keystore
     * error or a failed generation returns false.
     */
    public static boolean initKey() {
        try {
            if (sKeyStore.containsAlias(KEY_ALIAS) || generateNewKey()) {
                return true;
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Binding the RSA generator to the AndroidKeyStore provider makes generated pairs land inside
     * the keystore.
     */
    public static boolean initKeyGenerator() {
        try {
            sKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * load(null) initializes the AndroidKeyStore, which takes no stream or password, before any
     * alias lookup.
     */
    public static boolean initKeyStore() {
        try {
            sKeyStore = KeyStore.getInstance(KEY_STORE);
            sKeyStore.load(null);
            return true;
        } catch (KeyStoreException
                | IOException
                | NoSuchAlgorithmException
                | CertificateException e
        ) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the fingerprint service exists, hardware is present, a secure lock screen is
     * set and at least one fingerprint is enrolled.
     */
    public static boolean isFingerprintSensorAvailable(final Context context) {
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return fingerprintManager != null &&
                fingerprintManager.isHardwareDetected() &&
                keyguardManager.isKeyguardSecure() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * If a user changes their fingerprint, the Keystore Key becomes invalid, so the entry is deleted,
     * a new key is generated and the cipher initialization is retried.
     *
     * @param mode    operation mode, encrypt or decrypt
     * @param attempt number of attempts to create a new key
     * @return if the cipher was successfully initialized with the new key
     */
    public static boolean restoreKey(int mode, int attempt) {
        try {
            sKeyStore.deleteEntry(KEY_ALIAS);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        generateNewKey();
        // A failed deletion is only printed. Success depends on the retried initCipherMode, and
        // the recursion ends because attempt grows by one each time until it exceeds
        // NUMBER_OF_KEY_FIX_ATTEMPTS.
        return initCipherMode(mode, attempt + 1);
    }

}
