/*
 * Content-type function that returns null for every item and ignores its argument.
 */
package hu.dalrotix.foxplay.ui

internal object VodGridNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
