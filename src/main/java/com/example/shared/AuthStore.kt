package com.example.shared

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Secure auth-token storage using Android Keystore-backed EncryptedSharedPreferences.
 * Stores data at rest encrypted with AES-256-GCM.
 * Falls back to plain SharedPreferences if the encrypted store cannot be created.
 */
class AuthStore(context: Context) {

    /**
     * The fallback is a separate file, so values saved in one store are not visible from the
     * other.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use deterministic AES256_SIV so lookups by name still work; values use
        // AES256_GCM.
        EncryptedSharedPreferences.create(
            context,
            "vp_auth_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Throwable) {
        // Graceful fallback — never crash because keystore is unavailable
        context.getSharedPreferences("vp_auth_plain", Context.MODE_PRIVATE)
    }

    /**
     * apply() writes to disk asynchronously; the value is readable through prefs at once.
     */
    fun saveToken(token: String) { prefs.edit().putString("token", token).apply() }
    fun getToken(): String? = prefs.getString("token", null)
    fun clearToken()                        { prefs.edit().remove("token").apply() }

    fun savePhone(phone: String)            { prefs.edit().putString("phone", phone).apply() }
    fun getPhone(): String?                 = prefs.getString("phone", null)

    /** Persist the serialised customer JSON snapshot. */
    fun saveCustomerSnapshot(json: String)  { prefs.edit().putString("customer", json).apply() }
    fun getCustomerSnapshot(): String?      = prefs.getString("customer", null)

    /**
     * Removes token, phone and customer snapshot together.
     */
    fun clear()                             { prefs.edit().clear().apply() }
}
