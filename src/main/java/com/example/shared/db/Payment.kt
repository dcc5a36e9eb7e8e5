/*
 * Holds one stored payment row; only payment_no and synced_at are non-null, and the amount is
 * text.
 */
package com.example.shared.db

data class Payment(
    val payment_no: String,
    val server_id: Long?,
    val amount_naira: String?,
    val status: String?,
    val method: String?,
    val reference: String?,
    val created_at: String?,
    val verified_at: String?,
    val updated_at: String?,
    val synced_at: String
)
