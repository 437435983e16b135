/*
 * Orders projects newest first by comparing lastModified with the arguments swapped.
 */
package com.ralrivo.app.viewmodel

import com.ralrivo.app.data.VnpProject

private class ProjectsByLastModifiedDesc : Comparator<VnpProject> {

    override fun compare(a: VnpProject, b: VnpProject): Int {
        return compareValues(b.lastModified, a.lastModified)
    }
}
