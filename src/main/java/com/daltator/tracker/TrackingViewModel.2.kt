package com.daltator.tracker

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

private const val ACCURACY_THRESHOLD_METERS = 50.0f
private const val ALTITUDE_SMOOTHING_ALPHA = 0.13
private const val ASCENT_RESET_METERS = 6.096
private const val BOTTOM_BAND_METERS = 15.24
private const val BOTTOM_CONFIRM_SECONDS = 20.0
private const val BOTTOM_MAX_SPEED_MPS = 1.2
private const val BOTTOM_RESUME_DROP_METERS = 4.572
private const val ELEVATION_MAX_POINTS = 400
private const val FIRST_WINDOW_NO_START_BUFFER = true
private const val GAP_SECONDS = 300.0
private const val LIFT_BRIDGE_GAP_STEPS = 2
private const val LIFT_HORIZONTAL_SPEED_MAX_MPS = 7.0
private const val LIFT_HORIZONTAL_SPEED_MIN_MPS = 0.05
private const val LIFT_MERGE_GAP_STEPS = 12
private const val LIFT_MIN_DURATION_SECONDS = 180.0
private const val LIFT_MIN_GAIN_METERS = 76.2
private const val LIFT_MIN_VERTICAL_SPEED_MPS = 0.3
private const val LIFT_OVERLAP_MERGE_STEPS = 3
private const val LIFT_STOP_MIN_SECONDS = 8.0
private const val LIFT_STOP_SPEED_MPS = 0.35
private const val MAX_SPEED_MPS = 60.0f
private const val MIN_EXPORT_POINTS = 20
private const val MIN_SKI_SPEED_MPS = 1.5
private const val MIN_SLOPE_SEGMENT_METERS = 5.0
private const val POSITION_SMOOTHING_ALPHA = 0.28
private const val RUN_CONTINUE_MAX_ASCENT_STEP_METERS = 1.2
private const val RUN_CONTINUE_MIN_SPEED_MPS = 2.0
private const val RUN_END_IDLE_SECONDS = 30.0
private const val RUN_MIN_DISTANCE_METERS = 80.4672
private const val RUN_MIN_DROP_METERS = 15.24
private const val RUN_MIN_DURATION_SECONDS = 90.0
private const val RUN_PENDING_CLEAR_SECONDS = 12.0
private const val RUN_START_DROP_METERS = 7.62
private const val RUN_START_MIN_DISTANCE_METERS = 40.0
private const val RUN_START_MIN_POINTS = 4
private const val SHORT_GAP_BUFFER_MAX_SECONDS = 60.0
private const val SHORT_GAP_MAX_SECONDS = 240.0
private const val SHORT_GAP_START_DROP_METERS = 1.524
private const val SLOPE_HISTOGRAM_BUCKETS = 91
private const val START_BUFFER_MAX_SECONDS = 90.0
private const val START_DESCENT_METERS = 7.62

private data class AnalysisPoint(
    val source: TrackPointEntity,
    val sourceIndex: Int,
    val smoothLat: Double,
    val smoothLon: Double,
    val smoothAlt: Double,
    val deltaSeconds: Double,
    val distanceMeters: Double,
    val horizontalSpeedMps: Double,
    val verticalDeltaMeters: Double,
    val filteredSpeedMps: Double
)

private data class LiftSegment(
    val startIndex: Int,
    val endIndex: Int,
    val durationSeconds: Double,
    val gainMeters: Double
)

private data class RawLift(
    var startIndex: Int,
    var endIndex: Int
)

private data class Window(
    val startIndex: Int,
    val endIndex: Int,
    val noStartBuffer: Boolean = false
)

private data class SplitterAnalysis(
    val analyzedPoints: List<AnalysisPoint>,
    val lifts: List<LiftSegment>,
    val runs: List<RunSegment>
)

fun groupTracksBySeason(tracks: List<TrackEntity>): List<SeasonGroup> {
    if (tracks.isEmpty()) {
        return emptyList()
    }
    val zone = ZoneId.systemDefault()
    return tracks
        .groupBy { track ->
            val startDate = Instant.ofEpochMilli(track.startTime).atZone(zone)
            buildSeasonLabel(startDate)
        }
        .map { (label, entries) ->
            SeasonGroup(
                label = label,
                tracks = entries.sortedByDescending { it.startTime }
            )
        }
        .sortedByDescending { group ->
            group.tracks.firstOrNull()?.startTime ?: 0L
        }
}

