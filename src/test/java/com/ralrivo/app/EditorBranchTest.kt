/*
 * Drives the whole app under Robolectric through MainActivity's Compose tree, then checks both the
 * screen and the JSON files the editor writes under filesDir/vnp_projects. Projects come either
 * from the create dialog or from seed, which writes config.json and script.json directly and then
 * recreates the activity so a new view model reads them. The small helpers wrap clicks, menu paths
 * and JSON reads. Each e-test covers one editor job, and the rule_ tests pin down the naming,
 * parsing, cleanup and undo limits those jobs depend on.
 */
package com.ralrivo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

// Editor jobs E7–E13 (branches, jumps, search, undo/redo, save/back, export, source view)
// driven through MainActivity, plus the rules they rest on.
@RunWith(RobolectricTestRunner::class)
class EditorBranchTest {
    /**
     * Launches MainActivity before each test and supplies the activity used for filesDir, the
     * clock and the shadows.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a field, because the activity only exists once the rule has started it.
     */
    private val root get() = File(rule.activity.filesDir, "vnp_projects")

    /**
     * Each click waits for idle, so the following assertions see the recomposed screen and the
     * files written by the action.
     */
    private fun click(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    private fun icon(desc: String) { rule.onNodeWithContentDescription(desc).performClick(); rule.waitForIdle() }
    /**
     * Null when no toast has been shown; only the latest text is kept, so each assertion must
     * directly follow the action it checks.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * A check that does not throw, for texts that may be absent; it looks at the merged semantics
     * tree.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the one scrollable list until a node with this text is composed; lazy items off
     * screen are not in the tree until then.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * Reads script.json again on every call, so it always shows the last save; the array order is
     * the stored line order.
     */
    private fun lines(dir: File) = JSONArray(File(dir, "script.json").readText()).let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun byId(dir: File, id: String) = lines(dir).first { it.getString("id") == id }
    private fun branch(dir: File, b: String) = lines(dir).filter { it.getString("branchId") == b }
    private fun choices(o: JSONObject) = o.getJSONArray("choices").let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * Bounds in the root let tests compare where tabs or rows sit relative to each other.
     */
    private fun left(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().left
    private fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    /**
     * Goes through the create dialog, then finds the new folder by the title stored in its
     * config.json, because the app chooses the folder name.
     */
    private fun create(title: String): File {
        icon("新建工程"); rule.onNodeWithText("工程名称").performTextInput(title); click("创建")
        return root.listFiles()!!.first { JSONObject(File(it, "config.json").readText()).getString("title") == title }
    }

    /**
     * One script line in the stored shape: isChoiceNode follows whether targets were given, choice
     * i gets text 选i and remark 备i, and jumpToLineId is left out rather than set to null when
     * there is no jump.
     */
    private fun line(id: String, b: String = "main", name: String = "", text: String = "……", to: List<String> = emptyList(), jump: String? = null) = JSONObject().apply {
        put("id", id); put("characterName", name); put("text", text); put("branchId", b); put("isChoiceNode", to.isNotEmpty())
        put("choices", JSONArray(to.mapIndexed { i, t -> JSONObject().put("text", "选$i").put("remark", "备$i").put("targetLineId", t) }))
        if (jump != null) put("jumpToLineId", jump)
    }

    // main m1..mN (m3 chooses into branch 3a = a1, a2) unless other lines are given
    private fun std(n: Int) = List(n) { i -> line("m${i + 1}", to = if (i == 2) listOf("a1") else emptyList()) } + line("a1", "3a") + line("a2", "3a")

    /**
     * The folder name comes from the title's hashCode, so different titles give separate folders.
     * ageMs backdates the folder's modification time, which e11 uses to set the order of the home
     * list.
     */
    private fun seed(title: String, lines: List<JSONObject>, ageMs: Long = 0): File {
        val dir = File(root, "proj_${title.hashCode()}"); File(dir, "media").mkdirs()
        File(dir, "config.json").writeText(JSONObject().put("title", title).put("orientation", 13).toString())
        File(dir, "script.json").writeText(JSONArray(lines).toString())
        dir.setLastModified(System.currentTimeMillis() - ageMs)
        return dir
    }
    /**
     * Recreating the activity builds a new EditorViewModel, so the seeded files are listed on the
     * home screen before the project is clicked open.
     */
    private fun open(title: String) { rule.activityRule.scenario.recreate(); rule.waitForIdle(); click(title) }

    /**
     * Line number badges open the line menu; scrolling first makes sure the badge is composed.
     */
    private fun menu(num: String) { scrollTo(num); click(num) }
    /**
     * Input before // becomes the choice text and input after it the remark; without //, both get
     * the whole input, as rule_branchNaming checks.
     */
    private fun choose(num: String, input: String) {
        menu(num); click("设为选项结构 (开启分支)")
        rule.onNodeWithText("请输入：选项文字//结局备注").performTextInput(input); click("生成子分支")
    }
    /**
     * The target may be a main line number, a branch line label such as 3a-2, or a bare branch id;
     * see rule_jumpParsing.
     */
    private fun jump(num: String, target: String) {
        menu(num); click("修改跳转行号"); rule.onNodeWithText("输入目标行号").performTextInput(target); click("执行跳转")
    }
    /**
     * Matches the number badge and not the search field, which can hold the same text after a
     * search.
     */
    private fun badge(num: String) = rule.onNode(hasText(num) and !hasSetTextAction())
    // search scrolls after a short delay, which the test clock only passes when told
    private fun settle() { rule.mainClock.advanceTimeBy(1000); rule.waitForIdle() }
    /**
     * The add button sits after the last line, so it is scrolled into view first.
     */
    private fun addLine() { scrollTo("添加台词"); click("添加台词") }

    @Test fun e7_choiceMakesBranch_switchByTabAndGraph_deleteByLongPress() {
        val dir = create("分支"); addLine(); addLine()
        assertFalse(shown("main"))
        choose("3", "去//好结局")
        assertEquals("已进入分支 [3a]", toast())
        rule.onNodeWithText("分支 > 3a").assertExists(); rule.onNodeWithText("3a-1").assertExists()
        val l3 = branch(dir, "main")[2]; val c = choices(l3).single()
        assertTrue(l3.getBoolean("isChoiceNode")); assertEquals("去", c.getString("text")); assertEquals("好结局", c.getString("remark"))
        assertEquals(branch(dir, "3a").single().getString("id"), c.getString("targetLineId"))
        // The main tab is placed before the branch tab.
        assertTrue(left("main") < left("3a"))

        click("main"); rule.onNodeWithText("分支 > main").assertExists(); rule.onNodeWithText("3").assertExists()
        icon("选项分支拓扑"); rule.onNodeWithText("好结局").assertExists()
        // This is the graph's 3a node, picked as text with no selectable ancestor so the tab of
        // the same name is not matched; clicking it opens the branch and closes the graph.
        rule.onNode(hasText("3a") and !hasAnyAncestor(isSelectable()), useUnmergedTree = true).performClick(); rule.waitForIdle()
        rule.onNodeWithText("分支 > 3a").assertExists(); rule.onNodeWithText("3a-1").assertExists(); assertFalse(shown("好结局"))

        // A long press on a branch tab offers its deletion.
        click("main"); rule.onNodeWithText("3a").performTouchInput { longClick() }; rule.waitForIdle()
        click("彻底删除")
        assertEquals("分支 3a 已彻底删除", toast())
        assertTrue(branch(dir, "3a").isEmpty()); assertEquals(3, branch(dir, "main").size)
        assertFalse(branch(dir, "main")[2].getBoolean("isChoiceNode")); assertTrue(choices(branch(dir, "main")[2]).isEmpty())
        assertFalse(shown("main")); assertFalse(shown("3a"))
    }

    /**
     * A jump adds the forced-jump icon to its line. The icon's dialog removes the jump, and
     * picking the jump entry in the menu of a line that already jumps clears it without asking for
     * a target.
     */
    @Test fun e8_jumpSetShownRemovedAndCleared() {
        val dir = seed("跳转", std(3)); open("跳转")
        rule.onNodeWithContentDescription("存在强制跳转").assertDoesNotExist()
        // Jumps are stored as target line ids: number 3 resolves to m3.
        jump("1", "3")
        assertEquals("已设置跳转到 3", toast()); assertEquals("m3", byId(dir, "m1").getString("jumpToLineId"))
        icon("存在强制跳转"); click("确认移除跳转")
        assertEquals("已取消跳转", toast()); assertFalse(byId(dir, "m1").has("jumpToLineId"))
        rule.onNodeWithContentDescription("存在强制跳转").assertDoesNotExist()
        jump("2", "3a"); rule.onNodeWithContentDescription("存在强制跳转").assertExists()
        menu("2"); click("数字跳转 (强制指向)")
        assertFalse(byId(dir, "m2").has("jumpToLineId")); rule.onNodeWithContentDescription("存在强制跳转").assertDoesNotExist()
    }

    @Test fun e9_searchByNumberNameText_prevNextWrapAndSwitchBranch() {
        val ls = List(30) { i -> line("m${i + 1}", to = if (i == 2) listOf("a1") else emptyList(), name = if (i == 24) "Bob" else "", text = if (i == 24) "早安" else "……") } + line("a1", "3a", name = "bob")
        seed("搜索", ls); open("搜索")
        rule.onNodeWithText("25").assertDoesNotExist()
        icon("搜索引擎")
        // The search input is the editable node next to the close-search icon.
        val field = rule.onNode(hasSetTextAction() and hasAnySibling(hasContentDescription("关闭搜索")))
        field.performTextInput("Bob"); settle()
        rule.onNodeWithText("1/2").assertExists(); rule.onNodeWithText("25").assertIsDisplayed()
        icon("下一个"); settle(); rule.onNodeWithText("2/2").assertExists(); rule.onNodeWithText("3a-1").assertIsDisplayed(); rule.onNodeWithText("25").assertDoesNotExist()
        icon("下一个"); settle(); rule.onNodeWithText("1/2").assertExists(); rule.onNodeWithText("25").assertIsDisplayed()
        icon("上一个"); settle(); rule.onNodeWithText("2/2").assertExists(); rule.onNodeWithText("3a-1").assertIsDisplayed()
        field.performTextClearance(); field.performTextInput("早安"); settle()
        rule.onNodeWithText("1/1").assertExists(); rule.onNodeWithText("25").assertIsDisplayed()
        // Search also matches display numbers, both branch labels such as 3a-1 and plain main
        // numbers such as 28.
        field.performTextClearance(); field.performTextInput("3a-1"); settle()
        rule.onNodeWithText("1/1").assertExists(); badge("3a-1").assertIsDisplayed()
        field.performTextClearance(); field.performTextInput("28"); settle()
        rule.onNodeWithText("1/1").assertExists(); badge("28").assertIsDisplayed()
    }

    // the first card's name and text fields, as shown
    private fun card() = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().take(2).map { it.config[SemanticsProperties.EditableText].text }
    /**
     * Requests focus on the i-th editable field, then types into the focused node; moving focus
     * off a field is what commits a name edit.
     */
    private fun type(i: Int, s: String) { rule.onAllNodes(hasSetTextAction())[i].performSemanticsAction(SemanticsActions.RequestFocus); rule.onNode(isFocused()).performTextInput(s); rule.waitForIdle() }

    /**
     * Undo and redo act on the whole project and rewrite the file each time. The name edit and the
     * text edit are separate steps, two added lines are two steps, and adding a line after an undo
     * removes the pending redo.
     */
    @Test fun e10_undoRedoWholeProject() {
        val dir = create("撤销")
        type(0, "甲"); type(1, "月亮"); settle() // name committed on focus loss, text after 700 ms
        icon("撤销"); assertEquals(listOf("甲", ""), card()); assertEquals("", lines(dir)[0].getString("text"))
        icon("撤销"); assertEquals(listOf("", ""), card())
        icon("重做"); icon("重做"); assertEquals(listOf("甲", "月亮"), card()); assertEquals("月亮", lines(dir)[0].getString("text"))
        addLine(); addLine()
        // Saving keeps the history: the undos that follow still remove the two added lines.
        icon("保存到本地")
        icon("撤销"); assertEquals(2, lines(dir).size); rule.onNodeWithText("3").assertDoesNotExist()
        icon("撤销"); assertEquals(1, lines(dir).size); rule.onNodeWithText("2").assertDoesNotExist()
        icon("重做"); assertEquals(2, lines(dir).size); rule.onNodeWithText("2").assertExists()
        addLine(); assertEquals(3, lines(dir).size)
        icon("重做"); assertEquals(3, lines(dir).size)
        icon("撤销"); assertEquals(2, lines(dir).size)
    }

    /**
     * The seeded projects are 7,200,000 ms (two hours) and 3,600,000 ms (one hour) old, so 乙工程 is
     * listed above 甲工程. After 甲工程 is edited and saved and the test goes back, 甲工程 is listed first.
     */
    @Test fun e11_saveAndBackListsProjectFirst() {
        val a = seed("甲工程", listOf(line("m1")), 7_200_000); seed("乙工程", listOf(line("m1")), 3_600_000)
        rule.activityRule.scenario.recreate(); rule.waitForIdle()
        assertTrue(top("乙工程") < top("甲工程"))
        click("甲工程"); addLine(); icon("保存到本地")
        // The save has written the added line to script.json before the test goes back.
        assertEquals(2, branch(a, "main").size)
        icon("返回大厅")
        rule.onNodeWithText("历史工程").assertExists()
        assertTrue(top("甲工程") < top("乙工程"))
    }

    /**
     * Exports twice through the system create-document flow: first as a plain zip, then with the
     * .vz option. The test reverses the .vz file by XOR with the key bytes repeated over the whole
     * file, and expects the same zip entries and contents as the plain export.
     */
    @Test fun e12_exportZipAndEncryptedVz() {
        val dir = seed("导出", listOf(line("m1", name = "Alice", text = "你好").put("backgroundPath", "media/bg.png")))
        // A repeating byte pattern of 3000 bytes, so the media file can be compared byte for byte
        // after the round trip.
        val bg = ByteArray(3000) { (it % 251).toByte() }; File(dir, "media/bg.png").writeBytes(bg)
        open("导出")
        val out = File(rule.activity.cacheDir, "picked").apply { mkdirs() }
        // Answers the pending ACTION_CREATE_DOCUMENT request with a file Uri. It then pumps the
        // main looper for up to 10 s until a toast containing 导出 appears, and only then reads the
        // file.
        fun export(name: String): ByteArray {
            click("选择位置并导出")
            val sa = shadowOf(rule.activity); val req = sa.nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
            val f = File(out, name); val uri = Uri.fromFile(f)
            sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
            rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); toast()?.contains("导出") == true }
            return f.readBytes()
        }
        // Maps each entry name to its bytes; readBytes on a ZipInputStream reads only the current
        // entry.
        fun entries(zip: ByteArray) = mutableMapOf<String, ByteArray>().also { m ->
            ZipInputStream(ByteArrayInputStream(zip)).use { z -> generateSequence { z.nextEntry }.forEach { m[it.name] = z.readBytes() } }
        }
        icon("导出管线工程包")
        val plain = export("a.zip")
        assertEquals("工程 [明文 .zip] 成功导出至您指定的位置！", toast())
        val pe = entries(plain)
        assertTrue(pe.keys.containsAll(listOf("config.json", "script.json", "media/bg.png")))
        assertArrayEquals(bg, pe["media/bg.png"])
        assertEquals("你好", JSONArray(String(pe["script.json"]!!)).getJSONObject(0).getString("text"))
        ShadowToast.reset()
        // Reopens the export dialog only if it closed after the first export.
        if (!shown("开启强加密模式 (.vz)")) icon("导出管线工程包")
        click("开启强加密模式 (.vz)")
        val vz = export("a.vz")
        assertEquals("工程 [加密 .vz] 成功导出至您指定的位置！", toast())
        // A zip file begins with the bytes P and K, and the .vz output must not.
        assertFalse(vz[0] == 'P'.code.toByte() && vz[1] == 'K'.code.toByte())
        val key = "EXPORT_KEY_PLACEHOLDER".toByteArray()
        // File byte i is XORed with key byte i mod key length; the result must read as a zip.
        val ve = entries(ByteArray(vz.size) { (vz[it].toInt() xor key[it % key.size].toInt()).toByte() })
        assertEquals(pe.keys, ve.keys); assertArrayEquals(bg, ve["media/bg.png"])
        assertEquals(String(pe["script.json"]!!), String(ve["script.json"]!!))
    }

