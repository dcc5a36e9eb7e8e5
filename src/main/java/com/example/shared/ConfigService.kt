package com.example.shared

import android.content.Context

import com.example.shared.api.ApiClient
import com.example.shared.api.ConfigApi
import com.example.shared.api.ConfigResponse

import io.ktor.client.HttpClient

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * Config service: fetches the config from the backend and caches it locally.
 *
 * Network-first semantics:
 *   1. Try to fetch fresh config from backend (blocking, on caller thread).
 *   2. On success: persist to local cache, return fresh JSON.
 *   3. On failure: return last-cached JSON, or a JSON error envelope if never cached.
 *
 * All calls are blocking.
 */
class ConfigService(context: Context) {

    private val cache = ConfigCache(context)
    private val client: HttpClient = ApiClient.create()
    private val api = ConfigApi(client)

    /**
     * Only encoding is used here; encodeDefaults writes fields left at their defaults, so cached
     * JSON carries every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Fetch the platform config (network first, cache as fallback).
     *
     * Returns the JSON of [ConfigResponse] as a string, or a JSON error envelope on complete failure.
     */
    fun getConfig(): String {
        // Try network first
        val fresh = tryFetchFresh()
        // There is no TTL check; a successful fetch always wins over the cache.
        if (fresh != null) return fresh

        // Fall back to cache
        return cache.load()
            ?: """{"success":false,"data":null}"""
    }

    /**
     * Always hits the network (ignores cache timestamp).
     * Also updates the local cache on success.
     */
    fun refresh(): String {
        val fresh = tryFetchFresh()
        // Same path as getConfig; neither consults the cache timestamp.
        if (fresh != null) return fresh
        // Refresh failed — return whatever we have cached
        return cache.load() ?: """{"success":false,"data":null}"""
    }

    /** Read from cache only; never hits network. */
    fun getCached(): String? = cache.load()

    /** Clear the cached config. */
    fun clearCache() = cache.clear()

    /** Returns true if the cache is within default TTL (24h). */
    fun isCacheFresh(): Boolean = cache.isFresh()

    // ─── private ───────────────────────────────────────────────────────────

    private fun tryFetchFresh(): String? = try {
        // Blocks the calling thread for the whole request.
        val envelope: ConfigResponse = runBlocking { api.fetch() }
        // A reply with success false or no data leaves the existing cache untouched and falls back
        // to it.
        if (envelope.success && envelope.data != null) {
            // The cache holds this re-encoded envelope, not the raw response body.
            val serialised = json.encodeToString(ConfigResponse.serializer(), envelope)
            cache.save(serialised)
            serialised
        } else null
    } catch (_: Throwable) {
        // Any failure, including encoding, turns into null so callers fall back to the cache.
        null
    }
}
