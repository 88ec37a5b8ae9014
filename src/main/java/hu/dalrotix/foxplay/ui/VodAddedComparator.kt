/*
 * Sorts VOD items by descending added value, since b is compared to a.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.VodItem
import java.util.Comparator

class VodAddedComparator : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int = b.added.compareTo(a.added)
}
