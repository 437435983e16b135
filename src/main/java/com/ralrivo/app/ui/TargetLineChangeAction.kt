/*
 * Builds a callback that writes each typed target into targetLineStr.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal fun TargetLineChangeAction(targetLineStr: MutableState<String>): (String) -> Unit = { value ->
    targetLineStr.value = value
}
