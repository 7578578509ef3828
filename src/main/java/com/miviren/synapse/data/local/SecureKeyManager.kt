package com.miviren.synapse.data.local

import android.content.Context
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps API keys out of the database. Values are AES-GCM encrypted, each with its own random
 * 12-byte IV stored in front of the ciphertext (Base64), under an app key generated once and kept
 * in app-private preferences. saveApiKey stores what encrypt returned; getApiKey decrypts it.
 */
class SecureKeyManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("synapse_secure_keys", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    private val secretKey: SecretKey by lazy {
        val stored = prefs.getString(KEY_AES, null)
        if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                prefs.edit().putString(KEY_AES, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
            }
        }
    }

    /** Returns null when the platform cannot encrypt. */
    fun encrypt(plain: String): String? = try {
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
        Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    } catch (e: GeneralSecurityException) {
        null
    }

    fun saveApiKey(id: String, encryptedValue: String) {
        prefs.edit().putString(PREFIX + id, encryptedValue).apply()
    }

    /** The plain key, or null when none is stored for id or it cannot be decrypted. */
    fun getApiKey(id: String): String? {
        val stored = prefs.getString(PREFIX + id, null) ?: return null
        return try {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            if (bytes.size <= IV_SIZE) return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun deleteApiKey(id: String) {
        prefs.edit().remove(PREFIX + id).apply()
    }

    private companion object {
        const val KEY_AES = "aes_key"
        const val PREFIX = "api_key_"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