internal fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val radius = 6_371_000.0
    val phi1 = Math.toRadians(lat1)
    val phi2 = Math.toRadians(lat2)
    val deltaPhi = Math.toRadians(lat2 - lat1)
    val deltaLambda = Math.toRadians(lon2 - lon1)

    val h = sin(deltaPhi / 2) * sin(deltaPhi / 2) +
        cos(phi1) * cos(phi2) * sin(deltaLambda / 2) * sin(deltaLambda / 2)
    val c = 2 * atan2(sqrt(h), sqrt(1 - h))

    return radius * c
}

private fun buildAnalyzedPoints(points: List<TrackPointEntity>): List<AnalysisPoint> {
    if (points.isEmpty()) {
        return emptyList()
    }

    val analyzed = ArrayList<AnalysisPoint>(points.size)
    var prevSmoothLat: Double? = null
    var prevSmoothLon: Double? = null
    var prevSmoothAlt: Double? = null
    var previousTime: Long? = null

    for ((index, point) in points.withIndex()) {
        if (point.accuracy > ACCURACY_THRESHOLD_METERS) {
            continue
        }

        val latValue = prevSmoothLat
        val smoothLat = if (latValue == null) {
            point.lat
        } else {
            latValue + (point.lat - latValue) * POSITION_SMOOTHING_ALPHA
        }

        val lonValue = prevSmoothLon
        val smoothLon = if (lonValue == null) {
            point.lon
        } else {
            lonValue + (point.lon - lonValue) * POSITION_SMOOTHING_ALPHA
        }

        val altValue = prevSmoothAlt
        val smoothAlt = if (point.altitude > 0.0) {
            if (altValue == null) {
                point.altitude
            } else {
                altValue + (point.altitude - altValue) * ALTITUDE_SMOOTHING_ALPHA
            }
        } else {
            altValue
        }

        // Points before the first usable altitude are dropped.
        val currentAlt = smoothAlt ?: continue
        val deltaSeconds = previousTime?.let { prevTime ->
            if (point.time > prevTime) (point.time - prevTime) / 1000.0 else 0.0
        } ?: 0.0

        val distanceMeters = if (latValue != null && lonValue != null) {
            haversineMeters(latValue, lonValue, smoothLat, smoothLon)
        } else {
            0.0
        }

        val horizontalSpeedMps = if (deltaSeconds > 0.0) distanceMeters / deltaSeconds else 0.0
        if (horizontalSpeedMps > MAX_SPEED_MPS) {
            previousTime = point.time
            continue
        }

        val verticalDeltaMeters = if (altValue == null) 0.0 else (currentAlt - altValue)
        val filteredSpeedMps = max(point.speed.toDouble(), horizontalSpeedMps)

        analyzed.add(
            AnalysisPoint(
                source = point,
                sourceIndex = index,
                smoothLat = smoothLat,
                smoothLon = smoothLon,
                smoothAlt = currentAlt,
                deltaSeconds = deltaSeconds,
                distanceMeters = distanceMeters,
                horizontalSpeedMps = horizontalSpeedMps,
                verticalDeltaMeters = verticalDeltaMeters,
                filteredSpeedMps = filteredSpeedMps
            )
        )
        prevSmoothLat = smoothLat
        prevSmoothLon = smoothLon
        prevSmoothAlt = currentAlt
        previousTime = point.time
    }

    return analyzed
}

private fun runDistanceMeters(points: List<AnalysisPoint>, startIndex: Int, endIndex: Int): Double {
    var total = 0.0
    for (i in (startIndex + 1)..endIndex) {
        val point = points[i]
        if (point.deltaSeconds >= GAP_SECONDS) {
            break
        }
        total += point.distanceMeters
    }
    return total
}

private fun runMaxSpeedMps(points: List<AnalysisPoint>, startIndex: Int, endIndex: Int): Double {
    var maxSpeed = 0.0
    for (i in startIndex..endIndex) {
        maxSpeed = max(maxSpeed, points[i].filteredSpeedMps)
    }
    return maxSpeed
}

