/*
 * Copies each emitted favorites set into the view model, replacing the previous set.
 */
package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.flow.FlowCollector

private class FavoritesCollector(private val viewModel: AppViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        viewModel.favorites = value
    }
}
