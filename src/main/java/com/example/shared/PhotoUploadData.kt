package com.example.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shape of `data` in a photo upload response; the URL arrives as `image_url`.
 */
@Serializable
data class PhotoUploadData(
    @SerialName("image_url") val imageUrl: String? = null,
)
