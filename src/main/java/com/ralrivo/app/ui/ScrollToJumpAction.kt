/*
 * Click callback that writes the captured line's jumpToLineId, not its own id, into
 * lineToScrollTo.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState

import com.ralrivo.app.data.VnpLine

class ScrollToJumpAction(
    private val line: VnpLine,
    private val lineToScrollTo: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        writeLineToScrollTo(lineToScrollTo, line.jumpToLineId)
    }

}