private fun detectLiftSegments(points: List<AnalysisPoint>): List<LiftSegment> {
    if (points.size < 2) {
        return emptyList()
    }

    val rawSegments = ArrayList<RawLift>()
    var currentStart: Int? = null
    var pendingLowFrames = 0

    for (index in 1 until points.size) {
        val point = points[index]
        val verticalSpeed = if (point.deltaSeconds > 0) {
            point.verticalDeltaMeters / point.deltaSeconds
        } else {
            0.0
        }
        val liftLike = verticalSpeed >= LIFT_MIN_VERTICAL_SPEED_MPS &&
            point.horizontalSpeedMps >= LIFT_HORIZONTAL_SPEED_MIN_MPS &&
            point.horizontalSpeedMps <= LIFT_HORIZONTAL_SPEED_MAX_MPS

        if (liftLike) {
            if (currentStart == null) {
                currentStart = max(0, index - 1)
            }
            pendingLowFrames = 0
        } else if (currentStart != null) {
            pendingLowFrames += 1
            if (pendingLowFrames > LIFT_BRIDGE_GAP_STEPS) {
                val end = max(currentStart, index - pendingLowFrames)
                rawSegments.add(RawLift(currentStart, end))
                currentStart = null
                pendingLowFrames = 0
            }
        }
    }

    if (currentStart != null) {
        rawSegments.add(RawLift(currentStart, points.lastIndex))
    }

    if (rawSegments.isEmpty()) {
        return emptyList()
    }

    val mergedRaw = ArrayList<RawLift>()
    for (segment in rawSegments.sortedBy { it.startIndex }) {
        val last = mergedRaw.lastOrNull()
        if (last == null) {
            mergedRaw.add(RawLift(segment.startIndex, segment.endIndex))
            continue
        }
        if (segment.startIndex - last.endIndex <= LIFT_MERGE_GAP_STEPS) {
            last.endIndex = max(last.endIndex, segment.endIndex)
        } else {
            mergedRaw.add(RawLift(segment.startIndex, segment.endIndex))
        }
    }

    val accepted = ArrayList<LiftSegment>()
    for (segment in mergedRaw) {
        if (segment.endIndex <= segment.startIndex) {
            continue
        }
        val start = points[segment.startIndex]
        val end = points[segment.endIndex]
        val durationSeconds = (end.source.time - start.source.time) / 1000.0
        if (durationSeconds <= 0.0) {
            continue
        }
        val gainMeters = end.smoothAlt - start.smoothAlt
        if (durationSeconds < LIFT_MIN_DURATION_SECONDS || gainMeters < LIFT_MIN_GAIN_METERS) {
            continue
        }

        val last = accepted.lastOrNull()
        if (last == null) {
            accepted.add(
                LiftSegment(
                    segment.startIndex,
                    segment.endIndex,
                    durationSeconds,
                    gainMeters
                )
            )
        } else if (segment.startIndex <= last.endIndex + LIFT_OVERLAP_MERGE_STEPS) {
            val mergedEnd = max(last.endIndex, segment.endIndex)
            val mergedDuration = (points[mergedEnd].source.time - points[last.startIndex].source.time) / 1000.0
            val mergedGain = points[mergedEnd].smoothAlt - points[last.startIndex].smoothAlt
            accepted[accepted.lastIndex] = LiftSegment(last.startIndex, mergedEnd, mergedDuration, mergedGain)
        } else {
            accepted.add(
                LiftSegment(
                    segment.startIndex,
                    segment.endIndex,
                    durationSeconds,
                    gainMeters
                )
            )
        }
    }

    return accepted
}

