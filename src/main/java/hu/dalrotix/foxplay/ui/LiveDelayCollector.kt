/*
 * Copies each emitted live delay value into the view model's liveDelay property.
 */
package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.flow.FlowCollector

private class LiveDelayCollector(private val viewModel: AppViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.liveDelay = value
    }
}
