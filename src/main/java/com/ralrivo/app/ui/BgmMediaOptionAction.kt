/*
 * Opens the media options for a line's music slot by publishing its id, slot key and display label
 * into shared state.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class BgmMediaOptionAction(
    private val line: com.ralrivo.app.data.VnpLine,
    private val viewModel: com.ralrivo.app.viewmodel.EditorViewModel,
    private val showMediaOptionsForState: MutableState<MediaOptionData?>
) : () -> Unit {
    override fun invoke() {
        // File info is fetched at click time, so it reflects the view model's state when the
        // options open.
        showMediaOptionsForState.value = MediaOptionData(line.id, "bgm", "背景音乐", viewModel.getMediaFileInfo("bgm", line.id))
    }
}
