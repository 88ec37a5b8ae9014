/*
 * Adapts a per-item content-type function to index-based lookup, reading items[index] on each
 * call.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.VodItem

internal class VodGridContentTypeAt(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
