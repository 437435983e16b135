/*
 * Draws one project as a padded column: a top row with the bold title on the left and, only when a
 * cover path is set, a green cover badge on the right, then a gray last-modified line beneath. The
 * class keeps the project and draws it whenever it is invoked from a composable.
 */
package com.ralrivo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrivo.app.data.VnpProject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 工程项目内容Composable类
 */
class ProjectItemContent(
    private val project: VnpProject
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            // SpaceBetween pushes the badge to the far right and keeps the title at the left.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(
                    text = project.title,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colors.onSurface
                )
                // A null coverPath means no cover, so the badge is left out rather than shown
                // empty.
                if (project.coverPath != null) {
                    Text(
                        text = "🖼️ 已设封面",
                        fontSize = 12.sp,
                        color = Color(0xFF4CAF50),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Date reads lastModified as epoch milliseconds, and a new formatter is built on every
            // recomposition using the device locale and time zone; for example, 0 renders as
            // 1970-01-01 00:00 in UTC.
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(project.lastModified))
            Text(
                text = "最后修改: $dateStr",
                fontSize = 14.sp,
                color = Color.Gray
            )
        }
    }
}
