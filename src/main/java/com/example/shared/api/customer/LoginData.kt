package com.example.shared.api.customer

import kotlinx.serialization.Serializable

// =====================================================================
// Login payload
// =====================================================================

@Serializable
data class LoginData(
    val token: String = "",
    val customer: CustomerPayload? = null,
)
