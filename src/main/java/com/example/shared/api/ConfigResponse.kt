/*
 * Wraps a config payload with a success flag.
 */
package com.example.shared.api

/**
 * Absent fields decode as false and null.
 */
@kotlinx.serialization.Serializable
data class ConfigResponse(
    val success: Boolean = false,
    val data: ConfigData? = null
)
