package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Flat customer entity.
 */
@Serializable
data class CustomerPayload(
    val id: Long = 0,
    val customer_no: String = "",
    val first_name: String = "",
    val last_name: String = "",
    val full_name: String = "",
    val phone: String = "",
    val email: String? = null,
    val image_url: String? = null,
    val status: String = "",
    val branch_id: Long? = null,
    val partner_id: Long? = null,
)
