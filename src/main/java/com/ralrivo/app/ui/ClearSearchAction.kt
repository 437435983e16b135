/*
 * Builds a callback that turns searching off and empties the query text.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun ClearSearchAction(
    isSearching: MutableState<Boolean>,
    searchQuery: MutableState<String>
): () -> Unit = {
    isSearching.value = false
    searchQuery.value = ""
}
