/*
 * When invoked, deletes the branch with id bId through the view model, then sets the shared
 * branch-to-delete state to null.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.viewmodel.EditorViewModel

internal class DeleteBranchAction(
    private val viewModel: EditorViewModel,
    private val bId: String,
    private val branchToDeleteState: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteBranch(this.bId)
        this.branchToDeleteState.value = null
    }
}
