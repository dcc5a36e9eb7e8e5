/*
 * Holds one serializable schedule entry (week number, due dates, owed and paid amounts, status and
 * timestamps), mapping snake_case JSON keys onto camelCase properties.
 */
package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key absent from the input leaves `id` at 0L and any other
 * field null instead of failing decoding.
 */
@Serializable
data class SyncSchedule(
    val id: Long = 0L,
    @SerialName("week_number") val weekNumber: Long? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("due_date_short") val dueDateShort: String? = null,
    @SerialName("amount_kobo") val amountKobo: Long? = null,
    @SerialName("amount_naira") val amountNaira: String? = null,
    @SerialName("paid_amount_kobo") val paidAmountKobo: Long? = null,
    @SerialName("paid_amount_naira") val paidAmountNaira: String? = null,
    val status: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
