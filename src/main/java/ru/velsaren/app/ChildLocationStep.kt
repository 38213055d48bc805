/*
 * The steps that nextChildLocationStep can return for the child location flow.
 */
package ru.velsaren.app

internal enum class ChildLocationStep {
    NONE, EXPLAIN, REQUEST_NOTIFICATIONS, OPEN_NOTIFICATION_SETTINGS,
    REQUEST_LOCATION, OPEN_LOCATION_SETTINGS, START
}
