/*
 * Draws one sprite-layer row for a script line: a long-pressable column of text and then up, down
 * and delete buttons. A long press writes the line id and layer index into shared state, so
 * whatever observes that state can open a position adjuster for this layer. The three buttons pass
 * the same line id and index to the view model instead. The row keeps no state of its own, so each
 * recomposition shows the sprite as passed in.
 */
package com.ralrivo.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrivo.app.data.VnpSprite
import com.ralrivo.app.viewmodel.EditorViewModel

internal class LayerRowContent(
    private val showPositionAdjustFor: MutableState<Pair<String, Int>?>,
    private val lineId: String,
    private val sIndex: Int,
    private val sprite: VnpSprite,
    private val viewModel: EditorViewModel
) {
    /**
     * The opt-in is needed because combinedClickable is an experimental foundation API.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun invoke() {
        Row(
            modifier = Modifier
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long press opens the position adjuster for this layer
            val onLongPress = remember(showPositionAdjustFor, lineId, sIndex) {
                { showPositionAdjustFor.value = lineId to sIndex }
            }
            // weight(1f) gives this column all the width the three icon buttons leave over, which
            // keeps the buttons at the right edge. onClick is an empty lambda because
            // combinedClickable requires one, while only the long press does anything here.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .weight(1.0f)
                    .combinedClickable(
                        onLongClick = onLongPress,
                        onClick = {})
            ) {
                // The layer number is shown one-based, so index 0 reads as layer 1.
                Text("图层 ${sIndex + 1} (长按调位置)", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // Only the file name is shown, so "chars/a.png" becomes "a.png", and a path with
                // no slash is shown whole.
                Text(sprite.path.substringAfterLast("/"), fontSize = 10.sp, color = Color.Gray, maxLines = 1)
                // The position value is printed as it stands, so the text changes only when a new
                // sprite is passed in.
                Text("位置: ${sprite.position}", fontSize = 12.sp, color = Color(0xFF2196F3))
            }
            // Up moves the layer one step toward index 0; down moves it away.
            IconButton(
                onClick = {
                    viewModel.moveSpriteUp(lineId, sIndex)
                }
            ) { Icon(Icons.Default.KeyboardArrowUp, "上移") }
            IconButton(
                onClick = {
                    viewModel.moveSpriteDown(lineId, sIndex)
                }
            ) { Icon(Icons.Default.KeyboardArrowDown, "下移") }
            // Deleting happens on a single tap, and this row asks for no confirmation.
            IconButton(
                onClick = {
                    viewModel.deleteSprite(lineId, sIndex)
                }
            ) { Icon(Icons.Default.Delete, "删除") }
        }
    }
}
