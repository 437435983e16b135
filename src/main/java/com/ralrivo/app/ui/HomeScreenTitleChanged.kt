/*
 * Copies each edit of the new-project title field into the shared title.
 */
package com.ralrivo.app.ui

class HomeScreenTitleChanged(
    private val newTitle: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {

    override fun invoke(title: String) { newTitle.value = title }
}
