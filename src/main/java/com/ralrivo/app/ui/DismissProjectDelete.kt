/*
 * Callable that cancels a pending delete by nulling the shared holder, without touching any
 * project data.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.data.VnpProject

internal class DismissProjectDelete(
    private val projectToDelete: MutableState<VnpProject?>,
) : () -> Unit {
    override fun invoke() {
        projectToDelete.value = null
    }
}
