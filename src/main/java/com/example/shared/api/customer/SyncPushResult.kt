/*
 * Serializable outcome: absent fields decode to a null id and message, with success false.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushResult(
    val id: String? = null,
    val success: Boolean = false,
    val message: String? = null,
)
