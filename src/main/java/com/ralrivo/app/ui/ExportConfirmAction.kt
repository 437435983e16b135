/*
 * Confirm callback for the export dialog that hides the dialog and then launches the export
 * launcher with a file name built from the project title.
 */
package com.ralrivo.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.ralrivo.app.viewmodel.EditorViewModel

internal class ExportConfirmAction(
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val viewModel: EditorViewModel,
    private val showExportDialog: MutableState<Boolean>,
    private val isEncryptedExport: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showExportDialog.value = false
        // The suffix follows the flag as read at confirm time, so a title of Notes gives
        // Notes_export.vz when encrypted and Notes_export.zip otherwise.
        val extension = if (isEncryptedExport.value) ".vz" else ".zip"
        exportLauncher.launch("${viewModel.currentProjectTitle.value}_export$extension")
    }
}
