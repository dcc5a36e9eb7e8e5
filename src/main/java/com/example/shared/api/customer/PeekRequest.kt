package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Change-check request: `since` holds a cursor per collection,
 * empty by default.
 */
@Serializable
data class PeekRequest(
    val since: Map<String, String> = emptyMap(),
)
