/*
 * Confirms a rename: non-blank input renames the captured project, and the rename dialog closes in
 * either case.
 */
package com.ralrivo.app.ui

import com.ralrivo.app.data.VnpProject
import com.ralrivo.app.viewmodel.EditorViewModel

class HomeScreenRenameConfirm(
    private val viewModel: EditorViewModel,
    private val project: VnpProject,
    private val renameInput: androidx.compose.runtime.MutableState<String>,
    private val projectToRename: androidx.compose.runtime.MutableState<VnpProject?>
) : () -> Unit {

    override fun invoke() {
        // Blank or whitespace-only input is dropped instead of being saved as a title.
        if (renameInput.value.isNotBlank()) {
            viewModel.renameProject(project, renameInput.value)
        }
        projectToRename.value = null
    }
}
