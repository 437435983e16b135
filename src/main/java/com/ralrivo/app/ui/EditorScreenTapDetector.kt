package com.ralrivo.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they do not reach the elements underneath
internal suspend fun PointerInputScope.detectTapsIgnored() {
    // The empty handler consumes taps. Call this only inside pointerInput.
    detectTapGestures(onTap = {})
}
