package com.daltator.tracker

import java.util.Locale

/** Metres as miles with one decimal, e.g. 1609.344 gives "1.0 mi". */
fun formatDistanceMiles(meters: Double): String =
    String.format(Locale.US, "%.1f mi", meters / 1609.344)

fun formatFeet(meters: Double): String = String.format(Locale.US, "%,.0f ft", meters / 0.3048)

fun formatMph(metersPerSecond: Double): String = String.format(Locale.US, "%.1f mph", metersPerSecond * 2.236936)

/** Milliseconds as h:mm:ss, e.g. 3_723_000 gives "1:02:03". */
fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}
