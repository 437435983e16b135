/*
 * Copies each edit of the rename text field into the shared input.
 */
package com.ralrivo.app.ui

class HomeScreenRenameInputChanged(
    private val renameInput: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {

    override fun invoke(text: String) { renameInput.value = text }
}
