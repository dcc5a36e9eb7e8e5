package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Self-service PIN reset request.
 *
 * `id_last4` holds the last 4 characters of the ID of type `id_type`.
 */
@Serializable
data class PinResetRequest(
    val phone: String,
    @SerialName("id_type")
    val id_type: String,
    @SerialName("id_last4")
    val id_last4: String,
    @SerialName("new_pin")
    val new_pin: String,
    @SerialName("new_pin_confirmation")
    val new_pin_confirmation: String,
)
