/*
 * Exposes vm.loadHuTitleSeries for one series as a suspend call.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.SeriesItem

internal class RecentSeriesLoad(
    private val vm: AppViewModel,
    private val series: SeriesItem
) {
    suspend operator fun invoke() = vm.loadHuTitleSeries(series)
}
