/*
 * Holds one push log row whose result_json may be null; other fields are required.
 */
package com.example.shared.db

data class Push_log(
    val id: Long,
    val client_id: String,
    val result_json: String?,
    val created_at: String
)
