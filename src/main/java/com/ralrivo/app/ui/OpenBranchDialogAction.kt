/*
 * Builds a callback that stores lineId in showBranchDialog and clears showLineMenuFor, replacing
 * the menu.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun OpenBranchDialogAction(
    lineId: String,
    showBranchDialog: MutableState<String?>,
    showLineMenuFor: MutableState<String?>
): () -> Unit = {
    showBranchDialog.value = lineId
    showLineMenuFor.value = null
}
