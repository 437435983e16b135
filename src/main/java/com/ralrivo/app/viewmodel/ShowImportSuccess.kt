/*
 * Reloads the project list, then shows a short success toast.
 */
package com.ralrivo.app.viewmodel

import android.widget.Toast

private fun showImportSuccess(model: EditorViewModel) {
    model.loadProjects()
    Toast.makeText(model.context, "工程导入成功！", Toast.LENGTH_SHORT).show()
}
