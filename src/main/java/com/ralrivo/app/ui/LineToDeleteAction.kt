/*
 * Binds one line to the editor's pending-delete state as a () -> Unit, so a click handler only
 * stores the line's id through writeLineToDelete.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

import com.ralrivo.app.data.VnpLine

/**
 * Marks this line for deletion; the deletion itself is not performed here.
 */
class LineToDeleteAction(
    private val line: VnpLine,
    private val lineToDelete: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        writeLineToDelete(lineToDelete, line.id)
    }

}
