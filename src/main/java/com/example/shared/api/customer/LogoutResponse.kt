/*
 * Logout result; absent JSON keys decode as false success and null message.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val success: Boolean = false,
    val message: String? = null,
)
