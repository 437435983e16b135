/*
 * Hides the project options by clearing the project whose options are shown.
 */
package com.ralrivo.app.ui

import com.ralrivo.app.data.VnpProject

class HomeScreenOptionsDismiss(
    private val projectWithOptions: androidx.compose.runtime.MutableState<VnpProject?>
) : () -> Unit {

    override fun invoke() {
        projectWithOptions.value = null
    }
}
