/*
 * Fills a lazy list with one row per visible script line and ends it with one trailing item. Each
 * row has a line-number label and a card that wraps LineEditor. The card's look depends on whether
 * the line is the current search match and whether it is a choice node. The mutable states and
 * launchers are only passed through to LineEditor and the long-press handler, so other composables
 * that hold the same states see the changes.
 */
package com.ralrivo.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralrivo.app.data.VnpLine
import com.ralrivo.app.viewmodel.EditorViewModel

/**
 * Used as the content lambda of a lazy list. visibleLines sets which rows appear, while numbering
 * comes from viewModel.currentLines through getDisplayNum.
 */
internal class EditorScreenLazyContent(
    private val visibleLines: List<VnpLine>,
    private val viewModel: EditorViewModel,
    private val searchMatchesState: MutableState<List<VnpLine>>,
    private val currentMatchIndexState: MutableState<Int>,
    private val showLineMenuForState: MutableState<String?>,
    private val jumpToDeleteState: MutableState<String?>,
    private val lineToScrollToState: MutableState<String?>,
    private val lineToDeleteState: MutableState<String?>,
    private val mediaLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingPickState: MutableState<Pair<String, String>?>,
    private val showMediaOptionsForState: MutableState<MediaOptionData?>,
    private val txtLauncher: ManagedActivityResultLauncher<String, Uri?>
) : Function1<LazyListScope, Unit> {
    /**
     * listScope is the list scope that the items are added to.
     */
    override fun invoke(listScope: LazyListScope) {
        // The item index is ignored. Match and numbering are worked out from the line itself.
        listScope.itemsIndexed(visibleLines) { _, line ->
            val displayNum = getDisplayNum(line, viewModel.currentLines)
            // Highlights the line that is the current search match
            val isMatch = !searchMatchesState.value.isEmpty() &&
                searchMatchesState.value[currentMatchIndexState.value].id == line.id
            // A line is a match only when its id equals the id of the search match at
            // currentMatchIndexState. When the match list is not empty, that index must lie inside
            // it or the lookup throws. If it is empty, no line is a match.
            val cardBorder = if (isMatch) BorderStroke(2.dp, Color(0xFF4CAF50)) else null
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.Start,
                Alignment.Top
            ) {
                // A fixed 40dp number column, padded down 16dp to line up with the card's content.
                Text(
                    displayNum,
                    Modifier
                        .width(40.dp)
                        .padding(top = 16.dp)
                        .pointerInput(Unit) {
                            // A long press writes this line's id into showLineMenuForState.
                            // Because the key is Unit, the gesture detector is not restarted when
                            // the row recomposes.
                            detectTapGestures(onLongPress = { showLineMenuForState.value = line.id })
                        },
                    color = Color.Blue,
                    fontWeight = FontWeight.ExtraBold
                )
                // A match is raised to 8dp against the normal 2dp, which adds to the green border.
                val elevation = if (isMatch) 8.dp else 2.dp
                val shape = RoundedCornerShape(12.dp)
                // Choice-node lines get a fixed dark-yellow card. All other lines use the theme's
                // surface color.
                val cardColor = if (line.isChoiceNode) Color(0xFF997A00) else MaterialTheme.colors.surface
                // weight(1f) lets the card take the row's remaining width after the 40dp number
                // column.
                Card(
                    modifier = Modifier.weight(1f),
                    shape = shape,
                    backgroundColor = cardColor,
                    border = cardBorder,
                    elevation = elevation
                ) {
                    // The line, view model, shared states and both pickers are handed to
                    // LineEditor unchanged.
                    LineEditor(
                        line, viewModel, jumpToDeleteState,
                        lineToScrollToState, lineToDeleteState,
                        mediaLauncher, pendingPickState,
                        showMediaOptionsForState
                    )
                }
            }
        }
        // A single item added after every line row, so it always sits at the end of the list. It
        // builds EditorScreenItemContent and runs it inside this item's scope.
        listScope.item {
            EditorScreenItemContent(viewModel, txtLauncher)(this)
        }
    }
}
