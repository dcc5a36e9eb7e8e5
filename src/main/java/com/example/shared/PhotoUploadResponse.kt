/*
 * Upload reply body; defaults let absent JSON keys decode without failing.
 */
package com.example.shared

import kotlinx.serialization.Serializable

@Serializable
data class PhotoUploadResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: PhotoUploadData? = null
)
