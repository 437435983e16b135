/*
 * Returns a copy of a script line that points one media slot, chosen by the type key, at the
 * relative path; "char" appends a sprite instead of replacing, and an unknown key changes nothing.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine
import com.ralrivo.app.data.VnpSprite

private class CopyMediaToProjectTransform(
    private val mediaType: String,
    private val relativePath: String
) : (VnpLine) -> VnpLine {

    override fun invoke(line: VnpLine): VnpLine {
        return when (mediaType) {
            "bg" -> line.copy(backgroundPath = relativePath)
            "avatar" -> line.copy(avatarPath = relativePath)
            "char" -> line.copy(sprites = line.sprites + VnpSprite(relativePath, 64))
            "bgm" -> line.copy(bgmPath = relativePath)
            "sfx" -> line.copy(sfxPath = relativePath)
            else -> line
        }
    }
}
