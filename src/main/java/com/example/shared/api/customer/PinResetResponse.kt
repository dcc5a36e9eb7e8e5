package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Response to a PIN reset request.
 */
@Serializable
data class PinResetResponse(
    val success: Boolean = false,
    val message: String? = null
)
