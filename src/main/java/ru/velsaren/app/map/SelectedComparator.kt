/*
 * Orders markers so unselected ones come before selected ones, since false sorts below true.
 */
package ru.velsaren.app.map

class SelectedComparator : Comparator<FamilyMapMarker> {
    override fun compare(a: FamilyMapMarker, b: FamilyMapMarker): Int =
        compareValues(a.selected, b.selected)
}
