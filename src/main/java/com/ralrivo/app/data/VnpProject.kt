/*
 * Project metadata whose orientation alone decides the canvas size.
 */
package com.ralrivo.app.data

import android.content.pm.ActivityInfo

data class VnpProject(
    val id: String,
    val title: String,
    val lastModified: Long,
    val coverPath: String? = null,
    val orientation: Int = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
) {
    // 竖屏 (PORTRAIT) 为 1080x1920，其余为 1920x1080
    val width: Int get() = if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 1080 else 1920
    /**
     * Only SCREEN_ORIENTATION_PORTRAIT makes it 1920 tall; any other value, including the default
     * FULL_USER, gives 1080.
     */
    val height: Int get() = if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 1920 else 1080
}
