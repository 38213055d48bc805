/*
 * Three states for an alert channel's sound: usable, switched off, or unavailable.
 */
package ru.velsaren.app.live

enum class AlertChannelSound {
    AVAILABLE,
    DISABLED,
    UNAVAILABLE
}
