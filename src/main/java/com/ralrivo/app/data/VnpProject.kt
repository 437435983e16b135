package com.ralrivo.app.data

/**
 * Equality covers every field, so the same id with a different lastModified compares unequal.
 */
data class VnpProject(
    val id: String,
    val title: String,
    val lastModified: Long,
    val coverPath: String? = null,
    val orientation: Int = 13
)
