/*
 * Resets the shared branch-to-delete state to null when called as a no-argument callback.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class ClearBranchToDeleteAction(
    private val branchToDeleteState: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        this.branchToDeleteState.value = null
    }
}
