/*
 * Builds a callback that stores each new float into posValue.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun PosValueChangeAction(posValue: MutableState<Float>): (Float) -> Unit = { value ->
    posValue.value = value
}
