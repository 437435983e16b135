/*
 * Builds a confirm callback that passes lineId and targetLineStr to setJumpToMainline, then clears
 * showJumpDialog.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.viewmodel.EditorViewModel

internal fun SetJumpMainlineAction(
    viewModel: EditorViewModel,
    lineId: String,
    targetLineStr: MutableState<String>,
    showJumpDialog: MutableState<String?>
): () -> Unit = {
    if (targetLineStr.value.isNotBlank()) {
        // Blank input skips the call, but the dialog still closes.
        viewModel.setJumpToMainline(lineId, targetLineStr.value)
    }
    showJumpDialog.value = null
}
