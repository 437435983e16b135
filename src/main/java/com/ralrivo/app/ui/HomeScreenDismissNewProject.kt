/*
 * Closes the new-project dialog, keeping the entered title and orientation as they were.
 */
package com.ralrivo.app.ui

class HomeScreenDismissNewProject(
    private val showNewProjectDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showNewProjectDialog.value = false
    }
}
