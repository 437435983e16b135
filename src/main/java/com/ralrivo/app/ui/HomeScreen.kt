/*
 * Draws the home screen, which lists the view model's projects as cards and runs every
 * project-level action through dialogs. Each dialog is controlled by a remembered holder: a
 * boolean flag or a nullable VnpProject. The dialog is shown while the holder is true or non-null,
 * and every close path resets it. The options dialog hands off to the rename, delete and cover
 * flows by filling the next holder and clearing its own. Two GetContent launchers pass the picked
 * Uri back to the view model, one for a cover image and one for a zip import. A bottom row
 * switches the theme through the view model.
 */
package com.ralrivo.app.ui

import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrivo.app.R
import com.ralrivo.app.data.VnpProject
import com.ralrivo.app.viewmodel.EditorViewModel

/**
 * The ExperimentalFoundationApi opt-in is needed because the project cards use combinedClickable
 * to get a separate long-press handler.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    viewModel: EditorViewModel,
    onNavigateToEditor: () -> Unit
) {
    // Set to true only by the floating action button, and cleared by dismiss, cancel or create.
    val showNewProjectDialog = remember { mutableStateOf(false) }
    // Neither this nor newOrientation is reset after a project is created, so reopening the dialog
    // shows the last entered name and orientation.
    val newTitle = remember { mutableStateOf("") }
    // SCREEN_ORIENTATION_FULL_USER matches the "自动" radio button, so the dialog starts with that
    // option selected. The chosen number goes to createNewProject exactly as held here.
    val newOrientation = remember { mutableStateOf(ActivityInfo.SCREEN_ORIENTATION_FULL_USER) }
    
    // Becomes non-null only from the options dialog's delete button, which opens the delete
    // confirmation.
    val projectToDelete = remember { mutableStateOf<VnpProject?>(null) }
    // Set by a long press on a project card, and every button in the options dialog clears it
    // again.
    val projectWithOptions = remember { mutableStateOf<VnpProject?>(null) }
    // The GetContent result callback receives only a Uri, so this records which project the picked
    // image belongs to. It must be set before coverLauncher.launch is called.
    val pendingCoverProject = remember { mutableStateOf<VnpProject?>(null) }
    
    // 重命名状态
    val projectToRename = remember { mutableStateOf<VnpProject?>(null) }
    // Seeded with the project's current title when rename is chosen, so the field opens holding
    // the existing name.
    val renameInput = remember { mutableStateOf("") }
    
    // 关于软件弹窗状态
    val showAppInfoDialog = remember { mutableStateOf(false) }
    
    // Cancelling the picker delivers a null uri, and then no cover is set. The pending project is
    // cleared in every case, so a later pick cannot be applied to an earlier project.
    val coverLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null && pendingCoverProject.value != null) {
            viewModel.setProjectCover(pendingCoverProject.value!!, uri)
        }
        pendingCoverProject.value = null
    }
    
    // Launched from the top bar with the "application/zip" filter, and a cancelled pick (null uri)
    // does nothing.
    val importZipLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            viewModel.importProjectZip(uri)
        }
    }

    if (showNewProjectDialog.value) {
        // On confirm, a blank or whitespace-only title is replaced by the default "未命名工程", but a
        // non-blank name is passed untrimmed, so " A " stays " A ". The view model is asked to
        // create the project before navigation to the editor is requested.
        AlertDialog(
            onDismissRequest = { showNewProjectDialog.value = false },
            title = { Text("新建投影工程", style = MaterialTheme.typography.h6, color = Color.White) },
            text = {
                Column {
                    // Text entered here is held in newTitle and read only when the create button
                    // is pressed.
                    OutlinedTextField(
                        value = newTitle.value,
                        onValueChange = { newTitle.value = it },
                        label = { Text("工程名称") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("屏幕方向", fontSize = 14.sp, color = Color.Gray)
                    // All three radio buttons share newOrientation. Each button shows as selected
                    // when the holder equals its constant, and clicking it writes that constant.
                    // For example, tapping 横屏 stores SCREEN_ORIENTATION_SENSOR_LANDSCAPE and
                    // deselects the other two.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        RadioButton(
                            selected = newOrientation.value == ActivityInfo.SCREEN_ORIENTATION_FULL_USER,
                            onClick = { newOrientation.value = ActivityInfo.SCREEN_ORIENTATION_FULL_USER }
                        )
                        Text("自动", fontSize = 14.sp)
                        Spacer(modifier = Modifier.width(8.dp))
                        RadioButton(
                            selected = newOrientation.value == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                            onClick = { newOrientation.value = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
                        )
                        Text("横屏", fontSize = 14.sp)
                        Spacer(modifier = Modifier.width(8.dp))
                        RadioButton(
                            selected = newOrientation.value == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                            onClick = { newOrientation.value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
                        )
                        Text("竖屏", fontSize = 14.sp)
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    val name = newTitle.value.ifBlank { "未命名工程" }
                    viewModel.createNewProject(name, newOrientation.value)
                    showNewProjectDialog.value = false
                    onNavigateToEditor()
                }) {
                    Text("创建")
                }
            },
            dismissButton = {
                TextButton(onClick = { showNewProjectDialog.value = false }) {
                    Text("取消")
                }
            }
        )
    }

    // 重命名工程对话框
    if (projectToRename.value != null) {
        // The !! holds because the surrounding if has just checked the holder in this same
        // composition. The project is captured here for the confirm handler.
        val proj = projectToRename.value!!
        AlertDialog(
            onDismissRequest = { projectToRename.value = null },
            title = { Text("重命名工程", style = MaterialTheme.typography.h6, color = Color.White) },
            text = {
                OutlinedTextField(
                    value = renameInput.value,
                    onValueChange = { renameInput.value = it },
                    label = { Text("新名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                Button(onClick = {
                    val newName = renameInput.value.trim()
                    if (newName.isNotEmpty() && newName != proj.title) {
                        // Reached only when the trimmed input is non-empty and differs from the
                        // current title. For example, "  Shop  " for a project titled "Shop" trims
                        // to "Shop", so no rename call is made. The dialog closes either way.
                        viewModel.renameProject(proj, newName)
                    }
                    projectToRename.value = null
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { projectToRename.value = null }) { Text("取消") }
            }
        )
    }
    
    // 关于软件弹窗
    if (showAppInfoDialog.value) {
        // Static information with a single close button; tapping outside or pressing back also
        // clears the flag through onDismissRequest.
        AlertDialog(
            onDismissRequest = { showAppInfoDialog.value = false },
            title = { Text("关于软件", color = Color.White) },
            text = {
                Column {
                    Text("版本信息", fontWeight = FontWeight.Bold)
                    Text("VNP 投影工作台 v1.3.1")
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("软件介绍", fontWeight = FontWeight.Bold)
                    Text("VNP 是一款专为服饰门店和电商展示设计的自动化墙面投影软件。\n支持高画质素材投射、自动锁屏防黑屏等特性。")
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("功能简要介绍", fontWeight = FontWeight.Bold)
                    Text("1. 在后台挂载无线WiFi覆盖同一网络段的设备\n2. 支持自定义向导竖屏或常规横屏投射\n3. 支持双画幅排版模式")
                }
            },
            confirmButton = {
                TextButton(onClick = { showAppInfoDialog.value = false }) {
                    Text("知道了")
                }
            }
        )
    }

    if (projectWithOptions.value != null) {
        val proj = projectWithOptions.value!!
        // Every button clears projectWithOptions, so this dialog disappears as soon as its
        // follow-up dialog, picker or action starts.
        AlertDialog(
            onDismissRequest = { projectWithOptions.value = null },
            title = { Text("工程选项: ${proj.title}") },
            text = {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {

                    // The rename input is filled before the options holder is cleared, so the
                    // rename dialog opens showing the current title.
                    OutlinedButton(
                        onClick = {
                            projectToRename.value = proj
                            renameInput.value = proj.title
                            projectWithOptions.value = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("重命名工程")
                    }

                    // The pending project has to be stored before launching, because the picker's
                    // callback reads it to know which project gets the cover.
                    OutlinedButton(
                        onClick = {
                            pendingCoverProject.value = proj
                            coverLauncher.launch("image/*")
                            projectWithOptions.value = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("更换封面图")
                    }

                    // Unlike its neighbours, this handler is not a lambda. DuplicateProjectAction
                    // is called during composition with the view model, the project and the
                    // options holder, and its return value is used as the click handler.
                    OutlinedButton(
                        onClick = DuplicateProjectAction(viewModel, proj, projectWithOptions),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("创建副本")
                    }

                    // The export is requested and the dialog closes at once; this screen does not
                    // wait for or show any result of the export.
                    OutlinedButton(
                        onClick = {
                            viewModel.exportProjectZip(proj)
                            projectWithOptions.value = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("导出为 .vnp.zip 工程包")
                    }

                    // Nothing is deleted here; the project is only moved into projectToDelete so
                    // that the confirmation dialog takes over.
                    OutlinedButton(
                        onClick = {
                            projectToDelete.value = proj
                            projectWithOptions.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.Red
                        )
                    ) {
                        Text("删除工程")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { projectWithOptions.value = null }) {
                    Text("关闭")
                }
            }
        )
    }

    // This is the only place removeProjectData is called, so every deletion passes through this
    // confirmation.
    if (projectToDelete.value != null) {
        val proj = projectToDelete.value!!
        // Dismissing or cancelling only clears the holder, without calling the view model.
        AlertDialog(
            onDismissRequest = { projectToDelete.value = null },
            title = { Text("删除工程") },
            text = { Text("确定要永久删除工程《${proj.title}》及其所有媒体文件吗？此操作不可恢复！") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.removeProjectData(proj)
                        projectToDelete.value = null
                    }
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { projectToDelete.value = null }) {
                    Text("取消")
                }
            }
        )
    }

    // The top bar holds the about and import buttons, and the floating action button opens the
    // new-project dialog. The project list fills the body.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                modifier = Modifier.padding(top = 45.dp),
                actions = {
                    IconButton(onClick = { showAppInfoDialog.value = true }) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_info),
                            contentDescription = "关于软件"
                        )
                    }
                    IconButton(onClick = {
                        importZipLauncher.launch("application/zip")
                    }) {
                        // The import button launches the zip picker. Which files are offered
                        // depends on the MIME type each document provider reports.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_import_project),
                            contentDescription = "导入工程"
                        )
                    }
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showNewProjectDialog.value = true },
                backgroundColor = MaterialTheme.colors.secondary
            ) {
                Icon(Icons.Default.Add, contentDescription = "新建工程")
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
        ) {
            Text(
                "历史工程",
                color = MaterialTheme.colors.onBackground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // weight(1f) gives the list all height left in the column, so the theme row stays
            // pinned at the bottom and only the list scrolls.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // For each project the cover file is looked up from the view model. A tap opens
                // the project and then requests navigation to the editor, and a long press opens
                // the options dialog instead.
                items(viewModel.projectList) { proj ->
                    val coverFile = viewModel.getProjectCoverFile(proj)
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = {
                                    viewModel.openProject(proj)
                                    onNavigateToEditor()
                                },
                                onLongClick = {
                                    projectWithOptions.value = proj
                                }
                            ),
                        shape = RoundedCornerShape(8.dp),
                        elevation = 2.dp
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                            Box(
                                modifier = Modifier
                                    .size(64.dp)
                                    .background(MaterialTheme.colors.surface, RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                // A bitmap is decoded only when a cover file exists. decodeFile
                                // returns null for content it cannot decode, and then the
                                // placeholder text is shown instead.
                                val coverBitmap = if (coverFile != null && coverFile.exists()) android.graphics.BitmapFactory.decodeFile(coverFile.absolutePath) else null
                                if (coverBitmap != null) {
                                    Image(
                                        bitmap = coverBitmap.asImageBitmap(),
                                        contentDescription = "封面",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                                    )
                                } else {
                                    Text("暂无展示")
                                }
                            }
                            Spacer(modifier = Modifier.width(16.dp))
                            // weight(1f) lets the text column take the row width left after the
                            // 64dp cover box and the 16dp spacer.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(proj.title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                                // Shows the stored dimensions directly, for example width 1920 and
                                // height 1080 display as "分辨率: 1920x1080".
                                Text("分辨率: ${proj.width}x${proj.height}", fontSize = 13.sp, color = Color.DarkGray)
                                // lastModified is read as epoch milliseconds by Date(long). It is
                                // formatted with the 24-hour pattern yyyy-MM-dd HH:mm in the
                                // default locale and time zone.
                                Text("时间: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(proj.lastModified))}", fontSize = 13.sp, color = Color.DarkGray)
                            }
                        }
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // 明亮/夜晚模式切换按钮，当前模式的按钮以主色高亮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("界面主题：", color = MaterialTheme.colors.onBackground)
                // HomeScreenDarkModeOff(viewModel) is called during composition and its return
                // value serves as the handler. This button is tinted with the primary colour when
                // isDarkMode is false and gray otherwise.
                Button(
                    onClick = HomeScreenDarkModeOff(viewModel),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = if (!viewModel.isDarkMode.value) MaterialTheme.colors.primary else Color.Gray
                    )
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_sun),
                        contentDescription = "明亮模式",
                        tint = Color.Yellow,
                        modifier = Modifier.size(20.dp).padding(end = 4.dp)
                    )
                    Text("明亮模式")
                }
                Spacer(modifier = Modifier.width(8.dp))
                // This mirrors the light-mode button: HomeScreenDarkModeOn supplies the handler,
                // and the button is tinted primary only while isDarkMode is true. Exactly one of
                // the two buttons is highlighted at any time.
                Button(
                    onClick = HomeScreenDarkModeOn(viewModel),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = if (viewModel.isDarkMode.value) MaterialTheme.colors.primary else Color.Gray
                    )
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_moon),
                        contentDescription = "夜晚模式",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp).padding(end = 4.dp)
                    )
                    Text("夜晚模式")
                }
            }
        }
    }
}
