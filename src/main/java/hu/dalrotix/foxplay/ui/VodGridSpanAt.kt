/*
 * Adapts a span function written as a LazyGridItemSpanScope extension on VodItem into an
 * index-based callback. It passes the scope through explicitly and reads items[index].
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import hu.dalrotix.foxplay.data.VodItem

internal class VodGridSpanAt(
    private val span: LazyGridItemSpanScope.(VodItem) -> GridItemSpan,
    private val items: List<VodItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
