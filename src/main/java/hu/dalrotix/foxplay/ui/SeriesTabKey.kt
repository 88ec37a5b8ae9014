/*
 * Maps a grid index to the key of the series item at that position.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.SeriesItem

internal class SeriesTabKey(private val key: (SeriesItem) -> Any, private val items: List<SeriesItem>): (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
