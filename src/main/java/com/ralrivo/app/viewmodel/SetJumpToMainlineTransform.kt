/*
 * Returns a copy of a line whose jump target is the given line's id.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine

private class SetJumpToMainlineTransform(
    private val targetLine: VnpLine
) : (VnpLine) -> VnpLine {

    override fun invoke(it: VnpLine): VnpLine {
        return it.copy(jumpToLineId = targetLine.id)
    }
}
