/*
 * Stores each emitted parental flag, then reapplies parental filtering to live, VOD and series
 * content.
 */
package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.flow.FlowCollector

private class ParentalCollector(private val viewModel: AppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.parentalOn = value
        viewModel.applyParentalLive()
        viewModel.applyParentalVod()
        viewModel.applyParentalSeries()
    }
}
