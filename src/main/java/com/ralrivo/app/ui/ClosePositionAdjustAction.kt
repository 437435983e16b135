/*
 * Builds a callback that sets showPositionAdjustFor to null, dropping its line and index.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun ClosePositionAdjustAction(showPositionAdjustFor: MutableState<Pair<String, Int>?>): () -> Unit = {
    showPositionAdjustFor.value = null
}
