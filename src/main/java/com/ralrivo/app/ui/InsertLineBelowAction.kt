/*
 * Builds a callback that inserts a line below lineId through the view model, then closes the line
 * menu.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.viewmodel.EditorViewModel

internal fun InsertLineBelowAction(
    viewModel: EditorViewModel,
    lineId: String,
    showLineMenuFor: MutableState<String?>
): () -> Unit = {
    viewModel.insertLineBelow(lineId)
    showLineMenuFor.value = null
}
