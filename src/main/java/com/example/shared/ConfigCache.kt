package com.example.shared

import android.content.Context
import android.content.SharedPreferences

/**
 * Lightweight config snapshot cache backed by SharedPreferences.
 *
 * Stores the last saved config JSON alongside a timestamp.
 *
 * Usage:
 *   val cache = ConfigCache(context)
 *   cache.save(jsonString)
 *   val cached = cache.load()           // null if never saved
 *   cache.clear()
 */
class ConfigCache(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(json: String) {
        // Both keys go in one edit so the config and its timestamp stay in step.
        prefs.edit()
            .putString(KEY_CONFIG, json)
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    fun load(): String? = prefs.getString(KEY_CONFIG, null)

    /** Returns the cached JSON (null if never saved) + when it was saved (0 if never saved). */
    fun loadWithTimestamp(): Pair<String?, Long> =
        Pair(prefs.getString(KEY_CONFIG, null), prefs.getLong(KEY_SAVED_AT, 0L))

    /**
     * Returns true if the cache is younger than [ttlMs] milliseconds.
     * Default TTL: 24 hours.
     */
    fun isFresh(ttlMs: Long = DEFAULT_TTL_MS): Boolean {
        val savedAt = prefs.getLong(KEY_SAVED_AT, 0L)
        // 0 is the default from getLong and means never saved.
        if (savedAt == 0L) return false
        // Example with the 24h default: saved at 1000, fresh at 86_400_999, stale at 86_401_000. A
        // clock set back gives a negative age, which counts as fresh.
        return System.currentTimeMillis() - savedAt < ttlMs
    }

    fun clear() { prefs.edit().clear().apply() }

    companion object {
        private const val PREFS_NAME = "vp_config_cache"
        private const val KEY_CONFIG = "config_json"
        private const val KEY_SAVED_AT = "saved_at"
        /**
         * 86_400_000 ms.
         */
        private const val DEFAULT_TTL_MS = 24 * 60 * 60 * 1000L // 24 hours
    }
}
