/*
 * Zero-argument callable that asks the view model to remove the captured project's data, then
 * resets the shared pending-delete holder to null.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.data.VnpProject
import com.ralrivo.app.viewmodel.EditorViewModel

internal class ConfirmProjectDelete(
    private val viewModel: EditorViewModel,
    private val project: VnpProject,
    private val projectToDelete: MutableState<VnpProject?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeProjectData(project)
        projectToDelete.value = null
    }
}
