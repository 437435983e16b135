/*
 * Swaps the sprite at the index with the one before it in a copy of the line; index 2 trades with
 * 1; index 0 throws.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine

private class MoveSpriteUpTransform(
    private val spriteIndex: Int
) : (VnpLine) -> VnpLine {

    override fun invoke(line: VnpLine): VnpLine {
        val newSprites = line.sprites.toMutableList().apply {
            val temp = this[spriteIndex]
            this[spriteIndex] = this[spriteIndex - 1]
            this[spriteIndex - 1] = temp
        }
        return line.copy(sprites = newSprites)
    }
}
