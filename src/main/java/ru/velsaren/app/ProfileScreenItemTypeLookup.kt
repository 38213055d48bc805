/*
 * Index-to-content-type adapter: reads items[index] and passes it to contentType.
 */
package ru.velsaren.app

internal class ProfileScreenItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
