/*
 * Turns dark mode off, setting the flag before saveTheme so it sees the new value.
 */
package com.ralrivo.app.ui

import com.ralrivo.app.viewmodel.EditorViewModel

class HomeScreenDarkModeOff(
    private val viewModel: EditorViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.isDarkMode.value = false
        viewModel.saveTheme()
    }
}
