/*
 * Suspending pointer-input handler in which detectTapGestures passes each tap to
 * ToggleEncryptedTapAction, which flips the shared export flag.
 */
package com.ralrivo.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Toggles encryption for export on tap. */
internal suspend fun PointerInputScope.detectEncryptedToggleTaps(isEncryptedExport: MutableState<Boolean>) {
    detectTapGestures(onTap = ToggleEncryptedTapAction(isEncryptedExport))
}
