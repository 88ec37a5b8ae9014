/*
 * Turns an item-based content-type function into an index-based one.
 */
package hu.dalrotix.foxplay.ui

internal class SeriesTabContentType(private val type: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {
    override fun invoke(index: Int): Any? = type(items[index])
}
