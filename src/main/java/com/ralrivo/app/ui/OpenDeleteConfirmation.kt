/*
 * Callable that marks the captured project as pending deletion and clears the options holder,
 * writing to two separate MutableState instances.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.data.VnpProject

internal class OpenDeleteConfirmation(
    private val project: VnpProject,
    private val projectToDelete: MutableState<VnpProject?>,
    private val projectWithOptions: MutableState<VnpProject?>,
) : () -> Unit {
    override fun invoke() {
        projectToDelete.value = project
        projectWithOptions.value = null
    }
}
