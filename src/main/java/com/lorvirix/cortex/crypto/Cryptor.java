/*
 * Encrypts byte arrays into files and decrypts files back into bytes, using the crypto library's
 * default scheme with a 256-bit key supplied by CustomKeychain. The constructor builds the
 * keychain and the crypto object and fixes the entity name. Both methods pass that same entity, so
 * a file only decrypts with the entity it was written with. The keychain's encrypt key must be set
 * through getKeychain before either method reads or writes data.
 */
package com.lorvirix.cortex.crypto;

import android.content.Context;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Cryptor {

    public Crypto crypto;
    public Entity entity;
    public CustomKeychain keychain;
    public Context context;

    /**
     * Construction fails with AssertionError when the crypto library reports itself unavailable,
     * so it only succeeds with a usable crypto object.
     */
    public Cryptor(Context context) {
        this.context = context;
        keychain = new com.lorvirix.cortex.crypto.CustomKeychain(CryptoConfig.KEY_256);

        crypto = AndroidConceal.get().createDefaultCrypto(keychain);

        if (!crypto.isAvailable()) {
            crypto = null;
            throw new AssertionError();
        }

        entity = Entity.create("Cryptor");
    }

    /**
     * Streams the file through the cipher in 4096-byte chunks into memory. An IOException is
     * printed and yields null, while key and setup exceptions reach the caller.
     */
    public byte[] decryptFile(File encryptedFile) throws CryptoInitializationException, KeyChainException {

        FileInputStream fileStream = null;
        InputStream cis = null;
        try {
            fileStream = new FileInputStream(encryptedFile);
            cis = crypto.getCipherInputStream(fileStream, entity);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = cis.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the cipher stream before the file stream it wraps.
            try {
                if (cis != null) {
                    cis.close();
                }
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveEncryptedData(byte[] encryptedData, File fileTosave) throws
            CryptoInitializationException, KeyChainException {

        // Does nothing for null or empty input, or when crypto is unavailable, so no file is
        // created in those cases.
        if (!crypto.isAvailable() || encryptedData == null || encryptedData.length == 0) {
            return;
        }
        OutputStream os = null;
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fileStream = new FileOutputStream(fileTosave);
            bos = new BufferedOutputStream(fileStream);

            os = crypto.getCipherOutputStream(bos, entity);
            os.write(encryptedData);
            os.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes only the outermost stream that was created. The buffered stream is closed
            // directly only if the cipher stream was never made.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public CustomKeychain getKeychain() {
        return keychain;
    }
}
