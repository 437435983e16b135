/*
 * Opens the media options for a line's sound-effect slot by publishing its id, slot key and
 * display label into shared state.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class SfxMediaOptionAction(
    private val line: com.ralrivo.app.data.VnpLine,
    private val viewModel: com.ralrivo.app.viewmodel.EditorViewModel,
    private val showMediaOptionsForState: MutableState<MediaOptionData?>
) : () -> Unit {
    override fun invoke() {
        // File info is fetched at click time, so it reflects the view model's state when the
        // options open.
        showMediaOptionsForState.value = MediaOptionData(line.id, "sfx", "瞬时音效", viewModel.getMediaFileInfo("sfx", line.id))
    }
}
