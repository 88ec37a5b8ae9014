package hu.dalrotix.foxplay.ui

/**
 * Maps a grid index to its item's key; an out-of-range index throws.
 */
internal class SeriesTabKey(private val key: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
