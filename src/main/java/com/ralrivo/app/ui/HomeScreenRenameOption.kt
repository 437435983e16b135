/*
 * Starts renaming a project: it fills the input with the current title, marks the project as the
 * one being renamed, and hides the options menu.
 */
package com.ralrivo.app.ui

import com.ralrivo.app.data.VnpProject

class HomeScreenRenameOption(
    private val project: VnpProject,
    private val renameInput: androidx.compose.runtime.MutableState<String>,
    private val projectToRename: androidx.compose.runtime.MutableState<VnpProject?>,
    private val projectWithOptions: androidx.compose.runtime.MutableState<VnpProject?>
) : () -> Unit {

    override fun invoke() {
        renameInput.value = project.title
        projectToRename.value = project
        projectWithOptions.value = null
    }
}
