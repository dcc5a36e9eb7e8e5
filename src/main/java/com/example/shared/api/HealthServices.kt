package com.example.shared.api

import kotlinx.serialization.Serializable

/**
 * Per-service health states; a service the backend leaves out stays null.
 */
@Serializable
data class HealthServices(
    val database: String? = null,
    val cache: String? = null,
    val queue: String? = null
)