private fun extractRunSegments(points: List<AnalysisPoint>, lifts: List<LiftSegment>): List<RunSegment> {
    if (points.size < 2) {
        return emptyList()
    }

    val liftFlags = BooleanArray(points.size)
    lifts.forEach { lift ->
        for (index in lift.startIndex..lift.endIndex.coerceAtMost(points.lastIndex)) {
            liftFlags[index] = true
        }
    }

    val windows = ArrayList<Window>()
    if (lifts.isEmpty()) {
        windows.add(Window(0, points.lastIndex, true))
    } else {
        if (lifts.first().startIndex > 2) {
            windows.add(Window(0, lifts.first().startIndex, true))
        }
        for (index in 0 until lifts.lastIndex) {
            val start = lifts[index].endIndex
            val end = lifts[index + 1].startIndex
            windows.add(Window(start, end, noStartBuffer = index == 0))
        }
        if (lifts.last().endIndex < points.lastIndex) {
            windows.add(Window(lifts.last().endIndex, points.lastIndex, noStartBuffer = false))
        }
    }

    val runs = ArrayList<RunSegment>()
    for (window in windows) {
        if (window.endIndex <= window.startIndex) {
            continue
        }

        val windowStart = firstUsableIndex(liftFlags, window.startIndex, window.endIndex)
        if (windowStart >= window.endIndex) {
            continue
        }

        var bottomAlt: Double? = null
        for (index in windowStart..window.endIndex) {
            if (liftFlags[index]) continue
            val value = points[index].smoothAlt
            if (bottomAlt == null || value < bottomAlt) {
                bottomAlt = value
            }
        }
        val bottom = bottomAlt ?: continue
        val gapSeconds = (points[window.endIndex].source.time - points[windowStart].source.time) / 1000.0
        val tightGap = gapSeconds in 0.0..SHORT_GAP_MAX_SECONDS
        val startDrop = if (tightGap) SHORT_GAP_START_DROP_METERS else START_DESCENT_METERS
        val startBuffer = if (tightGap) {
            min(SHORT_GAP_BUFFER_MAX_SECONDS, max(10.0, gapSeconds))
        } else {
            START_BUFFER_MAX_SECONDS
        }

        var runStart = if (window.noStartBuffer) {
            windowStart
        } else {
            findDescentTrigger(
                points = points,
                liftFlags = liftFlags,
                startIndex = windowStart,
                endIndex = window.endIndex,
                needDropMeters = startDrop,
                maxBufferSeconds = startBuffer
            )
        }
        if (runStart >= window.endIndex) {
            runStart = windowStart
        }

        val bottomBand = bottom + BOTTOM_BAND_METERS
        var segmentPeakAlt = points[windowStart].smoothAlt
        var segmentStart = windowStart
        var trackingRun = false
        var segmentBottom = runStart
        var segmentBottomAlt = points[runStart].smoothAlt
        var lastBottomAlt: Double? = null
        var bottomStartMs: Long? = null

        for (index in runStart..window.endIndex) {
            if (liftFlags[index]) continue
            val point = points[index]

            if (index > runStart && point.deltaSeconds >= GAP_SECONDS) {
                if (trackingRun) {
                    pushRun(points, runs, segmentStart, max(segmentStart, segmentBottom))
                    trackingRun = false
                }
                segmentPeakAlt = point.smoothAlt
                segmentStart = index
                segmentBottom = index
                segmentBottomAlt = point.smoothAlt
                lastBottomAlt = null
                bottomStartMs = null
                continue
            }

            val currentAlt = point.smoothAlt
            val speed = point.horizontalSpeedMps

            if (!trackingRun) {
                // After a finished run, wait until the skier has climbed back up before looking for a new start.
                if (lastBottomAlt != null && (currentAlt - lastBottomAlt < ASCENT_RESET_METERS)) {
                    continue
                }

                if (currentAlt >= segmentPeakAlt) {
                    segmentPeakAlt = currentAlt
                    segmentStart = index
                }

                if (segmentPeakAlt - currentAlt >= START_DESCENT_METERS) {
                    trackingRun = true
                    segmentBottom = index
                    segmentBottomAlt = currentAlt
                    bottomStartMs = null
                }
                continue
            }

            if (currentAlt <= segmentBottomAlt) {
                segmentBottomAlt = currentAlt
                segmentBottom = index
                if (bottomBand - currentAlt >= BOTTOM_RESUME_DROP_METERS) {
                    bottomStartMs = null
                }
            }

            val inBottomBand = currentAlt <= bottomBand
            val slow = speed <= BOTTOM_MAX_SPEED_MPS

            if (inBottomBand && slow) {
                if (bottomStartMs == null) {
                    bottomStartMs = point.source.time
                }
                val stopSeconds = (point.source.time - bottomStartMs) / 1000.0
                if (stopSeconds >= BOTTOM_CONFIRM_SECONDS) {
                    pushRun(points, runs, segmentStart, segmentBottom)
                    trackingRun = false
                    lastBottomAlt = segmentBottomAlt
                    segmentPeakAlt = points[segmentBottom].smoothAlt
                    segmentStart = segmentBottom
                    bottomStartMs = null
                }
            } else {
                bottomStartMs = null
            }
        }

        if (trackingRun) {
            val finalEnd = if (segmentBottom > segmentStart) segmentBottom else window.endIndex
            pushRun(points, runs, segmentStart, finalEnd)
        }
    }

    return runs
}

