/*
 * Exercises single line cards under Robolectric. This covers typing with delayed saves, line undo,
 * inserting and deleting lines, TXT import, media picking, batch apply over line ranges, BGM and
 * sound fields, and sprite tracks. Projects are either created through the dialog or seeded as raw
 * JSON strings, and results are read back from script.json and the media folder. pick and answer
 * play the system picker by answering the activity's latest start for a result, while
 * PickNameProvider supplies the display name the app reads.
 */
package com.ralrivo.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

// Stands in for a document provider: a picked content://vnp.pick/<name> has the display name <name>.
class PickNameProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query, whatever its projection, returns one row whose display name is the Uri's last
     * path segment, decoded; Uri.encode in pick keeps names that contain slashes in one segment.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

// Editor line cards (jobs E1-E6) driven through MainActivity; a tall screen keeps up to four cards composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class EditorLinesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val projects get() = File(rule.activity.filesDir, "vnp_projects")
    /**
     * Set by newProject or seed before any script read; reading it earlier throws, as lateinit
     * does.
     */
    private lateinit var dir: File

    @Before fun provider() { Robolectric.setupContentProvider(PickNameProvider::class.java, "vnp.pick") }

    private fun newProject() {
        rule.onNodeWithContentDescription("新建工程").performClick()
        rule.onNodeWithText("创建").performClick()
        rule.waitForIdle()
        // single() holds because each test makes only this one project.
        dir = projects.listFiles()!!.single()
    }

    // Writes project 种子 with these lines, restarts the activity (fresh view model) and opens it.
    private fun seed(vararg lines: String) {
        // The folder name p1 is fixed, so seed is called once per test.
        dir = File(projects, "p1").apply { File(this, "media").mkdirs() }
        File(dir, "config.json").writeText("""{"title":"种子","orientation":13}""")
        File(dir, "script.json").writeText(lines.joinToString(",", "[", "]"))
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("种子").performClick()
        rule.waitForIdle()
    }
    /**
     * Built with string templates, so ids and texts must need no JSON escaping; extra is spliced
     * in as further fields beginning with a comma.
     */
    private fun ln(id: String, text: String = "", branch: String = "main", extra: String = "") =
        """{"id":"$id","text":"$text","branchId":"$branch"$extra}"""
    /**
     * Extra fields for ln that make a choice node, with one choice per target id.
     */
    private fun choices(vararg targets: String) = ""","isChoiceNode":true,"choices":[""" +
        targets.joinToString(",") { """{"text":"去","remark":"支线","targetLineId":"$it"}""" } + "]"

    private fun script(): List<JSONObject> = JSONArray(File(dir, "script.json").readText()).let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * optString gives an empty string for absent keys, so an unset media path compares as empty.
     */
    private fun col(key: String) = script().map { it.optString(key) }
    /**
     * Each sprite becomes name@position; for example, media/girl.png at 64 reads as girl.png@64.
     */
    private fun sprites(line: Int = 0) = script()[line].getJSONArray("sprites").let { a ->
        List(a.length()) { a.getJSONObject(it).let { s -> s.getString("path").removePrefix("media/") + "@" + s.getInt("position") } } }
    private fun targets() = script()[0].getJSONArray("choices").let { a -> List(a.length()) { a.getJSONObject(it).getString("targetLineId") } }

    /**
     * i chooses among nodes with equal text, in semantics tree order.
     */
    private fun click(text: String, i: Int = 0) { rule.onAllNodesWithText(text)[i].performClick(); rule.waitForIdle() }
    private fun icon(desc: String, i: Int = 0) { rule.onAllNodesWithContentDescription(desc)[i].performClick(); rule.waitForIdle() }
    /**
     * A substring match, so dialog lines with more text around the value still count.
     */
    private fun seen(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    // Text fields of a card, in order: name, text, BGM, sound effect (4 per line card).
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * The text the field displays, which may not have been saved yet.
     */
    private fun shown(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /**
     * Focus moves here first, so the field left behind loses focus and commits its edit.
     */
    private fun type(node: SemanticsNodeInteraction, s: String) {
        node.performSemanticsAction(SemanticsActions.RequestFocus)
        rule.onNode(isFocused()).performTextInput(s)
        rule.waitForIdle()
    }
    /**
     * Advances only the Compose test clock, so debounced saves fire without real waiting.
     */
    private fun pause(ms: Long) { rule.mainClock.advanceTimeBy(ms); rule.waitForIdle() }

    // Answers the GetContent picker just launched with a file named `name`; returns its intent.
    private fun pick(name: String, body: String = "data:$name"): Intent {
        // The registered supplier serves body as the content of this Uri.
        val uri = Uri.parse("content://vnp.pick/" + Uri.encode(name))
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { body.byteInputStream() }
        return answer(uri)
    }
    /**
     * Takes the activity most recently started for a result and answers RESULT_OK with the Uri as
     * data, as a picker would.
     */
    private fun answer(uri: Uri): Intent {
        val sa = shadowOf(rule.activity)
        val req = sa.nextStartedActivityForResult
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        return req.intent
    }
    /**
     * Opens batch apply from the media options dialog, fills in the start and end line numbers,
     * and confirms.
     */
    private fun batch(start: String, end: String) {
        click("按行号区间批量应用")
        rule.onNode(hasText("起始行号") and hasSetTextAction()).performTextReplacement(start)
        rule.onNode(hasText("结束行号") and hasSetTextAction()).performTextReplacement(end)
        click("确认应用")
    }

    /**
     * Name and text save on their own timers. The line-undo icon returns the text to its previous
     * saved value, here from 你好啊 to 你好. The reset button discards unsaved typing, so nothing more
     * is written even after 1000 ms.
     */
    @Test fun e1NameAndTextEditsWithLineUndoAndReset() {
        newProject()
        type(rule.onNodeWithText("角色名"), "张三")
        type(rule.onNodeWithText("编辑台词..."), "你好") // the name field loses focus: name committed at once
        assertEquals("张三", col("characterName")[0]); assertEquals("", col("text")[0])
        pause(800) // text committed after a 700 ms pause
        assertEquals("你好", col("text")[0])
        type(field(1), "啊"); pause(800)
        assertEquals("你好啊", col("text")[0])
        icon("峰值返回")
        assertEquals("你好", col("text")[0]); assertEquals("你好", shown(field(1)))
        type(field(1), "！！")
        click("重置入栈") // drops the unsaved buffer
        assertEquals("你好", shown(field(1)))
        pause(1000)
        assertEquals(listOf("你好"), col("text")); assertEquals(listOf("张三"), col("characterName"))
        type(field(0), "丰"); pause(700) // name committed after a 600 ms pause
        assertEquals(listOf("张三丰"), col("characterName")); assertEquals(listOf("你好"), col("text"))
    }

    @Test fun e2AddInsertAndDeleteLines() {
        seed(ln("a", "甲"), ln("b", "乙"))
        click("添加台词")
        assertEquals(listOf("甲", "乙", ""), col("text"))
        click("1") // number badge opens the line menu
        click("在下方插入一行")
        assertEquals(listOf("甲", "", "乙", ""), col("text"))
        val ids = col("id")
        icon("驱动路由", 2); seen("行号操作: 3"); click("关闭")
        icon("物理删除", 2)
        seen("确定要删除这行对话吗？"); assertEquals(4, script().size)
        click("确认删除")
        assertEquals(listOf("a", ids[1], ids[3]), col("id"))
        rule.onNodeWithText("4").assertDoesNotExist()
    }

    /**
     * Each non-blank line splits at a full-width or ASCII colon into name and text when the name
     * part is at most 14 characters. Blank lines are skipped, and longer names or lines without a
     * colon become text with an empty name. Seven input lines, two of them blank, give 5 lines,
     * and the new project's empty line is not kept.
     */
    @Test fun e3ImportTxtSplitsNamesAndPlainText() {
        newProject()
        click("导入台词 TXT")
        val fourteen = "一二三四五六七八九十一二三四"
        val req = pick("台词.txt", "张三：你好\n李四:早上好\n\n  \n$fourteen：十四字名\n${fourteen}五：十五字不算名\n旁白，没有分隔符\n")
        assertEquals("text/plain", req.type)
        assertEquals("成功导入 5 行文本！", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("张三", "李四", fourteen, "", ""), col("characterName"))
        assertEquals(listOf("你好", "早上好", "十四字名", "${fourteen}五：十五字不算名", "旁白，没有分隔符"), col("text"))
        rule.onNode(hasSetTextAction() and hasText("李四")).assertExists()
    }

    @Test fun e4PickMediaThenInfoBatchAndClear() {
        newProject(); click("添加台词"); click("添加台词")
        click("＋ 头像"); assertEquals("image/*", pick("face.png").type)
        click("＋ 场景"); pick("room.jpg")
        icon("拾取音轨"); assertEquals("audio/*", pick("song.ogg").type)
        icon("加挂音效"); pick("ding.wav")
        click("＋ 绑定纹理"); pick("girl.png")
        val keys = listOf("avatarPath", "backgroundPath", "bgmPath", "sfxPath")
        assertEquals(listOf("media/face.png", "media/room.jpg", "media/song.ogg", "media/ding.wav"), keys.map { script()[0].getString(it) })
        assertEquals(listOf("girl.png@64"), sprites())
        listOf("face.png", "room.jpg", "song.ogg", "ding.wav", "girl.png").forEach { assertEquals("data:$it", File(dir, "media/$it").readText()) }
        seen("face.png"); seen("room.jpg"); seen("girl.png")

        icon("解析挂载节点") // options of the first media: the avatar
        // The file holds the 13 bytes of data:face.png, which shows as 0 KB.
        seen("文件名: face.png"); seen("大小: 0 KB")
        batch("1", "3")
        assertEquals("已批量应用", ShadowToast.getTextOfLatestToast())
        assertEquals(List(3) { "media/face.png" }, col("avatarPath"))
        assertEquals(listOf(1, 0, 0), (0..2).map { sprites(it).size }) // the avatar key, not sprites
        icon("折叠资产图组"); seen("立绘 操作")
        batch("2", "2")
        assertEquals(listOf(listOf("girl.png@64"), listOf("girl.png@64"), listOf()), (0..2).map { sprites(it) })

        icon("解析挂载节点"); click("删除此资源 (并恢复上一个)")
        assertEquals(listOf("", "media/face.png", "media/face.png"), col("avatarPath"))
        icon("解析挂载节点"); seen("文件名: room.jpg")
    }

    /**
     * The BGM field shows a bare file name but stores it under media/, and saves only when focus
     * leaves the field. The loop icon flips isBgmLoop on each press.
     */
    @Test fun e5BgmNameLoopToggleAndSoundEffectField() {
        newProject()
        type(field(2), "the"); type(field(2), "me.ogg") // two inputs, like keystrokes
        assertEquals("theme.ogg", shown(field(2)))
        assertEquals("", col("bgmPath")[0]) // saved only on focus loss
        type(field(3), "hit") // focus moves to the sound-effect field
        assertEquals("media/theme.ogg", col("bgmPath")[0]); assertEquals("media/hit", col("sfxPath")[0])
        // Unlike the BGM field, the sound field saves on each input: media/hit first, then
        // media/hit.wav.
        type(field(3), ".wav")
        assertEquals("media/hit.wav", col("sfxPath")[0])
        assertEquals("theme.ogg", shown(field(2))); assertEquals("hit.wav", shown(field(3)))
        icon("监控切换"); assertTrue(script()[0].getBoolean("isBgmLoop"))
        icon("监控切换"); assertFalse(script()[0].getBoolean("isBgmLoop"))
    }

    /**
     * Sprites are grouped into tracks by position, and tracks are listed in sprite order. Adding
     * to a track appends at its position, and fine-tuning moves one sprite to the slider value.
     * Moving a track reorders the sprites, 拆散 on a track removes its sprite, and deleting a
     * position removes that track.
     */
    @Test fun e6SpriteManagerTracks() {
        newProject()
        click("＋ 绑定纹理"); pick("a.png")
        icon("折叠资产图组"); click("管理并微调本行立绘")
        seen("轨道 64 (居中)"); seen("[身体] a.png")
        click("＋ 在此轨道追加组建"); pick("b.png")
        assertEquals(listOf("a.png@64", "b.png@64"), sprites())
        click("精调")
        // Sets the slider to 30 through its SetProgress action.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        seen("当前位置: 30 ")
        click("应用位置")
        assertEquals(listOf("a.png@30", "b.png@64"), sprites())
        seen("轨道 30 (居左)"); seen("轨道 64 (居中)"); seen("[身体] b.png")
        icon("上移", 1) // the track at 64
        assertEquals(listOf("b.png@64", "a.png@30"), sprites())
        icon("下移", 0) // tracks follow sprite order: 64 is first now
        assertEquals(listOf("a.png@30", "b.png@64"), sprites())
        click("拆散", 0)
        assertEquals(listOf("b.png@64"), sprites())
        click("删除位置")
        assertEquals(listOf<String>(), sprites())
        rule.onNodeWithText("轨道", substring = true).assertDoesNotExist()
    }

    @Test fun batchRangeStaysInBranchOnViewAndEmptyRangeAppliesNothing() {
        seed(ln("m1", "主", extra = choices("b1")), ln("m2"), ln("m3"),
            ln("b1", "支", "1a", ""","sfxPath":"media/gone.wav""""), ln("b2", branch = "1a"), ln("b3", branch = "1a"))
        click("1a")
        val before = col("sfxPath")
        icon("解析挂载节点"); seen("文件已丢失") // the file info of a path whose file is gone
        batch("1", "")
        assertEquals(before, col("sfxPath"))
        icon("解析挂载节点"); batch("3", "2")
        assertEquals(before, col("sfxPath"))
        icon("解析挂载节点"); batch("2", "99") // clamps to the three lines of 1a
        assertEquals(listOf("", "", "") + List(3) { "media/gone.wav" }, col("sfxPath"))
    }

    /**
     * Deleting a branch's first line moves the choice to the branch's next line, from b1 to b2.
     * Deleting a branch's only line drops its choice and returns the view to main. Once no choice
     * remains, the line stops being a choice node.
     */
    @Test fun deleteLineMovesChoicesToBranchStartOrDropsThem() {
        seed(ln("m1", "主", extra = choices("b1", "c1")), ln("b1", "", "1a"), ln("b2", "", "1a"), ln("c1", "", "1b"))
        click("1a"); icon("物理删除"); click("确认删除")
        assertEquals(listOf("b2", "c1"), targets())
        click("1b"); icon("物理删除"); click("确认删除")
        assertEquals(listOf("b2"), targets()); assertTrue(script()[0].getBoolean("isChoiceNode"))
        seen("种子 > main") // the emptied branch is left
        click("1a"); icon("物理删除"); click("确认删除")
        assertEquals(listOf<String>(), targets()); assertFalse(script()[0].getBoolean("isChoiceNode"))
        assertEquals(listOf("m1"), col("id"))
    }

    /**
     * Display names are cut down to their last path segment, so ../../evil.png is stored as
     * media/evil.png and nothing lands in the projects folder. A name of .., or no display name at
     * all, gives a generated media_<digits> name. A second file named evil.png is stored under
     * another path.
     */
    @Test fun pickedFileKeepsOnlyTheLastSegmentOfItsName() {
        newProject()
        click("＋ 头像"); pick("../../evil.png")
        click("＋ 场景"); pick("..")
        icon("拾取音轨"); answer(Uri.fromFile(File(rule.activity.cacheDir, "x.ogg").apply { writeText("ogg") })) // no display name
        assertEquals("media/evil.png", col("avatarPath")[0])
        assertEquals("data:../../evil.png", File(dir, "media/evil.png").readText())
        assertFalse(File(projects, "evil.png").exists())
        for (key in listOf("backgroundPath", "bgmPath")) {
            val path = col(key)[0]
            assertTrue(path, path.matches(Regex("media/media_\\d+")) && File(dir, path).isFile)
        }
        assertEquals(setOf("evil.png"), File(dir, "media").list()!!.filterNot { it.startsWith("media_") }.toSet())
        // another file under a name already imported leaves the first one as it was
        icon("加挂音效"); pick("evil.png", "other")
        assertEquals("data:../../evil.png", File(dir, "media/evil.png").readText())
        assertEquals("other", File(dir, col("sfxPath")[0]).readText())
    }
}
