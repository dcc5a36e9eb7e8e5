/*
 * Describes one file of an audio pack decoded from JSON, where absent keys become null or a size
 * of zero.
 */
package com.example.shared.api.customer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AudioPackFile(
    val url: String? = null,
    val size: Long = 0L,
    val mime: String? = null,
    @SerialName("original_name")
    val originalName: String? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null
)
