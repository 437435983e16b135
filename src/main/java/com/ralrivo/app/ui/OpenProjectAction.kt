/*
 * Runs as a no-argument callback that first passes the held project to the view model's
 * openProject, then calls the navigation callback.
 */
package com.ralrivo.app.ui

import com.ralrivo.app.data.VnpProject
import com.ralrivo.app.viewmodel.EditorViewModel

/**
 * 打开工程的Action类
 */
class OpenProjectAction(
    private val viewModel: EditorViewModel,
    private val project: VnpProject,
    private val onNavigateToEditor: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.openProject(project)
        onNavigateToEditor()
    }
}
