/*
 * Turns a line into a copy with only its character name replaced.
 */
package com.ralrivo.app.ui

internal class RenameLineUpdate(private val newName: String) : (com.ralrivo.app.data.VnpLine) -> com.ralrivo.app.data.VnpLine {
    override fun invoke(line: com.ralrivo.app.data.VnpLine): com.ralrivo.app.data.VnpLine = line.copy(characterName = newName)
}
