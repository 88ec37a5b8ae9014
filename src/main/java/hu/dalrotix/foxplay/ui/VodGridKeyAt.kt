/*
 * Adapts a per-item key function to index-based lookup through items[index].
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.VodItem

internal class VodGridKeyAt(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