private fun firstUsableIndex(liftFlags: BooleanArray, startIndex: Int, endIndex: Int): Int {
    var index = startIndex
    while (index <= endIndex && liftFlags[index]) {
        index += 1
    }
    return if (index > endIndex) endIndex else index
}

private fun findDescentTrigger(
    points: List<AnalysisPoint>,
    liftFlags: BooleanArray,
    startIndex: Int,
    endIndex: Int,
    needDropMeters: Double,
    maxBufferSeconds: Double
): Int {
    val altAnchor = points[startIndex].smoothAlt
    val timeAnchor = points[startIndex].source.time
    var last = startIndex

    for (index in startIndex..endIndex) {
        if (liftFlags[index]) continue
        last = index
        val elapsed = (points[index].source.time - timeAnchor) / 1000.0
        if (elapsed >= maxBufferSeconds) {
            return index
        }
        if (altAnchor - points[index].smoothAlt >= needDropMeters) {
            return index
        }
    }
    return last
}

private fun computeRunSegment(points: List<AnalysisPoint>, startIndex: Int, endIndex: Int): RunSegment? {
    if (endIndex <= startIndex) {
        return null
    }
    val durationSeconds = (points[endIndex].source.time - points[startIndex].source.time) / 1000.0
    val distanceMeters = runDistanceMeters(points, startIndex, endIndex)
    val verticalMeters = max(0.0, points[startIndex].smoothAlt - points[endIndex].smoothAlt)
    if (durationSeconds < RUN_MIN_DURATION_SECONDS || distanceMeters < RUN_MIN_DISTANCE_METERS || verticalMeters < RUN_MIN_DROP_METERS) {
        return null
    }
    return RunSegment(
        startIndex = startIndex,
        endIndex = endIndex,
        durationSeconds = durationSeconds,
        distanceMeters = distanceMeters,
        verticalMeters = verticalMeters,
        maxSpeedMps = runMaxSpeedMps(points, startIndex, endIndex)
    )
}

private fun pushRun(points: List<AnalysisPoint>, runs: MutableList<RunSegment>, startIndex: Int, endIndex: Int) {
    val run = computeRunSegment(points, startIndex, endIndex)
    if (run != null) {
        runs.add(run)
    }
}

private fun computeLiftSummary(points: List<AnalysisPoint>, segment: LiftSegment, liftNumber: Int): LiftRideSummary {
    var maxSpeedMps = 0.0
    var distanceMeters = 0.0

    var currentStopSeconds = 0.0
    var stopCount = 0
    var totalStoppedSeconds = 0.0
    var stopActive = false

    for (index in (segment.startIndex + 1)..segment.endIndex) {
        val point = points[index]
        maxSpeedMps = max(maxSpeedMps, point.horizontalSpeedMps)
        distanceMeters += point.distanceMeters

        if (point.horizontalSpeedMps <= LIFT_STOP_SPEED_MPS) {
            currentStopSeconds += point.deltaSeconds
            totalStoppedSeconds += point.deltaSeconds
            if (!stopActive && currentStopSeconds >= LIFT_STOP_MIN_SECONDS) {
                stopActive = true
                stopCount += 1
            }
        } else {
            currentStopSeconds = 0.0
            stopActive = false
        }
    }

    val averageSpeedMph = if (segment.durationSeconds > 0) {
        (distanceMeters / segment.durationSeconds) * 2.236936
    } else {
        0.0
    }

    return LiftRideSummary(
        liftNumber = liftNumber,
        gainMeters = segment.gainMeters,
        maxSpeedMph = maxSpeedMps * 2.236936,
        averageSpeedMph = averageSpeedMph,
        stopCount = stopCount,
        stoppedSeconds = totalStoppedSeconds
    )
}

