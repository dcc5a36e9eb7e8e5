/*
 * Models one customer contract as kotlinx.serialization maps it from snake_case JSON keys, keeping
 * money amounts as strings, counts as Long and an optional nested list of SyncSchedule entries.
 */
package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; every other property defaults to null, so JSON missing those keys still
 * decodes, and under the default Json configuration encoding omits properties left at null.
 */
@Serializable
data class SyncContract(
    val id: Long,
    @SerialName("contract_no") val contractNo: String? = null,
    @SerialName("product_name") val productName: String? = null,
    @SerialName("product_model") val productModel: String? = null,
    val status: String? = null,
    @SerialName("outstanding_balance_naira") val outstandingBalanceNaira: String? = null,
    @SerialName("total_amount_naira") val totalAmountNaira: String? = null,
    @SerialName("total_paid_naira") val totalPaidNaira: String? = null,
    @SerialName("weekly_amount_naira") val weeklyAmountNaira: String? = null,
    @SerialName("progress_percent") val progressPercent: Double? = null,
    @SerialName("paid_count") val paidCount: Long? = null,
    @SerialName("pending_count") val pendingCount: Long? = null,
    @SerialName("tenure_weeks") val tenureWeeks: Long? = null,
    @SerialName("next_due_date_short") val nextDueDateShort: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val schedules: List<SyncSchedule>? = null,
)
