/*
 * Holds a sync batch reply decoded with kotlinx.serialization: pulled data, per-item push results
 * and sync time.
 */
package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so JSON missing a key still decodes.
 */
@Serializable
data class SyncBatchResponse(
    val success: Boolean = false,
    val pull: SyncPull = SyncPull(),
    @SerialName("push_results") val pushResults: List<SyncPushResult> = emptyList(),
    @SerialName("synced_at") val syncedAt: String? = null,
)
