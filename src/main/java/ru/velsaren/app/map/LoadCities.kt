/*
 * Lets a nullable Context call the Context-taking loadCities; a null receiver throws
 * NullPointerException.
 */
package ru.velsaren.app.map

import android.content.Context

internal fun Context?.loadCities(): List<City> = loadCities(this!!)
