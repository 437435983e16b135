/*
 * A () -> Unit handler over the shared orientation state; invoking it replaces any earlier
 * orientation choice with portrait.
 */
package com.ralrivo.app.ui

class HomeScreenSelectPortrait(
    private val newOrientation: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {

    /**
     * Fixed portrait orientation for the new project.
     */
    override fun invoke() { newOrientation.value = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
}
