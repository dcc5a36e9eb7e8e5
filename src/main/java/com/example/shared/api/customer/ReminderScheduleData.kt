package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * The two daily reminder times as "HH:mm"; either may be absent.
 */
@Serializable
data class ReminderScheduleData(
    val morning: String? = null,
    val evening: String? = null,
)
