/*
 * Request body carrying one required phone string, which has no default.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class CheckPhoneRequest(
    val phone: String,
)
