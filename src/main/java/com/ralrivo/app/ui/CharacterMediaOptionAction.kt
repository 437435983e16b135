/*
 * Opens a line's character-slot media options, passing a fixed description rather than asking the
 * view model for file info.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class CharacterMediaOptionAction(
    private val line: com.ralrivo.app.data.VnpLine,
    private val showMediaOptionsForState: MutableState<MediaOptionData?>
) : () -> Unit {
    override fun invoke() {
        showMediaOptionsForState.value = MediaOptionData(line.id, "char", "角色立绘", "多立绘图层")
    }
}
