/*
 * Serializable entry of an id, a method and a path, with a string-only body that defaults to
 * empty.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushItem(
    val id: String,
    val method: String,
    val path: String,
    val body: Map<String, String> = emptyMap(),
)
