/*
 * Wraps app info in a success flag, optional data and message.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class AppInfoResponse(
    val success: Boolean = false,
    val data: AppInfoData? = null,
    val message: String? = null
)
