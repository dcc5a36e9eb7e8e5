/*
 * Holds one audio pack record as an immutable value with value equality.
 */
package com.example.shared.db

data class Audio_pack(
    val language: String,
    val type: String,
    val file_path: String,
    val file_size: Long,
    val server_updated_at: String,
    val downloaded_at: String,
)
