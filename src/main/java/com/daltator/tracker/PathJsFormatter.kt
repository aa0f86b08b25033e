/*
 * Formats a MapPoint as a JavaScript object-literal string with lat and lng keys.
 */
package com.daltator.tracker

private object PathJsFormatter : (MapPoint) -> CharSequence {
    override fun invoke(point: MapPoint): CharSequence {
        return "{lat:" + point.lat + ",lng:" + point.lon + "}"
    }
}
