package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the ping data payload.
 */
@Serializable
data class PingData(
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("app_installed_at") val appInstalledAt: String? = null
)
