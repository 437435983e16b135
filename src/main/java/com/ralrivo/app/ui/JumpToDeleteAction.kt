/*
 * Click callback that writes the captured line's id into the jumpToDelete state through
 * writeJumpToDelete.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

import com.ralrivo.app.data.VnpLine

class JumpToDeleteAction(
    private val line: VnpLine,
    private val jumpToDelete: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        writeJumpToDelete(jumpToDelete, line.id)
    }

}
