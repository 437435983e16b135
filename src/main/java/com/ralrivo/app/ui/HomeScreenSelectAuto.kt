/*
 * Works as a plain () -> Unit handler; each call overwrites the shared orientation state, so the
 * last option chosen wins.
 */
package com.ralrivo.app.ui

class HomeScreenSelectAuto(
    private val newOrientation: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {

    /**
     * Full-user orientation, also the default restored after a project is created.
     */
    override fun invoke() { newOrientation.value = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER }
}
