/*
 * Returns the source's series categories unchanged; unlike loadAccountInfo, exceptions reach the
 * caller.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.Category
import hu.dalrotix.foxplay.data.ContentSource

internal suspend fun loadSeriesCategories(source: ContentSource): List<Category> {
    return source.seriesCategories()
}
