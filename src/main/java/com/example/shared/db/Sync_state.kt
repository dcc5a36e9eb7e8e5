/*
 * Holds one sync_state row, which is a domain and its last sync time stored as text.
 */
package com.example.shared.db

data class Sync_state(
    val domain: String,
    val last_synced_at: String,
)
