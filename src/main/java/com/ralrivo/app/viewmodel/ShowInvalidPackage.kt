/*
 * Shows a long toast saying the package lacks script.json.
 */
package com.ralrivo.app.viewmodel

import android.widget.Toast

private fun showInvalidPackage(model: EditorViewModel) {
    Toast.makeText(model.context, "无效的工程包 (缺少 script.json)", Toast.LENGTH_LONG).show()
}
