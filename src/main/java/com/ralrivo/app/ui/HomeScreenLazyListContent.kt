/*
 * Fills the project list with one card per entry in the view model's project list. The list is
 * read once, so the item count and the row content use the same list object.
 */
package com.ralrivo.app.ui

import androidx.compose.foundation.lazy.LazyListScope

import com.ralrivo.app.data.VnpProject
import com.ralrivo.app.viewmodel.EditorViewModel

class HomeScreenLazyListContent(
    private val viewModel: EditorViewModel,
    private val projectWithOptions: androidx.compose.runtime.MutableState<VnpProject?>,
    private val onNavigateToEditor: () -> Unit
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        val items = viewModel.projectList
        lazyColumn.items(count = items.size, itemContent = HomeScreenItemContent(items, projectWithOptions, viewModel, onNavigateToEditor))
    }
}
