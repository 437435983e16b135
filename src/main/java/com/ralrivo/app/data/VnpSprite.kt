/*
 * A sprite image path with a position defaulting to 64, whose file name also serves as its body
 * layer.
 */
package com.ralrivo.app.data

data class VnpSprite(
    val path: String,
    val position: Int = 64
) {
    val fileName: String get() = path.substringAfterLast('/')
    // 单图立绘自身即身体图层；本版本不存储眼、嘴、特效图层
    val body: String get() = fileName
    val eye: String get() = ""
    val mouth: String get() = ""
    val fx: String get() = ""
    // 每个立绘都经选择器手动添加
    val sourceType: String get() = "manual"
}
