/*
 * Lists the app's navigable screens as a closed set of variants, each carrying the data that
 * screen needs, so a `when` over Screen must cover every case.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.Channel
import hu.dalrotix.foxplay.data.RadioStation
import hu.dalrotix.foxplay.data.SeriesItem
import hu.dalrotix.foxplay.data.VodItem

sealed class Screen {
    data object Home : Screen()
    /**
     * index is a position within channels; nothing here checks that it is in range.
     */
    data class LivePlayer(val channels: List<Channel>, val index: Int) : Screen()
    data class VodDetail(val item: VodItem) : Screen()
    data class VodPlayer(val url: String, val title: String, val posKey: String, val auxKey: String = "") : Screen()
    data class SeriesDetail(val series: SeriesItem) : Screen()
    data class RadioPlayer(val stations: List<RadioStation>, val index: Int) : Screen()
}
