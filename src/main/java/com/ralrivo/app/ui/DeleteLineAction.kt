/*
 * Deletes the line with the captured id through the view model, then sets lineToDelete back to
 * null.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.viewmodel.EditorViewModel

internal class DeleteLineAction(
    private val viewModel: EditorViewModel,
    private val id: String,
    private val lineToDelete: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteLine(id)
        lineToDelete.value = null
    }
}
