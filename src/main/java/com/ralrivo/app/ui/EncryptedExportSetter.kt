/*
 * One-argument callback that writes the given flag into the shared encrypted-export state,
 * replacing the previous value.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

internal class EncryptedExportSetter(private val isEncryptedExport: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        isEncryptedExport.value = value
    }
}
