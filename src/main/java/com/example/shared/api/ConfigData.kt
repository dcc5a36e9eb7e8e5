/*
 * Holds four configuration sections as raw, untyped JSON trees.
 */
package com.example.shared.api

/**
 * The null defaults let payloads that lack any of these keys still decode.
 */
@kotlinx.serialization.Serializable
data class ConfigData(
    val branding: kotlinx.serialization.json.JsonElement? = null,
    val features: kotlinx.serialization.json.JsonElement? = null,
    val app: kotlinx.serialization.json.JsonElement? = null,
    val endpoints: kotlinx.serialization.json.JsonElement? = null
)
