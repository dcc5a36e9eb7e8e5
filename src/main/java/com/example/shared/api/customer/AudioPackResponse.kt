/*
 * Decodes the audio pack reply; absent keys fall back to defaults.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class AudioPackResponse(
    val success: Boolean = false,
    val data: AudioPackData? = null,
)
