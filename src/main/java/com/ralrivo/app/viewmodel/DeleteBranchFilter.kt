package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpLine

// Matches the lines that belong to the given branch.
private class DeleteBranchFilter(
    private val branchId: String
) : (VnpLine) -> Boolean {

    override fun invoke(it: VnpLine): Boolean {
        // Plain equality, so a null branchId on both sides also matches.
        return it.branchId == branchId
    }
}
