/*
 * Wraps a reminder plan reply; absent JSON fields decode to false or null.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class ReminderPlanResponse(
    val success: Boolean = false,
    val data: ReminderPlanData? = null,
    val message: String? = null,
)
