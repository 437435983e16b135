/*
 * Builds a confirm callback that passes lineId and branchInput to createBranch, then clears
 * showBranchDialog.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.viewmodel.EditorViewModel

internal fun CreateBranchAction(
    viewModel: EditorViewModel,
    lineId: String,
    branchInput: MutableState<String>,
    showBranchDialog: MutableState<String?>
): () -> Unit = {
    if (branchInput.value.isNotBlank()) {
        // Blank input skips creation, but the dialog still closes.
        viewModel.createBranch(lineId, branchInput.value)
    }
    showBranchDialog.value = null
}
