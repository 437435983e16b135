/*
 * Edits a dialogue project one branch at a time. It shows the lines of the branch in
 * currentBranchView as editable cards and drives many modal dialogs from nullable state holders.
 * Each dialog appears while its holder is non-null and closes when the holder is set back to null.
 * Name, text and BGM edits first go into per-line buffers kept in the view model, then are
 * committed to it after a pause or when focus leaves the field. Media picks share one content
 * launcher, and the target line and slot are stored in pendingPick just before it launches. Branch
 * tabs, search and BranchGraphView all change the shown branch by writing currentBranchView, while
 * scroll requests pass through lineToScrollTo.
 */
package com.ralrivo.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.Tab
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrivo.app.data.VnpLine
import com.ralrivo.app.data.VnpSprite
import com.ralrivo.app.viewmodel.EditorViewModel
import kotlinx.coroutines.delay

/**
 * onBack is called only from the back arrow in the top bar, and only after saveProject. The state
 * below is remembered, so it survives recomposition but is lost when the screen leaves
 * composition.
 */
@Composable
fun EditorScreen(viewModel: EditorViewModel, onBack: () -> Unit) {
    // Holds (line id, media slot) for the next media pick. The slot is one of "avatar", "char",
    // "bgm", "sfx" or "bg", as set by the buttons that launch mediaLauncher.
    var pendingPick by remember { mutableStateOf<Pair<String, String>?>(null) } 
    // Holds (source line id, media key, display label) for the batch-apply dialog. The key goes to
    // batchApplyMedia and the label appears in the dialog title.
    var batchApplyData by remember { mutableStateOf<Triple<String, String, String>?>(null) } 
    
    // Built with (line id, media type, label, info). The options dialog reads mediaType to choose
    // its buttons and fileInfo to show the current file.
    var showMediaOptionsFor by remember { mutableStateOf<MediaOptionData?>(null) }
    // Id of the line whose sprites are being managed. The holder is set from the media options
    // dialog when the type is "char".
    var showMultiSpriteManagerFor by remember { mutableStateOf<String?>(null) }
    // Pair of (line id, index into that line's sprites list) for the position slider dialog.
    var showPositionAdjustFor by remember { mutableStateOf<Pair<String, Int>?>(null) }

    // Each holder below stores the line id, or for branchToDelete the branch id, that its dialog
    // acts on. null means the dialog is hidden.
    var showLineMenuFor by remember { mutableStateOf<String?>(null) }
    var showJumpDialog by remember { mutableStateOf<String?>(null) }
    var showBranchDialog by remember { mutableStateOf<String?>(null) }
    var lineToDelete by remember { mutableStateOf<String?>(null) }
    var branchToDelete by remember { mutableStateOf<String?>(null) }
    var showExportDialog by remember { mutableStateOf(false) }
    var jumpToDelete by remember { mutableStateOf<String?>(null) }

    // Written by the checkbox in the export dialog. It is read inside exportLauncher's result
    // callback rather than when the launch happens.
    var isEncryptedExport by remember { mutableStateOf(false) }
    // When true, the content slot shows BranchGraphView instead of the line list. Opening search
    // sets it back to false.
    var isVisualMode by remember { mutableStateOf(false) }

    // Search state. searchMatches is recomputed by the effect below. currentMatchIndex indexes
    // into searchMatches and wraps with the arrow buttons. lineToScrollTo is a one-shot scroll
    // request that the scroll effect consumes.
    var isSearching by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var searchMatches by remember { mutableStateOf<List<VnpLine>>(emptyList()) }
    var currentMatchIndex by remember { mutableStateOf(0) }
    var lineToScrollTo by remember { mutableStateOf<String?>(null) }

    // When the screen leaves composition, the view model's focus and cache cleanup runs, given a
    // fresh empty map.
    DisposableEffect(Unit) {
        onDispose { viewModel.cleanupFocusAndCache(mutableMapOf()) }
    }

    // Copies the picked file only when the picker returned a uri and a pending pick exists. The
    // slot type is passed before the line id. pendingPick is cleared on every result, including a
    // cancelled pick, so a stale target cannot be reused.
    val mediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> 
        val pick = pendingPick; if (uri != null && pick != null) viewModel.copyMediaToProject(uri, pick.second, pick.first); pendingPick = null
    }
    // Imports a text file into the project. It is launched from the list footer, which receives
    // this launcher.
    val txtLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) viewModel.importFromTxt(uri) }
    // CreateDocument's launch argument is the suggested file name. The export itself runs in the
    // view model with the uri the user chose.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument()) { uri -> if (uri != null) viewModel.exportProject(uri, isEncryptedExport) }

    // Keeps one LazyListState per branch id, so switching tabs brings back each branch's own
    // scroll position. Entries are created lazily on first view and kept for the life of the
    // screen.
    val listStateMap = remember { mutableMapOf<String, LazyListState>() }
    // Reading currentBranchView.value during composition makes the screen recompose whenever the
    // branch changes.
    val currentBranch = viewModel.currentBranchView.value
    val listState = listStateMap.getOrPut(currentBranch) { LazyListState() }
    val scope = rememberCoroutineScope()
    // Lines of the shown branch in currentLines order. Positions in this list are the 1-based
    // numbers the batch-apply dialog shows and sends.
    val visibleLines = viewModel.currentLines.filter { it.branchId == viewModel.currentBranchView.value }

    // Restarts whenever lineToScrollTo changes. An unknown id just clears the request. If the
    // target is in another branch, the view switches first and waits 100 ms so that branch's list
    // state exists in listStateMap; otherwise it waits 50 ms. Clearing the request at the end lets
    // the same id be requested again later.
    LaunchedEffect(lineToScrollTo) {
        val targetLineId = lineToScrollTo ?: return@LaunchedEffect
        val targetLine = viewModel.currentLines.find { it.id == targetLineId } ?: run { lineToScrollTo = null; return@LaunchedEffect }

        if (viewModel.currentBranchView.value != targetLine.branchId) {
            viewModel.currentBranchView.value = targetLine.branchId
            delay(100)
        } else delay(50)
        
        // The index is recomputed from currentLines with the same branch filter as visibleLines,
        // so it matches the item position in that branch's list.
        val targetLines = viewModel.currentLines.filter { it.branchId == targetLine.branchId }
        val index = targetLines.indexOf(targetLine)
        // If the branch's LazyListState has not been created yet, the safe call skips the scroll
        // instead of failing.
        if (index != -1) listStateMap[targetLine.branchId]?.animateScrollToItem(index)
        lineToScrollTo = null
    }

    // Reruns when the query or the line list changes. A line matches when its display number
    // equals the query exactly, or its character name or text contains the query ignoring case.
    // For example, "12" matches the line shown as 12 and any line whose text contains "12". The
    // index resets to 0 and the view scrolls to the first match.
    LaunchedEffect(searchQuery, viewModel.currentLines) {
        if (searchQuery.isNotBlank()) {
            searchMatches = viewModel.currentLines.filter { line -> getDisplayNum(line, viewModel.currentLines) == searchQuery || line.characterName.contains(searchQuery, ignoreCase = true) || line.text.contains(searchQuery, ignoreCase = true) }
            currentMatchIndex = 0
            if (searchMatches.isNotEmpty()) lineToScrollTo = searchMatches[0].id
        } else searchMatches = emptyList()
    }

    // Confirming deletes the branch through the view model. The holder is set only by a long press
    // on a branch tab, under the conditions given there.
    branchToDelete?.let { bId ->
        AlertDialog(
            onDismissRequest = { branchToDelete = null },
            confirmButton = { Button(onClick = { viewModel.deleteBranch(bId); branchToDelete = null }, colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red, contentColor = Color.White)) { Text("彻底删除") } },
            dismissButton = { TextButton(onClick = { branchToDelete = null }) { Text("取消") } },
            title = { Text("删除分支", fontWeight = FontWeight.Bold) }, text = { Text("确定要彻底删除分支 [$bId] 及其包含的所有对话吗？此操作不可恢复！") }
        )
    }

    // The suggested file name is the project title after its last '/', or "vnp_project" when that
    // is blank; "x/demo" suggests "demo". The encryption flag is read when the document
    // result arrives, so the checkbox state at that moment selects the format.
    if (showExportDialog) {
        // Confirm opens the system save dialog with the suggested name. The dialog text explains
        // the two formats: .zip and .vz.
        AlertDialog(
            onDismissRequest = { showExportDialog = false },
            confirmButton = { Button(onClick = { exportLauncher.launch(viewModel.currentProjectTitle.value.substringAfterLast('/').ifBlank { "vnp_project" }) }) { Text("选择位置并导出") } },
            dismissButton = { TextButton(onClick = { showExportDialog = false }) { Text("取消") } },
            title = { Text("导出管线工程包", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("普通模式 (.zip)：可以直接解压查看素材。\n强加密模式 (.vz)：素材将被混淆，只有 VNL 引擎能够解析。", color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    // The row's own tap detector toggles the flag, so tapping the label text flips
                    // the checkbox as well.
                    Row(modifier = Modifier.pointerInput(Unit) { detectTapGestures { isEncryptedExport = !isEncryptedExport } }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = isEncryptedExport, onCheckedChange = { isEncryptedExport = it })
                        Text("开启强加密模式 (.vz)", color = if (isEncryptedExport) Color(0xFFE65100) else Color.Black, fontWeight = FontWeight.Bold)
                    }
                }
            }
        )
    }

    // Confirming removes the line through the view model and closes the dialog. Dismissing only
    // closes it.
    lineToDelete?.let { lineId ->
        AlertDialog(
            onDismissRequest = { lineToDelete = null },
            confirmButton = { Button(onClick = { viewModel.deleteLine(lineId); lineToDelete = null }, colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red, contentColor = Color.White)) { Text("确认删除") } },
            dismissButton = { TextButton(onClick = { lineToDelete = null }) { Text("取消") } },
            title = { Text("删除对话", fontWeight = FontWeight.Bold) }, text = { Text("确定要删除这行对话吗？") }
        )
    }

    // Opened by tapping the red arrow on a line that has a jump. Confirming calls removeJump for
    // that line.
    jumpToDelete?.let { lineId ->
        AlertDialog(
            onDismissRequest = { jumpToDelete = null },
            confirmButton = { Button(onClick = { viewModel.removeJump(lineId); jumpToDelete = null }, colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red, contentColor = Color.White)) { Text("确认移除跳转") } },
            dismissButton = { TextButton(onClick = { jumpToDelete = null }) { Text("取消") } },
            title = { Text("移除跳转", fontWeight = FontWeight.Bold) }, text = { Text("确定要移除这行的强制跳转逻辑吗？") }
        )
    }

    // The range strings are parsed to line numbers (0 when not a number) and applied to the branch on
    // view. The state is remembered inside this block, so it is recreated each time the dialog opens.
    batchApplyData?.let { data ->
        val sourceIndex = visibleLines.indexOfFirst { it.id == data.first }
        // sourceIndex is 0-based, so +1 gives the source line's own 1-based number. If the id is
        // not in the shown branch, -1 + 1 gives "0". The end defaults to the last line. Example:
        // the source at index 2 of 10 lines gives start "3" and end "10".
        var startLineStr by remember { mutableStateOf((sourceIndex + 1).toString()) }
        var endLineStr by remember { mutableStateOf(visibleLines.size.toString()) }
        
        AlertDialog(
            onDismissRequest = { batchApplyData = null },
            confirmButton = { Button(onClick = { viewModel.batchApplyMedia(data.second, data.first, startLineStr.toIntOrNull() ?: 0, endLineStr.toIntOrNull() ?: 0); batchApplyData = null }) { Text("确认应用") } },
            dismissButton = { TextButton(onClick = { batchApplyData = null }) { Text("取消") } },
            title = { Text("批量应用: ${data.third}", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Repeats the source line number and the media label so the user can see what
                    // will be copied.
                    Text("将第 ${sourceIndex+1} 行的[${data.third}] 批量应用到：", fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(value = startLineStr, onValueChange = { startLineStr = it }, label = { Text("起始行号") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = endLineStr, onValueChange = { endLineStr = it }, label = { Text("结束行号") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            }
        )
    }

    // Opened from a line's place button or sprite menu button. The buttons offered depend on
    // opt.mediaType.
    showMediaOptionsFor?.let { opt ->
        AlertDialog(
            onDismissRequest = { showMediaOptionsFor = null },
            confirmButton = { TextButton(onClick = { showMediaOptionsFor = null }) { Text("关闭") } },
            title = { Text("${opt.mediaLabel} 操作", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // For sprites, the dialog gives access to the sprite manager. Other types show
                    // opt.fileInfo, the info text passed in by the caller.
                    if (opt.mediaType == "char") {
                        OutlinedButton(onClick = { showMultiSpriteManagerFor = opt.lineId; showMediaOptionsFor = null }, modifier = Modifier.fillMaxWidth()) { Text("管理并微调本行立绘") }
                    } else { Text(opt.fileInfo, color = Color.Gray, fontSize = 12.sp); Spacer(Modifier.height(8.dp)) }
                    // Each media type is batch-applied under its own key (avatar, bg, bgm, sfx, char).
                    OutlinedButton(
                        onClick = {
                            when(opt.mediaType) {
                                "avatar" -> batchApplyData = Triple(opt.lineId, "avatar", "头像")
                                "bg" -> batchApplyData = Triple(opt.lineId, "bg", "背景")
                                "bgm" -> batchApplyData = Triple(opt.lineId, "bgm", "音乐")
                                "sfx" -> batchApplyData = Triple(opt.lineId, "sfx", "音效")
                                else -> batchApplyData = Triple(opt.lineId, "char", "立绘")
                            }
                            showMediaOptionsFor = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("按行号区间批量应用") }
                    // Passes the media type through to clearMedia. The button text says the
                    // previous resource is restored, which is up to the view model.
                    OutlinedButton(onClick = { viewModel.clearMedia(opt.lineId, opt.mediaType); showMediaOptionsFor = null }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Red)) { Text("删除此资源 (并恢复上一个)") }
                }
            }
        )
    }

    // Nothing is shown while the line id cannot be found in currentLines, for example after that
    // line was deleted.
    showMultiSpriteManagerFor?.let { lineId ->
        val line = viewModel.currentLines.find { it.id == lineId } ?: return@let
        AlertDialog(
            onDismissRequest = { showMultiSpriteManagerFor = null }, confirmButton = { TextButton(onClick = { showMultiSpriteManagerFor = null }) { Text("完成") } },
            title = { Text("多立绘管理与独立微调", fontWeight = FontWeight.Bold) },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each sprite is paired with its file name and its index in line.sprites. That
                    // index is what deleteSprite, updateSpritePosition and the move calls receive.
                    val displaySprites = mutableListOf<Triple<VnpSprite, String, Int>>()
                    line.sprites.forEachIndexed { index, sprite -> displaySprites.add(Triple(sprite, sprite.fileName, index)) }
                    
                    // Sprites with the same position form one card, shown as a "轨道". groupBy keeps
                    // the order in which each position first appears in line.sprites.
                    val groupedSprites = displaySprites.groupBy { it.first.position }

                    items(groupedSprites.entries.toList()) { entry ->
                        val posGroup = entry.value
                        // The active sprite in a group is the one whose file name equals
                        // line.spriteFileName. When none matches, the first sprite at that
                        // position is used.
                        val activeItem = posGroup.find { it.second == line.spriteFileName } ?: posGroup[0]
                        val activeSprite = activeItem.first
                        // Lists the non-blank layer files of the active sprite in body, eye,
                        // mouth, fx order. Every entry carries the same sprite index, so "拆散" on
                        // any row calls deleteSprite for the whole sprite.
                        val essentials = mutableListOf<Triple<VnpSprite, String, Int>>()
                        if (activeSprite.body.isNotBlank()) essentials.add(Triple(activeSprite, activeSprite.body, activeItem.third))
                        if (activeSprite.eye.isNotBlank()) essentials.add(Triple(activeSprite, activeSprite.eye, activeItem.third))
                        if (activeSprite.mouth.isNotBlank()) essentials.add(Triple(activeSprite, activeSprite.mouth, activeItem.third))
                        if (activeSprite.fx.isNotBlank()) essentials.add(Triple(activeSprite, activeSprite.fx, activeItem.third))

                        Card(elevation = 2.dp, backgroundColor = Color(0xFFF5F5F5), modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(8.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    val posStr = activeSprite.position.toString()
                                    // Positions below 48 are labelled left and above 80 right; 48
                                    // to 80 inclusive count as centre. Example: 64 shows "(居中)"
                                    // and 100 shows "(居右)".
                                    val dir = if (activeSprite.position < 48) "(居左)" else if (activeSprite.position > 80) "(居右)" else "(居中)"
                                    Text(text = "轨道 $posStr $dir", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.DarkGray, modifier = Modifier.padding(start = 4.dp))
                                    // Opens the slider dialog for the active sprite's index, not
                                    // for every sprite at this position.
                                    Spacer(Modifier.weight(1f)); TextButton(onClick = { showPositionAdjustFor = Pair(lineId, activeItem.third) }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("精调", fontSize = 12.sp) }
                                    // Sends the position as a string, so every sprite in this
                                    // group is addressed through its shared position value.
                                    TextButton(onClick = { viewModel.deleteSpatialTrack(lineId, posStr) }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("删除位置", color = Color.Red, fontSize = 12.sp) }
                                }
                                Divider(modifier = Modifier.padding(vertical = 4.dp), color = Color.LightGray)

                                essentials.forEach { rawItem ->
                                    val isActive = rawItem.second == line.spriteFileName
                                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                        Icon(imageVector = if (isActive) Icons.Default.Star else Icons.Default.Edit, contentDescription = null, tint = if (isActive) Color(0xFFFF9800) else Color.Gray, modifier = Modifier.size(16.dp))
                                        Spacer(Modifier.width(8.dp))
                                        // The name is checked against eye, then mouth, then fx,
                                        // and falls back to body. If two layers share a file name,
                                        // the earlier check decides the tag. Example: a body file
                                        // reused as fx shows "[特效]".
                                        val prefix = if (rawItem.second == activeSprite.eye) "[眼]" else if (rawItem.second == activeSprite.mouth) "[嘴]" else if (rawItem.second == activeSprite.fx) "[特效]" else "[身体]"
                                        Text(text = "$prefix ${rawItem.second}", fontSize = 11.sp, color = if (isActive) Color.Black else Color.DarkGray, modifier = Modifier.weight(1f))
                                        TextButton(onClick = {
                                            viewModel.deleteSprite(lineId, rawItem.third)
                                        }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("拆散", color = Color(0xFFD32F2F), fontSize = 11.sp) }
                                    }
                                }
                                Divider(modifier = Modifier.padding(vertical = 4.dp), color = Color.LightGray)
                                // Queues a "char" pick for this line and opens the image picker.
                                // The pick carries only the line id and slot, not this card's
                                // position.
                                OutlinedButton(onClick = { pendingPick = Pair(lineId, "char"); mediaLauncher.launch("image/*") }, modifier = Modifier.fillMaxWidth().height(36.dp), contentPadding = PaddingValues(0.dp)) { Text("＋ 在此轨道追加组建", fontSize = 11.sp) }

                                // Manually composed sprites can be moved one layer up or down
                                if (activeSprite.sourceType == "manual") {
                                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                                        Text("占位符捏合降序：↑ (移至上层), ↓ (移至下层)", fontSize = 10.sp, color = Color.Gray)
                                        Spacer(Modifier.weight(1f))
                                        // The move buttons act on posGroup[0], the first sprite at
                                        // this position in list order, whichever sprite is active.
                                        IconButton(onClick = { viewModel.moveSpriteUp(lineId, posGroup[0].third) }, modifier = Modifier.size(24.dp)) { Icon(Icons.Default.KeyboardArrowUp, "上移", tint = Color(0xFF1976D2)) }
                                        IconButton(onClick = { viewModel.moveSpriteDown(lineId, posGroup[0].third) }, modifier = Modifier.size(24.dp)) { Icon(Icons.Default.KeyboardArrowDown, "下移", tint = Color(0xFF1976D2)) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    // Nothing is shown when the line is missing or the index is past the end of its sprites.
    showPositionAdjustFor?.let { pAddr ->
        val (lineId, sIndex) = pAddr
        val line = viewModel.currentLines.find { it.id == lineId }
        val sprite = line?.sprites?.getOrNull(sIndex) ?: return@let
        // Starts from the sprite's stored position and is remembered inside this block, so each
        // opening begins from the saved value.
        var posValue by remember { mutableStateOf(sprite.position.toFloat()) }
        // On confirm, the float is truncated with toInt before updateSpritePosition, so 63.9 would
        // become 63. With 127 steps over 0 to 128 the slider snaps to whole numbers anyway.
        AlertDialog(
            onDismissRequest = { showPositionAdjustFor = null },
            confirmButton = { Button(onClick = { viewModel.updateSpritePosition(lineId, sIndex, posValue.toInt()); showPositionAdjustFor = null }) { Text("应用位置") } },
            dismissButton = { TextButton(onClick = { showPositionAdjustFor = null }) { Text("取消") } },
            title = { Text("微调分层立绘位置", fontWeight = FontWeight.Bold) },
            text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("当前位置: ${posValue.toInt()} (0~128)\n2=最左侧, 64=居中, 127=最右侧", color = Color.Gray, fontSize = 12.sp); Spacer(Modifier.height(16.dp)); Slider(value = posValue, onValueChange = { posValue = it }, valueRange = 0f..128f, steps = 127) } }
        )
    }

    // Opened from a line's number badge or its menu icon, both of which pass the id of a line that
    // is shown in the list.
    showLineMenuFor?.let { lid ->
        val line = viewModel.currentLines.find { it.id == lid }!!
        // The same numbering function as the list badges and search, so the title matches the
        // number on the card.
        val displayNum = getDisplayNum(line, viewModel.currentLines)
        AlertDialog(
            onDismissRequest = { showLineMenuFor = null },
            confirmButton = { TextButton(onClick = { showLineMenuFor = null }) { Text("关闭") } },
            title = { Text("行号操作: $displayNum", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clears the line's jump, whereas the jump dialog sets the typed target.
                    OutlinedButton(onClick = { viewModel.removeJump(lid); showLineMenuFor = null }, modifier = Modifier.fillMaxWidth()) { Text("数字跳转 (强制指向)") }
                    // Each button that opens another dialog clears showLineMenuFor first, so only
                    // one of these dialogs is up at a time.
                    OutlinedButton(onClick = { showLineMenuFor = null; showBranchDialog = lid }, modifier = Modifier.fillMaxWidth()) { Text("设为选项结构 (开启分支)") }
                    OutlinedButton(onClick = { showLineMenuFor = null; showJumpDialog = lid }, modifier = Modifier.fillMaxWidth()) { Text("修改跳转行号") }
                    // The view model decides the new line's branch and its position in
                    // currentLines.
                    OutlinedButton(onClick = { viewModel.insertLineBelow(lid); showLineMenuFor = null }, modifier = Modifier.fillMaxWidth()) { Text("在下方插入一行") }
                }
            }
        )
    }

    // branchInput is remembered inside this block, so it starts empty each time the dialog opens.
    // The raw text goes unparsed to createBranch.
    showBranchDialog?.let { lid ->
        var branchInput by remember { mutableStateOf("") }
        // The new branch is named from the line's own branch. The input is expected as "option
        // text//remark", as the hint shows.
        AlertDialog(
            onDismissRequest = { showBranchDialog = null },
            confirmButton = { Button(onClick = { viewModel.createBranch(lid, branchInput); showBranchDialog = null }) { Text("生成子分支") } },
            dismissButton = { TextButton(onClick = { showBranchDialog = null }) { Text("取消") } },
            title = { Text("插入选项文本与备注") },
            text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("格式：选项文字//备注\n例如：不和他去//坏结局", color = Color.Gray, fontSize = 12.sp); Spacer(Modifier.height(8.dp)); OutlinedTextField(value = branchInput, onValueChange = { branchInput = it }, label = { Text("请输入：选项文字//结局备注") } ) } }
        )
    }

    // The typed target is passed as a raw string. Any parsing and validation of the line number
    // happens in setJumpToMainline.
    showJumpDialog?.let { lid ->
        var targetLineStr by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showJumpDialog = null },
            confirmButton = { Button(onClick = { viewModel.setJumpToMainline(lid, targetLineStr); showJumpDialog = null }) { Text("执行跳转") } },
            dismissButton = { TextButton(onClick = { showJumpDialog = null }) { Text("取消") } },
            title = { Text("跳转到指定行号") }, text = { OutlinedTextField(value = targetLineStr, onValueChange = { targetLineStr = it }, label = { Text("输入目标行号") } ) }
        )
    }

    // The top bar switches between the search field and the title bar. The bottom bar holds the
    // branch tabs and tool buttons, and the content shows the list or the graph plus the export
    // overlay.
    Scaffold(
        topBar = {
            if (isSearching) {
                // Both top bar variants use the same 45 dp top padding, so the bar stays in place
                // when search opens or closes.
                TopAppBar(
                    modifier = Modifier.padding(top = 45.dp), backgroundColor = MaterialTheme.colors.primary, contentColor = Color.White, elevation = 4.dp
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        // Clearing the query also clears searchMatches through the search effect,
                        // which removes every highlight from the list.
                        IconButton(onClick = { isSearching = false; searchQuery = "" }) { Icon(imageVector = Icons.Default.Close, contentDescription = "关闭搜索", tint = Color.White) }
                        OutlinedTextField(value = searchQuery, onValueChange = { searchQuery = it }, modifier = Modifier.weight(1f).padding(horizontal = 8.dp), placeholder = { Text("搜索行号、文本或角色名...") }, singleLine = true, colors = TextFieldDefaults.outlinedTextFieldColors(textColor = Color.White, cursorColor = Color.White, focusedBorderColor = Color.White, unfocusedBorderColor = Color.LightGray.copy(alpha = 0.5f)))
                        if (searchMatches.isNotEmpty()) {
                            Text(text = "${currentMatchIndex + 1}/${searchMatches.size}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp))
                            // Wraps backwards: with three matches at index 0, the previous arrow
                            // goes to index 2. It then sets lineToScrollTo to that match's id.
                            IconButton(onClick = { currentMatchIndex = if (currentMatchIndex <= 0) searchMatches.size - 1 else currentMatchIndex - 1; lineToScrollTo = searchMatches[currentMatchIndex].id }) { Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = "上一个", tint = Color.White) }
                            // Wraps forwards: with three matches at index 2, the next arrow goes
                            // to index 0, and the view scrolls to that match.
                            IconButton(onClick = { currentMatchIndex = if (currentMatchIndex >= searchMatches.size - 1) 0 else currentMatchIndex + 1; lineToScrollTo = searchMatches[currentMatchIndex].id }) { Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = "下一个", tint = Color.White) }
                        }
                    }
                }
            } else {
                // The title shows "project > node" when the project title is set and differs from
                // the last segment of currentBranchView. Example: title "demo" with branch "main"
                // shows "demo > main".
                TopAppBar(
                    modifier = Modifier.padding(top = 45.dp), backgroundColor = MaterialTheme.colors.primary, contentColor = Color.White,
                    title = {
                        val projectTitle = viewModel.currentProjectTitle.value
                        val pureNodeName = viewModel.currentBranchView.value.substringAfterLast('/')
                        val displayTitle = if (projectTitle.isNotBlank() && projectTitle != pureNodeName) "$projectTitle > $pureNodeName" else pureNodeName
                        Column(Modifier.fillMaxWidth()) { Text(text = displayTitle, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 16.sp, fontWeight = FontWeight.Bold); Text(text = "ROM: ${viewModel.projectSize.value} KB", fontSize = 11.sp) }
                    },
                    navigationIcon = { IconButton(onClick = { viewModel.saveProject(); onBack() }) { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回大厅") } },
                    actions = { IconButton(onClick = { viewModel.undo() }) { Icon(imageVector = Icons.Default.KeyboardArrowLeft, contentDescription = "撤销") }; IconButton(onClick = { viewModel.redo() }) { Icon(imageVector = Icons.Default.KeyboardArrowRight, contentDescription = "重做") }; IconButton(onClick = { showExportDialog = true }) { Icon(imageVector = Icons.Default.Share, contentDescription = "导出管线工程包") }; IconButton(onClick = { viewModel.saveProject() }) { Icon(imageVector = Icons.Default.Done, contentDescription = "保存到本地") } }
                )
            }
        },
        bottomBar = {
            // One tab per branch reached by a choice, with the choice remark
            val branchTabs = viewModel.currentLines.flatMap { it.choices }.mapNotNull { choice -> viewModel.currentLines.find { it.id == choice.targetLineId }?.let { Pair(it.branchId, choice.remark) } }.distinctBy { it.first }
            val branches = if (branchTabs.isEmpty()) emptyList() else (listOf("main") + branchTabs.map { it.first }).distinct()
            Surface(color = MaterialTheme.colors.surface, elevation = 8.dp) {
                // Tabs appear only when at least one choice targets a line that exists. "main" is
                // always the first tab, then each branch that a choice reaches, in the order those
                // choices appear and without duplicates.
                Column {
                    if (branches.isNotEmpty()) {
                        // currentBranchView may be absent from the tabs, for example "source", where
                        // indexOf gives -1. Clamping to 0 keeps the index inside the tab list and
                        // marks the first tab instead.
                        val selectedTab = branches.indexOf(viewModel.currentBranchView.value).coerceAtLeast(0)
                        // A new branch adds a tab and selects it in the same frame; the indicator
                        // can then recompose against the old tab positions, so it skips an index
                        // they do not have yet instead of throwing.
                        ScrollableTabRow(
                            selectedTabIndex = selectedTab,
                            backgroundColor = Color.Transparent, edgePadding = 0.dp, divider = {},
                            indicator = { tabPositions -> if (selectedTab < tabPositions.size) TabRowDefaults.Indicator(with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab]) }) }
                        ) {
                            // Selecting the tab that is already current does nothing. Otherwise
                            // cleanupFocusAndCache runs before currentBranchView
                            // moves. An empty branch id is shown and stored as "main".
                            branches.forEachIndexed { index, branch ->
                                val selectBranch = { if (viewModel.currentBranchView.value != branch) { viewModel.cleanupFocusAndCache(mutableMapOf()); viewModel.currentBranchView.value = branch.ifEmpty { "main" } } }
                                // The label's own tap detector handles taps on the text, so it
                                // calls selectBranch as well as the Tab's onClick. A long press
                                // offers deletion only while currentBranchView is "main", and never for
                                // the first tab.
                                Tab(selected = viewModel.currentBranchView.value == branch, onClick = selectBranch, text = { Text(text = branch.ifEmpty { "main" }, fontWeight = if (viewModel.currentBranchView.value == branch) FontWeight.Bold else FontWeight.Normal, fontSize = 13.sp, modifier = Modifier.pointerInput(branch) { detectTapGestures(onTap = { selectBranch() }, onLongPress = { if (viewModel.currentBranchView.value == "main" && index != 0) branchToDelete = branch }) }) })
                            }
                        }
                    }
                    // Tool row: search, graph toggle, source jump and the HEX button.
                    Row(modifier = Modifier.fillMaxWidth().height(70.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        // Entering search also leaves graph mode, so the matched lines are visible
                        // in the list.
                        IconButton(onClick = { isVisualMode = false; isSearching = true }) { Icon(imageVector = Icons.Default.Search, contentDescription = "搜索引擎", tint = Color.DarkGray) }
                        // The icon is tinted with the primary colour while the graph is shown.
                        IconButton(onClick = { isVisualMode = !isVisualMode }) { Icon(imageVector = Icons.Default.MoreVert, contentDescription = "选项分支拓扑", tint = if (isVisualMode) MaterialTheme.colors.primary else Color.DarkGray) }
                        // Only acts when the view model has source branches. It then sets
                        // allowSourceJump and clears jumpQuery; nothing else happens on this
                        // screen.
                        IconButton(onClick = { 
                            if (viewModel.sourceBranches.isNotEmpty()) { viewModel.allowSourceJump = true; viewModel.jumpQuery = ""; }
                        }) { Icon(imageVector = Icons.Default.Refresh, contentDescription = "系统源码透视", tint = Color.DarkGray) }
                        // extractToSource runs before the switch to "source". The button stays
                        // disabled while currentBranchView is "source".
                        Button(onClick = { viewModel.extractToSource(); viewModel.currentBranchView.value = "source" }, colors = ButtonDefaults.buttonColors(backgroundColor = if (viewModel.currentBranchView.value == "source") Color.DarkGray else MaterialTheme.colors.primary), shape = RoundedCornerShape(20.dp), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), modifier = Modifier.height(40.dp), enabled = viewModel.currentBranchView.value != "source") { Text("HEX", fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        },
        content = { padding ->
            if (isVisualMode) {
                // Tapping a node shows its branch and returns to the list. Unlike a tab switch,
                // this path does not call cleanupFocusAndCache first.
                BranchGraphView(viewModel, padding, { bId -> viewModel.currentBranchView.value = bId; isVisualMode = false })
            } else {
                // Uses the LazyListState of the current branch, so each branch scrolls
                // independently and keeps its own position.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colors.background), state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keying items by line id keeps each card's remembered focus and buffer state
                    // attached to its line when lines are inserted, deleted or moved.
                    itemsIndexed(visibleLines, key = { _, it -> it.id }) { index, line ->
                        val displayNumStr = getDisplayNum(line, viewModel.currentLines)
                        // When matches exist, currentMatchIndex is within range, since it is reset
                        // to 0 on every recompute and the arrows keep it inside 0 to size-1.
                        val isMatchHighlight = searchMatches.any { it.id == line.id }; val isCurrentMatchHighlight = searchMatches.isNotEmpty() && searchMatches[currentMatchIndex].id == line.id
                        // The current match gets a 2 dp orange border and other matches a 1 dp
                        // green one; lines that do not match have no border.
                        val highlightBorder = if (isCurrentMatchHighlight) BorderStroke(2.dp, Color(0xFFFF9800)) else if (isMatchHighlight) BorderStroke(1.dp, Color(0xFF4CAF50)) else null

                        // Odd rows use a 95% alpha surface colour, so neighbouring cards differ
                        // slightly.
                        Card(shape = RoundedCornerShape(12.dp), elevation = 2.dp, backgroundColor = if (index % 2 == 0) MaterialTheme.colors.surface else MaterialTheme.colors.surface.copy(alpha = 0.95f), border = highlightBorder, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // The badge is dark grey in the "source" view, otherwise the
                                    // primary colour. Tapping it opens the line menu.
                                    Box(modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(if (viewModel.currentBranchView.value == "source") Color.DarkGray else MaterialTheme.colors.primary.copy(alpha = 0.85f)).padding(horizontal = 8.dp, vertical = 3.dp).clickable { showLineMenuFor = line.id }) { Text(displayNumStr, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                                    Spacer(Modifier.width(8.dp))
                                    // The arrow appears only when the line has a jump target, and
                                    // tapping it asks whether to remove that jump.
                                    if (line.jumpToLineId != null) Icon(imageVector = Icons.Default.ArrowForward, contentDescription = "存在强制跳转", tint = Color(0xFFF44336), modifier = Modifier.size(16.dp).clickable { jumpToDelete = line.id })
                                    Spacer(Modifier.weight(1f))

                                    // The focus requester and focus flag are per item. The flag
                                    // drives the placeholder and the commit when focus leaves the
                                    // field.
                                    val focusReq = remember { FocusRequester() }; val isFocused = remember { mutableStateOf(false) }
                                    // Width is 10 dp per character plus 16 dp, counting at least
                                    // one character. "Alice" gives 66 dp and an empty name 26 dp.
                                    // It is keyed on the saved name, so it only grows after a
                                    // commit.
                                    val dynamicWidth = remember(line.characterName) { (line.characterName.length.coerceAtLeast(1) * 10 + 16).dp }
                                    // The buffer lives in the view model keyed by line id. It
                                    // follows the saved name whenever that changes, so 撤销 and
                                    // 重做 show in the field.
                                    val cachedValue = remember(line.id) { viewModel.charNameBufferMap.getOrPut(line.id) { mutableStateOf(line.characterName) } }
                                    // When the stored name changes, for example through undo or
                                    // redo, the buffer is overwritten with it.
                                    LaunchedEffect(line.characterName) { cachedValue.value = line.characterName }

                                    // Commit releases focus, removes the buffer from
                                    // charNameBufferMap and saves the name together with the
                                    // current stored text. It runs 600 ms after the last keystroke
                                    // while the buffer differs, because each change restarts that
                                    // effect and cancels the wait. It also runs when focus leaves
                                    // the field with unsaved changes.
                                    BasicTextField(
                                        value = cachedValue.value,
                                        textStyle = TextStyle(color = Color.Black, fontSize = 14.sp, fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold, textAlign = TextAlign.End), singleLine = true, modifier = Modifier.width(dynamicWidth).height(30.dp).focusRequester(focusReq).onFocusChanged { isFocused.value = it.isFocused }, onValueChange = { cachedValue.value = it }, decorationBox = { innerTextField ->
                                            if (cachedValue.value.isEmpty() && !isFocused.value) Text("角色名", color = Color.Gray, fontSize = 14.sp, fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                                            val commit = { focusReq.freeFocus(); viewModel.charNameBufferMap.remove(line.id); viewModel.updateLineProperties(line.id, cachedValue.value, line.text) }; LaunchedEffect(cachedValue.value) { if (line.characterName != cachedValue.value) { delay(600); commit() } }; LaunchedEffect(isFocused.value) { if (!isFocused.value && line.characterName != cachedValue.value) commit() }; innerTextField()
                                        }
                                    )
                                    
                                    // Only an icon; it has no click handler.
                                    Icon(imageVector = Icons.Default.Edit, contentDescription = "PROPS_OID", tint = Color.Gray, modifier = Modifier.size(16.dp))
                                    // Opens the same line menu as the number badge.
                                    IconButton(onClick = { showLineMenuFor = line.id }, modifier = Modifier.size(24.dp)) { Icon(imageVector = Icons.Default.MoreVert, contentDescription = "驱动路由", tint = Color.DarkGray, modifier = Modifier.size(16.dp)) }
                                }

                                // isTextFocused gates both input and commits for the text field
                                // below.
                                val textFocusReq = remember { FocusRequester() }; val isTextFocused = remember { mutableStateOf(false) }
                                // The per-line history lives in textUndoCache, so it outlives the
                                // card leaving the screen. It starts with the text at first
                                // display, and its last entry is the current value.
                                val undoHistory = remember(line.id) { viewModel.textUndoCache.getOrPut(line.id) { mutableStateListOf(line.text) } }
                                // The text buffer also lives in the view model, keyed by line id.
                                // The LaunchedEffect below resets it whenever the stored text
                                // changes.
                                val textCache = remember(line.id) { viewModel.textBufferMap.getOrPut(line.id) { mutableStateOf(line.text) } }
                                LaunchedEffect(line.text) { textCache.value = line.text }

                                // Input is only accepted while isTextFocused is true. When focus
                                // leaves after being held, the text is pushed to history if it
                                // differs from the last entry. The oldest entry is dropped past
                                // 20, the buffer is removed and the text committed. While focused,
                                // the decoration box does the same 700 ms after the last change.
                                BasicTextField(value = textCache.value, textStyle = TextStyle(color = MaterialTheme.colors.onSurface, fontSize = 17.sp, fontFamily = FontFamily.Default), modifier = Modifier.fillMaxWidth().focusRequester(textFocusReq).onFocusChanged { if (!it.isFocused && isTextFocused.value) { if (undoHistory.isEmpty() || undoHistory.last() != textCache.value) undoHistory.add(textCache.value); if (undoHistory.size > 20) undoHistory.removeAt(0); viewModel.textBufferMap.remove(line.id); viewModel.updateLineProperties(line.id, line.characterName, textCache.value); isTextFocused.value = false } else isTextFocused.value = it.isFocused }, onValueChange = { newText -> if (isTextFocused.value) textCache.value = newText }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text), decorationBox = { innerTextField ->
                                    if (textCache.value.isEmpty() && !isTextFocused.value) Text("编辑台词...", color = MaterialTheme.colors.onSurface.copy(alpha=0.55f), fontSize = 17.sp)
                                    LaunchedEffect(textCache.value) { if (isTextFocused.value && line.text != textCache.value) { delay(700); if (undoHistory.isEmpty() || undoHistory.last() != textCache.value) undoHistory.add(textCache.value); if (undoHistory.size > 20) undoHistory.removeAt(0); viewModel.textBufferMap.remove(line.id); viewModel.updateLineProperties(line.id, line.characterName, textCache.value) } }
                                    innerTextField()
                                })

                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // Undo needs at least two entries, because the last entry is
                                    // the text now shown.
                                    val undoEnabled = undoHistory.size > 1
                                    // Undo drops the last entry and restores and saves the new
                                    // last one. Example: ["a","ab","abc"] becomes ["a","ab"], and
                                    // "ab" is shown and saved.
                                    IconButton(onClick = { if (undoEnabled) { undoHistory.removeAt(undoHistory.lastIndex); val prev = undoHistory.last(); textCache.value = prev; viewModel.updateLineProperties(line.id, line.characterName, prev) } }, enabled = undoEnabled) { Icon(imageVector = Icons.Default.KeyboardArrowLeft, contentDescription = "峰值返回", tint = if (undoEnabled) Color.DarkGray else Color.LightGray) }
                                    // Shows whatever undoText returns for this line and pushes it
                                    // onto the local history, with the same duplicate check and
                                    // 20-entry cap. This button does not call updateLineProperties
                                    // itself.
                                    TextButton(onClick = { val prev = viewModel.undoText(line.id, line.text); textCache.value = prev; if (undoHistory.isEmpty() || undoHistory.last() != textCache.value) undoHistory.add(textCache.value); if (undoHistory.size > 20) undoHistory.removeAt(0) }, contentPadding = PaddingValues(horizontal = 6.dp), shape = RoundedCornerShape(8.dp), modifier = Modifier.height(30.dp)) { Text("重置入栈", fontSize = 10.sp, color = Color(0xFF5C6BC0)) }
                                    // Opens the confirmation dialog; the line is removed only
                                    // after confirming there.
                                    IconButton(onClick = { lineToDelete = line.id }, modifier = Modifier.size(30.dp)) { Icon(imageVector = Icons.Default.Delete, contentDescription = "物理删除", tint = Color(0xFFEF5350).copy(alpha = 0.8f), modifier = Modifier.size(16.dp)) }
                                    // browseSources returns a (type, info) pair. "empty" opens the
                                    // options as a "char" entry with placeholder text. Any other
                                    // type opens the options for that type with the returned info.
                                    IconButton(onClick = { val (type, info) = viewModel.browseSources(line.id); if (type == "empty") showMediaOptionsFor = MediaOptionData(line.id, "char", "空素材位点", "当前行未部署立绘实例") else showMediaOptionsFor = MediaOptionData(line.id, type, "外部寻址", info) }, modifier = Modifier.size(30.dp)) { Icon(imageVector = Icons.Default.Place, contentDescription = "解析挂载节点", tint = Color(0xFF4CAF50), modifier = Modifier.size(16.dp)) }
                                }

                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    val buttonHeight = 30.dp

                                    // Shows the avatar file name after the last '/', or a grey "＋
                                    // 头像" when no avatar is set. Tapping it queues an "avatar"
                                    // pick.
                                    OutlinedButton(onClick = { pendingPick = Pair(line.id, "avatar"); mediaLauncher.launch("image/*") }, shape = RoundedCornerShape(8.dp), modifier = Modifier.weight(0.6f).height(buttonHeight), contentPadding = PaddingValues(0.dp)) { Text(line.avatarPath?.substringAfterLast('/') ?: "＋ 头像", fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (line.avatarPath == null) Color.Gray else Color.Black) }

                                    // The left half picks a sprite image. The menu half opens the
                                    // "char" options, which lead to the sprite manager, and turns
                                    // green when any sprite on the line is "manual".
                                    Row(modifier = Modifier.weight(1f)) { OutlinedButton(onClick = { pendingPick = Pair(line.id, "char"); mediaLauncher.launch("image/*") }, shape = RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp, topEnd = 0.dp, bottomEnd = 0.dp), modifier = Modifier.weight(1f).height(buttonHeight), contentPadding = PaddingValues(0.dp)) { Text(line.spriteFileName.ifBlank { "＋ 绑定纹理" }, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (line.spriteFileName.isBlank()) Color.Gray else Color.Black) }; IconButton(onClick = { showMediaOptionsFor = MediaOptionData(line.id, "char", "立绘", line.spriteFileName) }, modifier = Modifier.wrapContentWidth().fillMaxHeight().border(width = 1.dp, color = Color(0xFFCCCCCC), shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp)).background(if (line.sprites.any { it.sourceType == "manual" }) Color(0xFFE8F5E9) else Color.Transparent)) { Icon(Icons.Default.Menu, "折叠资产图组", tint = if (line.sprites.any { it.sourceType == "manual" }) Color(0xFF2E7D32) else Color.DarkGray) } }
                                    // The BGM name has its own buffer in bgmFileNameBufferMap,
                                    // kept in step with the stored name below.
                                    val musicCache = remember(line.id) { viewModel.bgmFileNameBufferMap.getOrPut(line.id) { mutableStateOf(line.bgmFileName) } }
                                    LaunchedEffect(line.bgmFileName) { musicCache.value = line.bgmFileName }

                                    // The typed BGM name is saved only when focus leaves the field
                                    // and it differs from the stored name. The share icon picks an
                                    // audio file instead. The loop toggle shows a star while
                                    // looping is on.
                                    Row(modifier = Modifier.weight(1f)) { OutlinedTextField(value = musicCache.value, onValueChange = { musicCache.value = it }, shape = RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp, topEnd = 0.dp, bottomEnd = 0.dp), modifier = Modifier.weight(1f).height(buttonHeight).onFocusChanged { if (!it.isFocused && line.bgmFileName != musicCache.value) { viewModel.bgmFileNameBufferMap.remove(line.id); viewModel.updateLineBgmFileName(line.id, musicCache.value) } }, singleLine = true, textStyle = TextStyle(fontSize = 11.sp), trailingIcon = { IconButton(onClick = { pendingPick = Pair(line.id, "bgm"); mediaLauncher.launch("audio/*") }, modifier = Modifier.size(24.dp)) { Icon(Icons.Default.Share, "拾取音轨", tint = Color.DarkGray, modifier = Modifier.size(14.dp)) } }); IconButton(onClick = { viewModel.toggleBgmLoop(line.id) }, modifier = Modifier.wrapContentWidth().fillMaxHeight().border(width = 1.dp, color = Color(0xFFCCCCCC), shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp)).background(if (line.isBgmLoop) Color(0xFFFFF3E0) else Color.Transparent)) { Icon(imageVector = if (line.isBgmLoop) Icons.Default.Star else Icons.Default.Refresh, contentDescription = "监控切换", tint = if (line.isBgmLoop) Color(0xFFFF9800) else Color.DarkGray) } }
                                    // Each keystroke in the sound effect field goes straight to
                                    // updateLineSoundEffect, with no buffer. The right button
                                    // picks the background image.
                                    Row(modifier = Modifier.weight(1f)) { OutlinedTextField(value = line.soundEffect, onValueChange = { viewModel.updateLineSoundEffect(line.id, it) }, shape = RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp, topEnd = 0.dp, bottomEnd = 0.dp), modifier = Modifier.weight(1f).height(buttonHeight), singleLine = true, textStyle = TextStyle(fontSize = 11.sp), trailingIcon = { IconButton(onClick = { pendingPick = Pair(line.id, "sfx"); mediaLauncher.launch("audio/*") }, modifier = Modifier.size(24.dp)) { Icon(Icons.Default.Share, "加挂音效", tint = Color.DarkGray, modifier = Modifier.size(14.dp)) } }); OutlinedButton(onClick = { pendingPick = Pair(line.id, "bg"); mediaLauncher.launch("image/*") }, shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp), modifier = Modifier.weight(1f).height(buttonHeight), contentPadding = PaddingValues(0.dp)) { Text(line.backgroundFileName.ifBlank { "＋ 场景" }, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (line.backgroundFileName.isBlank()) Color.Gray else Color.Black) } }
                                }
                            }
                        }
                    }
                    // The footer adds a line to the branch on view or imports a TXT file.
                    item { EditorScreenItemContent(viewModel, txtLauncher)(this) }
                }
            }
            
            // Full-screen overlay that blocks input while the project is being exported
            if (viewModel.isExporting.value) {
                // The empty tap detector consumes taps, so nothing beneath the overlay reacts.
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit) { detectTapGestures {} },
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows a spinner and a wait message in the middle of the overlay.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = MaterialTheme.colors.primary)
                        Spacer(Modifier.height(16.dp)); Text("正在打包并写入 ZIP，请稍候...", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    )
}

