/*
 * Serializable envelope whose missing fields decode as success false and no data.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class AccountResponse(
    val success: Boolean = false,
    val data: AccountData? = null,
)
