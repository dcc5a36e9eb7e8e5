/*
 * Describes app info decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * through SerialName.
 */
package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take their defaults, so an empty object still decodes.
 */
@Serializable
data class AppInfoData(
    val mode: String = "web",
    @SerialName("web_url") val webUrl: String? = null,
    @SerialName("playstore_url") val playstoreUrl: String? = null,
    @SerialName("current_version") val currentVersion: String = "1.0.0",
    @SerialName("min_supported_version") val minSupportedVersion: String = "1.0.0"
)
