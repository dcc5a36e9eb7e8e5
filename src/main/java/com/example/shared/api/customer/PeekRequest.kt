package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Запрос проверки изменений: `since` — маркеры по каждой коллекции,
 * по умолчанию пустые.
 */
@Serializable
data class PeekRequest(
    val since: Map<String, String> = emptyMap(),
)
