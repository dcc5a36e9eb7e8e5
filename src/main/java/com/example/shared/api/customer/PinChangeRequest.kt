package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Body of a PIN change request.
 */
@Serializable
data class PinChangeRequest(
    val current_pin: String,
    val new_pin: String,
    val new_pin_confirmation: String,
)
