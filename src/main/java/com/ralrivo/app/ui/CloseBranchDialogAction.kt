/*
 * Builds a callback that sets showBranchDialog to null, dropping its line id.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun CloseBranchDialogAction(showBranchDialog: MutableState<String?>): () -> Unit = {
    showBranchDialog.value = null
}
