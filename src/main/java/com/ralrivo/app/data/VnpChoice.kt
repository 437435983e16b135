/*
 * A choice option that points by id to the line it leads to.
 */
package com.ralrivo.app.data

data class VnpChoice(
    val text: String,
    val remark: String,
    val targetLineId: String
)
