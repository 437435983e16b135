/*
 * Keeps a visual-novel script editor's state and stores it under the app's files directory, with
 * one folder per project holding config.json, script.json, an optional cover.* image and a media
 * folder. loadProjects builds projectList from those folders. openProject or createNewProject sets
 * the current project id and fills currentLines, and after that each editing method changes
 * currentLines and calls saveProject to write script.json back. Edits that call snapshot first
 * push a serialized copy of the whole line list onto undoStack, so undo and redo swap complete
 * JSON states. Branches are lines tagged with a branchId string, and choices and jumps point at
 * other lines by id, so deletions must clear or redirect those references. Zip import and export
 * run on an IO coroutine and report back with Toasts on the main thread.
 */
package com.ralrivo.app.viewmodel

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralrivo.app.data.VnpChoice
import com.ralrivo.app.data.VnpLine
import com.ralrivo.app.data.VnpProject
import com.ralrivo.app.data.VnpSprite
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context supplies the files, cache and external directories, the SharedPreferences, the
 * content resolver for picked Uris, and every Toast. Because init calls loadProjects, projectList
 * is already filled when construction finishes.
 */
class EditorViewModel(val context: Context) {
    /**
     * Rebuilt from disk by every loadProjects call and sorted newest first by folder timestamp.
     */
    val projectList = mutableStateListOf<VnpProject>()
    /**
     * Holds every line of the open project, across all branches, in one flat list. A branch's
     * order is the order its lines appear in this list, and createBranch, setJumpToMainline and
     * batchApplyMedia all count positions that way.
     */
    val currentLines = mutableStateListOf<VnpLine>()

    /**
     * An empty id means no project is open, and saveProject returns without writing anything in
     * that state.
     */
    var currentProjectId = mutableStateOf("")
    var currentProjectTitle = mutableStateOf("")
    private val prefs = context.getSharedPreferences("vnp_prefs", Context.MODE_PRIVATE)
    /**
     * Read once at construction. Later changes to isDarkMode are persisted only when saveTheme is
     * called.
     */
    val isDarkMode = mutableStateOf(prefs.getBoolean("isDarkMode", false))

    // 将页面当前分支作为状态变量，隔绝操作行与显示索引
    var currentBranchView = mutableStateOf("main")

    /**
     * Set true before the export coroutine starts. The coroutine sets it back to false on the main
     * thread on both the success path and the failure path.
     */
    val isExporting = mutableStateOf(false)

    init {
        loadProjects()
    }

    fun saveTheme() {
        prefs.edit().putBoolean("isDarkMode", isDarkMode.value).apply()
    }

