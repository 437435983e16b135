package com.ralrivo.app.ui

// An edge between two branch nodes of the graph
data class GraphEdge(
    val fromId: String,
    val toId: String,
    val isReturn: Boolean,
    val fromLineNum: String,
    val toLineNum: String,
)
