/*
 * Returns a lambda that takes a LazyListScope and adds one item for each entry of line.sprites,
 * then one trailing item from PendingPickContent. The state holders and mediaLauncher are passed
 * through unchanged, so the sprite rows and the trailing item share that state with the caller.
 */
package com.ralrivo.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Card
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrivo.app.data.VnpLine
import com.ralrivo.app.viewmodel.EditorViewModel

// Lists the line's sprites as cards, followed by the controls for adding a sprite.
internal fun LineSpritesContent(
    line: VnpLine,
    showPositionAdjustFor: MutableState<Pair<String, Int>?>,
    lineId: String,
    viewModel: EditorViewModel,
    mediaLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingPick: MutableState<Pair<String, String>?>
): (LazyListScope) -> Unit = { lazyColumn ->
    lazyColumn.itemsIndexed(line.sprites) { sIndex, sprite ->
        Card(modifier = Modifier.fillMaxWidth(), elevation = 2.dp) {
            // sIndex is the sprite's index in line.sprites. An empty list adds no cards and leaves
            // only the trailing item.
            LayerRowContent(showPositionAdjustFor, lineId, sIndex, sprite, viewModel).invoke()
        }
    }
    lazyColumn.item { PendingPickContent(lineId, mediaLauncher, pendingPick).invoke(this) }
}
