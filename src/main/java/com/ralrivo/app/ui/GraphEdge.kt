package com.ralrivo.app.ui

// Связь между двумя узлами графа
data class GraphEdge(
    val fromId: String,
    val toId: String,
    val isReturn: Boolean,
    val fromLineNum: String,
    val toLineNum: String,
)