// Lays out branches by their origin and jump links, then draws edges, labels and nodes
// inside a zoomable box.
@Composable
fun BranchGraphView(
    viewModel: EditorViewModel,
    padding: PaddingValues,
    onNodeClick: (branchId: String) -> Unit
) {
    // Zoom and pan survive recomposition. The graph itself is rebuilt from currentLines on every
    // composition.
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }

    // Nodes are keyed by branch id. Edges are directed links between two branches, flagged as a
    // jump or a choice.
    val branchNodes = mutableMapOf<String, GraphNode>()
    val branchEdges = mutableListOf<GraphEdge>()
    val lines = viewModel.currentLines
    // Every branch that owns at least one line, in order of first appearance.
    val branches = lines.map { it.branchId }.distinct()

    // A branch's label is the remark of a choice that reaches it; a later choice overwrites an
    // earlier one. Branches without such a choice fall back to their id.
    val branchRemarks = mutableMapOf("main" to "主线")
    // For each branch, the parent branch and the index in lines of the first line, in list order,
    // that reaches it.
    val branchOrigin = mutableMapOf<String, Pair<String, Int>>()

    // fromDisplayNum is the line's display number and becomes the first number on any edge label
    // leaving this line.
    lines.forEachIndexed { idx, line ->
        val fromDisplayNum = getDisplayNum(line, lines)
        // choices 生成的跳转
        line.choices.forEach { choice ->
            val targetLine = lines.find { it.id == choice.targetLineId }
            // Only choices whose target is in another branch create edges or origins. Choices
            // within the same branch are ignored.
            if (targetLine != null && targetLine.branchId != line.branchId) {
                branchRemarks[targetLine.branchId] = choice.remark
                val toDisplayNum = getDisplayNum(targetLine, lines)
                // At most one edge is kept per ordered pair of branches, and the first one found
                // keeps its numbers. A choice and a jump between the same pair therefore draw a
                // single edge.
                if (branchEdges.none { it.fromId == line.branchId && it.toId == targetLine.branchId }) {
                    branchEdges.add(GraphEdge(line.branchId, targetLine.branchId, false, fromDisplayNum, toDisplayNum))
                }
                // The first line that reaches a branch fixes its origin, which decides its sort
                // key and so its row.
                if (!branchOrigin.containsKey(targetLine.branchId)) {
                    branchOrigin[targetLine.branchId] = Pair(line.branchId, idx)
                }
            }
        }
        // jumpToLineId 生成的跳转
        line.jumpToLineId?.let { jumpId ->
            val jumpTarget = lines.find { it.id == jumpId }
            // Cross-branch jumps create edges with the return flag set, so they are drawn
            // differently from choice edges.
            if (jumpTarget != null && jumpTarget.branchId != line.branchId) {
                val toDisplayNum = getDisplayNum(jumpTarget, lines)
                if (branchEdges.none { it.fromId == line.branchId && it.toId == jumpTarget.branchId }) {
                    branchEdges.add(GraphEdge(line.branchId, jumpTarget.branchId, true, fromDisplayNum, toDisplayNum))
                }
                if (!branchOrigin.containsKey(jumpTarget.branchId)) {
                    branchOrigin[jumpTarget.branchId] = Pair(line.branchId, idx)
                }
            }
        }
    }

    // 递归计算分支的排序键：main为"00000"，子分支格式为 "父层级-行号"
    fun getBranchSortKey(bId: String, visited: Set<String> = emptySet()): String {
        // Example: a branch reached from main at index 7 gets "00000-00007". One reached from that
        // branch at index 12 gets "00000-00007-00012". The visited set stops loops between
        // branches. Branches in a loop, or with no origin, get "99999", which sorts after every
        // key starting with "0".
        if (bId == "main") return "00000"
        if (bId in visited) return "99999"
        val origin = branchOrigin[bId] ?: return "99999"
        val parentKey = getBranchSortKey(origin.first, visited + bId)
        return "${parentKey}-${origin.second.toString().padStart(5, '0')}"
    }

    // 每个"锚点"单独占一层：从同一锚点产生的所有分支共享同一 Y 层，
    // 不同锚点的分支（即使行号相同）各占一层
    val sortedBranches = branches.sortedBy { bId -> getBranchSortKey(bId) }
    // Rows follow the sorted keys; each new key moves down one row. Keys "00000", "00000-00007",
    // "00000-00007" and "00000-00012" give rows 0, 1, 1 and 2.
    val branchY = mutableMapOf<String, Int>()
    var currentY = 0
    var prevAnchorKey = ""
    for (bId in sortedBranches) {
        val anchorKey = getBranchSortKey(bId)
        if (anchorKey != prevAnchorKey) {
            if (prevAnchorKey.isNotEmpty()) currentY++
            prevAnchorKey = anchorKey
        }
        branchY[bId] = currentY
    }

    // 同一层的分支按水平排列（居中对齐）
    for ((y, branchesAtY) in sortedBranches.groupBy { branchY[it] ?: 0 }) {
        // Branches in one row are spaced 2 grid units apart around the centre. Three branches get
        // x = -2, 0 and 2, and two get -1 and 1.
        val count = branchesAtY.size
        branchesAtY.forEachIndexed { idx, bId ->
            val x = (idx - (count - 1) / 2f) * 2f
            branchNodes[bId] = GraphNode(bId, branchRemarks[bId] ?: bId, x, y)
        }
    }

    // Each gesture multiplies the scale by its zoom factor and adds its pan to the offset, with no
    // limits on either.
    Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFF1E1E1E)).pointerInput(Unit) {
        detectTransformGestures { _, pan, zoom, _ ->
            scale.value = scale.value * zoom
            offset.value = offset.value + pan
        }
    }, contentAlignment = Alignment.TopStart) {
        // One graphics layer scales and moves the canvas, labels and nodes together, so the drawn
        // edges stay lined up with the node boxes.
        Box(modifier = Modifier.fillMaxSize().graphicsLayer {
            scaleX = scale.value; scaleY = scale.value; translationX = offset.value.x; translationY = offset.value.y
        }, contentAlignment = Alignment.TopCenter) {
            // The canvas works in pixels, so the density turns the same 120 dp grid used by the
            // node offsets into pixels.
            val density = LocalDensity.current.density

            Canvas(modifier = Modifier.fillMaxSize()) {
                // Grid spacing is 120 dp, nodes are 140 by 50 dp and rows start 50 dp down. X is
                // measured from the canvas centre, matching the top-centre alignment of the node
                // boxes.
                val hS = 120f * density; val vS = 120f * density; val nW = 140f * density; val nH = 50f * density; val yO = 50f * density; val cX = size.width / 2f
                branchEdges.forEach { edge ->
                    val fromNode = branchNodes[edge.fromId]; val toNode = branchNodes[edge.toId]
                    if (fromNode != null && toNode != null) {
                        // Edges start at the bottom centre of the source node, half a node height
                        // below its centre.
                        val fX = cX + (fromNode.x * hS); val fY = (fromNode.y * vS) + yO + (nH / 2f)
                        val path = Path().also { it.moveTo(fX, fY) }
                        val tX: Float; val tY: Float
                        if (edge.isReturn) {
                            // Jump edges end at the middle of the target node's left side, after
                            // curving out to its left.
                            tX = cX + (toNode.x * hS) - (nW / 2f); tY = (toNode.y * vS) + yO
                            path.cubicTo(fX, fY + (40f * density), tX - (60f * density), tY, tX, tY)
                        } else {
                            // Choice edges end at the top centre of the target node and drop in
                            // vertically.
                            tX = cX + (toNode.x * hS); tY = (toNode.y * vS) + yO - (nH / 2f)
                            path.cubicTo(fX, fY + (60f * density), tX, tY - (60f * density), tX, tY)
                        }
                        // Orange marks jump edges and green marks choice edges. A dot is drawn
                        // where each edge ends.
                        val edgeColor = if (edge.isReturn) Color(0xFFE65100) else Color(0xFF4CAF50)
                        drawPath(path, edgeColor, style = Stroke(width = 3f * density))
                        drawCircle(color = edgeColor, radius = 4f * density, center = Offset(tX, tY))
                    }
                }
            }

            // Labels are placed in dp next to the target node. A small shift based on the edge
            // index staggers them: -40 to 39 dp for jumps and -30 to 29 dp for choices. For
            // example, choice edge 1 moves by 31 - 30 = 1 dp.
            branchEdges.forEachIndexed { idx, edge ->
                val fromNode = branchNodes[edge.fromId]; val toNode = branchNodes[edge.toId]
                if (fromNode != null && toNode != null) {
                    val labelX: Float; val labelY: Float
                    if (edge.isReturn) {
                        // Jump labels sit to the left of the target node.
                        labelX = (toNode.x * 120f) - 70f - 50f; labelY = (toNode.y * 120f) + 50f + ((idx * 47) % 80 - 40)
                    } else {
                        // Choice labels sit to the right of the target node, around its top.
                        labelX = (toNode.x * 120f) + 60f; labelY = (toNode.y * 120f) + 50f - 25f - 40f + ((idx * 31) % 60 - 30)
                    }
                    val labelColor = if (edge.isReturn) Color(0xFFFFB74D) else Color(0xFF81C784)
                    // Shows the source and target display numbers of the first line that created
                    // the edge.
                    Text(text = "${edge.fromLineNum} ➔ ${edge.toLineNum}",
                        modifier = Modifier.offset(x = (labelX - 25f).dp, y = (labelY - 10f).dp)
                            .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(6.dp)).border(1.dp, labelColor.copy(alpha = 0.6f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 4.dp),
                        color = labelColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Each box is offset from the top centre by its grid position, so its centre lands
            // where the canvas edges meet it.
            branchNodes.values.forEach { node ->
                val nodeX = (node.x * 120f).toInt(); val nodeY = ((node.y * 120f) + 50f - 25f).toInt()
                // The main branch is blue and other branches gold. Tapping a node passes its
                // branch id to onNodeClick.
                Box(modifier = Modifier.offset(x = nodeX.dp, y = nodeY.dp).size(140.dp, 50.dp)
                    .clip(RoundedCornerShape(12.dp)).background(if (node.id == "main") Color(0xFF2196F3) else Color(0xFF997A00))
                    .border(2.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .pointerInput(Unit) { detectTapGestures { onNodeClick(node.id) } },
                    contentAlignment = Alignment.Center) {
                    // Shows the branch id above its remark, with the remark kept to one line.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = node.id, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(text = node.remark, color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}
