/*
 * Builds a callback that sets showLineMenuFor to null, closing any line menu.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun CloseLineMenuAction(showLineMenuFor: MutableState<String?>): () -> Unit = {
    showLineMenuFor.value = null
}
