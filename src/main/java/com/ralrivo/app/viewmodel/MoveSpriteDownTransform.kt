/*
 * Returns a copy of a line with the sprite at the index swapped with the one after it; the last
 * index throws.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine

private class MoveSpriteDownTransform(
    private val spriteIndex: Int
) : (VnpLine) -> VnpLine {

    override fun invoke(l: VnpLine): VnpLine {
        val newSprites = l.sprites.toMutableList().apply {
            val temp = this[spriteIndex]
            this[spriteIndex] = this[spriteIndex + 1]
            this[spriteIndex + 1] = temp
        }
        return l.copy(sprites = newSprites)
    }
}
