package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * 음성 패키지 데이터입니다.
 * 언어, 버전과 file 목록을 기록합니다.
 */
@Serializable
data class AudioPackData(
    val language: String? = null,
    val version: String? = null,
    val files: Map<String, AudioPackFile> = emptyMap()
)
