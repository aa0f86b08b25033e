package com.daltator.tracker

internal class NearbyResortDistanceComparator<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        // Orders resorts nearest first; a null or non-resort element throws.
        return compareValues((a as NearbyResort?)!!.distanceMeters, (b as NearbyResort?)!!.distanceMeters)
    }
}
