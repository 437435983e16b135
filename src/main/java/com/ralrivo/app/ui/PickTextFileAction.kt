/*
 * Launches the given picker for plain-text files; the result arrives through the launcher's
 * registered callback.
 */
package com.ralrivo.app.ui

internal class PickTextFileAction(
    private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>
) : () -> Unit {
    override fun invoke() {
        launcher.launch("text/plain")
    }
}
