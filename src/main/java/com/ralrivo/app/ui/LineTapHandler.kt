/*
 * Suspending pointer-input block: detectTapGestures keeps listening until its coroutine is
 * cancelled, and each tap writes this line's id into showLineMenuFor through writeLineMenuFor.
 */
package com.ralrivo.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.ralrivo.app.data.VnpLine

class LineTapHandler(
    private val line: VnpLine,
    private val showLineMenuFor: MutableState<String?>
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { writeLineMenuFor(showLineMenuFor, line.id) })
    }

}
