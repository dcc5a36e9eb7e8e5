package com.example.shared.api.customer

import kotlinx.serialization.Serializable

// =====================================================================
// Login
// =====================================================================

@Serializable
data class LoginRequest(
    val phone: String,
    val pin: String,
    val device_name: String = "shopapp-mobile",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val captured_at: String? = null,
)
