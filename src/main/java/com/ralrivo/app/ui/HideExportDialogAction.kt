/*
 * Cancel callback that only sets the shared export-dialog flag to false and launches nothing.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class HideExportDialogAction(private val showExportDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showExportDialog.value = false
    }
}
