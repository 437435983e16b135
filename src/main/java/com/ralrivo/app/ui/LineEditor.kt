/*
 * Renders the editing card for one dialogue line. Most gestures only write an id or value into a
 * MutableState passed in by the caller, or hand control to action objects built here. Deleting,
 * scrolling, clearing jumps and handling picked files are left to whoever observes those states,
 * so the caller must watch the same state objects it passes in. LineEditor lays out a jump badge
 * and a delete button, the speaker and dialogue fields, and five media slots. MediaButton draws
 * each slot, where a tap picks a file and a long press opens that slot's options.
 */
package com.ralrivo.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrivo.app.data.VnpLine
import com.ralrivo.app.viewmodel.EditorViewModel

// Line Editor
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LineEditor(
    line: VnpLine,
    viewModel: EditorViewModel,
    jumpToDeleteState: MutableState<String?>,
    lineToScrollToState: MutableState<String?>,
    lineToDeleteState: MutableState<String?>,
    mediaLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingPickState: MutableState<Pair<String, String>?>,
    showMediaOptionsForState: MutableState<MediaOptionData?>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Jump target indicator and delete button
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The badge appears only when this line has a jump target. The target is looked up by
            // id in the view model's current list on every recomposition.
            if (line.jumpToLineId != null) {
                val targetLine = viewModel.currentLines.find { it.id == line.jumpToLineId }
                // When no line in currentLines has the stored id, the badge shows "?" instead of a
                // number, and tapping still requests a scroll to that id.
                val targetDisplay = targetLine?.let { getDisplayNum(it, viewModel.currentLines) } ?: "?"
                // A tap writes the target's id to lineToScrollToState, and a long press writes
                // this line's own id to jumpToDeleteState. Neither changes the line here.
                Box(
                    modifier = Modifier
                        .height(32.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .combinedClickable(
                            onLongClick = { jumpToDeleteState.value = line.id },
                            onClick = { lineToScrollToState.value = line.jumpToLineId }
                        )
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "↪️ 跳转至: $targetDisplay (长按取消)",
                        fontSize = 12.sp,
                        color = Color(0xFFE65100),
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                // Under SpaceBetween, a lone child would sit at the start. This spacer gives the
                // row two children, which keeps the delete button on the right.
                Spacer(Modifier.width(8.dp))
            }
            // Deletion is only requested here by recording this line's id in lineToDeleteState.
            // The observer of that state does the removal or any confirmation.
            TextButton(
                onClick = { lineToDeleteState.value = line.id },
                modifier = Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text("🗑️", fontSize = 18.sp)
            }
        }

        // Character name
        OutlinedTextField(
            value = line.characterName,
            onValueChange = RenameLineCallback(viewModel, line),
            label = { Text("角色名") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        Spacer(Modifier.height(8.dp))

        // Dialogue text
        OutlinedTextField(
            value = line.text,
            onValueChange = EditTextLineCallback(viewModel, line),
            label = { Text("对话内容") },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 4
        )

        Spacer(Modifier.height(12.dp))

        // Resource selection row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // All five slots share one mediaLauncher and one pendingPickState. Each pick action
            // receives this line so the caller can tell which line and slot the single pending
            // pick belongs to. hasValue only affects the label colour.
            MediaButton(
                icon = "👤", label = "头像", hasValue = line.avatarPath != null,
                onPick = PickAvatarImageAction(line, mediaLauncher, pendingPickState),
                onOptions = AvatarMediaOptionAction(line, viewModel, showMediaOptionsForState)
            )
            MediaButton(
                icon = "🏞️", label = "背景", hasValue = line.backgroundPath != null,
                onPick = PickBackgroundImageAction(line, mediaLauncher, pendingPickState),
                onOptions = BackgroundMediaOptionAction(line, viewModel, showMediaOptionsForState)
            )
            // Sprites are a list, so the button shows as set once any entry exists.
            MediaButton(
                icon = "🧍", label = "立绘", hasValue = line.sprites.isNotEmpty(),
                onPick = PickCharacterImageAction(line, mediaLauncher, pendingPickState),
                onOptions = CharacterMediaOptionAction(line, showMediaOptionsForState)
            )
            // The sprite option action above is built without the view model, while this slot and
            // the other three pass it in along with the options state.
            MediaButton(
                icon = "🎵", label = "BGM", hasValue = line.bgmPath != null,
                onPick = PickBgmAudioAction(line, mediaLauncher, pendingPickState),
                onOptions = BgmMediaOptionAction(line, viewModel, showMediaOptionsForState)
            )
            MediaButton(
                icon = "🔊", label = "音效", hasValue = line.sfxPath != null,
                onPick = PickSfxAudioAction(line, mediaLauncher, pendingPickState),
                onOptions = SfxMediaOptionAction(line, viewModel, showMediaOptionsForState)
            )
        }
    }
}

// One media slot: a tap picks a file, a long press shows the slot's options.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MediaButton(icon: String, label: String, hasValue: Boolean, onPick: () -> Unit, onOptions: () -> Unit) {
    // Modifier order matters here. Clipping before combinedClickable bounds the press ripple to
    // the rounded shape, and padding after it makes the padded area part of the touch target.
    Column(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).combinedClickable(onClick = onPick, onLongClick = onOptions).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(icon, fontSize = 18.sp)
        // Green marks a slot that already holds media, and gray marks an empty one. The colour is
        // the only visual cue of a slot's state, since the icon and label never change.
        Text(label, fontSize = 11.sp, color = if (hasValue) Color(0xFF4CAF50) else Color.Gray)
    }
}
