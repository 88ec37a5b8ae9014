/*
 * Copies each emitted channel order list into the view model's channelOrder property.
 */
package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.flow.FlowCollector

private class ChannelOrderCollector(private val viewModel: AppViewModel) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        viewModel.channelOrder = value
    }
}
