/*
 * Copies each emitted string set into the view model's tsPrefChannels property, replacing it.
 */
package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.flow.FlowCollector

private class TsPrefChannelsCollector(private val viewModel: AppViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        viewModel.tsPrefChannels = value
    }
}
