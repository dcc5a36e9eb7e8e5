package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full customer profile, as the profile endpoint returns it and as sync/batch pulls it.
 */
@Serializable
data class CustomerProfileData(
    val id: Long = 0,
    @SerialName("customer_no") val customerNo: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val gender: String? = null,
    val dob: String? = null,
    val occupation: String? = null,
    val address: String? = null,
    val city: String? = null,
    val state: String? = null,
    val status: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("calendar_reminder_initiated_at") val calendarReminderInitiatedAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
