/*
 * Passes edited text and this line's id to the view model's updateLine, wrapped as an
 * EditTextLineUpdate.
 */
package com.ralrivo.app.ui

internal class EditTextLineCallback(
    private val viewModel: com.ralrivo.app.viewmodel.EditorViewModel,
    private val line: com.ralrivo.app.data.VnpLine
) : (String) -> Unit {
    override fun invoke(newText: String) {
        viewModel.updateLine(line.id, EditTextLineUpdate(newText))
    }
}
