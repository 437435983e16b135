package com.ralrivo.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrivo.app.viewmodel.EditorViewModel

// Lays out branches by their origin and jump links, then draws edges, labels and nodes
// inside a zoomable box.
@Composable
fun BranchGraphView(
    viewModel: EditorViewModel,
    padding: PaddingValues,
    onNodeClick: (lineId: String) -> Unit
) {
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }

    // These collections are rebuilt from currentLines on every recomposition, so the layout always
    // follows the current lines.
    val branchNodes = mutableMapOf<String, GraphNode>()
    val branchEdges = mutableListOf<GraphEdge>()
    val lines = viewModel.currentLines
    val branches = lines.map { it.branchId }.distinct()

    // A choice that leads into a branch overwrites its remark, so the last such choice in line
    // order wins. A branch never entered by a choice shows its id instead.
    val branchRemarks = mutableMapOf("main" to "主线")
    val branchOrigin = mutableMapOf<String, Pair<String, Int>>()

    lines.forEachIndexed { idx, line ->
        val fromDisplayNum = getDisplayNum(line, lines)
        // choices 生成的跳转
        line.choices.forEach { choice ->
            val targetLine = lines.find { it.id == choice.targetLineId }
            // Only choices into a different branch make an edge. Choices inside the same branch
            // are not drawn.
            if (targetLine != null && targetLine.branchId != line.branchId) {
                branchRemarks[targetLine.branchId] = choice.remark
                val toDisplayNum = getDisplayNum(targetLine, lines)
                // Keeps one edge per ordered branch pair. The first line found sets the edge's
                // line-number label.
                if (branchEdges.none { it.fromId == line.branchId && it.toId == targetLine.branchId }) {
                    branchEdges.add(GraphEdge(line.branchId, targetLine.branchId, false, fromDisplayNum, toDisplayNum))
                }
                // A branch's origin is the first line, by index in the whole list, that leads into
                // it. That origin decides its layer.
                if (!branchOrigin.containsKey(targetLine.branchId)) {
                    branchOrigin[targetLine.branchId] = Pair(line.branchId, idx)
                }
            }
        }
        // jumpToLineId 生成的跳转
        line.jumpToLineId?.let { jumpId ->
            val jumpTarget = lines.find { it.id == jumpId }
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
        // The key strings compare in tree order. A branch entered from main at index 12 gets
        // "00000-00012", and one entered from that branch at index 30 gets "00000-00012-00030".
        // Indices are padded to five digits so string order matches numeric order.
        if (bId == "main") return "00000"
        // Ids already on the path stop a cycle from recursing forever. Cyclic or unreachable
        // branches get "99999" and sort last.
        if (bId in visited) return "99999"
        val origin = branchOrigin[bId] ?: return "99999"
        val parentKey = getBranchSortKey(origin.first, visited + bId)
        return "${parentKey}-${origin.second.toString().padStart(5, '0')}"
    }

    // 每个"锚点"单独占一层：从同一锚点产生的所有分支共享同一 Y 层，
    // 不同锚点的分支（即使行号相同）各占一层
    val sortedBranches = branches.sortedBy { bId -> getBranchSortKey(bId) }
    val branchY = mutableMapOf<String, Int>()
    var currentY = 0
    var prevAnchorKey = ""
    for (bId in sortedBranches) {
        val anchorKey = getBranchSortKey(bId)
        // Branches with equal keys share one row. That includes every "99999" branch.
        if (anchorKey != prevAnchorKey) {
            // The first group stays on row 0.
            if (prevAnchorKey.isNotEmpty()) currentY++
            prevAnchorKey = anchorKey
        }
        branchY[bId] = currentY
    }

    // 同一层的分支按水平排列（居中对齐）
    for ((y, branchesAtY) in sortedBranches.groupBy { branchY[it] ?: 0 }) {
        val count = branchesAtY.size
        branchesAtY.forEachIndexed { idx, bId ->
            val x = (idx - (count - 1) / 2f) * 2f
            branchNodes[bId] = GraphNode(bId, branchRemarks[bId] ?: bId, x, y)
        }
    }

    Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFF1E1E1E)).pointerInput(Unit) {
        detectTransformGestures { _, pan, zoom, _ ->
            scale.value = scale.value * zoom
            offset.value = offset.value + pan
        }
    }, contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.fillMaxSize().graphicsLayer {
            scaleX = scale.value; scaleY = scale.value; translationX = offset.value.x; translationY = offset.value.y
        }, contentAlignment = Alignment.TopCenter) {
            val density = LocalDensity.current.density

            Canvas(modifier = Modifier.fillMaxSize()) {
                // The Canvas works in pixels, so these dp constants are scaled by density. They
                // must match the dp values the labels and nodes use below.
                val hS = 120f * density; val vS = 120f * density; val nW = 140f * density; val nH = 50f * density; val yO = 50f * density; val cX = size.width / 2f
                branchEdges.forEach { edge ->
                    val fromNode = branchNodes[edge.fromId]; val toNode = branchNodes[edge.toId]
                    if (fromNode != null && toNode != null) {
                        // Edges leave from the bottom middle of the source node.
                        val fX = cX + (fromNode.x * hS); val fY = (fromNode.y * vS) + yO + (nH / 2f)
                        val path = Path().also { it.moveTo(fX, fY) }
                        val tX: Float; val tY: Float
                        // Jump edges enter the target's left middle. Choice edges enter its top
                        // middle.
                        if (edge.isReturn) {
                            tX = cX + (toNode.x * hS) - (nW / 2f); tY = (toNode.y * vS) + yO
                            path.cubicTo(fX, fY + (40f * density), tX - (60f * density), tY, tX, tY)
                        } else {
                            tX = cX + (toNode.x * hS); tY = (toNode.y * vS) + yO - (nH / 2f)
                            path.cubicTo(fX, fY + (60f * density), tX, tY - (60f * density), tX, tY)
                        }
                        val edgeColor = if (edge.isReturn) Color(0xFFE65100) else Color(0xFF4CAF50)
                        drawPath(path, edgeColor, style = Stroke(width = 3f * density))
                        drawCircle(color = edgeColor, radius = 4f * density, center = Offset(tX, tY))
                    }
                }
            }

            // Labels and nodes are placed relative to the top centre because of the TopCenter
            // alignment, which matches cX on the Canvas.
            branchEdges.forEachIndexed { idx, edge ->
                val fromNode = branchNodes[edge.fromId]; val toNode = branchNodes[edge.toId]
                if (fromNode != null && toNode != null) {
                    val labelX: Float; val labelY: Float
                    if (edge.isReturn) {
                        // Staggers labels by edge index within -40..39 dp, so labels that share a
                        // target overlap less.
                        labelX = (toNode.x * 120f) - 70f - 50f; labelY = (toNode.y * 120f) + 50f + ((idx * 47) % 80 - 40)
                    } else {
                        labelX = (toNode.x * 120f) + 60f; labelY = (toNode.y * 120f) + 50f - 25f - 40f + ((idx * 31) % 60 - 30)
                    }
                    val labelColor = if (edge.isReturn) Color(0xFFFFB74D) else Color(0xFF81C784)
                    Text(text = "${edge.fromLineNum} ➔ ${edge.toLineNum}",
                        modifier = Modifier.offset(x = (labelX - 25f).dp, y = (labelY - 10f).dp)
                            .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(6.dp)).border(1.dp, labelColor.copy(alpha = 0.6f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 4.dp),
                        color = labelColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Nodes are composed after the Canvas and the labels, so they draw on top of both.
            branchNodes.values.forEach { node ->
                val nodeX = (node.x * 120f).toInt(); val nodeY = ((node.y * 120f) + 50f - 25f).toInt()
                // A tap passes the node's branch id to onNodeClick.
                Box(modifier = Modifier.offset(x = nodeX.dp, y = nodeY.dp).size(140.dp, 50.dp)
                    .clip(RoundedCornerShape(12.dp)).background(if (node.id == "main") Color(0xFF2196F3) else Color(0xFF997A00))
                    .border(2.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .pointerInput(Unit) { detectTapGestures { onNodeClick(node.id) } },
                    contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = node.id, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(text = node.remark, color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}
