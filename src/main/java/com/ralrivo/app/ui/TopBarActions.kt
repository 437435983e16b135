/*
 * Draws two icon buttons inside a row scope: one starts the given launcher to pick a zip file, and
 * the other sets the app-info dialog flag. Neither button handles a result itself; the picked Uri
 * goes to the launcher's own callback.
 */
package com.ralrivo.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import com.ralrivo.app.R

/**
 * Top bar actions class with zip import and app info
 */
class TopBarActions(
    private val showAppInfoDialog: MutableState<Boolean>,
    private val importZipLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    @Composable
    operator fun RowScope.invoke() {
        // The MIME type limits the picker to zip files.
        IconButton(onClick = { importZipLauncher.launch("application/zip") }) { Icon(painterResource(R.drawable.ic_import_project), contentDescription = "导入工程") }
        IconButton(onClick = { showAppInfoDialog.value = true }) { Icon(painterResource(R.drawable.ic_info), contentDescription = "关于软件") }
    }
}
