package com.ralrivo.app.ui

// Один узел на графе
data class GraphNode(
    val id: String,
    val remark: String,
    val x: Float,
    val y: Int,
)
