package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * payment_no is required, as it keys the local row; id is the server's own id.
 */
@Serializable
data class SyncPayment(
    val id: Long? = null,
    @SerialName("payment_no") val paymentNo: String,
    @SerialName("amount_naira") val amountNaira: String? = null,
    val status: String? = null,
    val method: String? = null,
    val reference: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("verified_at") val verifiedAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
