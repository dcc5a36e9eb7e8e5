package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Result of a PIN change or reset: a success flag and an optional message.
 */
@Serializable
data class PinChangeResponse(
    val success: Boolean = false,
    val message: String? = null,
)
