/*
 * Data holder tying a line id to its media type, label and file info.
 */
package com.ralrivo.app.ui

data class MediaOptionData(
    val lineId: String,
    val mediaType: String,
    val mediaLabel: String,
    val fileInfo: String,
)
