package com.daltator.tracker

import java.time.Instant

/**
 * A made-up ski day for the tests, one fix every 5 s: [LIFT_STEPS] steps up a lift, [RUN_STEPS] steps
 * skiing down, then [STOP_STEPS] steps standing at the bottom.
 */
object SkiDayGpx {
    /**
     * 1 + 60 + 60 + 30 = 151 fixes over 750 s; 60 × 7.5 m = 450 m up and the same down.
     */
    const val LIFT_STEPS = 60
    const val RUN_STEPS = 60
    const val STOP_STEPS = 30
    const val START_ALTITUDE = 1500.0

    data class Fix(val lat: Double, val lon: Double, val altitude: Double, val time: Long)

    fun fixes(startMs: Long = Instant.parse("2025-01-18T09:00:00Z").toEpochMilli()): List<Fix> {
        val out = ArrayList<Fix>()
        /**
         * 111,195 m per degree of latitude turns step lengths into degrees; longitude stays at
         * 7.0.
         */
        var lat = 46.0
        var alt = START_ALTITUDE
        var time = startMs
        /**
         * Each add records the current state, then moves the clock 5 s on.
         */
        fun add() = out.add(Fix(lat, 7.0, alt, time)).also { time += 5_000 }
        add()
        // Lift: 20 m north and 7.5 m up every 5 s.
        repeat(LIFT_STEPS) { lat += 20.0 / 111_195.0; alt += 7.5; add() }
        // Run: 50 m south and 7.5 m down every 5 s.
        repeat(RUN_STEPS) { lat -= 50.0 / 111_195.0; alt -= 7.5; add() }
        repeat(STOP_STEPS) { add() }
        return out
    }

    fun gpx(name: String = "Test day", startMs: Long? = null): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?><gpx version="1.1"><trk><name>$name</name><trkseg>""")
        (if (startMs == null) fixes() else fixes(startMs)).forEach {
            append("""<trkpt lat="${it.lat}" lon="${it.lon}"><ele>${it.altitude}</ele><time>${Instant.ofEpochMilli(it.time)}</time></trkpt>""")
        }
        append("</trkseg></trk></gpx>")
    }

    /** Closes and forgets the app's database, so each test starts with an empty one. */
    fun resetDatabase() {
        // Closed before the file is deleted, and the instance cleared so the next get opens a new,
        // empty database.
        AppDatabase.instance?.close()
        AppDatabase.instance = null
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().deleteDatabase("tracker.db")
    }
}
