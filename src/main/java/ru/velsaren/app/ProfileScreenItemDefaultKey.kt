/*
 * Fallback key function: whatever item it receives, it returns null.
 */
package ru.velsaren.app

internal object ProfileScreenItemDefaultKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Nothing? = null
}