    /**
     * Re-evaluated on every access and creates the folder if it is missing, so callers can list it
     * or build child paths without checking first.
     */
    private val projectsDir: File get() {
        val dir = File(context.filesDir, "vnp_projects")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun loadProjects() {
        projectList.clear()
        // If listFiles returns null, projectList stays empty. Entries that are not directories are
        // ignored.
        projectsDir.listFiles()?.forEach { projDir ->
            if (projDir.isDirectory) {
                val configFile = File(projDir, "config.json")
                var title = projDir.name
                // Defaults used when a folder has no config.json or its config cannot be read.
                var orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER

                // 读取工程配置文件 (包含标题与横竖屏)
                if (configFile.exists()) {
                    // When config.json fails to parse, the empty catch keeps the folder name as
                    // the title and the default orientation.
                    try {
                        val obj = JSONObject(configFile.readText())
                        title = obj.optString("title", projDir.name)
                        orientation = obj.optInt("orientation", ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
                    } catch (e: Exception) {}
                } else {
                    // 兼容旧版本存档
                    val titleFile = File(projDir, "title.txt")
                    // Older folders without config.json fall back to title.txt. A blank title.txt
                    // also falls back to the folder name.
                    if (titleFile.exists()) title = titleFile.readText().takeIf { it.isNotBlank() } ?: projDir.name
                }

                // 寻找封面图
                val coverFile = projDir.listFiles()?.find { it.name.startsWith("cover.") }
                // coverPath is the first entry in the folder whose name starts with "cover.", or
                // null when there is none.
                projectList.add(
                    VnpProject(
                        id = projDir.name,
                        title = title,
                        lastModified = projDir.lastModified(),
                        coverPath = coverFile?.absolutePath,
                        orientation = orientation
                    )
                )
            }
        }
        // The folder's last-modified time decides the order. saveProject, duplicateProject and
        // importProjectZip each reset it to now, so the project touched most recently comes first.
        projectList.sortByDescending { it.lastModified }
    }

    // 重命名工程
    fun renameProject(project: VnpProject, newTitle: String) {
        val projDir = File(projectsDir, project.id)
        if (projDir.exists()) {
            // title.txt is always rewritten, and config.json is patched too when it exists.
            // loadProjects reads config.json first, so title.txt decides the title only when
            // config.json is absent.
            File(projDir, "title.txt").writeText(newTitle)
            // 同步更新 config.json，保证横竖屏数据和【标题】完整统一
            val configFile = File(projDir, "config.json")
            if (configFile.exists()) {
                try {
                    val obj = JSONObject(configFile.readText())
                    obj.put("title", newTitle)
                    configFile.writeText(obj.toString())
                } catch (e: Exception) {}
            }
            loadProjects()
            Toast.makeText(context, "重命名成功", Toast.LENGTH_SHORT).show()
        }
    }

    // 设置工程封面
    fun setProjectCover(project: VnpProject, uri: Uri) {
        val projDir = File(projectsDir, project.id)
        if (!projDir.exists()) return
        // Existing covers are removed first. Otherwise a new cover with a different extension
        // would sit next to the old one, and loadProjects might pick either.
        projDir.listFiles()?.forEach { if (it.name.startsWith("cover.")) it.delete() }

        var fileName = "cover.jpg"
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1) {
                    // The extension is taken from the picked file's display name: "photo.png"
                    // gives "png", and a name with no dot gives "jpg".
                    val ext = cursor.getString(nameIndex).substringAfterLast('.', "jpg")
                    // An empty extension, or one containing a path separator, is replaced by
                    // "jpg". For example, the display name "shot." gives "cover.jpg".
                    fileName = "cover." + (ext.takeIf { it.isNotEmpty() && !it.contains('/') && !it.contains(File.separatorChar) } ?: "jpg")
                }
            }
        }

        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(File(projDir, fileName)).use { output ->
                    input.copyTo(output)
                }
            }
            Toast.makeText(context, "封面设置成功！", Toast.LENGTH_SHORT).show()
            loadProjects()
        } catch (e: Exception) {
            Toast.makeText(context, "封面设置失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the File from the path cached at the last loadProjects call. It does not check that
     * the file still exists.
     */
    fun getProjectCoverFile(project: VnpProject): File? = project.coverPath?.let { File(it) }

    // 导出为明文 .vnp.zip 到应用的外部文件目录
    fun exportProjectZip(project: VnpProject) {
        // Export works from currentLines and currentProjectId. openProject therefore loads this
        // project first, which replaces whatever project was open and clears its undo and redo
        // history.
        openProject(project)
        // The zip is named after the project title and written to the app's external files
        // directory. Encryption is off here, so the archive is written unchanged.
        exportProject(Uri.fromFile(File(context.getExternalFilesDir(null), "${project.title}.vnp.zip")))
    }

    // 复制工程副本
    fun duplicateProject(project: VnpProject) {
        val srcDir = File(projectsDir, project.id)
        if (!srcDir.exists()) return

        // New ids are "proj_" plus the current millisecond time, the same scheme createNewProject
        // and importProjectZip use.
        val newId = "proj_${System.currentTimeMillis()}"
        val destDir = File(projectsDir, newId)
        try {
            // Copies everything in the source folder, including script.json, the media folder and
            // any cover. The true flag overwrites files already at the destination.
            srcDir.copyRecursively(destDir, true)
            val newTitle = "${project.title} - 副本"
            File(destDir, "title.txt").writeText(newTitle)

            // 修改副本配置标题
            val configFile = File(destDir, "config.json")
            if (configFile.exists()) {
                // If config.json fails to parse here, the code jumps to the catch, which shows the
                // failure Toast. The copied folder stays on disk.
                val obj = JSONObject(configFile.readText())
                obj.put("title", newTitle)
                configFile.writeText(obj.toString())
            }

            // Gives the copy a fresh timestamp so loadProjects lists it first.
            destDir.setLastModified(System.currentTimeMillis())
            loadProjects()
            Toast.makeText(context, "已成功创建副本", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "创建副本失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun createNewProject(title: String, orientation: Int) {
        val id = "proj_${System.currentTimeMillis()}"
        // The folder name doubles as the project id that later code uses to find the folder.
        val projDir = File(projectsDir, id).apply { mkdirs() }
        // 新建 media 目录以便存放所有的外导素材和相机库
        File(projDir, "media").mkdirs()

        // 生成打包工程需要的固定 config.json，保存开局选定的【标题】和【横竖屏】
        val configObj = JSONObject().apply {
            put("title", title)
            put("orientation", orientation)
        }
        // This config.json fixes the orientation chosen at creation. saveProject later rewrites
        // only its title.
        File(projDir, "config.json").writeText(configObj.toString())

        // Switches the editor to the new project, starting on the main branch with one blank line
        // so currentLines is never empty.
        currentProjectId.value = id
        currentProjectTitle.value = title
        currentBranchView.value = "main"
        currentLines.clear()
        currentLines.add(VnpLine())
        // History from the previously open project is discarded, because its JSON states belong to
        // another project's lines.
        undoStack.clear()
        redoStack.clear()
        // Writes script.json. The following loadProjects call then picks up the new folder.
        saveProject()
        loadProjects()
    }

    fun openProject(project: VnpProject) {
        currentProjectId.value = project.id
        currentProjectTitle.value = project.title
        currentBranchView.value = "main"
        currentLines.clear()
        undoStack.clear()
        redoStack.clear()

        // script.json is a JSON array with one object per line, in the format
        // serializeCurrentLines writes.
        val scriptFile = File(File(projectsDir, project.id), "script.json")
        if (scriptFile.exists()) {
            try {
                val content = scriptFile.readText().trim()
                // 安全前置检测：校验内容是否是一个标准的 JSON 数组结构
                if (content.isNotEmpty() && content.startsWith("[")) {
                    // restoreLinesFromJson replaces currentLines only after the whole array has
                    // parsed. If it throws, currentLines stays empty from the clear above.
                    restoreLinesFromJson(content)
                }
            } catch (e: Exception) {
                Toast.makeText(context, "读取工程数据出错", Toast.LENGTH_SHORT).show()
            }
        }
        // Guarantees at least one line, whether script.json is missing, empty or unreadable.
        if (currentLines.isEmpty()) {
            currentLines.add(VnpLine())
        }
        updateProjectSize()
    }

    // 工程目录大小 (KB)，打开与保存时更新
    val projectSize = mutableStateOf(0L)

    private fun updateProjectSize() {
        // Adds up the sizes of all files under the project folder and divides by 1024 using
        // integer division. For example, 1536 bytes gives 1.
        projectSize.value = File(projectsDir, currentProjectId.value).walkTopDown().filter { it.isFile }.sumOf { it.length() } / 1024
    }

    // --- 撤销与重做栈 ---
    val undoStack = mutableStateListOf<String>()
    /**
     * Each entry is a full serialized copy of currentLines, with the newest at the end of the
     * list.
     */
    val redoStack = mutableStateListOf<String>()

    // 拍下当前状态的快照
    fun snapshot() {
        val currentStateJson = serializeCurrentLines()
        // A state equal to the top of undoStack is not pushed again. This is why nested calls add
        // a single entry, such as removeJump calling snapshot and then updateLine calling it
        // again.
        if (undoStack.isEmpty() || undoStack.last() != currentStateJson) {
            undoStack.add(currentStateJson)
            // Capped at 50 entries: the 51st push drops the oldest one.
            if (undoStack.size > 50) undoStack.removeAt(0) // 最多存50步防内存溢出
            // Redo history is dropped only when a new, different state is actually recorded.
            redoStack.clear() // 发生新的交互，抛弃重做历史
        }
    }

    /**
     * Each edit takes its snapshot before changing anything, so the top of undoStack is the state
     * before the latest edit. The present state moves to redoStack so redo can bring it back.
     */
    fun undo() {
        if (undoStack.isNotEmpty()) {
            // 将当前状态推入重做栈
            redoStack.add(serializeCurrentLines())
            // 弹出上一步状态
            val prevState = undoStack.removeLast()
            restoreLinesFromJson(prevState)
            // Saves without taking a snapshot, so undoing does not itself become an undo step.
            saveProject(false)
        }
    }

    /**
     * Mirrors undo: the present state goes back onto undoStack, and the newest redo state is
     * restored and saved.
     */
    fun redo() {
        if (redoStack.isNotEmpty()) {
            // 将当前状态推入撤销栈
            undoStack.add(serializeCurrentLines())
            // 弹出下一步状态
            val nextState = redoStack.removeLast()
            restoreLinesFromJson(nextState)
            saveProject(false)
        }
    }

    // 提炼的底层序列化工具
    private fun serializeCurrentLines(): String {
        // Null media paths and a null jumpToLineId are left out of the JSON. restoreLinesFromJson
        // reads a missing key back as null.
        val jsonArray = JSONArray()
        // Iterates over a plain copy of the observable list.
        currentLines.toList().forEach { line ->
            jsonArray.put(JSONObject().apply {
                put("id", line.id)
                put("characterName", line.characterName)
                put("text", line.text)
                line.avatarPath?.let { put("avatarPath", it) }
                line.backgroundPath?.let { put("backgroundPath", it) }
                line.bgmPath?.let { put("bgmPath", it) }
                line.sfxPath?.let { put("sfxPath", it) }
                put("sprites", JSONArray().apply {
                    // Each sprite is stored as its path and its integer position.
                    line.sprites.forEach { put(JSONObject().apply { put("path", it.path); put("position", it.position) }) }
                })
                put("isChoiceNode", line.isChoiceNode)
                put("choices", JSONArray().apply {
                    line.choices.forEach { put(JSONObject().apply { put("text", it.text); put("remark", it.remark); put("targetLineId", it.targetLineId) }) }
                })
                line.jumpToLineId?.let { put("jumpToLineId", it) }
                put("branchId", line.branchId)
                put("isBgmLoop", line.isBgmLoop)
            })
        }
        return jsonArray.toString()
    }

    // 提炼的底层反序列化工具
    private fun restoreLinesFromJson(jsonString: String) {
        // Malformed JSON throws here or while reading a choice. The new list is built first, so
        // currentLines is left unchanged if any line fails.
        val jsonArray = JSONArray(jsonString)
        val loadedLines = mutableListOf<VnpLine>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val choicesList = mutableListOf<VnpChoice>()
            val choicesArray = obj.optJSONArray("choices")
            if (choicesArray != null) for (j in 0 until choicesArray.length()) {
                val cObj = choicesArray.getJSONObject(j)
                // getString requires text, remark and targetLineId on every choice, and a missing
                // one throws.
                choicesList.add(VnpChoice(cObj.getString("text"), cObj.getString("remark"), cObj.getString("targetLineId")))
            }

            val spritesList = mutableListOf<VnpSprite>()
            val spritesArray = obj.optJSONArray("sprites")
            if (spritesArray != null) {
                for (j in 0 until spritesArray.length()) {
                    val sObj = spritesArray.getJSONObject(j)
                    // A sprite without a position gets 64, the same default copyMediaToProject
                    // uses.
                    spritesList.add(VnpSprite(sObj.getString("path"), sObj.optInt("position", 64)))
                }
            } else if (obj.has("characterPath") && obj.getString("characterPath") != "null") {
                spritesList.add(VnpSprite(obj.getString("characterPath"), 64))
            }

            // 对不安全字段（null、空字符串）做兼容校验，并兜底防止 id 缺失导致解析崩溃
            loadedLines.add(VnpLine(
                id = obj.optString("id", UUID.randomUUID().toString()),
                characterName = obj.optString("characterName", ""),
                text = obj.optString("text", ""),
                avatarPath = obj.optString("avatarPath", "").takeIf { it.isNotBlank() && it != "null" },
                backgroundPath = obj.optString("backgroundPath", "").takeIf { it.isNotBlank() && it != "null" },
                bgmPath = obj.optString("bgmPath", "").takeIf { it.isNotBlank() && it != "null" },
                sfxPath = obj.optString("sfxPath", "").takeIf { it.isNotBlank() && it != "null" },
                sprites = spritesList,
                isChoiceNode = obj.optBoolean("isChoiceNode", false),
                choices = choicesList,
                jumpToLineId = obj.optString("jumpToLineId", "").takeIf { it.isNotBlank() && it != "null" },
                branchId = obj.optString("branchId", "main"),
                isBgmLoop = obj.optBoolean("isBgmLoop", false)
            ))
        }
        // Swaps in all parsed lines in a single clear and addAll, after parsing has succeeded.
        currentLines.clear()
        currentLines.addAll(loadedLines)
    }

    fun removeProjectData(project: VnpProject) {
        val projDir = File(projectsDir, project.id)
        // Removes the folder with its script, media and cover. The current editor state is left as
        // it is.
        if (projDir.exists()) projDir.deleteRecursively()
        loadProjects()
        Toast.makeText(context, "工程已删除", Toast.LENGTH_SHORT).show()
    }

    /**
     * Appends to the end of the full list with the viewed branch id, so the new line becomes the
     * last line of that branch.
     */
    fun addLine() { snapshot()
        currentLines.add(VnpLine(branchId = currentBranchView.value)); saveProject(false) }
    fun insertLineBelow(lineId: String) {
        snapshot()
        val index = currentLines.indexOfFirst { it.id == lineId }
        if (index != -1) {
            // The inserted line takes the branch of the line above it, so it stays in the same
            // branch even if the view shows another one.
            currentLines.add(index + 1, VnpLine(branchId = currentLines[index].branchId))
            saveProject(false)
        }
    }

    // 删除当前行
    fun deleteLine(lineId: String) {
        snapshot()
        // The snapshot is already taken before this lookup. An unknown id returns without saving.
        val lineToDelete = currentLines.find { it.id == lineId } ?: return
        val bId = lineToDelete.branchId
        currentLines.remove(lineToDelete)

        // 找到同分支下的第一个节点作为重新连接的目标，如果没有则直接抹除指向
        val firstLineOfBranch = currentLines.firstOrNull { it.branchId == bId }

        // Choices that targeted the deleted line are redirected to the first remaining line of its
        // branch. If the branch is now empty, those choices are dropped. For example, deleting the
        // only line of branch "3a" removes the choice leading to it, and a parent with no choices
        // left stops being a choice node.
        currentLines.forEach { l ->
            val newChoices = l.choices.mapNotNull { choice ->
                if (choice.targetLineId == lineId) {
                    if (firstLineOfBranch != null) choice.copy(targetLineId = firstLineOfBranch.id) else null
                } else choice
            }
            // Line fields are reassigned in place, and only when the choice list actually changed.
            if (newChoices != l.choices) {
                l.choices = newChoices
                if (l.choices.isEmpty()) l.isChoiceNode = false
            }
            if (l.jumpToLineId == lineId) l.jumpToLineId = null // 指向被删行的跳转直接清除
        }

        // Once a non-main branch has no lines left, a view still showing it falls back to "main".
        if (bId != "main" && currentLines.none { it.branchId == bId }) {
            if (currentBranchView.value == bId) currentBranchView.value = "main"
        }
        // Keeps at least one line, even after the last one is deleted.
        if (currentLines.isEmpty()) currentLines.add(VnpLine())
        saveProject(false)
    }

    fun deleteBranch(branchId: String) {
        if (branchId == "main") {
            Toast.makeText(context, "主线不能删除！", Toast.LENGTH_SHORT).show()
            return
        }
        snapshot()

        // 1. 获取属于该分支及其子分支（分支名以它开头）的所有行ID
        val branchLines = currentLines.filter { it.branchId.startsWith(branchId) }
        // Matching by prefix also catches child branches, because createBranch builds a child id
        // by appending to its parent's id. For example, deleting "3a" also removes "3a2b".
        val linesToDelete = branchLines.map { it.id }.toSet()

        // 2. 物理删除这些行
        currentLines.removeAll { it.branchId.startsWith(branchId) }

        // 3. 清扫残留：找到所有主线或其他分支中，跳转或选项指向了已删除行ID的节点，将它们设为 null/移除
        val linesCopy = currentLines.toList()
        // Loops over a copy. Nothing is removed inside the loop, so index i still points at the
        // same line in currentLines.
        linesCopy.forEachIndexed { i, line ->
            var changed = false
            // Choices that pointed at any removed line are dropped rather than redirected, unlike
            // deleteLine.
            val newChoices = line.choices.filterNot { it.targetLineId in linesToDelete }
            if (newChoices.size != line.choices.size) {
                line.choices = newChoices
                if (line.choices.isEmpty()) line.isChoiceNode = false
                changed = true
            }
            if (line.jumpToLineId in linesToDelete) {
                line.jumpToLineId = null
                changed = true
            }
            // Puts a fresh copy of the changed line back into its slot in the observable list.
            if (changed) currentLines[i] = line.copy()
        }

        // 4. 如果当前正处在这个分支中，强制退回主线视角
        if (currentBranchView.value == branchId) currentBranchView.value = "main"

        saveProject(false)
        Toast.makeText(context, "分支 $branchId 已彻底删除", Toast.LENGTH_SHORT).show()
    }

    // 根据指定 ID 更新行数据
    fun updateLine(lineId: String, update: (VnpLine) -> VnpLine) {
        snapshot()
        val index = currentLines.indexOfFirst { it.id == lineId }
        if (index != -1) {
            // The update function receives the current line and returns the line that replaces it,
            // usually a data-class copy.
            currentLines[index] = update(currentLines[index])
        }
        saveProject(false)
    }

    // 每行编辑缓冲：角色名、台词、BGM 文件名，以及台词的逐行撤销历史
    val charNameBufferMap = mutableMapOf<String, MutableState<String>>()
    val textBufferMap = mutableMapOf<String, MutableState<String>>()
    val bgmFileNameBufferMap = mutableMapOf<String, MutableState<String>>()
    /**
     * All four maps are keyed by line id. textUndoCache keeps an observable list of past text
     * values for each line.
     */
    val textUndoCache = mutableMapOf<String, SnapshotStateList<String>>()

    /**
     * Empties the caller's map together with all four per-line buffers, so entries keyed by line
     * ids that no longer exist do not linger.
     */
    fun cleanupFocusAndCache(map: MutableMap<String, Any>) {
        map.clear()
        charNameBufferMap.clear()
        textBufferMap.clear()
        bgmFileNameBufferMap.clear()
        textUndoCache.clear()
    }

    fun updateLineProperties(lineId: String, name: String, text: String) {
        // Both name and text change in a single updateLine call, so together they form one undo
        // step.
        updateLine(lineId) { it.copy(characterName = name, text = text) }
    }

    // 丢弃未提交的台词缓冲，返回已保存的台词
    fun undoText(lineId: String, text: String): String {
        // Removing the buffer means the next read starts again from the saved line. If the line no
        // longer exists, the text passed in is returned.
        textBufferMap.remove(lineId)
        return currentLines.find { it.id == lineId }?.text ?: text
    }

    // 按 头像、背景、BGM、音效、立绘 的顺序找到本行第一个媒体
    fun browseSources(lineId: String): Pair<String, String> {
        // Returns the pair ("empty", "") when the line is missing or has no media.
        val line = currentLines.find { it.id == lineId } ?: return "empty" to ""
        val type = when {
            line.avatarPath != null -> "avatar"
            line.backgroundPath != null -> "bg"
            line.bgmPath != null -> "bgm"
            line.sfxPath != null -> "sfx"
            line.sprites.isNotEmpty() -> "char"
            else -> return "empty" to ""
        }
        // The second part is the readable file summary that getMediaFileInfo builds for that media
        // type.
        return type to getMediaFileInfo(type, lineId)
    }

    fun updateLineBgmFileName(lineId: String, name: String) {
        // A blank name clears the BGM. Any other name is stored under media/, so "rain.mp3"
        // becomes "media/rain.mp3".
        updateLine(lineId) { it.copy(bgmPath = name.takeIf { n -> n.isNotBlank() }?.let { n -> "media/$n" }) }
    }

    fun updateLineSoundEffect(lineId: String, name: String) {
        // Follows the same rule as the BGM name: blank clears the sound effect, and anything else
        // becomes "media/" plus the name.
        updateLine(lineId) { it.copy(sfxPath = name.takeIf { n -> n.isNotBlank() }?.let { n -> "media/$n" }) }
    }

    fun toggleBgmLoop(lineId: String) {
        // Flips the loop flag as one undoable, saved edit.
        updateLine(lineId) { it.copy(isBgmLoop = !it.isBgmLoop) }
    }

    // 删除本行位于该位置轨道上的全部立绘
    fun deleteSpatialTrack(lineId: String, position: String) {
        // Positions are integers compared as text, so passing "64" removes every sprite at
        // position 64.
        updateLine(lineId) { line -> line.copy(sprites = line.sprites.filterNot { it.position.toString() == position }) }
    }

    // 源码视图：当前分支的台词复制到 source 分支（新 id，替换旧的 source 行）
    val sourceBranches = mutableStateListOf<String>()
    var allowSourceJump = false
    var jumpQuery = ""

    /**
     * Copies the viewed branch's lines, with fresh ids, into branch "source" and removes the
     * previous source lines first. Choices and jumps inside the copies still point at the original
     * line ids.
     */
    fun extractToSource() {
        val branch = currentBranchView.value
        snapshot()
        val copies = currentLines.filter { it.branchId == branch }.map { it.copy(id = UUID.randomUUID().toString(), branchId = "source") }
        currentLines.removeAll { it.branchId == "source" }
        currentLines.addAll(copies)
        // Records each extracted branch name once.
        if (branch !in sourceBranches) sourceBranches.add(branch)
        saveProject(false)
    }

    fun moveSpriteUp(lineId: String, spriteIndex: Int) {
        // Swaps the sprite with the one before it, and index 0 does nothing. For example, [A, B,
        // C] with index 2 becomes [A, C, B].
        if (spriteIndex > 0) updateLine(lineId) { line ->
            line.copy(sprites = line.sprites.toMutableList().apply { add(spriteIndex - 1, removeAt(spriteIndex)) }) }
    }
    fun moveSpriteDown(lineId: String, spriteIndex: Int) {
        val line = currentLines.firstOrNull { it.id == lineId } ?: return
        // Checks the index against the line's current sprite count before building the edit, so
        // the last sprite does nothing.
        if (spriteIndex < line.sprites.size - 1) updateLine(lineId) { currentLine ->
            currentLine.copy(sprites = currentLine.sprites.toMutableList().apply { add(spriteIndex + 1, removeAt(spriteIndex)) }) }
    }
    fun deleteSprite(lineId: String, spriteIndex: Int) {
        // Removes the sprite at the given index from a copy of the list and stores the copy.
        updateLine(lineId) { line -> line.copy(sprites = line.sprites.toMutableList().apply { removeAt(spriteIndex) }) } }
    fun updateSpritePosition(lineId: String, spriteIndex: Int, newPos: Int) {
        updateLine(lineId) { line ->
            val updatedSprites = line.sprites.toMutableList()
            // Only the chosen sprite's position changes, and the order of the other sprites stays
            // the same.
            updatedSprites[spriteIndex] = updatedSprites[spriteIndex].copy(position = newPos)
            line.copy(sprites = updatedSprites)
        }
    }

    fun createBranch(sourceLineId: String, input: String) {
        snapshot()
        val sourceLine = currentLines.find { it.id == sourceLineId } ?: return
        val bId = sourceLine.branchId
        val branchLines = currentLines.filter { it.branchId == bId }
        // A 0-based position counted among the lines of the source line's own branch, not the full
        // list.
        val sourceIndexInBranch = branchLines.indexOf(sourceLine)



        // --- 解析面板输入的 文本 // 行内注 ---
        val parts = input.split("//")
        // Splits the text on "//": "Go left // sneak" gives text "Go left" and remark "sneak".
        // Without "//", the remark equals the text.
        val text = parts.getOrNull(0)?.trim() ?: "选项"
        val remark = parts.getOrNull(1)?.trim() ?: text

        // 基于当前父行中已经包含的选项总数，顺延后缀，并跳过已被占用的分支名！
        // 父行 3 下的第一个选项是 3a，如果要新增，下一个就是 3b，再下一个是 3c！
        val choiceCount = sourceLine.choices.size
        // A main-branch line at position 3 gives the prefix "3". The second line of branch "3a"
        // gives "3a2".
        val branchPrefix = if (bId == "main") "${sourceIndexInBranch + 1}" else "$bId${(sourceIndexInBranch + 1)}"
        // The suffix starts at 'a' plus the number of existing choices and moves forward past any
        // names already used. With one existing choice it tries 'b', and if branch "3b" already
        // exists it uses "3c".
        val suffixChar = generateSequence('a' + choiceCount) { it + 1 }.first { c -> currentLines.none { it.branchId == "$branchPrefix$c" } }
        val newBranchId = "$branchPrefix$suffixChar"

        // 创建新的空白分支行
        val newLine = VnpLine(branchId = newBranchId)
        // The new blank line goes at the end of the full list and is the first and only line of
        // the new branch.
        currentLines.add(newLine)

        // 动态变更发起来源的父节点，为它压入第 N 个选项数据
        val newChoices = sourceLine.choices.toMutableList()
        newChoices.add(VnpChoice(text, remark, newLine.id))

        // The source line's fields are set in place, and the view then switches to the new branch.
        sourceLine.isChoiceNode = true
        sourceLine.choices = newChoices

        currentBranchView.value = newBranchId

        saveProject(false)
        // 提醒编辑者已进入刚刚新建的子分支
        Toast.makeText(context, "已进入分支 [$newBranchId]", Toast.LENGTH_SHORT).show()
    }



    fun setJumpToMainline(sourceLineId: String, input: String) {
        var targetBranch = "main"
        var targetIndexInBranch = 1
        val cleanInput = input.trim()

        // 解析：如果输入的是数字（如 20），我们默认它是要跳回主线中的第 20 行
        // 如果输入的是 10a，则是跳回 10a 分支中的第 1 行
        val parts = cleanInput.split("-")
        if (parts.size == 1 && cleanInput.toIntOrNull() != null) {
            targetBranch = "main" // 数字默认收敛到主线
            targetIndexInBranch = cleanInput.toInt()
        } else if (parts.size == 2) {
            targetBranch = parts[0]
            targetIndexInBranch = parts[1].toIntOrNull() ?: 1
        } else {
            // 支持输入 10a 这种直接指向分支的特殊写法
            targetBranch = cleanInput
            targetIndexInBranch = 1
        }

        // 在目标分支的行中按序号寻址
        val targetBranchLines = currentLines.filter { it.branchId == targetBranch }
        val targetLine = targetBranchLines.getOrNull(targetIndexInBranch - 1)

        if (targetLine != null) {
            // Stores the target's id rather than its position, so the jump still points at the
            // same line after other lines move.
            updateLine(sourceLineId) { line -> line.copy(jumpToLineId = targetLine.id) }
            Toast.makeText(context, "已设置跳转到 $cleanInput", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "未找到目标行 $cleanInput", Toast.LENGTH_SHORT).show()
        }
    }

    // 跨向流下的连续媒体资源一键横扫覆盖（具备精准行号区间覆写逻辑）
    fun batchApplyMedia(mediaType: String, sourceLineId: String,  startLine: Int, endLine: Int) {
        val sourceLine = currentLines.find { it.id == sourceLineId } ?: return
        // For "char", the whole sprite list of the source line is copied instead of a single path.
        val pathToApply = when (mediaType) {
            "avatar" -> sourceLine.avatarPath
            "bg" -> sourceLine.backgroundPath
            "bgm" -> sourceLine.bgmPath
            "sfx" -> sourceLine.sfxPath
            "char" -> null // 立绘特殊处理
            else -> null
        }
        // Returns before taking a snapshot when the source line has none of the requested media.
        if (pathToApply == null && mediaType != "char") {
            Toast.makeText(context, "当前行没有该媒体", Toast.LENGTH_SHORT).show(); return
        }

        snapshot()
        // 在当前分支的行中寻址
        val branchLines = currentLines.filter { it.branchId == currentBranchView.value }
        // startLine and endLine are 1-based and inclusive, and are clamped to the branch. With 5
        // branch lines, 0 to 9 covers indices 0 to 4, while 7 to 9 gives 6 to 4 and returns.
        val startIdx = (startLine - 1).coerceAtLeast(0)
        val endIdx = (endLine - 1).coerceAtMost(branchLines.size - 1)
        if (startIdx > endIdx) return

        for (i in startIdx..endIdx) {
            val targetId = branchLines[i].id
            // Branch lines can be interleaved with other branches' lines in the full list, so each
            // one is located there by id.
            val currentIdxInFull = currentLines.indexOfFirst { it.id == targetId }
            if (currentIdxInFull == -1) continue
            val line = currentLines[currentIdxInFull]

            val newLine = when (mediaType) {
                "avatar" -> line.copy(avatarPath = pathToApply)
                "bg" -> line.copy(backgroundPath = pathToApply)
                "bgm" -> line.copy(bgmPath = pathToApply)
                "sfx" -> line.copy(sfxPath = pathToApply)
                "char" -> line.copy(sprites = sourceLine.sprites.toList())
                else -> line
            }
            // 在完整的行列表里进行替换
            currentLines[currentIdxInFull] = newLine
        }
        saveProject(false)
        Toast.makeText(context, "已批量应用", Toast.LENGTH_SHORT).show()
    }

    fun clearMedia(lineId: String, mediaType: String) {
        // An unknown type leaves the line unchanged but still records an undo step, saves and
        // shows the Toast.
        updateLine(lineId) { line ->
            when (mediaType) {
                "avatar" -> line.copy(avatarPath = null)
                "bg" -> line.copy(backgroundPath = null)
                "bgm" -> line.copy(bgmPath = null)
                "sfx" -> line.copy(sfxPath = null)
                "char" -> line.copy(sprites = emptyList())
                else -> line
            }
        }
        Toast.makeText(context, "已清空该资源", Toast.LENGTH_SHORT).show()
    }

    /**
     * Paths are relative to the project folder. A missing line, a missing path and a missing file
     * each return a different message.
     */
    fun getMediaFileInfo(mediaType: String, lineId: String): String {
        val line = currentLines.find { it.id == lineId } ?: return "未找到行数据"
        val path = when (mediaType) {
            "avatar" -> line.avatarPath
            "bg" -> line.backgroundPath
            "bgm" -> line.bgmPath
            "sfx" -> line.sfxPath
            else -> null
        }

        if (path == null) return "无文件绑定"

        val file = File(File(projectsDir, currentProjectId.value), path)
        if (!file.exists()) return "文件已丢失"

        val sizeKb = file.length() / 1024
        // Sizes above 1024 KB switch to MB: 2048 KB shows "2.00 MB", while exactly 1024 KB stays
        // "1024 KB".
        val sizeStr = if (sizeKb > 1024) "%.2f MB".format(sizeKb / 1024f) else "$sizeKb KB"
        return "文件名: ${file.name}\n大小: $sizeStr"
    }

    /**
     * Defaults to no snapshot, because callers that edit lines usually take their own snapshot
     * before changing anything.
     */
    fun saveProject(recordSnapshot: Boolean = false) {
        // Nothing is written while no project is open.
        if (currentProjectId.value.isEmpty()) return
        if (recordSnapshot) { snapshot() }
        val projDir = File(projectsDir, currentProjectId.value)
        if (!projDir.exists()) projDir.mkdirs()

        // 数据安全防护：如果历史工程中没有 config.json，保存时补全自动生成
        val configFile = File(projDir, "config.json")
        // Older projects get a config.json on their first save, titled from title.txt or the
        // current title, with the default orientation.
        if (!configFile.exists()) {
            val titleFile = File(projDir, "title.txt")
            val fallbackTitle = if (titleFile.exists()) titleFile.readText() else currentProjectTitle.value
            val configObj = JSONObject().apply {
                put("title", fallbackTitle)
                put("orientation", ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
            }
            configFile.writeText(configObj.toString())
        } else {
            try {
                // 确保当标题在内存层面更名后，config.json 始终跟得上节奏
                val obj = JSONObject(configFile.readText())
                // Every save overwrites the config title with currentProjectTitle and keeps the
                // orientation already stored.
                obj.put("title", currentProjectTitle.value)
                configFile.writeText(obj.toString())
            } catch (e: Exception) {}
        }

        // The whole line list, all branches included, is rewritten on every save.
        File(projDir, "script.json").writeText(serializeCurrentLines())
        // Updates the folder time that loadProjects sorts by.
        projDir.setLastModified(System.currentTimeMillis())
        updateProjectSize()
    }

    fun importFromTxt(uri: Uri) {
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val text = input.bufferedReader().readText()
                // Blank lines are dropped, so the reported count covers non-blank lines only.
                val lines = text.lines().filter { it.isNotBlank() }
                snapshot()

                // A project holding one empty line, as a new one does, has that line replaced
                // rather than kept above the import. The snapshot is taken before this, so undo
                // brings it back.
                if (currentLines.size == 1 && currentLines[0].characterName.isEmpty() && currentLines[0].text.isEmpty()) currentLines.clear()
                val currentBranch = currentBranchView.value
                lines.forEach { line ->
                    val delimiterIndex = line.indexOfAny(charArrayOf(':', '：'))
                    // A colon within the first 15 characters marks a speaker: "Alice: Hi" gives
                    // name "Alice" and text "Hi". A line whose first colon comes later stays whole
                    // as narration.
                    if (delimiterIndex != -1 && delimiterIndex < 15) {
                        val name = line.substring(0, delimiterIndex).trim()
                        val content = line.substring(delimiterIndex + 1).trim()
                        currentLines.add(VnpLine(characterName = name, text = content, branchId = currentBranch))
                    } else currentLines.add(VnpLine(text = line.trim(), branchId = currentBranch))
                }
                // Saves without a new snapshot. The whole import undoes as one step.
                saveProject(false)
                Toast.makeText(context, "成功导入 ${lines.size} 行文本！", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) { Toast.makeText(context, "导入TXT失败", Toast.LENGTH_SHORT).show() }
    }

    // 把导入/拍摄/库内的媒资静默搬入当前工程目录并更新 Path！
    fun copyMediaToProject(uri: Uri, mediaType: String, lineId: String) {
        val projDir = File(projectsDir, currentProjectId.value)
        val mediaDir = File(projDir, "media").apply { mkdirs() }
        val timestamp = System.currentTimeMillis()
        var fileName = "media_$timestamp"
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) { val nIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (nIdx != -1) fileName = cursor.getString(nIdx) }
        }
        // Keeps only the last part of the display name, so "a/b.png" becomes "b.png". A blank
        // name, "." or ".." falls back to "media_" plus the timestamp.
        fileName = fileName.substringAfterLast('/').substringAfterLast(File.separatorChar)
            .takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "media_$timestamp"
        // An existing file with the same name gets a new copy prefixed with the millisecond
        // timestamp and an underscore, and the older file is left as it was.
        if (File(mediaDir, fileName).exists()) fileName = "${timestamp}_$fileName" // 同名文件不覆盖已导入的素材
        val destFile = File(mediaDir, fileName)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { out -> input.copyTo(out) }
            }
            val relativePath = "media/$fileName"
            // The line is updated only after the copy finishes. A failed copy shows the Toast and
            // leaves the line unchanged.
            updateLine(lineId) { line ->
                when (mediaType) {
                    "avatar" -> line.copy(avatarPath = relativePath)
                    "bg" -> line.copy(backgroundPath = relativePath)
                    "bgm" -> line.copy(bgmPath = relativePath)
                    "sfx" -> line.copy(sfxPath = relativePath)
                    "char" -> line.copy(sprites = line.sprites.toMutableList().apply { add(VnpSprite(relativePath, 64)) })
                    else -> line
                }
            }
        } catch (e: Exception) { Toast.makeText(context, "导入媒体失败", Toast.LENGTH_SHORT).show() }
    }

    // 内部挂载
    fun importProjectZip(uri: Uri) {
        // All file and zip work runs on the IO dispatcher, and Toasts and the project list refresh
        // switch to the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // 1. 获取文件名，判断扩展名
            var fileName = "Imported_Project.zip"
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) fileName = cursor.getString(nameIndex)
                }
            }

            // 2. 加密的 .vz 文件不走此处的明文导入流程
            if (fileName.endsWith(".vz", ignoreCase = true)) {
                // Files whose name ends in .vz are turned away before any folder is created.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "暂不支持在此导入加密的 .vz 工程", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }

            // 3. 纯净的明文 ZIP 导入流程
            val newId = "proj_${System.currentTimeMillis()}"
            // Each import gets a fresh folder, so it never overwrites an existing project.
            val destDir = File(projectsDir, newId).apply { mkdirs() }

            var hasScript = false // 用于防误导导入的校验标记
            try {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    ZipInputStream(input).use { zis ->
                        var entry = zis.nextEntry
                        while (entry != null) {
                            // Entry names are resolved under the new folder before they are
                            // checked.
                            val outFile = File(destDir, entry.name)
                            // 跳过试图写到工程目录之外的条目
                            if (!outFile.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                                // Entries that resolve outside the folder, such as "../x", are
                                // skipped. The added separator keeps a sibling folder like
                                // "proj_1x" from passing the prefix test for "proj_1".
                                zis.closeEntry()
                                entry = zis.nextEntry
                                continue
                            }
                            // 处理文件夹
                            if (entry.isDirectory) {
                                outFile.mkdirs()
                            } else {
                                // 处理文件
                                outFile.parentFile?.mkdirs()
                                FileOutputStream(outFile).use { out ->
                                    zis.copyTo(out)
                                }
                                // Only a top-level "script.json" counts as valid, so
                                // "folder/script.json" does not.
                                if (entry.name == "script.json") hasScript = true
                            }
                            zis.closeEntry()
                            entry = zis.nextEntry
                        }
                    }
                }

                // 4. 安全校验：如果解压完没找到 script.json，说明用户导入了没用的普通压缩包
                if (!hasScript) {
                    // An archive without a script leaves nothing behind.
                    destDir.deleteRecursively() // 销毁空目录
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "导入失败：不是有效的 VNL 工程文件！", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                // 兼容旧版：如果工程包里既没有 config.json 也没有 title.txt，则凭文件名生成标题
                val configFile = File(destDir, "config.json")
                val titleFile = File(destDir, "title.txt")
                if (!configFile.exists() && !titleFile.exists()) {
                    // "Story_export.zip" gives "Story", and so does "Story.zip".
                    val originalTitle = fileName.substringBeforeLast("_export").substringBeforeLast(".zip")
                    titleFile.writeText(originalTitle)
                }

                // Gives the imported project a fresh timestamp so it is listed first.
                destDir.setLastModified(System.currentTimeMillis())

                withContext(Dispatchers.Main) {
                    // Runs on the main thread, where projectList is read by the UI.
                    loadProjects() // 刷新主页的工程列表
                    Toast.makeText(context, "ZIP 工程导入成功！", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                // Any failure, including a corrupt archive, removes the half-extracted folder.
                destDir.deleteRecursively() // 出错清理脏数据
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "ZIP 导入失败，文件可能已损坏", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // 删除跳转：将指定的跳转属性清空
    fun removeJump(lineId: String) {
        // The snapshot here and the one inside updateLine are equal, so only one undo step is
        // recorded. updateLine has already saved, so the call below writes the same state again.
        snapshot()
        updateLine(lineId) { it.copy(jumpToLineId = null) }
        saveProject(false)
        Toast.makeText(context, "已取消跳转", Toast.LENGTH_SHORT).show()
    }

    // 内部导出
    fun exportProject(targetUri: Uri, isEncrypted: Boolean = false) {
        // Runs on the caller's thread before the coroutine starts, so the zip contains the latest
        // script.json.
        saveProject() // 导出前补挂存档
        isExporting.value = true
        val projDir = File(projectsDir, currentProjectId.value)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 1. 建立一个本地的临时缓存文件，第一步先把工程无加密打包好
                val tempZip = File(context.cacheDir, "temp_export.zip")
                // A fixed temp file in the cache directory is built first and then copied to the
                // target.
                ZipOutputStream(BufferedOutputStream(FileOutputStream(tempZip))).use { zos ->
                    // 使用 walkTopDown() 遍历全工程，包含 media 文件夹及其子文件夹
                    projDir.walkTopDown().forEach { file ->
                        val zipFileName = file.absolutePath.removePrefix(projDir.absolutePath).removePrefix("/")
                        // The project folder itself gives an empty name and is skipped.
                        // Directories get a trailing slash, so the media folder becomes "media/".
                        if (zipFileName.isNotEmpty()) {
                            val zipEntry = ZipEntry(zipFileName + if (file.isDirectory) "/" else "")
                            zos.putNextEntry(zipEntry)
                            if (file.isFile) {
                                FileInputStream(file).use { input ->
                                    input.copyTo(zos)
                                }
                            }
                        }
                    }
                }

                // 2. 后续流程：如果用户要求加密，就进行 XOR 位运算加密；否则直接把缓存的 ZIP 写入。
                // 直接写入用户选定的保存位置 (targetUri)
                context.contentResolver.openOutputStream(targetUri)?.use { out ->
                    if (isEncrypted) {
                        // Each byte is XORed with the key byte at i modulo the key length. i keeps
                        // counting across reads, so the key keeps cycling over the whole stream
                        // regardless of where the 8192-byte chunks break. Running the same routine
                        // again restores the original bytes.
                        FileInputStream(tempZip).use { input ->
                            val key = "EXPORT_KEY_PLACEHOLDER".toByteArray()
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            var i = 0
                            // 逐字节循环进行 XOR 混淆运算
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                for (j in 0 until bytesRead) {
                                    buffer[j] = (buffer[j].toInt() xor key[i % key.size].toInt()).toByte()
                                    i++
                                }
                                out.write(buffer, 0, bytesRead) // 写入处理好的底层数据流
                            }
                        }
                    } else {
                        FileInputStream(tempZip).use { input ->
                            input.copyTo(out)
                        }
                    }
                }

                // The temp file is deleted on the success path only.
                tempZip.delete() // 成功后删除本地的临时缓存包

                withContext(Dispatchers.Main) {
                    // Reset on the main thread, where the UI observes it.
                    isExporting.value = false
                    val formatTag = if (isEncrypted) "[加密 .vz]" else "[明文 .zip]"
                    Toast.makeText(context, "工程 $formatTag 成功导出至您指定的位置！", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // The exception message is shown in the failure Toast.
                    isExporting.value = false
                    Toast.makeText(context, "导出工程包失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
