package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What changed since the cursors sent; a domain with no change is absent or empty.
 */
@Serializable
data class SyncPull(
    val profile: CustomerProfileData? = null,
    val contracts: List<SyncContract> = emptyList(),
    val payments: List<SyncPayment> = emptyList(),
    val notifications: List<SyncNotification> = emptyList(),
    @SerialName("payment_account") val paymentAccount: AccountData? = null,
)
