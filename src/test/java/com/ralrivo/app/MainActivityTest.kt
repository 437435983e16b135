/*
 * Launches MainActivity under Robolectric and checks that the home screen shows its list header
 * and new-project button. It then prints every text and content description on screen, as an
 * inspection aid rather than an assertion.
 */
package com.ralrivo.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start: MainActivity under Robolectric; prints what the home screen shows.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsHomeScreen() {
        rule.onNodeWithText("历史工程").assertExists()
        rule.onNodeWithContentDescription("新建工程").assertExists()
        // The unmerged tree with unlimited depth lists every node; only the Text and
        // ContentDescription lines are kept, with the tree's leading pipes trimmed.
        val shown = rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE).lines().filter { "Text =" in it || "ContentDescription =" in it }
        println("首页显示:\n" + shown.joinToString("\n") { it.trimStart('|', ' ') })
    }
}
