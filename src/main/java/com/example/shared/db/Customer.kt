/*
 * Holds one customer record as an immutable value; only id and synced_at are non-null.
 */
package com.example.shared.db

/**
 * As a data class, instances with equal fields compare equal, and copy() replaces chosen fields.
 */
data class Customer(
    val id: Long,
    val customer_no: String?,
    val first_name: String?,
    val last_name: String?,
    val full_name: String?,
    val phone: String?,
    val email: String?,
    val gender: String?,
    val dob: String?,
    val occupation: String?,
    val address: String?,
    val city: String?,
    val state: String?,
    val status: String?,
    val image_url: String?,
    val calendar_reminder_initiated_at: String?,
    val updated_at: String?,
    val synced_at: String,
)
