/*
 * Holds one contract record as an immutable value; every field except id and synced_at may be
 * null.
 */
package com.example.shared.db

/**
 * Money amounts are stored as strings, progress as a Double, and counts and weeks as Longs.
 */
data class Contract(
    val id: Long,
    val contract_no: String?,
    val product_name: String?,
    val product_model: String?,
    val status: String?,
    val outstanding_balance_naira: String?,
    val total_amount_naira: String?,
    val total_paid_naira: String?,
    val weekly_amount_naira: String?,
    val progress_percent: Double?,
    val paid_count: Long?,
    val pending_count: Long?,
    val tenure_weeks: Long?,
    val next_due_date_short: String?,
    val updated_at: String?,
    val synced_at: String,
)
