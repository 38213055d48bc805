/*
 * Content-type function that returns null for every item passed.
 */
package ru.velsaren.app

object PlacesEventItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