    /**
     * HEX copies every main line into a branch named source and switches to it. The copies get new
     * ids but keep the same names and texts, and pressing HEX again from main leaves source at two
     * lines instead of adding more. The title shows the project name, the current branch and the
     * folder size in KB.
     */
    @Test fun e13_hexFillsSourceView_titleShowsBranchAndRom() {
        val dir = seed("源码", listOf(line("m1", name = "Alice", text = "你好"), line("m2", name = "Bob", text = "再见")))
        File(dir, "media/big.bin").writeBytes(ByteArray(5000))
        open("源码")
        // Total of all file sizes in the folder, using integer division, so the 5000-byte file
        // alone counts as 4 KB.
        fun kb() = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } / 1024
        rule.onNodeWithText("源码 > main").assertExists(); rule.onNodeWithText("ROM: ${kb()} KB").assertExists()
        click("HEX")
        rule.onNodeWithText("源码 > source").assertExists(); rule.onNodeWithText("source-2").assertExists()
        val src = branch(dir, "source")
        assertEquals(listOf("Alice" to "你好", "Bob" to "再见"), src.map { it.getString("characterName") to it.getString("text") })
        assertTrue(src.none { it.getString("id") in setOf("m1", "m2") })
        // The size is checked again after the source branch has been written to disk.
        rule.onNodeWithText("ROM: ${kb()} KB").assertExists()
        icon("选项分支拓扑"); click("main"); rule.onNodeWithText("源码 > main").assertExists()
        click("HEX"); assertEquals(2, branch(dir, "source").size)
    }

    @Test fun rule_branchNaming_nextLetterAndNestedPrefix() {
        val dir = seed("命名", std(4)); open("命名")
        choose("3", "留//坏结局"); assertEquals("已进入分支 [3b]", toast())
        rule.onNodeWithText("命名 > 3b").assertExists()
        click("3a"); choose("3a-2", "走"); assertEquals("已进入分支 [3a2a]", toast())
        assertEquals(listOf("3a", "3b"), choices(byId(dir, "m3")).map { c -> byId(dir, c.getString("targetLineId")).getString("branchId") })
        val nested = choices(byId(dir, "a2")).single()
        assertEquals("走", nested.getString("text")); assertEquals("走", nested.getString("remark"))
        assertEquals("3a2a", byId(dir, nested.getString("targetLineId")).getString("branchId"))
        // The tabs appear in the order main, 3a, 3b, 3a2a.
        assertTrue(left("main") < left("3a") && left("3a") < left("3b") && left("3b") < left("3a2a"))
        // with 3a deleted, 3 holds one choice, yet the next branch must not reuse 3b
        click("main"); rule.onNodeWithText("3a").performTouchInput { longClick() }; rule.waitForIdle(); click("彻底删除")
        choose("3", "再"); assertEquals("已进入分支 [3c]", toast())
        assertEquals(listOf("3b", "3c"), choices(byId(dir, "m3")).map { c -> byId(dir, c.getString("targetLineId")).getString("branchId") })
    }

    /**
     * Target 20 is main line m20, 3a-2 is the second line of 3a, and a bare 3a means its first
     * line. A line past the end, a missing branch line or a missing branch shows a toast and keeps
     * the jump set before.
     */
    @Test fun rule_jumpParsing_mainNumber_branchLine_branchStart_unknown() {
        val dir = seed("解析", std(20)); open("解析")
        jump("1", "20"); assertEquals("m20", byId(dir, "m1").getString("jumpToLineId"))
        jump("1", "3a-2"); assertEquals("a2", byId(dir, "m1").getString("jumpToLineId"))
        jump("1", "3a"); assertEquals("a1", byId(dir, "m1").getString("jumpToLineId"))
        for (bad in listOf("21", "3a-3", "3b")) {
            jump("1", bad); assertEquals("未找到目标行 $bad", toast()); assertEquals("a1", byId(dir, "m1").getString("jumpToLineId"))
        }
    }

    /**
     * m1 jumps into 3a, m2 into 3b, and m3 chooses both. Neither main nor the branch currently
     * open offers deletion on a long press. Deleting 3a drops m1's jump and the 3a choice, keeps
     * m2's jump, and leaves m3 a choice node with b1 only.
     */
    @Test fun rule_branchDeletion_cleansChoicesAndJumps_mainAndOpenBranchKept() {
        val ls = listOf(line("m1", jump = "a2"), line("m2", jump = "b1"), line("m3", to = listOf("a1", "b1")), line("a1", "3a"), line("a2", "3a", jump = "m1"), line("b1", "3b"))
        val dir = seed("清理", ls); open("清理")
        rule.onNodeWithText("main").performTouchInput { longClick() }; rule.waitForIdle()
        assertFalse(shown("彻底删除"))
        click("3b"); rule.onNodeWithText("3b").performTouchInput { longClick() }; rule.waitForIdle()
        assertFalse(shown("彻底删除"))
        click("main"); rule.onNodeWithText("3a").performTouchInput { longClick() }; rule.waitForIdle(); click("彻底删除")
        assertTrue(branch(dir, "3a").isEmpty())
        assertFalse(byId(dir, "m1").has("jumpToLineId")); assertEquals("b1", byId(dir, "m2").getString("jumpToLineId"))
        val m3 = byId(dir, "m3"); assertTrue(m3.getBoolean("isChoiceNode")); assertEquals(listOf("b1"), choices(m3).map { it.getString("targetLineId") })
        assertFalse(shown("3a")); rule.onNodeWithText("3b").assertExists()
    }

    /**
     * 51 inserts make 52 lines, but 52 undos only go back 50 steps, to 2 lines, so the oldest step
     * is gone.
     */
    @Test fun rule_undoKeepsAtMost50Steps() {
        val dir = create("五十")
        repeat(51) { click("1"); click("在下方插入一行") }
        assertEquals(52, lines(dir).size)
        repeat(52) { icon("撤销") }
        assertEquals(2, lines(dir).size)
    }
}
