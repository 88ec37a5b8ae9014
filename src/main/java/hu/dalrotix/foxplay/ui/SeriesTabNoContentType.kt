package hu.dalrotix.foxplay.ui

/**
 * Yields null for every item, so all items share one content type.
 */
internal object SeriesTabNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
