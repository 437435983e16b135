/*
 * Computes the per-branch number shown on a line card, and wraps plain reads and writes of the
 * editor's Compose state holders in named functions. Callers such as LineToDeleteAction then only
 * record a pending line id; the work itself happens wherever that state is read.
 */
package com.ralrivo.app.ui

import androidx.compose.runtime.MutableState
import com.ralrivo.app.data.VnpLine

// Number of a line within its branch: plain on "main", prefixed with the branch id elsewhere.
internal fun getDisplayNum(line: VnpLine, allLines: List<VnpLine>): String {
    // Counting uses only lines of the same branch, in allLines order: with branch 3a holding a1
    // then a2, a2 gets index 1 and shows as 3a-2.
    val branchLines = allLines.filter { it.branchId == line.branchId }
    // If line is absent from allLines, indexOf gives -1, so this shows 0.
    val idx = branchLines.indexOf(line)
    return if (line.branchId == "main") "${idx + 1}" else "${line.branchId}-${idx + 1}"
}

/**
 * Writing null clears the pending id; writes go through MutableState, so composables reading it
 * recompose.
 */
internal fun writeLineToDelete(state: MutableState<String?>, lineId: String?) { state.value = lineId }
internal fun writeJumpToDelete(state: MutableState<String?>, lineId: String?) { state.value = lineId }
internal fun writeLineToScrollTo(state: MutableState<String?>, lineId: String?) { state.value = lineId }
internal fun writeLineMenuFor(state: MutableState<String?>, lineId: String?) { state.value = lineId }
internal fun writeVisualMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readVisualMode(state: MutableState<Boolean>): Boolean = state.value
