/*
 * Passes through the source's series items; a throwing source is not caught.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.ContentSource
import hu.dalrotix.foxplay.data.SeriesItem

internal suspend fun loadSeriesItems(source: ContentSource): List<SeriesItem> {
    return source.seriesItems()
}
