/*
 * Copies each emitted map of string keys to three-long triples into watchPositions on the view
 * model.
 */
package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.flow.FlowCollector

private class WatchPositionsCollector(private val viewModel: AppViewModel) : FlowCollector<Map<String, Triple<Long, Long, Long>>> {
    override suspend fun emit(value: Map<String, Triple<Long, Long, Long>>) {
        viewModel.watchPositions = value
    }
}
