/*
 * Wraps the optional CheckPhoneData; a missing success decodes as false and a missing data as
 * null.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class CheckPhoneResponse(
    val success: Boolean = false,
    val data: CheckPhoneData? = null,
)
