/*
 * Adds the footer for a line's layer list: a full-width button that opens an image picker,
 * followed by a hint about long-pressing rows.
 */
package com.ralrivo.app.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PendingPickContent(
    private val lineId: String,
    private val mediaLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingPick: MutableState<Pair<String, String>?>
) {
    @Composable
    fun invoke(lazyItem: LazyItemScope) {
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = {
            pendingPick.value = lineId to "char"
            mediaLauncher.launch("image/*")
        }, modifier = Modifier.fillMaxWidth()) { Text("＋ 添加立绘") }
        Text(
            "提示：长按列表项可调整立绘在屏幕上的左右位置", fontSize = 10.sp, color = Color.Gray
        )
    }
}
