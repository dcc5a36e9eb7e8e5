package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Defaults let a body missing either field still decode, as false or null.
 */
@Serializable
data class ReminderScheduleResponse(
    val success: Boolean = false,
    val data: ReminderScheduleData? = null,
)
