/*
 * Success flag with optional CustomerPayload; absent JSON keys decode as false and null.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val success: Boolean = false,
    val data: CustomerPayload? = null,
)
