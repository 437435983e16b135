/*
 * Closes the app info dialog by clearing the shared flag that shows it.
 */
package com.ralrivo.app.ui

class HomeScreenAppInfoDismiss(
    private val showAppInfoDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showAppInfoDialog.value = false
    }
}
