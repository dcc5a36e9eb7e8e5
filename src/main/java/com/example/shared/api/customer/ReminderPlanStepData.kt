/*
 * Models one reminder plan step for kotlinx serialization: snake_case JSON keys map to camelCase
 * properties, and missing keys take the declared defaults.
 */
package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReminderPlanStepData(
    val id: Long = 0,
    @SerialName("offset_days") val offsetDays: Int = 0,
    val slot: String = "morning",
    @SerialName("audio_type") val audioType: String = "payment",
    @SerialName("sort_order") val sortOrder: Int = 0,
)
