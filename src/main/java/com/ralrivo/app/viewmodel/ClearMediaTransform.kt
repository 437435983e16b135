/*
 * Returns a copy of a script line with one kind of media removed, chosen by the type key; an
 * unknown key returns the same line.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine

private class ClearMediaTransform(
    private val mediaType: String
) : (VnpLine) -> VnpLine {

    override fun invoke(line: VnpLine): VnpLine {
        return when (mediaType) {
            "bg" -> line.copy(backgroundPath = null)
            "avatar" -> line.copy(avatarPath = null)
            "char" -> line.copy(sprites = emptyList())
            "bgm" -> line.copy(bgmPath = null)
            "sfx" -> line.copy(sfxPath = null)
            else -> line
        }
    }
}
