/*
 * Shows a long toast with the exception message, then clears isExporting.
 */
package com.ralrivo.app.viewmodel

import android.widget.Toast

private fun showExportFailure(model: EditorViewModel, e: Exception) {
    Toast.makeText(model.context, "打包失败: ${e.message}", Toast.LENGTH_LONG).show()
    model.isExporting.value = false
}
