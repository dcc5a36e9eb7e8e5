/*
 * Carries success and changed flags plus an optional message; absent fields decode to false or
 * null.
 */
package com.example.shared.api.customer

import kotlinx.serialization.Serializable

@Serializable
data class PeekResponse(
    val success: Boolean = false,
    val changed: Boolean = false,
    val message: String? = null,
)
