package com.ralrivo.app.ui

import com.ralrivo.app.data.VnpLine

// Number of a line within its branch: plain on "main", prefixed with the branch id elsewhere.
private fun getDisplayNum(line: VnpLine, allLines: List<VnpLine>): String {
    val branchLines = allLines.filter { it.branchId == line.branchId }
    // If line is absent from allLines, indexOf gives -1, so this shows 0.
    val idx = branchLines.indexOf(line)
    return if (line.branchId == "main") "${idx + 1}" else "${line.branchId}-${idx + 1}"
}
