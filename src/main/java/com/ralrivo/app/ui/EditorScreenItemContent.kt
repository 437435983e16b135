/*
 * Draws one lazy-list item: a full-width row holding two equal-width buttons. The outlined
 * button's click is handled by an AddLineAction built from the view model. The filled blue button
 * starts the file picker held in txtLauncher. Because the class is itself the composable item
 * function, Compose calls invoke with the item scope.
 */
package com.ralrivo.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralrivo.app.R
import com.ralrivo.app.viewmodel.EditorViewModel

/**
 * Implements the item-content function type so one instance can serve as a lazy list item body.
 * The scope receiver arrives as the scope parameter.
 */
internal class EditorScreenItemContent(
    private val viewModel: EditorViewModel,
    private val txtLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The 40dp start padding indents the row, and Top alignment lines up the tops of both
        // 56dp-tall buttons.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the width left after the 12dp gap in half.
            OutlinedButton(
                onClick = AddLineAction(viewModel),
                modifier = Modifier.weight(1f).height(56.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(stringResource(R.string.apply_text))
            }
            // launch sends "text/plain" as the launcher's input. The picked Uri, or null, goes to
            // whatever callback was registered with txtLauncher, not to this class.
            Button(
                onClick = { txtLauncher.launch("text/plain") },
                modifier = Modifier.weight(1f).height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color(0xFF2196F3),
                    contentColor = Color.White
                )
            ) {
                Text(stringResource(R.string.pick_voice_txt))
            }
        }
    }
}
