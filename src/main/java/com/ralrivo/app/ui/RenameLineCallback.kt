/*
 * Passes a new character name and this line's id to the view model's updateLine, wrapped as a
 * RenameLineUpdate.
 */
package com.ralrivo.app.ui

internal class RenameLineCallback(
    private val viewModel: com.ralrivo.app.viewmodel.EditorViewModel,
    private val line: com.ralrivo.app.data.VnpLine
) : (String) -> Unit {
    override fun invoke(newName: String) {
        viewModel.updateLine(line.id, RenameLineUpdate(newName))
    }
}
