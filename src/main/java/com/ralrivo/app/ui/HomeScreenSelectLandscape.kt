/*
 * A () -> Unit handler that writes the sensor-landscape value into the orientation state it shares
 * with the other orientation options.
 */
package com.ralrivo.app.ui

class HomeScreenSelectLandscape(
    private val newOrientation: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {

    /**
     * Landscape that follows the sensor, in either direction.
     */
    override fun invoke() { newOrientation.value = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
}
