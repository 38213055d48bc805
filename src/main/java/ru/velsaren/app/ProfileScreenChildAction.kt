/*
 * Works as a click handler: each call writes this child's id into the caller-owned childState,
 * replacing any previously selected id.
 */
package ru.velsaren.app

import androidx.compose.runtime.MutableState
import ru.velsaren.app.live.Child

internal class ProfileScreenChildAction(
    private val child: Child,
    private val childState: MutableState<Int?>,
) : () -> Unit {
    override operator fun invoke() {
        childState.value = child.id
    }
}
