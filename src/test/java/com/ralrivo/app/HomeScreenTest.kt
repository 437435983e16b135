/*
 * Checks the home screen's project list and its actions by driving MainActivity through the
 * Compose test rule under Robolectric. Projects are seeded straight onto disk under
 * filesDir/vnp_projects, and then the activity is recreated so the list shows them. Each test acts
 * through visible text and content descriptions. Long-press menus, file pickers and dialogs are
 * answered by the helpers below. Results are checked twice: in the UI, and in the files the app
 * leaves behind (config.json fields, zip entries, preferences). Because import and export report
 * through toasts posted from a background dispatcher, those tests must wait for the toast rather
 * than read it at once.
 */
package com.ralrivo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AColor
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// Home screen jobs H1–H11, driven through MainActivity.
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Launches MainActivity before each test; every helper reaches files, the resolver and
     * preferences through rule.activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Registers PickNameProvider under the authority vnp.pick, which is the authority of the
     * content URIs that pick hands to the app.
     */
    @Before fun provider() { Robolectric.setupContentProvider(PickNameProvider::class.java, "vnp.pick") }

    /**
     * A getter rather than a stored value, so it follows the current activity after reload
     * recreates it.
     */
    private val root get() = File(rule.activity.filesDir, "vnp_projects")
    /**
     * The !! throws if the root folder does not exist; loose files are ignored and only
     * directories count as projects.
     */
    private fun dirs() = root.listFiles()!!.filter { it.isDirectory }
    private fun config(dir: File) = JSONObject(File(dir, "config.json").readText())
    /**
     * Throws unless exactly one folder has a config.json with this title, so old-style folders
     * that hold only title.txt are never matched.
     */
    private fun dirTitled(t: String) = dirs().single { File(it, "config.json").exists() && config(it).optString("title") == t }
    /**
     * Robolectric keeps the latest toast text; null means no toast has been shown since the test
     * started.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    // Import and export finish on Dispatchers.IO and toast from the main looper, which only runs when idled.
    private fun awaitToast(text: String) { runCatching { rule.waitUntil(10_000) { rule.waitForIdle(); toast() == text } }; assertEquals(text, toast()) }

    /**
     * Orientation defaults to 13; oldStyle writes title.txt instead of config.json, the layout the
     * last test covers.
     */
    private fun seed(id: String, title: String, modified: Long, orientation: Int = 13, oldStyle: Boolean = false): File {
        val dir = File(root, id).apply { mkdirs() }
        if (oldStyle) File(dir, "title.txt").writeText(title)
        else File(dir, "config.json").writeText(JSONObject().put("title", title).put("orientation", orientation).toString())
        // One line on branch main whose text is the title followed by 的台词; the editor test looks
        // for that exact text.
        File(dir, "script.json").writeText("""[{"id":"l1","characterName":"甲","text":"$title 的台词","branchId":"main"}]""")
        // Set after the files are written, because writing into a folder updates its own
        // modification time.
        dir.setLastModified(modified)
        return dir
    }

    /**
     * Recreating makes the home list read the disk again, which is how folders seeded after launch
     * become visible.
     */
    private fun reload() { rule.activityRule.scenario.recreate(); rule.waitForIdle() }

    /**
     * A valid 8x8 RGB PNG, enough for the app to decode a cover bitmap.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Entry names are written exactly as given, so a name like ../evil.txt reaches the importer
     * unchanged.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { (n, c) -> z.putNextEntry(ZipEntry(n)); z.write(c.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    // Answers the picker the last click opened with content://vnp.pick/<name> holding bytes.
    private fun pick(name: String, bytes: ByteArray, type: String) {
        val uri = Uri.parse("content://vnp.pick/$name")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        val sa = shadowOf(rule.activity)
        // Takes the pending request that the last click started; the checks that follow make sure
        // it was a GET_CONTENT for the expected MIME type.
        val req = sa.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        assertEquals(type, req.intent.type)
        // Answers RESULT_OK with the registered URI, and waitForIdle then lets the app read the
        // stream.
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    private fun options(title: String, button: String) {
        // A long press opens the options dialog, whose title is 工程选项: followed by the project
        // title.
        rule.onNodeWithText(title).performTouchInput { longClick() }
        rule.onNodeWithText("工程选项: $title").assertExists()
        rule.onNodeWithText(button).performClick()
        rule.waitForIdle()
    }

    /**
     * An empty title leaves the field blank, and the app then uses 未命名工程. radio indexes the
     * selectable nodes: left as null, orientation stays 13; index 2 gives orientation 1.
     */
    private fun create(title: String, radio: Int? = null) {
        rule.onNodeWithContentDescription("新建工程").performClick()
        rule.onNodeWithText("新建投影工程").assertExists()
        rule.onNodeWithText("工程名称").performTextClearance()
        if (title.isNotEmpty()) rule.onNodeWithText("工程名称").performTextInput(title)
        radio?.let { rule.onAllNodes(isSelectable())[it].performClick() }
        rule.onNodeWithText("创建").performClick()
        rule.waitForIdle()
    }

    // Texts merged into each project card, top to bottom.
    private fun cards() = rule.onAllNodes(hasText("分辨率", substring = true)).fetchSemanticsNodes().map { n ->
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
    }

    /**
     * An 891dp-high screen, so all three cards are composed and found at once.
     */
    @Config(qualifiers = "h891dp") // room for three cards
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: an empty cover file gives no bitmap
    @Test fun listShowsNewestFirstWithCoverTitleResolutionAndTime() {
        // Expected order by time: m at t plus one hour, a at t plus one minute, z at t.
        val t = 1_700_000_000_000L
        // Neither folder name nor creation order matches the expected order.
        seed("m", "竖屏新作", t + 3_600_000, orientation = 1)
        File(seed("z", "横屏旧作", t, orientation = 6), "cover.png").writeBytes(png())
        // Writing cover.png bumped the folder's time, so it is set back to t.
        File(root, "z").setLastModified(t)
        File(seed("a", "中间之作", t + 60_000), "cover.jpg").writeBytes(ByteArray(0)) // not an image
        File(root, "a").setLastModified(t + 60_000)
        reload()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val shown = cards()
        // A card's title is its first text that is neither the resolution line nor the 暂无展示
        // placeholder.
        assertEquals(listOf("竖屏新作", "中间之作", "横屏旧作"), shown.map { it.first { s -> s.startsWith("分辨率").not() && s != "暂无展示" } })
        // Orientation 1 shows 1080x1920 and 6 shows 1920x1080. A card with no cover starts with
        // the placeholder, and a card with a cover ends with the 封面 description. The time uses the
        // default locale.
        assertEquals(listOf("暂无展示", "竖屏新作", "分辨率: 1080x1920", "时间: " + fmt.format(Date(t + 3_600_000))), shown[0])
        assertEquals(listOf("横屏旧作", "分辨率: 1920x1080", "时间: " + fmt.format(Date(t)), "封面"), shown[2])
        // The empty cover.jpg decodes to no bitmap, so the middle card still shows the
        // placeholder.
        assertEquals("暂无展示", shown[1][0])
    }

    @Test fun createProjectLandsInEditorWithConfig() {
        create("")
        // The editor header reads title > main.
        rule.onNodeWithText("未命名工程 > main").assertExists()
        assertEquals(13, config(dirTitled("未命名工程")).getInt("orientation"))
        rule.onNodeWithContentDescription("返回大厅").performClick()
        rule.waitForIdle()
        // Radio index 2 must give orientation 1, unlike the default 13.
        create("雨夜", radio = 2)
        rule.onNodeWithText("雨夜 > main").assertExists()
        assertEquals(1, config(dirTitled("雨夜")).getInt("orientation"))
        assertTrue(File(dirTitled("雨夜"), "script.json").exists())
    }

    @Test fun tapOpensProjectInEditor() {
        seed("p", "晨光", 1_700_000_000_000L)
        reload()
        rule.onNodeWithText("晨光").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("晨光 > main").assertExists()
        rule.onNodeWithText("晨光 的台词").assertExists()
    }

    /**
     * First a blank name is confirmed, then an unchanged one; neither may toast or touch
     * config.json. A real rename must change only the title and keep orientation 13.
     */
    @Test fun renameSkipsBlankOrUnchangedAndKeepsConfigInStep() {
        val dir = seed("p", "初稿", 1_700_000_000_000L)
        reload()
        options("初稿", "重命名工程")
        rule.onNodeWithText("新名称").performTextClearance()
        rule.onNodeWithText("确定").performClick()
        options("初稿", "重命名工程")
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        assertNull(toast())
        assertEquals("初稿", config(dir).getString("title"))
        options("初稿", "重命名工程")
        rule.onNodeWithText("新名称").performTextClearance()
        rule.onNodeWithText("新名称").performTextInput("定稿")
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        assertEquals("重命名成功", toast())
        rule.onNodeWithText("初稿").assertDoesNotExist()
        assertEquals("定稿", config(dir).getString("title"))
        assertEquals(13, config(dir).getInt("orientation"))
        // Opening and saving keeps the new title.
        rule.onNodeWithText("定稿").performClick()
        // Going back to the home screen saves, and the renamed title must survive that save.
        rule.onNodeWithContentDescription("返回大厅").performClick()
        rule.waitForIdle()
        assertEquals("定稿", config(dir).getString("title"))
        rule.onNodeWithText("定稿").assertExists()
    }

    @Test fun coverImageFromPickerShowsInList() {
        // The card first shows the placeholder; after picking, dir/cover.png must exist and the
        // card must show 封面 instead.
        val dir = seed("p", "封面工程", 1_700_000_000_000L)
        reload()
        assertTrue("暂无展示" in cards().single())
        options("封面工程", "更换封面图")
        pick("photo.png", png(), "image/*")
        assertEquals("封面设置成功！", toast())
        assertTrue(File(dir, "cover.png").exists())
        val card = cards().single()
        assertTrue("封面" in card)
        assertFalse("暂无展示" in card)
    }

    /**
     * The copy gets the title with " - 副本" appended and the same script.json, while the original
     * keeps its title.
     */
    @Test fun duplicateMakesTitledCopy() {
        val dir = seed("p", "原稿", 1_700_000_000_000L)
        reload()
        options("原稿", "创建副本")
        rule.onNodeWithText("原稿 - 副本").assertExists()
        rule.onNodeWithText("原稿").assertExists()
        val copy = dirTitled("原稿 - 副本")
        assertEquals(File(dir, "script.json").readText(), File(copy, "script.json").readText())
        assertEquals("原稿", config(dir).getString("title"))
    }

    @Test fun exportWritesVnpZipToExternalFiles() {
        seed("p", "导出稿", 1_700_000_000_000L)
        reload()
        // The export goes to the app's external files folder, named after the title with .vnp.zip.
        val out = File(rule.activity.getExternalFilesDir(null), "导出稿.vnp.zip")
        options("导出稿", "导出为 .vnp.zip 工程包")
        awaitToast("工程 [明文 .zip] 成功导出至您指定的位置！")
        val names = ZipFile(out).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.toString(), "script.json" in names && "config.json" in names)
    }

    @Test fun deleteOnlyAfterConfirmation() {
        val dir = seed("p", "废稿", 1_700_000_000_000L)
        reload()
        // Cancel must leave both the card and the folder; only 删除 removes them.
        options("废稿", "删除工程")
        rule.onNodeWithText("取消").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("废稿").assertExists()
        assertTrue(dir.exists())
        options("废稿", "删除工程")
        rule.onNodeWithText("删除").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("废稿").assertDoesNotExist()
        assertFalse(dir.exists())
    }

    @Test fun importZipFromTopBarAddsProjectAndSkipsEscapingEntries() {
        rule.onNodeWithContentDescription("导入工程").performClick()
        // The nested media/a.txt must be kept. The ../evil.txt entry must not land beside the
        // project folders. Orientation 1 in the imported config shows 1080x1920.
        pick("剧本.zip", zip("script.json" to "[]", "config.json" to """{"title":"导入稿","orientation":1}""", "media/a.txt" to "a", "../evil.txt" to "x"), "application/zip")
        awaitToast("ZIP 工程导入成功！")
        rule.onNodeWithText("导入稿").assertExists()
        rule.onNodeWithText("分辨率: 1080x1920").assertExists()
        assertTrue(File(dirTitled("导入稿"), "media/a.txt").exists())
        assertFalse(File(root, "evil.txt").exists())
    }

    @Test fun importRefusesVzAndZipWithoutScript() {
        rule.onNodeWithContentDescription("导入工程").performClick()
        // Refused for its .vz name even though the content is a zip that holds script.json.
        pick("秘密.vz", zip("script.json" to "[]"), "application/zip")
        awaitToast("暂不支持在此导入加密的 .vz 工程")
        rule.onNodeWithContentDescription("导入工程").performClick()
        // A zip without script.json is refused; afterwards no folder and no card may exist.
        pick("相册.zip", zip("photo.txt" to "x"), "application/zip")
        awaitToast("导入失败：不是有效的 VNL 工程文件！")
        assertEquals(emptyList<File>(), dirs())
        rule.onAllNodesWithText("分辨率", substring = true).assertCountEquals(0)
    }

    @Test fun aboutDialogShowsVersionAndCloses() {
        rule.onNodeWithContentDescription("关于软件").performClick()
        rule.onNodeWithText("版本信息").assertExists()
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("版本信息").assertDoesNotExist()
    }

    // Brightness of the screen's left edge, halfway down: the home / editor background.
    private fun edge(): Int {
        rule.waitForIdle()
        // Draws the whole window into a bitmap and samples x=1, halfway down. The result is an RGB
        // average from 0 to 255: above 200 counts as light, below 50 as dark.
        val v = rule.activity.window.decorView
        val bm = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val c = bm.getPixel(1, v.height / 2)
        return (AColor.red(c) + AColor.green(c) + AColor.blue(c)) / 3
    }

    /**
     * Native graphics is needed so that drawing the view yields real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun darkThemeAppliesToWholeAppAndSurvivesRestart() {
        seed("p", "暗色", 1_700_000_000_000L)
        reload()
        assertTrue(edge() > 200)
        // On Robolectric's 320dp-wide screen the FAB covers the right part of 夜晚模式: tap its left end.
        rule.onNodeWithText("夜晚模式").performTouchInput { click(Offset(10f, centerY)) }
        assertTrue(edge() < 50)
        // The choice is stored as isDarkMode in vnp_prefs, which is why it is still dark after
        // reload and in the editor.
        assertTrue(rule.activity.getSharedPreferences("vnp_prefs", Context.MODE_PRIVATE).getBoolean("isDarkMode", false))
        reload()
        assertTrue(edge() < 50)
        rule.onNodeWithText("暗色").performClick()
        rule.onNodeWithText("暗色 > main").assertExists()
        assertTrue(edge() < 50)
        rule.onNodeWithContentDescription("返回大厅").performClick()
        // In dark mode the toggle reads 明亮模式; tapping it must bring the light background back.
        rule.onNodeWithText("明亮模式").performClick()
        assertTrue(edge() > 200)
    }

    @Test fun oldProjectWithTitleTxtIsListedAndSavingWritesConfig() {
        // Only title.txt exists; the list still shows the title. Saving from the editor must
        // create config.json with that title and the default orientation 13.
        val dir = seed("old", "老工程", 1_700_000_000_000L, oldStyle = true)
        reload()
        assertFalse(File(dir, "config.json").exists())
        rule.onNodeWithText("老工程").performClick()
        rule.onNodeWithContentDescription("保存到本地").performClick()
        rule.waitForIdle()
        assertEquals("老工程", config(dir).getString("title"))
        assertEquals(13, config(dir).getInt("orientation"))
    }
}
