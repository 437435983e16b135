/*
 * Returns a copy of a line without the sprite at the index; an out-of-range index throws.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine

private class DeleteSpriteTransform(
    private val spriteIndex: Int
) : (VnpLine) -> VnpLine {

    override fun invoke(line: VnpLine): VnpLine {
        val newSprites = line.sprites.toMutableList().apply { removeAt(spriteIndex) }
        return line.copy(sprites = newSprites)
    }
}
