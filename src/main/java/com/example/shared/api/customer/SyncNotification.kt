package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; flags absent from the payload decode as false.
 */
@Serializable
data class SyncNotification(
    val id: Long,
    val type: String? = null,
    val category: String? = null,
    val title: String? = null,
    val body: String? = null,
    @SerialName("action_url") val actionUrl: String? = null,
    @SerialName("action_required") val actionRequired: Boolean = false,
    val priority: Long? = null,
    val read: Boolean = false,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
