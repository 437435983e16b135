/*
 * Shows a short toast naming the .vz or .zip format by isEncrypted, then clears isExporting.
 */
package com.ralrivo.app.viewmodel

import android.widget.Toast

private fun showExportSuccess(model: EditorViewModel, isEncrypted: Boolean) {
    Toast.makeText(
        model.context,
        if (isEncrypted) "强加密打包成功 (.vz)！" else "普通打包成功 (.zip)！",
        Toast.LENGTH_SHORT
    ).show()

    model.isExporting.value = false
}
