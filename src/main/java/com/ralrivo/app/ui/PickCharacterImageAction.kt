package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class PickCharacterImageAction(
    private val line: com.ralrivo.app.data.VnpLine,
    private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val pendingPickState: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        // Remember which line and slot the picked file belongs to
        pendingPickState.value = line.id to "char"
        // Launch only after the slot is recorded, so the picked image matches this line's
        // character.
        launcher.launch("image/*")
    }
}
