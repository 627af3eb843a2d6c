/*
 * Encrypts and decrypts pending-response payloads with AES in CBC mode, using one 256-bit key kept
 * Base64-encoded in private shared preferences. getSecretKey makes the key on first use and reads
 * it back on every later call, so encrypt and decrypt share it. Each encrypted blob is the random
 * IV followed by the ciphertext, and decrypt splits it at the cipher's block size.
 */
package com.lorvirix.axon.managers.response

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class PendingResponseCryptoHelper(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun generateKey(): SecretKey {
        val random = SecureRandom()
        val keyGenerator = KeyGenerator.getInstance(ALGORITHM)
        // 256 bits gives a 32-byte key, which saveSecretKey stores as 44 Base64 characters.
        keyGenerator.init(256, random)
        return keyGenerator.generateKey()
    }

    private fun getSecretKey(): SecretKey {
        val existingKey = prefs.getString(SECRET_KEY, null)

        // Only the first call generates a key; apply() updates the in-memory preferences at once,
        // so a call right after reads the same key.
        if (null == existingKey) {
            val newKey = generateKey()
            saveSecretKey(newKey)
            return newKey
        }

        val decoded = Base64.decode(existingKey, Base64.NO_WRAP)
        return SecretKeySpec(decoded, 0, decoded.size, ALGORITHM)
    }

    private fun saveSecretKey(key: SecretKey) {
        val base64Encoded = Base64.encodeToString(key.encoded, Base64.NO_WRAP)
        prefs.edit().putString(SECRET_KEY, base64Encoded).apply()
    }

    /**
     * The random IV of each encryption is put before the ciphertext, where decrypt reads it back.
     */
    fun encrypt(content: String): ByteArray {
        val secretKey = getSecretKey()
        val secretKeySpec = SecretKeySpec(secretKey.encoded, 0, secretKey.encoded.size, ALGORITHM)

        val cipher = Cipher.getInstance("$ALGORITHM/CBC/PKCS5Padding")
        // For AES the block size is 16, so a 20-byte payload pads to 32 bytes and the result is 16
        // + 32 = 48 bytes; decrypt takes the first 16 as the IV and the remaining 32 as
        // ciphertext.
        val iv = ByteArray(cipher.blockSize).also { SecureRandom().nextBytes(it) }

        cipher.init(
            Cipher.ENCRYPT_MODE,
            secretKeySpec,
            IvParameterSpec(iv)
        )

        val contentBytes = content.toByteArray()
        return iv + cipher.doFinal(contentBytes)
    }

    fun decrypt(encryptedContent: ByteArray): ByteArray {
        val secretKey = getSecretKey()
        val cipher = Cipher.getInstance("$ALGORITHM/CBC/PKCS5Padding")
        val iv = encryptedContent.copyOf(cipher.blockSize)

        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey,
            IvParameterSpec(iv)
        )

        return cipher.doFinal(encryptedContent, iv.size, encryptedContent.size - iv.size)
    }

    companion object {
        const val PREFS_NAME = "PendingResponses"
        const val SECRET_KEY = "PendingResponsesKey"
        const val ALGORITHM = "AES"
    }
}
