/*
 * Returns the source's vod items directly; errors propagate to the caller.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.ContentSource
import hu.dalrotix.foxplay.data.VodItem

internal suspend fun loadVodItems(source: ContentSource): List<VodItem> {
    return source.vodItems()
}