private fun runSummary(segment: RunSegment, runNumber: Int): RunSummary {
    val averageSpeedMph = if (segment.durationSeconds > 0) {
        (segment.distanceMeters / segment.durationSeconds) * 2.236936
    } else {
        0.0
    }

    return RunSummary(
        runNumber = runNumber,
        verticalMeters = segment.verticalMeters,
        distanceMeters = segment.distanceMeters,
        maxSpeedMph = segment.maxSpeedMps * 2.236936,
        averageSpeedMph = averageSpeedMph,
        durationSeconds = segment.durationSeconds
    )
}

private fun analyzeCompletedTrack(points: List<TrackPointEntity>): SplitterAnalysis {
    val analyzedPoints = buildAnalyzedPoints(points)
    if (analyzedPoints.size < 2) {
        return SplitterAnalysis(analyzedPoints, emptyList(), emptyList())
    }
    val lifts = detectLiftSegments(analyzedPoints)
    val runs = extractRunSegments(analyzedPoints, lifts)
    return SplitterAnalysis(analyzedPoints, lifts, runs)
}

internal fun computeStats(points: List<TrackPointEntity>): TrackStats {
    val analysis = analyzeCompletedTrack(points)
    val analyzedPoints = analysis.analyzedPoints
    if (analyzedPoints.isEmpty()) {
        return TrackStats()
    }

    var totalDistance = 0.0
    analyzedPoints.forEach { totalDistance += it.distanceMeters }

    var skiDistanceMeters = 0.0
    analysis.runs.forEach { run ->
        skiDistanceMeters += run.distanceMeters
    }

    var skiVerticalMeters = 0.0
    analysis.runs.forEach { run ->
        skiVerticalMeters += run.verticalMeters
    }

    val skiSlopeDegrees = if (skiDistanceMeters > 0.0) {
        Math.toDegrees(atan(skiVerticalMeters / skiDistanceMeters))
    } else {
        0.0
    }

    val inRunMask = BooleanArray(analyzedPoints.size)
    analysis.runs.forEach { run ->
        for (index in run.startIndex..run.endIndex.coerceAtMost(analyzedPoints.lastIndex)) {
            inRunMask[index] = true
        }
    }

    val slopeHistogram = IntArray(SLOPE_HISTOGRAM_BUCKETS)
    var slopeSampleCount = 0
    for (index in 1 until analyzedPoints.size) {
        if (!inRunMask[index]) continue
        val point = analyzedPoints[index]
        val descentMeters = max(0.0, -point.verticalDeltaMeters)
        if (descentMeters <= LIFT_MIN_VERTICAL_SPEED_MPS || point.distanceMeters < MIN_SLOPE_SEGMENT_METERS) {
            continue
        }
        val slopeDegrees = Math.toDegrees(atan(descentMeters / point.distanceMeters))
        if (slopeDegrees.isInfinite() || slopeDegrees.isNaN()) {
            continue
        }
        addSlopeSample(slopeHistogram, slopeDegrees)
        slopeSampleCount += 1
    }

    val latest = analyzedPoints.last()
    val slopeP95Degrees = percentileFromHistogram(slopeHistogram, slopeSampleCount, 95)
    return TrackStats(
        totalDistanceMeters = totalDistance,
        skiDistanceMeters = skiDistanceMeters,
        skiVerticalMeters = skiVerticalMeters,
        skiSlopeDegrees = skiSlopeDegrees,
        skiSlopeP95Degrees = slopeP95Degrees,
        maxSpeedMps = analyzedPoints.maxOf { it.filteredSpeedMps }.toFloat(),
        latestAltitude = analyzedPoints.maxOfOrNull { it.smoothAlt },
        latestPointId = latest.source.id,
        latestPointTime = latest.source.time,
        rawLat = latest.source.lat,
        rawLon = latest.source.lon,
        rawAltitude = latest.source.altitude,
        smoothLat = latest.smoothLat,
        smoothLon = latest.smoothLon,
        smoothAlt = latest.smoothAlt,
        runCount = analysis.runs.size
    )
}

