/*
 * Returns a copy of a line where only the sprite at the index gets the new position, and the other
 * sprites stay as they are.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine

private class UpdateSpritePositionTransform(
    private val spriteIndex: Int,
    private val newPos: Int
) : (VnpLine) -> VnpLine {

    override fun invoke(line: VnpLine): VnpLine {
        val newSprites = line.sprites.toMutableList().apply {
            // An out-of-range index throws.
            this[spriteIndex] = this[spriteIndex].copy(position = newPos)
        }
        return line.copy(sprites = newSprites)
    }
}
