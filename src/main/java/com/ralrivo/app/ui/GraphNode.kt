package com.ralrivo.app.ui

// One branch node of the graph
data class GraphNode(
    val id: String,
    val remark: String,
    val x: Float,
    val y: Int,
)
