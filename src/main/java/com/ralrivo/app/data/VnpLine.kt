/*
 * A script line holding speaker, text, media paths, sprites and branching fields; the getters
 * below reduce stored paths to bare file names.
 */
package com.ralrivo.app.data

import java.util.UUID

data class VnpLine(
    val id: String = UUID.randomUUID().toString(),
    var characterName: String = "",
    var text: String = "",
    var avatarPath: String? = null,
    var backgroundPath: String? = null,
    var sprites: List<VnpSprite> = emptyList(),
    var bgmPath: String? = null,
    var sfxPath: String? = null,
    var isChoiceNode: Boolean = false,
    var choices: List<VnpChoice> = emptyList(),
    var jumpToLineId: String? = null,
    var branchId: String = "main",
    var isBgmLoop: Boolean = false
) {
    /**
     * Only the first sprite counts; no sprites gives an empty string.
     */
    val spriteFileName: String get() = sprites.firstOrNull()?.fileName ?: ""
    /**
     * Keeps the text after the last '/', so "bg/room.png" becomes "room.png"; a path without '/'
     * is kept whole, and null gives an empty string.
     */
    val backgroundFileName: String get() = backgroundPath?.substringAfterLast('/') ?: ""
    val bgmFileName: String get() = bgmPath?.substringAfterLast('/') ?: ""
    val soundEffect: String get() = sfxPath?.substringAfterLast('/') ?: ""
}
