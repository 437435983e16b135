package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class PickSfxAudioAction(
    private val line: com.ralrivo.app.data.VnpLine,
    private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val pendingPickState: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        // Remember which line and slot the picked file belongs to
        pendingPickState.value = line.id to "sfx"
        // Launch after the slot is recorded; the "sfx" slot also takes audio files only.
        launcher.launch("audio/*")
    }
}
