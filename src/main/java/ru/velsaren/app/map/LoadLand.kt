/*
 * Lets a nullable Context call the Context-taking loadLand; a null receiver throws
 * NullPointerException.
 */
package ru.velsaren.app.map

import android.content.Context

import androidx.compose.ui.graphics.Path

internal fun Context?.loadLand(): Path = loadLand(this!!)
