/*
 * Handles the cover option for one project: it records the project as pending, opens a picker for
 * any image type, then hides the options menu.
 */
package com.ralrivo.app.ui

import com.ralrivo.app.data.VnpProject

class HomeScreenCoverOption(
    private val project: VnpProject,
    private val coverLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val pendingCoverProject: androidx.compose.runtime.MutableState<VnpProject?>,
    private val projectWithOptions: androidx.compose.runtime.MutableState<VnpProject?>
) : () -> Unit {

    override fun invoke() {
        // The project is stored before the launch, so it is already set when the picker returns.
        pendingCoverProject.value = project
        coverLauncher.launch("image/*")
        projectWithOptions.value = null
    }
}
