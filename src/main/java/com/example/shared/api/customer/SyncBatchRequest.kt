/*
 * Batch sync body of cursors and pushes, both defaulting to empty.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class SyncBatchRequest(
    val since: Map<String, String> = emptyMap(),
    val pushes: List<SyncPushItem> = emptyList()
)
