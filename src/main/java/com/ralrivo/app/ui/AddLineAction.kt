/*
 * Adapts EditorViewModel.addLine into a plain no-argument function value.
 */
package com.ralrivo.app.ui

internal class AddLineAction(private val viewModel: com.ralrivo.app.viewmodel.EditorViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.addLine()
    }
}
