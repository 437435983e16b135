/*
 * Builds a callback that writes each new text into branchInput.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun BranchInputChangeAction(branchInput: MutableState<String>): (String) -> Unit = { value ->
    branchInput.value = value
}
