/*
 * The child's stored answer about location sharing, read by nextChildLocationStep.
 */
package ru.velsaren.app

enum class ChildLocationChoice { UNDECIDED, ALLOWED, PAUSED }
