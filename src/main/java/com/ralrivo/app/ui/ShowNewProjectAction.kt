/*
 * Sets the shared dialog flag to true when invoked and never clears it.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

/**
 * 显示新增工程对话框的Action类
 */
class ShowNewProjectAction(
    private val showNewProjectDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNewProjectDialog.value = true
    }
}
