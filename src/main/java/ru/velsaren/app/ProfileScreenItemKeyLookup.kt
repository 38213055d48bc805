/*
 * Turns an item key function into an index lookup over items.
 */
package ru.velsaren.app

internal class ProfileScreenItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
