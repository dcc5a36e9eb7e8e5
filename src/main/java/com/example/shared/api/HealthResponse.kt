package com.example.shared.api

import kotlinx.serialization.Serializable

/**
 * Health check response
 */
@Serializable
data class HealthResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: HealthData? = null
)
