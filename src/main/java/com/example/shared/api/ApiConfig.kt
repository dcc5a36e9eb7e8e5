package com.example.shared.api

object ApiConfig {

    // Default backend; can be overridden at runtime via setRuntimeOverride.
    const val DEFAULT_BASE_URL = "https://backend.example/api/"

    // Runtime override — null means use DEFAULT_BASE_URL.
    @Volatile
    private var overrideUrl: String? = null

    /**
     * This is read on each access, so an override applies from the next request.
     */
    val BASE_URL: String
        get() = overrideUrl ?: DEFAULT_BASE_URL

    fun setRuntimeOverride(url: String?) {
        // A trailing slash is added so paths can be appended directly. Passing null clears the
        // override.
        overrideUrl = url?.let { if (it.endsWith("/")) it else "$it/" }
    }

    fun getRuntimeOverride(): String? = overrideUrl

    fun resetToDefault() {
        overrideUrl = null
    }

    const val TIMEOUT_MS = 30_000L
}
