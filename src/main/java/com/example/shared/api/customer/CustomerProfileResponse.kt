/*
 * Reply envelope for profile calls; defaults let absent JSON keys decode without error.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class CustomerProfileResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: CustomerProfileData? = null
)
