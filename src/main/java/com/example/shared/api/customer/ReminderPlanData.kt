/*
 * Describes a reminder plan for JSON decoding; absent keys become null, or an empty list of steps.
 */
package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReminderPlanData(
    @SerialName("plan_id")
    val planId: Long? = null,
    @SerialName("plan_name")
    val planName: String? = null,
    val version: String? = null,
    val steps: List<ReminderPlanStepData> = emptyList()
)
