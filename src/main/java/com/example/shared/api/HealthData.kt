package com.example.shared.api

import kotlinx.serialization.Serializable

/**
 * Health check data
 */
@Serializable
data class HealthData(
    val status: String = "unknown",
    val timestamp: String? = null,
    val services: HealthServices? = null
)
