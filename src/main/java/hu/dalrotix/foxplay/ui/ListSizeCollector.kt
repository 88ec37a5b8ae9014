/*
 * Copies each emitted list size value into the view model's listSize property.
 */
package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.flow.FlowCollector

private class ListSizeCollector(private val viewModel: AppViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.listSize = value
    }
}