internal fun buildReplayMapPoints(points: List<TrackPointEntity>): List<MapPoint> {
    if (points.isEmpty()) {
        return emptyList()
    }

    val replay = ArrayList<MapPoint>(points.size)
    var prevSmoothLat: Double? = null
    var prevSmoothLon: Double? = null
    var prevSmoothAlt: Double? = null
    var previousTimeMs: Long? = null

    for (point in points) {
        val baseMapPoint = MapPoint(
            lat = point.lat,
            lon = point.lon,
            altitude = point.altitude,
            time = point.time,
            speed = null
        )

        if (point.accuracy > ACCURACY_THRESHOLD_METERS) {
            replay.add(baseMapPoint)
            continue
        }

        val latAnchor = prevSmoothLat
        val smoothLat = if (latAnchor == null) {
            point.lat
        } else {
            latAnchor + (point.lat - latAnchor) * POSITION_SMOOTHING_ALPHA
        }
        val lonAnchor = prevSmoothLon
        val smoothLon = if (lonAnchor == null) {
            point.lon
        } else {
            lonAnchor + (point.lon - lonAnchor) * POSITION_SMOOTHING_ALPHA
        }

        val altAnchor = prevSmoothAlt
        val smoothAlt = if (point.altitude > 0.0) {
            if (altAnchor == null) {
                point.altitude
            } else {
                altAnchor + (point.altitude - altAnchor) * ALTITUDE_SMOOTHING_ALPHA
            }
        } else {
            altAnchor
        }

        val distanceStep = if (latAnchor == null || lonAnchor == null) {
            0.0
        } else {
            haversineMeters(latAnchor, lonAnchor, smoothLat, smoothLon)
        }

        val deltaSeconds = previousTimeMs?.let { prevTime ->
            if (point.time > prevTime) (point.time - prevTime) / 1000.0 else 0.0
        } ?: 0.0

        val computedSpeed = if (deltaSeconds > 0.0) (distanceStep / deltaSeconds).toFloat() else 0f
        if (computedSpeed > MAX_SPEED_MPS) {
            replay.add(baseMapPoint)
            continue
        }

        replay.add(
            MapPoint(
                lat = point.lat,
                lon = point.lon,
                altitude = point.altitude,
                time = point.time,
                speed = max(point.speed.toDouble(), computedSpeed.toDouble())
            )
        )
        prevSmoothLat = smoothLat
        prevSmoothLon = smoothLon
        prevSmoothAlt = smoothAlt
        previousTimeMs = point.time
    }

    return replay
}

internal fun detectLiftRides(points: List<TrackPointEntity>): List<LiftRideSummary> {
    val analysis = analyzeCompletedTrack(points)
    return analysis.lifts.mapIndexed { index, segment ->
        computeLiftSummary(analysis.analyzedPoints, segment, index + 1)
    }
}

internal fun detectRuns(points: List<TrackPointEntity>): List<RunSummary> {
    val analysis = analyzeCompletedTrack(points)
    return analysis.runs.mapIndexed { index, run ->
        runSummary(run, index + 1)
    }
}

internal fun addSlopeSample(histogram: IntArray, slopeDegrees: Double) {
    val bucket = slopeDegrees.coerceIn(0.0, 90.0).toInt()
    histogram[bucket] += 1
}

internal fun percentileFromHistogram(histogram: IntArray, sampleCount: Int, percentile: Int): Double {
    if (sampleCount <= 0) {
        return 0.0
    }
    val clampedPercentile = percentile.coerceIn(1, 100)
    val targetCount = ceil((clampedPercentile / 100.0) * sampleCount).toInt()
    var cumulative = 0
    for (index in histogram.indices) {
        cumulative += histogram[index]
        if (cumulative >= targetCount) {
            return index.toDouble()
        }
    }
    return 0.0
}

internal fun buildElevationSeries(points: List<TrackPointEntity>): List<Double> {
    if (points.isEmpty()) return emptyList()
    val step = (points.size / ELEVATION_MAX_POINTS).coerceAtLeast(1)
    val series = ArrayList<Double>()
    var smoothAlt: Double? = null
    for ((index, point) in points.withIndex()) {
        if (index % step == 0) {
            val value = if (point.altitude > 0.0) point.altitude else smoothAlt
            if (value != null) {
                smoothAlt = if (smoothAlt == null) {
                    value
                } else {
                    val altAnchor = smoothAlt
                    altAnchor + (value - altAnchor) * ALTITUDE_SMOOTHING_ALPHA
                }
                series.add(smoothAlt)
            }
        }
    }
    return series
}

