package com.example.shared

import android.content.Context
import android.content.SharedPreferences

import com.example.shared.api.ApiConfig

/**
 * Stores a user-overridden backend URL. Setting it updates [ApiConfig.BASE_URL]
 * immediately; call [applyOnStartup] to restore the override for new processes.
 */
class ServerConfigService(context: Context) {
    /**
     * This is a private prefs file, so the override survives process restarts.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("vp_server_config", Context.MODE_PRIVATE)

    fun getBaseUrl(): String? = prefs.getString("base_url", null)
    fun hasCustomUrl(): Boolean = !getBaseUrl().isNullOrBlank()

    /**
     * Accepts: "192.168.1.100", "192.168.1.100:8000", "https://api.example.com/api"
     * Normalizes to a base URL ending in "/api/".
     * Returns false if the input is blank.
     */
    fun setBaseUrl(input: String): Boolean {
        val normalized = normalize(input) ?: return false
        prefs.edit().putString("base_url", normalized).apply()
        // apply() persists in the background, but the in-memory override takes effect at once.
        ApiConfig.setRuntimeOverride(normalized)
        return true
    }

    fun clear() {
        prefs.edit().remove("base_url").apply()
        ApiConfig.setRuntimeOverride(null)
    }

    /** Restores the stored override, if any. */
    fun applyOnStartup() {
        // A blank stored value is ignored and the default URL stays.
        getBaseUrl()?.let { if (it.isNotBlank()) ApiConfig.setRuntimeOverride(it) }
    }

    private fun normalize(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return null

        // Accept bare IP/host — prepend http://
        val withScheme = when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> "http://$trimmed"
        }

        // Strip trailing slash
        var url = withScheme.trimEnd('/')

        // Ensure /api suffix
        if (!url.endsWith("/api")) {
            // Trailing slashes were removed first, so "host/api/" is not turned into
            // "host/api/api/".
            url += "/api"
        }

        // Base URL must end in "/"
        return "$url/"
    }
}
