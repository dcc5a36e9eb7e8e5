package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Audio pack data: the language, the version and the list of files.
 */
@Serializable
data class AudioPackData(
    val language: String? = null,
    val version: String? = null,
    val files: Map<String, AudioPackFile> = emptyMap()
)
