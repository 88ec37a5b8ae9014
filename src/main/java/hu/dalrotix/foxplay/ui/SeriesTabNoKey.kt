package hu.dalrotix.foxplay.ui

/**
 * Yields null for every item; a null key lets Compose key items by position.
 */
internal object SeriesTabNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
