/*
 * Creates a project from the new-project dialog's title and orientation, then closes and resets
 * the dialog and moves to the editor.
 */
package com.ralrivo.app.ui

import com.ralrivo.app.viewmodel.EditorViewModel

class HomeScreenCreateProjectAction(
    private val viewModel: EditorViewModel,
    private val onNavigateToEditor: () -> Unit,
    private val newTitle: androidx.compose.runtime.MutableState<String>,
    private val newOrientation: androidx.compose.runtime.MutableState<Int>,
    private val showNewProjectDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // A blank or whitespace-only title does nothing, so the dialog stays open with its input.
        if (newTitle.value.isNotBlank()) {
            viewModel.createNewProject(newTitle.value, newOrientation.value)
            showNewProjectDialog.value = false
            newTitle.value = ""
            // Resetting to full-user orientation means the next dialog starts from this value.
            newOrientation.value = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            onNavigateToEditor()
        }
    }
}
