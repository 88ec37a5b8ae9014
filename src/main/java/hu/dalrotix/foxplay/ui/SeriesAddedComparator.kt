/*
 * Sorts series items by descending added value, since b is compared to a.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.SeriesItem
import java.util.Comparator

class SeriesAddedComparator : Comparator<SeriesItem> {
    override fun compare(a: SeriesItem, b: SeriesItem): Int = b.added.compareTo(a.added)
}
