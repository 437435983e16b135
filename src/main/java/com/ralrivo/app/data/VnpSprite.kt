package com.ralrivo.app.data

/**
 * Sprites with equal path and position compare equal, so duplicates in a list are
 * indistinguishable.
 */
data class VnpSprite(
    val path: String,
    val position: Int = 64
)
