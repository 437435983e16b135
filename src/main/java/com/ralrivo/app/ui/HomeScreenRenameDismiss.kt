/*
 * Cancels renaming by clearing the project being renamed, with no call to the view model.
 */
package com.ralrivo.app.ui

import com.ralrivo.app.data.VnpProject

class HomeScreenRenameDismiss(
    private val projectToRename: androidx.compose.runtime.MutableState<VnpProject?>
) : () -> Unit {

    override fun invoke() {
        projectToRename.value = null
    }
}
