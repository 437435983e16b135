/*
 * Writes the held project into the shared nullable state when invoked, so composables that read
 * that state recompose.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.data.VnpProject

/**
 * 选择工程的Action类
 */
class SelectProjectAction(
    private val project: VnpProject,
    private val projectWithOptions: MutableState<VnpProject?>
) : () -> Unit {
    override fun invoke() {
        projectWithOptions.value = project
    }
}
