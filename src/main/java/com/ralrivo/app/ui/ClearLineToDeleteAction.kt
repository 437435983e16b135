/*
 * Zero-argument callback that clears the shared line-to-delete state by setting it to null.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class ClearLineToDeleteAction(private val lineToDelete: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        lineToDelete.value = null
    }
}
