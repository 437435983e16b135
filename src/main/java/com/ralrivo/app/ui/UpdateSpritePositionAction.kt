/*
 * Builds a confirm callback that saves posValue, truncated by toInt (42.7 gives 42), as the
 * position of sprite sIndex on lineId, then clears showPositionAdjustFor.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.viewmodel.EditorViewModel

internal fun UpdateSpritePositionAction(
    viewModel: EditorViewModel,
    lineId: String,
    sIndex: Int,
    posValue: MutableState<Float>,
    showPositionAdjustFor: MutableState<Pair<String, Int>?>
): () -> Unit = {
    viewModel.updateSpritePosition(lineId, sIndex, posValue.value.toInt())
    showPositionAdjustFor.value = null
}