internal fun compressSeries(series: List<Double>, maxPoints: Int): List<Double> {
    if (series.size <= maxPoints) {
        return series
    }

    // Evenly spaced samples across the whole series.
    val stride = (series.size - 1).toDouble() / (maxPoints - 1).toDouble()
    val sampled = ArrayList<Double>(maxPoints)
    for (index in 0 until maxPoints) {
        val position = round(index * stride).toInt().coerceIn(0, series.lastIndex)
        sampled.add(series[position])
    }
    return sampled
}

internal fun parseGpx(stream: InputStream): List<TrackPointEntity> {
    val points = mutableListOf<TrackPointEntity>()
    val factory = XmlPullParserFactory.newInstance()
    val parser = factory.newPullParser()
    parser.setInput(stream, null)
    var event = parser.eventType
    var lat: Double? = null
    var lon: Double? = null
    var ele: Double? = null
    var time: Long? = null
    while (event != XmlPullParser.END_DOCUMENT) {
        when (event) {
            XmlPullParser.START_TAG -> {
                when (parser.name.lowercase(Locale.US)) {
                    "trkpt" -> {
                        lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        ele = null
                        time = null
                    }
                    "ele" -> ele = parser.nextText()?.toDoubleOrNull()
                    "time" -> time = parseIsoTime(parser.nextText())
                }
            }
            XmlPullParser.END_TAG -> {
                if (parser.name.equals("trkpt", true) && lat != null && lon != null && time != null) {
                    points.add(
                        TrackPointEntity(
                            trackId = -1,
                            lat = lat!!,
                            lon = lon!!,
                            altitude = ele ?: 0.0,
                            time = time!!,
                            accuracy = 5f,
                            speed = 0f
                        )
                    )
                }
            }
        }
        event = parser.next()
    }
    return points
}

internal fun fetchRemoteGpxList(baseUrl: String): List<GpxRemoteItem> {
    val safeBase = normalizeRemoteBaseUrl(baseUrl)
    if (safeBase.isBlank()) {
        return emptyList()
    }
    val url = URL(safeBase)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 10_000
        requestMethod = "GET"
    }
    val html = connection.inputStream.bufferedReader().use { reader -> reader.readText() }
    connection.disconnect()

    val regex = Regex("href=\"([^\"]+\\.gpx)\"", RegexOption.IGNORE_CASE)
    val items = regex.findAll(html).map { match ->
        val href = match.groupValues[1]
        val absolute = if (href.startsWith("http")) href else safeBase + href
        GpxRemoteItem(
            name = href.substringAfterLast('/'),
            url = absolute
        )
    }.toList()
    return items.distinctBy { it.url }.sortedByDescending { it.name.lowercase(Locale.US) }
}

internal fun fetchRemoteGpx(urlString: String): InputStream {
    val url = URL(urlString)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 10_000
        requestMethod = "GET"
    }
    return connection.inputStream
}

internal fun normalizeRemoteBaseUrl(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
}

private fun parseIsoTime(value: String): Long {
    val cleaned = value.trim()
    return try {
        OffsetDateTime.parse(cleaned).toInstant().toEpochMilli()
    } catch (_: DateTimeParseException) {
        val normalized = normalizeIsoTime(cleaned)
        OffsetDateTime.parse(normalized).toInstant().toEpochMilli()
    }
}

private fun normalizeIsoTime(value: String): String {
    var text = value
    if (text.endsWith("Z")) {
        text = text.dropLast(1) + "+00:00"
    }
    val tzMatch = Regex("([+-]\\d{2})(\\d{2})$").find(text)
    if (tzMatch != null) {
        val suffix = tzMatch.value
        val hours = tzMatch.groupValues[1]
        val minutes = tzMatch.groupValues[2]
        text = text.replace(suffix, "$hours:$minutes")
    }
    if (text.contains(".")) {
        val parts = text.split(".")
        val fraction = parts[1].takeWhile { it.isDigit() }.padEnd(6, '0').take(6)
        val rest = parts[1].dropWhile { it.isDigit() }
        text = parts[0] + "." + fraction + rest
    }
    return text
}
