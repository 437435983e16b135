/*
 * Turns a line into a copy with its text replaced and every other field kept.
 */
package com.ralrivo.app.ui

internal class EditTextLineUpdate(private val newText: String) : (com.ralrivo.app.data.VnpLine) -> com.ralrivo.app.data.VnpLine {
    override fun invoke(line: com.ralrivo.app.data.VnpLine): com.ralrivo.app.data.VnpLine = line.copy(text = newText)
}
