/*
 * Callable that asks the view model to duplicate the captured project, then clears the holder of
 * the project whose options are open.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.data.VnpProject
import com.ralrivo.app.viewmodel.EditorViewModel

internal class DuplicateProjectAction(
    private val viewModel: EditorViewModel,
    private val project: VnpProject,
    private val projectWithOptions: MutableState<VnpProject?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.duplicateProject(project)
        projectWithOptions.value = null
    }
}
