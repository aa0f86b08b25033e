/*
 * Compares resorts by ascending distanceMeters; equal distances return 0, so stable sorts keep
 * input order.
 */
package com.daltator.tracker

internal class NearbyResortDistanceComparator : Comparator<NearbyResort> {
    override fun compare(a: NearbyResort, b: NearbyResort): Int {
        // Orders resorts nearest first.
        return compareValues(a.distanceMeters, b.distanceMeters)
    }
}
