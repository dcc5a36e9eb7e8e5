package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Response to a ping request.
 */
@Serializable
data class PingResponse(
    val success: Boolean = false,
    val data: PingData? = null
)
