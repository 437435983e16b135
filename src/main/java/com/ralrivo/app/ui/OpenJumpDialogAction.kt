/*
 * Builds a callback that stores lineId in showJumpDialog and clears showLineMenuFor, replacing the
 * menu.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun OpenJumpDialogAction(
    lineId: String,
    showJumpDialog: MutableState<String?>,
    showLineMenuFor: MutableState<String?>
): () -> Unit = {
    showJumpDialog.value = lineId
    showLineMenuFor.value = null
}
