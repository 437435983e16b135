/*
 * Stores the given branch id as the current branch view, then writes false to the visual-mode flag
 * through writeVisualMode.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

import com.ralrivo.app.viewmodel.EditorViewModel

class BranchSelectHandler(
    private val viewModel: EditorViewModel,
    private val isVisualMode: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(bId: String) {
        viewModel.currentBranchView.value = bId
        writeVisualMode(isVisualMode, false)
    }

}
