/*
 * Holds one stored bank account row; only id and synced_at are non-null.
 */
package com.example.shared.db

data class Payment_account(
    val id: Long,
    val account_number: String?,
    val account_name: String?,
    val bank_name: String?,
    val synced_at: String
)
