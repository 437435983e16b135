/*
 * Shows a long toast saying an encrypted .vz project cannot be imported here.
 */
package com.ralrivo.app.viewmodel

import android.widget.Toast

private fun showEncryptedImportUnsupported(model: EditorViewModel) {
    Toast.makeText(
        model.context,
        "不支持导入加密的 .vz 工程，请在 vnl 引擎中读取",
        Toast.LENGTH_LONG
    ).show()
}
