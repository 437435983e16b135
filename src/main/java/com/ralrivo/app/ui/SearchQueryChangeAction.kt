/*
 * Builds a callback that writes each new query text into searchQuery.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun SearchQueryChangeAction(searchQuery: MutableState<String>): (String) -> Unit = { value ->
    searchQuery.value = value
}
