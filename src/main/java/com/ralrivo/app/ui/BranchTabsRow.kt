/*
 * Draws the branch tab strip: a horizontally scrolling list holding the main tab, one tab per
 * branchTabs entry and a search toggle, followed by a fixed arrow button that flips the
 * visual-mode flag. All state comes in as MutableState holders owned by the caller. Tab taps go
 * through BranchSelectHandler into the view model's currentBranchView. A long press only records a
 * branch id in branchToDelete, and the search tab flips isSearching. The tab whose id equals
 * currentBranchView is drawn bold.
 */
package com.ralrivo.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrivo.app.viewmodel.EditorViewModel

class BranchTabsRow(
    private val isVisualMode: MutableState<Boolean>,
    private val branchTabs: List<Pair<String, String>>,
    private val viewModel: EditorViewModel,
    private val branchToDelete: MutableState<String?>,
    private val isSearching: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the scrolling list take only the width left after the arrow button
            // is measured, so the button stays on screen however many branches there are.
            LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                item { BranchRowLeading(viewModel, isVisualMode) }
                // items is given a count rather than the list, so each index is looked up in
                // branchTabs by BranchTabItem. A new BranchTabItem is built for every index on
                // each recomposition.
                items(branchTabs.size) { index -> BranchTabItem(branchTabs, viewModel, branchToDelete, isVisualMode)(index) }
                item { BranchRowTrailing(isSearching) }
            }
            // Flips the flag by reading its current value and writing the negation through the
            // same helpers the rest of the UI uses. The arrow below shows ▼ while the flag reads
            // true.
            IconButton(onClick = {
                writeVisualMode(isVisualMode, !readVisualMode(isVisualMode))
            }) {
                Text(
                    text = if (readVisualMode(isVisualMode)) "▼" else "▲",
                    color = MaterialTheme.colors.primary,
                    fontSize = 20.sp
                )
            }
        }
    }

}

// The main tab: always first, tapping it shows main.
@Composable
internal fun BranchRowLeading(viewModel: EditorViewModel, isVisualMode: MutableState<Boolean>) {
    // Compares against the literal "main", the same id the click passes to BranchSelectHandler, so
    // this tab is bold exactly when main is being shown.
    val current = viewModel.currentBranchView.value == "main"
    Text("main", fontWeight = if (current) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.clickable { BranchSelectHandler(viewModel, isVisualMode)("main") })
}

// One branch tab: a tap shows the branch, a long press asks to delete it.
internal class BranchTabItem(
    private val branchTabs: List<Pair<String, String>>,
    private val viewModel: EditorViewModel,
    private val branchToDelete: MutableState<String?>,
    private val isVisualMode: MutableState<Boolean>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(index: Int) {
        // Each entry is an id paired with a remark, and both are shown, e.g. ("b2", "draft") is
        // drawn as "b2 draft".
        val (bId, remark) = branchTabs[index]
        val current = viewModel.currentBranchView.value == bId
        // The long press only stores bId in branchToDelete and deletes nothing here; a tap selects
        // the branch and leaves visual mode.
        Text("$bId $remark", fontWeight = if (current) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.combinedClickable(onLongClick = { branchToDelete.value = bId }, onClick = { BranchSelectHandler(viewModel, isVisualMode)(bId) }))
    }
}

// Search toggle at the end of the tab strip.
@Composable
internal fun BranchRowTrailing(isSearching: MutableState<Boolean>) {
    Text("🔍", modifier = Modifier.clickable { isSearching.value = !isSearching.value })
}
