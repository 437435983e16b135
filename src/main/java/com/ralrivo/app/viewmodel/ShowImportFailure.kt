/*
 * Shows a long toast saying the import failed.
 */
package com.ralrivo.app.viewmodel

import android.widget.Toast

private fun showImportFailure(model: EditorViewModel) {
    Toast.makeText(model.context, "导入失败: 文件可能已损坏", Toast.LENGTH_LONG).show()
}
