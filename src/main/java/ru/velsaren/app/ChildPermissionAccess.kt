/*
 * SETTINGS makes nextChildLocationStep open settings instead of requesting.
 */
package ru.velsaren.app

internal enum class ChildPermissionAccess { GRANTED, REQUESTABLE, SETTINGS }
