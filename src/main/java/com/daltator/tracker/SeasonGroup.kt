package com.daltator.tracker

import java.time.ZonedDateTime

/** The tracks of one ski season, newest first. */
data class SeasonGroup(
    val label: String,
    val tracks: List<TrackEntity>
)

/** A season runs from July to June: 2024-12-01 and 2025-03-01 both fall in "2024/25". */
fun buildSeasonLabel(time: ZonedDateTime): String {
    /**
     * July starts a new season: 2025-06-30 is in "2024/25" and 2025-07-01 is in "2025/26".
     */
    val firstYear = if (time.monthValue >= 7) time.year else time.year - 1
    /**
     * %02d keeps the leading zero: 1999 gives "1999/00" and 2008 gives "2008/09".
     */
    return "$firstYear/" + "%02d".format((firstYear + 1) % 100)
}
