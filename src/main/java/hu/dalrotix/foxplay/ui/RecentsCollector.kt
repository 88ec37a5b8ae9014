/*
 * Copies each emitted recents list into the view model, replacing the previous list.
 */
package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.flow.FlowCollector

private class RecentsCollector(private val viewModel: AppViewModel) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        viewModel.recents = value
    }
}
