/*
 * Holds phone-check result fields; any key missing from the input decodes as false or null.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class CheckPhoneData(
    val registered: Boolean = false,
    val has_pin: Boolean = false,
    val first_name: String? = null,
)
