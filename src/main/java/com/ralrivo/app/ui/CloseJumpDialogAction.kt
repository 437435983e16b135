/*
 * Builds a callback that sets showJumpDialog to null, dropping its line id.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun CloseJumpDialogAction(showJumpDialog: MutableState<String?>): () -> Unit = {
    showJumpDialog.value = null
}
