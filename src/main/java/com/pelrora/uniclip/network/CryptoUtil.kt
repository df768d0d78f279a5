/*
 * Encrypts and decrypts bytes with AES-GCM, using either a key held in the Android Keystore or a
 * shared secret that the caller supplies. Each encrypt method returns the 12-byte IV followed by
 * the ciphertext and the 128-bit tag. Each decrypt method splits its input at byte 12 to rebuild
 * the cipher parameters.
 */
package com.pelrora.uniclip.network

import android.security.keystore.KeyGenParameterSpec

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtil {
    private const val AES_GCM_NOPADDING = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val TAG_SIZE = 128
    private const val MASTER_KEY_ALIAS = "UniclipMasterKey"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Runs once, when the object is first used, and creates the Keystore key only if the alias is
     * absent. If creation throws, getMasterKey() later finds no key and throws.
     */
    init {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                val keyGenerator = KeyGenerator.getInstance(
                    android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE
                )
                val spec = KeyGenParameterSpec.Builder(
                    MASTER_KEY_ALIAS,
                    android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                            android.security.keystore.KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
                keyGenerator.init(spec)
                keyGenerator.generateKey()
            }
        } catch (_: Exception) {
        }
    }

    private fun getMasterKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // getKey returns null for an absent alias, and the cast then throws.
        return keyStore.getKey(MASTER_KEY_ALIAS, null) as SecretKey
    }

    fun encryptWithMasterKey(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_GCM_NOPADDING)
        cipher.init(Cipher.ENCRYPT_MODE, getMasterKey())
        // The Keystore key produces a fresh random IV on each init, and that IV is read back here
        // and placed in front of the ciphertext.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(data)
        return iv + encrypted
    }

    fun decryptWithMasterKey(encryptedData: ByteArray): ByteArray {
        // A 12-byte input passes this check but has no tag, so doFinal fails authentication.
        if (encryptedData.size < IV_SIZE) throw IllegalArgumentException("Data too short")
        val iv = encryptedData.sliceArray(0 until IV_SIZE)
        val ciphertext = encryptedData.sliceArray(IV_SIZE until encryptedData.size)
        val cipher = Cipher.getInstance(AES_GCM_NOPADDING)
        val spec = GCMParameterSpec(TAG_SIZE, iv)
        cipher.init(Cipher.DECRYPT_MODE, getMasterKey(), spec)
        return cipher.doFinal(ciphertext)
    }

    fun encryptPayload(data: String, secret: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_GCM_NOPADDING)
        // The secret must be 16, 24 or 32 bytes long, or init throws. Because no parameters are
        // given, init picks a random 12-byte IV.
        val key = SecretKeySpec(secret, "AES")

        cipher.init(Cipher.ENCRYPT_MODE, key)

        val iv = cipher.iv
        val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))

        // For example, 10 bytes of UTF-8 give 12 + 10 + 16 = 38 bytes.
        return iv + encrypted
    }

    fun decryptPayload(encryptedData: ByteArray, secret: ByteArray): String {
        if (encryptedData.size < IV_SIZE) {
            throw IllegalArgumentException("Data too short")
        }

        val iv = encryptedData.sliceArray(0 until IV_SIZE)
        val ciphertext = encryptedData.sliceArray(IV_SIZE until encryptedData.size)

        val cipher = Cipher.getInstance(AES_GCM_NOPADDING)
        val key = SecretKeySpec(secret, "AES")
        val spec = GCMParameterSpec(TAG_SIZE, iv)

        // doFinal checks the tag before it returns plaintext, so a wrong secret or a changed byte
        // throws instead of returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        val decrypted = cipher.doFinal(ciphertext)

        return String(decrypted, Charsets.UTF_8)
    }
}
