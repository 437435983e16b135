/*
 * Tap callback that inverts the shared encrypted-export flag and ignores the tap offset, so a tap
 * anywhere toggles it.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Toggles encryption for export on tap. */
internal class ToggleEncryptedTapAction(private val isEncryptedExport: MutableState<Boolean>) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        // Two taps bring back the original value.
        isEncryptedExport.value = !isEncryptedExport.value
    }
}
