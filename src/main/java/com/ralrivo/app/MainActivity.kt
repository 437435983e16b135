/*
 * Builds one EditorViewModel in onCreate and switches between the home screen and the editor with
 * a single Boolean state. Material colors are dark or light according to the view model's
 * dark-mode flag. Going back from the editor reloads the project list before the home screen
 * returns, so projects saved in the editor are listed again with their new state.
 */
package com.ralrivo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralrivo.app.ui.EditorScreen
import com.ralrivo.app.ui.HomeScreen
import com.ralrivo.app.viewmodel.EditorViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built directly rather than through a ViewModelProvider, so each recreation of the
        // activity makes a new view model; the tests rely on this to pick up seeded project
        // folders.
        val viewModel = EditorViewModel(applicationContext)
        setContent {
            // remember keeps the flag across recompositions but not across activity recreation, so
            // a recreated activity always opens on the home screen.
            val inEditor = remember { mutableStateOf(false) }
            MaterialTheme(colors = if (viewModel.isDarkMode.value) darkColors() else lightColors()) {
                if (inEditor.value) {
                    EditorScreen(viewModel, onBack = {
                        viewModel.loadProjects()
                        inEditor.value = false
                    })
                } else {
                    HomeScreen(viewModel, onNavigateToEditor = { inEditor.value = true })
                }
            }
        }
    }
}
