/*
 * Turns an item-based span function into one that takes a grid index, looking up the item in the
 * list.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SeriesTabSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>): (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside the list throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
