/*
 * Draws one row of the project list as a card. A tap opens the project in the editor. A long press
 * marks the project as the one whose options are shown. The index picks the project from the list
 * given when the content was built. A ProjectItemContent built for that project draws the card
 * body.
 */
package com.ralrivo.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrivo.app.data.VnpProject
import com.ralrivo.app.viewmodel.EditorViewModel

class HomeScreenItemContent(
    private val items: List<VnpProject>,
    private val projectWithOptions: androidx.compose.runtime.MutableState<VnpProject?>,
    private val viewModel: EditorViewModel,
    private val onNavigateToEditor: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list's count is this same list's size, so the index stays in range while the
        // list keeps that size.
        val item = items[index]
        // Long press shows the options for this project; remembered per project
        val onLongClick = remember(projectWithOptions, item) { SelectProjectAction(item, projectWithOptions) }
        // Unlike the long-press action, the click action is not remembered, so each recomposition
        // builds a new one.
        val onClick = OpenProjectAction(viewModel, item, onNavigateToEditor)

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick
                ),
            shape = RoundedCornerShape(12.dp),
            backgroundColor = MaterialTheme.colors.surface,
            elevation = 4.dp
        ) {
            // ProjectItemContent builds a composable for the item, and the trailing call runs it
            // inside the card.
            ProjectItemContent(item)()
        }
    }
}
