/*
 * Returns a copy of a line with its jump target cleared.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine

private object RemoveJumpTransform : (VnpLine) -> VnpLine {

    override fun invoke(it: VnpLine): VnpLine {
        return it.copy(jumpToLineId = null)
    }
}
