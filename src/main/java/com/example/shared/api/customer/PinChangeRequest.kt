package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Тело запроса смены PIN-кода.
 */
@Serializable
data class PinChangeRequest(
    val current_pin: String,
    val new_pin: String,
    val new_pin_confirmation: String,
)
