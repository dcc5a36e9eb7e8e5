package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bank account that payments are transferred to; absent keys decode as null.
 */
@Serializable
data class AccountData(
    @SerialName("bank_name") val bankName: String? = null,
    @SerialName("account_number") val accountNumber: String? = null,
    @SerialName("account_name") val accountName: String? = null,
)
