/*
 * Turns GPS track points into ski statistics and keeps the tracking screen's state for an Android
 * view model. The view model copies persisted preferences into StateFlows and loads tracks and
 * their points from the repository on the IO dispatcher. It publishes a selected track's stats,
 * elevation series and replay map points, all built by the top-level functions below. Live stats
 * follow lastPoint, which switches to the newest point of whichever track id is current;
 * updateStats folds one point at a time into the previous TrackStats. Completed tracks instead
 * pass through buildAnalyzedPoints, then detectLiftSegments, then extractRunSegments, whose index
 * ranges feed computeStats, detectLiftRides and detectRuns.
 */
package com.daltator.tracker

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Every backing MutableStateFlow is exposed read-only through asStateFlow. The ones marked
 * internal stay writable from elsewhere in the module, while the private ones change only through
 * this class's setters and refreshState.
 */
class TrackingViewModel(application: Application) : AndroidViewModel(application) {
    internal val repo = TrackingRepository(AppDatabase.get(application).trackDao())
    /**
     * Holds the persisted values that seed several flows below; refreshState reads them all again,
     * so a flow can lag behind prefs until that call.
     */
    private val prefs = TrackingPrefs(application)

    /**
     * Starts from the persisted flag so a recording still running in the background shows as
     * active when the screen is recreated.
     */
    internal val _isTracking = MutableStateFlow(prefs.isTracking)
    val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

    /**
     * Ids of zero or below mean no active track: lastPoint then emits null, and
     * loadTrackPointsSnapshot falls back to the latest stored track.
     */
    private val _currentTrackId = MutableStateFlow(prefs.currentTrackId)
    val currentTrackId: StateFlow<Long> = _currentTrackId.asStateFlow()
    private val _currentTrackStartTime = MutableStateFlow(prefs.currentTrackStartTime)
    val currentTrackStartTime: StateFlow<Long> = _currentTrackStartTime.asStateFlow()

    /**
     * Both the output and the working state of live tracking: updateStats reads the previous
     * value, including smoothing and run-detection fields, to build the next one.
     */
    internal val _stats = MutableStateFlow(TrackStats())
    val stats: StateFlow<TrackStats> = _stats.asStateFlow()

    /**
     * Null means nothing is selected. While a track is selected, updateExportAvailability leaves
     * canExport alone, and loadTrackPointsSnapshot reads that track's points first.
     */
    internal val _selectedTrack = MutableStateFlow<TrackEntity?>(null)
    val selectedTrack: StateFlow<TrackEntity?> = _selectedTrack.asStateFlow()

    internal val _selectedStats = MutableStateFlow(TrackStats())
    val selectedStats: StateFlow<TrackStats> = _selectedStats.asStateFlow()

    /**
     * Milliseconds from the selected track's start to its end; the selection code clamps it so it
     * is never negative.
     */
    internal val _selectedDurationMs = MutableStateFlow(0L)
    val selectedDurationMs: StateFlow<Long> = _selectedDurationMs.asStateFlow()
    /**
     * Live altitude profile published by updateStats, never longer than ELEVATION_MAX_POINTS
     * values; the full list is kept in liveElevationRaw.
     */
    private val _elevationSeries = MutableStateFlow<List<Double>>(emptyList())
    val elevationSeries: StateFlow<List<Double>> = _elevationSeries.asStateFlow()
    internal val _selectedElevationSeries = MutableStateFlow<List<Double>>(emptyList())
    val selectedElevationSeries: StateFlow<List<Double>> = _selectedElevationSeries.asStateFlow()

    /**
     * Set from three places: updateExportAvailability needs MIN_EXPORT_POINTS points, selectTrack
     * needs any point, and selectLatestCompletedTrackAfterStop sets true.
     */
    internal val _canExport = MutableStateFlow(false)
    val canExport: StateFlow<Boolean> = _canExport.asStateFlow()

    private val _mapApiKey = MutableStateFlow(prefs.mapApiKey)
    val mapApiKey: StateFlow<String> = _mapApiKey.asStateFlow()
    private val _hideMapApiPrompt = MutableStateFlow(prefs.hideMapApiPrompt)
    val hideMapApiPrompt: StateFlow<Boolean> = _hideMapApiPrompt.asStateFlow()

    /**
     * Shared by selection, deletion and loadMapPointsSnapshot; whichever of them writes last
     * decides what the map shows.
     */
    internal val _mapPoints = MutableStateFlow<List<MapPoint>>(emptyList())
    val mapPoints: StateFlow<List<MapPoint>> = _mapPoints.asStateFlow()

    /**
     * Read by loadTrackPointsSnapshot only when the selected track has an id of zero or below;
     * each selection path empties it so real tracks win.
     */
    internal val _simulatedTrackPoints = MutableStateFlow<List<TrackPointEntity>>(emptyList())

    private val _remoteGpxList = MutableStateFlow<List<GpxRemoteItem>>(emptyList())
    val remoteGpxList: StateFlow<List<GpxRemoteItem>> = _remoteGpxList.asStateFlow()
    private val _remoteLoading = MutableStateFlow(false)
    val remoteLoading: StateFlow<Boolean> = _remoteLoading.asStateFlow()
    /**
     * Holds the normalized form, with a trailing slash, once setRemoteGpxBaseUrl has run;
     * fetchRemoteGpxList appends relative links to it.
     */
    private val _remoteGpxBaseUrl = MutableStateFlow(prefs.remoteGpxBaseUrl)
    val remoteGpxBaseUrl: StateFlow<String> = _remoteGpxBaseUrl.asStateFlow()
    /**
     * setExportSmoothingLevel keeps it within 1..5; the starting value is taken from prefs as
     * stored.
     */
    private val _exportSmoothingLevel = MutableStateFlow(prefs.exportSmoothingLevel)
    val exportSmoothingLevel: StateFlow<Int> = _exportSmoothingLevel.asStateFlow()

    /**
     * flatMapLatest drops the previous track's point flow as soon as the id changes, so points
     * from a stopped track can't arrive after a new one starts. WhileSubscribed(5_000) keeps the
     * upstream alive for 5 s after the last collector leaves, and the collector started in init
     * holds it for the view model's lifetime.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val lastPoint: StateFlow<TrackPointEntity?> = _currentTrackId
        .flatMapLatest { trackId ->
            if (trackId <= 0L) flowOf(null) else repo.lastPointFlow(trackId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _gpsFix = MutableStateFlow<GpsFix?>(null)
    val gpsFix: StateFlow<GpsFix?> = _gpsFix.asStateFlow()

    private val _tracks = MutableStateFlow<List<TrackEntity>>(emptyList())
    val tracks: StateFlow<List<TrackEntity>> = _tracks.asStateFlow()
    /**
     * One counter per whole degree from 0 to 90. Together with liveSlopeSamples it yields the live
     * 95th-percentile slope, and it is cleared only by resetLiveSlopeHistogram.
     */
    private val liveSlopeHistogram = IntArray(SLOPE_HISTOGRAM_BUCKETS)
    private var liveSlopeSamples = 0
    /**
     * Every smoothed altitude of the live session, kept in full so compressSeries can resample the
     * whole session rather than only its recent part.
     */
    private val liveElevationRaw = mutableListOf<Double>()

    /**
     * Collection runs in viewModelScope, so it stops when the view model is cleared.
     */
    init {
        viewModelScope.launch {
            lastPoint.collect(StatsFlowCollector(this@TrackingViewModel))
        }
    }

    /**
     * Call after tracking starts or stops elsewhere, since prefs hold the real state. Live buffers
     * are wiped only when not tracking, so a running session keeps its histogram and profile
     * across screen refreshes.
     */
    fun refreshState() {
        _isTracking.value = prefs.isTracking
        _currentTrackId.value = prefs.currentTrackId
        _currentTrackStartTime.value = prefs.currentTrackStartTime
        _mapApiKey.value = prefs.mapApiKey
        _hideMapApiPrompt.value = prefs.hideMapApiPrompt
        _remoteGpxBaseUrl.value = prefs.remoteGpxBaseUrl
        _exportSmoothingLevel.value = prefs.exportSmoothingLevel
        if (!_isTracking.value) {
            resetLiveSlopeHistogram()
            resetLiveElevationSeries()
        }
        refreshTracks()
    }

    fun updateGpsFix(fix: GpsFix?) {
        _gpsFix.value = fix
    }

    /**
     * StateFlow values may be set from the IO thread. The track list is published before export
     * availability is checked against it.
     */
    fun refreshTracks() {
        viewModelScope.launch(Dispatchers.IO) {
            val all = repo.allTracks()
            _tracks.value = all
            updateExportAvailability(all, _selectedTrack.value)
        }
    }

    /**
     * Unlike selectTrack, this needs an end time and at least one point, and it enables export
     * without the MIN_EXPORT_POINTS check.
     */
    fun selectLatestCompletedTrackAfterStop() {
        viewModelScope.launch(Dispatchers.IO) {
            var completedTrack: TrackEntity? = null
            // The just-stopped track is the newest and may not have its end time written yet. This
            // polls up to 12 times, 250 ms apart (about 3 s), until it has, then gives up silently.
            repeat(12) {
                completedTrack = repo.lastTrack()?.takeIf { it.endTime != null }
                if (completedTrack != null) return@repeat
                delay(250)
            }
            // If no finished track shows up while polling, the selection stays as it was.
            val track = completedTrack ?: return@launch
            val points = repo.pointsForTrack(track.id)
            if (points.isEmpty()) return@launch
            val stats = computeStats(points)
            val start = track.startTime
            // Open tracks end at their last point's time; with no points either, start and end
            // match and the duration is 0.
            val end = track.endTime ?: points.lastOrNull()?.time ?: track.startTime
            _selectedTrack.value = track
            _selectedStats.value = stats
            // A track whose stored end is before its start reports 0 ms instead of a negative
            // duration.
            _selectedDurationMs.value = (end - start).coerceAtLeast(0)
            _selectedElevationSeries.value = buildElevationSeries(points)
            _canExport.value = true
            _mapPoints.value = buildReplayMapPoints(points)
            _simulatedTrackPoints.value = emptyList()
        }
    }

    /**
     * Runs the full completed-track analysis for every stored track, with one point query each, so
     * the cost grows with total points. Vertical meters are summed per buildSeasonLabel key, and
     * the LinkedHashMap keeps labels in the order their first track appears in allTracks.
     */
    suspend fun loadSeasonVerticalTotals(): Map<String, Double> = withContext(Dispatchers.IO) {
        val all = repo.allTracks()
        if (all.isEmpty()) return@withContext emptyMap()
        val zone = ZoneId.systemDefault()
        val result = LinkedHashMap<String, Double>()
        all.forEach { track ->
            val points = repo.pointsForTrack(track.id)
            val stats = computeStats(points)
            val ts = Instant.ofEpochMilli(track.startTime).atZone(zone)
            val key = buildSeasonLabel(ts)
            result[key] = (result[key] ?: 0.0) + stats.skiVerticalMeters
        }
        result
    }

    /**
     * The map keeps the order of trackIds; a repeated id becomes one key and is computed twice.
     */
    suspend fun loadTrackVerticalTotals(trackIds: List<Long>): Map<Long, Double> = withContext(Dispatchers.IO) {
        trackIds.associateWith { id ->
            val points = repo.pointsForTrack(id)
            computeStats(points).skiVerticalMeters
        }
    }

    /**
     * The selection is cleared only if it was the deleted track. refreshTracks then runs with no
     * selection, which lets it recompute canExport.
     */
    fun deleteTrack(trackId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repo.deleteTrack(trackId)
            val selected = _selectedTrack.value
            if (selected?.id == trackId) {
                _selectedTrack.value = null
                _selectedStats.value = TrackStats()
                _selectedDurationMs.value = 0L
                _selectedElevationSeries.value = emptyList()
                _mapPoints.value = emptyList()
            }
            refreshTracks()
        }
    }

    /**
     * With the selection null, the refreshTracks call below lets updateExportAvailability decide
     * canExport again from the stored tracks.
     */
    fun clearSelectedTrack() {
        _selectedTrack.value = null
        _selectedStats.value = TrackStats()
        _selectedDurationMs.value = 0L
        _selectedElevationSeries.value = emptyList()
        _simulatedTrackPoints.value = emptyList()
        refreshTracks()
    }

    /**
     * Both live buffers must be reset together with the samples counter, or
     * percentileFromHistogram would use a count that doesn't match the buckets.
     */
    internal fun resetLiveSlopeHistogram() {
        liveSlopeHistogram.fill(0)
        liveSlopeSamples = 0
    }

    internal fun resetLiveElevationSeries() {
        liveElevationRaw.clear()
        _elevationSeries.value = emptyList()
    }

    /**
     * An unknown id returns early and leaves the current selection unchanged. Export is allowed
     * for any track with at least one point.
     */
    fun selectTrack(trackId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val track = repo.trackById(trackId) ?: return@launch
            val points = repo.pointsForTrack(trackId)
            val stats = computeStats(points)
            val start = track.startTime
            val end = track.endTime ?: points.lastOrNull()?.time ?: track.startTime
            _selectedTrack.value = track
            _selectedStats.value = stats
            _selectedDurationMs.value = (end - start).coerceAtLeast(0)
            _selectedElevationSeries.value = buildElevationSeries(points)
            _canExport.value = points.isNotEmpty()
            _mapPoints.value = buildReplayMapPoints(points)
            _simulatedTrackPoints.value = emptyList()
        }
    }

    /**
     * Prefs are written before the flow, so a refreshState that runs right after still reads the
     * new value.
     */
    fun setMapApiKey(value: String) {
        prefs.mapApiKey = value
        _mapApiKey.value = value
    }

    /**
     * Surrounding spaces are trimmed and a '/' is added unless one is already there; blank input
     * is stored as an empty string.
     */
    fun setRemoteGpxBaseUrl(value: String) {
        val normalized = normalizeRemoteBaseUrl(value)
        prefs.remoteGpxBaseUrl = normalized
        _remoteGpxBaseUrl.value = normalized
    }

    /**
     * Values outside 1..5 are clamped before saving, so 0 is stored as 1 and 9 as 5.
     */
    fun setExportSmoothingLevel(value: Int) {
        val normalized = value.coerceIn(1, 5)
        prefs.exportSmoothingLevel = normalized
        _exportSmoothingLevel.value = normalized
    }

    fun setHideMapApiPrompt(value: Boolean) {
        prefs.hideMapApiPrompt = value
        _hideMapApiPrompt.value = value
    }

    /**
     * A blank base URL clears the list without a network call. Otherwise remoteLoading is true for
     * the whole fetch and is reset on both success and the IOException path.
     */
    fun loadRemoteGpxList() {
        viewModelScope.launch(Dispatchers.IO) {
            val baseUrl = _remoteGpxBaseUrl.value.trim()
            if (baseUrl.isBlank()) {
                _remoteGpxList.value = emptyList()
                _remoteLoading.value = false
                return@launch
            }
            _remoteLoading.value = true
            // An unreachable or malformed base URL gives an empty list.
            val list = try { fetchRemoteGpxList(_remoteGpxBaseUrl.value) } catch (e: java.io.IOException) { emptyList() }
            _remoteGpxList.value = list
            _remoteLoading.value = false
        }
    }

    fun simulateFromRemote(item: GpxRemoteItem) {
        viewModelScope.launch(Dispatchers.IO) {
            simulateFromRemoteTrack(item)
        }
    }

    /**
     * Suspends the caller while the import runs on the IO dispatcher and returns
     * importFromRemoteTrack's result.
     */
    suspend fun importFromRemote(item: GpxRemoteItem): Boolean {
        return withContext(Dispatchers.IO) {
            importFromRemoteTrack(item)
        }
    }

    /**
     * The result is discarded here; loadMapPointsSnapshot publishes to _mapPoints itself.
     */
    fun refreshMapPoints() {
        viewModelScope.launch(Dispatchers.IO) {
            loadMapPointsSnapshot()
        }
    }

    /**
     * Publishes the points to _mapPoints as well as returning them, so callers and collectors see
     * the same list.
     */
    suspend fun loadMapPointsSnapshot(): List<MapPoint> = withContext(Dispatchers.IO) {
        val points = loadTrackPointsSnapshot()
        if (points.isEmpty()) {
            _mapPoints.value = emptyList()
            emptyList()
        } else {
            val mapped = buildReplayMapPoints(points)
            _mapPoints.value = mapped
            mapped
        }
    }

    /**
     * Runs the whole completed-track analysis on every call; nothing is cached between calls.
     */
    suspend fun loadLiftRidesSnapshot(): List<LiftRideSummary> = withContext(Dispatchers.IO) {
        val points = loadTrackPointsSnapshot()
        if (points.isEmpty()) emptyList() else detectLiftRides(points)
    }

    suspend fun loadRunSummariesSnapshot(): List<RunSummary> = withContext(Dispatchers.IO) {
        val points = loadTrackPointsSnapshot()
        if (points.isEmpty()) emptyList() else detectRuns(points)
    }

    /**
     * Source order: simulated points when the selection has a non-positive id and simulated points
     * exist; otherwise the selected stored track, then the current recording from prefs, then the
     * newest stored track. Returns empty when none is found.
     */
    private suspend fun loadTrackPointsSnapshot(): List<TrackPointEntity> = withContext(Dispatchers.IO) {
        val selected = _selectedTrack.value
        val simulated = _simulatedTrackPoints.value
        when {
            selected != null && selected.id <= 0L && simulated.isNotEmpty() -> simulated
            else -> {
                val trackId = when {
                    selected != null && selected.id > 0L -> selected.id
                    prefs.currentTrackId > 0L -> prefs.currentTrackId
                    else -> repo.lastTrack()?.id ?: -1L
                }
                if (trackId <= 0L) emptyList() else repo.pointsForTrack(trackId)
            }
        }
    }

    fun simulateFromGpx(name: String, stream: InputStream) {
        viewModelScope.launch(Dispatchers.IO) {
            simulateFromGpxTrack(name, stream)
        }
    }

    /**
     * Suspends the caller while the import runs on the IO dispatcher and returns
     * importHistoricalGpxTrack's result.
     */
    suspend fun importHistoricalGpx(name: String, stream: InputStream): Boolean {
        return withContext(Dispatchers.IO) {
            importHistoricalGpxTrack(name, stream)
        }
    }

    /**
     * Does nothing while a track is selected, because the selection paths set canExport
     * themselves. Otherwise it uses the first track in the list that has an end time and needs at
     * least MIN_EXPORT_POINTS points, for example 20.
     */
    private suspend fun updateExportAvailability(tracks: List<TrackEntity>, selected: TrackEntity?) {
        if (selected != null) return
        val lastCompleted = tracks.firstOrNull { it.endTime != null }
        if (lastCompleted == null) {
            _canExport.value = false
            return
        }
        val points = repo.pointsForTrack(lastCompleted.id)
        _canExport.value = points.size >= MIN_EXPORT_POINTS
    }

    /**
     * Incremental version of the completed-track analysis for live points. It smooths the
     * position, then rejects implausible jumps, then updates a run state machine whose pending and
     * current-run fields are stored in TrackStats between calls. A point that is rejected leaves
     * every field, including lastPointId, untouched.
     */
    internal fun updateStats(point: TrackPointEntity) {
        val current = _stats.value
        // A re-emitted point with the same id would otherwise add its step distance a second time.
        if (current.lastPointId == point.id) return
        // Fixes with an accuracy radius above 50 m are ignored entirely; the next point is
        // compared with the last accepted one.
        if (point.accuracy > ACCURACY_THRESHOLD_METERS) return
        // Exponential smoothing of position and altitude against the previous (smoothed) values
        val previousLat = current.smoothLat ?: current.lastLat
        val previousLon = current.smoothLon ?: current.lastLon
        val previousAlt = current.smoothAlt ?: current.lastAltitude
        // With alpha 0.28, a previous value of 10.0 and a new reading of 11.0 give 10.28. The
        // first point has no previous value and is taken as is.
        val smoothedLat = previousLat?.let { prev ->
            prev + ((point.lat - prev) * POSITION_SMOOTHING_ALPHA)
        } ?: point.lat
        val smoothedLon = previousLon?.let { prev ->
            prev + ((point.lon - prev) * POSITION_SMOOTHING_ALPHA)
        } ?: point.lon
        // An altitude of zero or below counts as missing and the previous smoothed altitude is
        // carried forward. With alpha 0.13, 1000 followed by 1010 gives 1001.3.
        val rawAltitude = if (point.altitude > 0.0) point.altitude else null
        val smoothedAltitude = rawAltitude?.let { alt ->
            previousAlt?.let { prev -> prev + ((alt - prev) * ALTITUDE_SMOOTHING_ALPHA) } ?: alt
        } ?: previousAlt
        // Time that does not move forward gives 0 s, which makes the speed 0 instead of dividing
        // by zero.
        val deltaTimeSec = current.lastTime?.let { last ->
            if (point.time > last) (point.time - last) / 1000.0 else 0.0
        } ?: 0.0
        // Step length is measured between smoothed positions, so GPS jitter adds less distance
        // than raw positions would.
        val stepDistance = if (previousLat != null && previousLon != null) {
            haversineMeters(previousLat, previousLon, smoothedLat, smoothedLon)
        } else {
            0.0
        }
        val speedMps = if (deltaTimeSec > 0.0) (stepDistance / deltaTimeSec).toFloat() else 0f
        // Any step faster than 60 m/s, for example 700 m in 10 s, is dropped before any state
        // changes.
        if (speedMps > MAX_SPEED_MPS) return
        val total = current.totalDistanceMeters + stepDistance

        var descent = 0.0
        var altitudeDrop = 0.0
        if (previousAlt != null && smoothedAltitude != null) {
            altitudeDrop = previousAlt - smoothedAltitude
            if (altitudeDrop > 0.0) descent = altitudeDrop
        }
        // A step counts as downhill skiing only if the smoothed altitude fell more than 0.30 m and
        // the speed is at least 1.5 m/s.
        val descending = descent > 0.30 && speedMps >= MIN_SKI_SPEED_MPS

        // Working copies of the run state. All of them are written back into the new TrackStats at
        // the end, so the state machine resumes from them on the next point.
        var skiDistanceMeters = current.skiDistanceMeters
        var skiVerticalMeters = current.skiVerticalMeters
        var skiSlopeDegrees = current.skiSlopeDegrees
        var maxSlopeDegrees = current.maxSlopeDegrees
        var inRun = current.inRun
        var runAccumDropMeters = current.runAccumDropMeters
        var idleSeconds = current.idleSeconds
        var runsCount = current.runsCount
        var pendingDistanceMeters = current.pendingDistanceMeters
        var pendingVerticalMeters = current.pendingVerticalMeters
        var pendingDownPoints = current.pendingDownPoints
        var pendingDurationSeconds = current.pendingDurationSeconds
        var pendingIdleSeconds = current.pendingIdleSeconds
        var runStartAltitudeMeters = current.runStartAltitudeMeters
        var runCurrentNetVerticalMeters = current.runCurrentNetVerticalMeters
        var runDurationSeconds = current.runDurationSeconds
        var runDistanceMeters = current.runDistanceMeters

        // Only downhill steps of at least 5 m feed the slope histogram. A 2 m drop over 10 m gives
        // about 11.3°, which lands in bucket 11. maxSlopeDegrees is then the 95th percentile of
        // all samples, not the single steepest step.
        if (descending && stepDistance >= MIN_SLOPE_SEGMENT_METERS) {
            val segmentSlope = Math.toDegrees(atan(descent / stepDistance))
            if (!segmentSlope.isInfinite() && !segmentSlope.isNaN()) {
                addSlopeSample(liveSlopeHistogram, segmentSlope)
                liveSlopeSamples += 1
                maxSlopeDegrees = percentileFromHistogram(liveSlopeHistogram, liveSlopeSamples, 95)
            }
        }

        val altitudeDelta = if (previousAlt != null && smoothedAltitude != null) {
            smoothedAltitude - previousAlt
        } else {
            0.0
        }
        // Inside a run, a step keeps the run going if it is downhill, or if it moves at 2 m/s or
        // more while climbing no more than 1.2 m. Fast flat traverses therefore don't count as
        // idle.
        val continueRunSignal = inRun && (
            descending || (speedMps >= RUN_CONTINUE_MIN_SPEED_MPS && altitudeDelta <= RUN_CONTINUE_MAX_ASCENT_STEP_METERS)
        )

        // Before a run has started, downhill steps are added to a pending candidate whose distance
        // and vertical are credited only if the run is confirmed.
        if (!inRun && descending) {
            runAccumDropMeters += descent
            pendingDistanceMeters += stepDistance
            pendingVerticalMeters += descent
            pendingDownPoints += 1
            pendingDurationSeconds += deltaTimeSec
            idleSeconds = 0.0
            pendingIdleSeconds = 0.0

            // A run starts once enough descent, distance and downhill points have accumulated
            val enoughStartDrop = runAccumDropMeters >= RUN_START_DROP_METERS
            val enoughStartDistance = pendingDistanceMeters >= RUN_START_MIN_DISTANCE_METERS
            val enoughStartPoints = pendingDownPoints >= RUN_START_MIN_POINTS
            // With thresholds of 7.62 m drop, 40 m distance and 4 downhill points, four steps of
            // 12 m each falling 2 m give 8 m, 48 m and 4 points, so the run starts on the fourth
            // step.
            if (!inRun && enoughStartDrop && enoughStartDistance && enoughStartPoints) {
                inRun = true
                skiDistanceMeters += pendingDistanceMeters
                runDistanceMeters = pendingDistanceMeters
                runDurationSeconds = pendingDurationSeconds
                // The start altitude is rebuilt as the current altitude plus the pending drop,
                // meaning the altitude before the descent began. At 992 m after 8 m of pending
                // descent it becomes 1000 m, and those 8 m are credited at once below.
                runStartAltitudeMeters = when {
                    smoothedAltitude != null -> smoothedAltitude + pendingVerticalMeters
                    previousAlt != null -> previousAlt
                    else -> smoothedAltitude
                }
                runCurrentNetVerticalMeters = 0.0
                if (runStartAltitudeMeters != null && smoothedAltitude != null) {
                    val net = max(0.0, runStartAltitudeMeters - smoothedAltitude)
                    skiVerticalMeters += net
                    runCurrentNetVerticalMeters = net
                }
                pendingDistanceMeters = 0.0
                pendingVerticalMeters = 0.0
                pendingDownPoints = 0
                pendingDurationSeconds = 0.0
            }
        } else if (continueRunSignal) {
            idleSeconds = 0.0
            pendingIdleSeconds = 0.0
            skiDistanceMeters += stepDistance
            runDistanceMeters += stepDistance
            runDurationSeconds += deltaTimeSec
            if (runStartAltitudeMeters != null && smoothedAltitude != null) {
                val net = max(0.0, runStartAltitudeMeters - smoothedAltitude)
                skiVerticalMeters += net - runCurrentNetVerticalMeters
                runCurrentNetVerticalMeters = net
            }
        } else {
            val idleDelta = when {
                deltaTimeSec > 0.0 -> deltaTimeSec
                else -> 0.0
            }
            // Idle time inside a run still updates net vertical, so altitude that drifts while
            // standing still is reflected before the run closes.
            if (inRun) {
                idleSeconds += idleDelta
                if (runStartAltitudeMeters != null && smoothedAltitude != null) {
                    val net = max(0.0, runStartAltitudeMeters - smoothedAltitude)
                    skiVerticalMeters += net - runCurrentNetVerticalMeters
                    runCurrentNetVerticalMeters = net
                }
                // The run closes after 30 s of idle. It counts only if its moving time reached 90
                // s; otherwise the distance and vertical it added are taken back out. Idle steps
                // don't add to runDurationSeconds.
                if (idleSeconds >= RUN_END_IDLE_SECONDS) {
                    val significantRun = runDurationSeconds >= RUN_MIN_DURATION_SECONDS
                    if (significantRun) {
                        runsCount += 1
                    } else {
                        skiDistanceMeters = (skiDistanceMeters - runDistanceMeters).coerceAtLeast(0.0)
                        skiVerticalMeters = (skiVerticalMeters - runCurrentNetVerticalMeters).coerceAtLeast(0.0)
                    }
                    inRun = false
                    runAccumDropMeters = 0.0
                    idleSeconds = 0.0
                    runStartAltitudeMeters = null
                    runCurrentNetVerticalMeters = 0.0
                    runDurationSeconds = 0.0
                    runDistanceMeters = 0.0
                }
            } else {
                // Outside a run, 12 s without descent discards the pending candidate, so separate
                // small dips never add up to a run start.
                pendingIdleSeconds += idleDelta
                if (pendingIdleSeconds >= RUN_PENDING_CLEAR_SECONDS) {
                    runAccumDropMeters = 0.0
                    pendingDistanceMeters = 0.0
                    pendingVerticalMeters = 0.0
                    pendingDownPoints = 0
                    pendingDurationSeconds = 0.0
                    pendingIdleSeconds = 0.0
                }
            }
        }

        // The device-reported speed also counts toward the maximum, not only the speed computed
        // from positions.
        val maxSpeed = maxOf(current.maxSpeedMps, point.speed, speedMps)
        val maxAltitude = listOfNotNull(current.maxAltitudeMeters, smoothedAltitude).maxOrNull()
        // Average ski slope comes from the running totals, for example atan(100 m / 400 m), about
        // 14°, and is left unchanged while no ski distance exists.
        if (skiDistanceMeters > 0.0) {
            skiSlopeDegrees = Math.toDegrees(atan(skiVerticalMeters / skiDistanceMeters))
        }

        // lastAltitude stores the raw reading and smoothAlt the smoothed one; the next call
        // prefers the smoothed values.
        _stats.value = TrackStats(
            totalDistanceMeters = total,
            skiDistanceMeters = skiDistanceMeters,
            skiVerticalMeters = skiVerticalMeters,
            skiSlopeDegrees = skiSlopeDegrees,
            maxSlopeDegrees = maxSlopeDegrees,
            maxSpeedMps = maxSpeed,
            maxAltitudeMeters = maxAltitude,
            lastPointId = point.id,
            lastTime = point.time,
            lastLat = point.lat,
            lastLon = point.lon,
            lastAltitude = point.altitude,
            smoothLat = smoothedLat,
            smoothLon = smoothedLon,
            smoothAlt = smoothedAltitude,
            inRun = inRun,
            runAccumDropMeters = runAccumDropMeters,
            idleSeconds = idleSeconds,
            runsCount = runsCount,
            pendingDistanceMeters = pendingDistanceMeters,
            pendingVerticalMeters = pendingVerticalMeters,
            pendingDownPoints = pendingDownPoints,
            pendingDurationSeconds = pendingDurationSeconds,
            pendingIdleSeconds = pendingIdleSeconds,
            runStartAltitudeMeters = runStartAltitudeMeters,
            runCurrentNetVerticalMeters = runCurrentNetVerticalMeters,
            runDurationSeconds = runDurationSeconds,
            runDistanceMeters = runDistanceMeters
        )

        // The raw buffer grows without limit; once it passes 400 values the published series is
        // resampled evenly over the whole session.
        if (smoothedAltitude != null) {
            liveElevationRaw.add(smoothedAltitude)
            _elevationSeries.value = if (liveElevationRaw.size <= ELEVATION_MAX_POINTS) {
                liveElevationRaw.toList()
            } else {
                compressSeries(liveElevationRaw, maxPoints = ELEVATION_MAX_POINTS)
            }
        }
    }

    /**
     * Exports the track id held in prefs, or the newest stored track when that id is not positive.
     * Missing tracks and empty tracks both report Empty. onComplete is invoked on the IO
     * dispatcher, not on the main thread.
     */
    fun exportLatestTrack(onComplete: (ExportResult) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val trackId = prefs.currentTrackId
            val track = if (trackId > 0) repo.trackById(trackId) else repo.lastTrack()
            if (track == null) {
                onComplete(ExportResult.Empty)
                return@launch
            }
            val points = repo.pointsForTrack(track.id)
            if (points.isEmpty()) {
                onComplete(ExportResult.Empty)
                return@launch
            }
            val result = GpxExporter.exportTrack(
                context = getApplication(),
                track = track,
                points = points,
                smoothingLevel = prefs.exportSmoothingLevel
            )
            onComplete(ExportResult.Success(result.file, result.baseName))
        }
    }
}

/**
 * Shared limit for the live, analysis and replay paths: fixes reporting more than 50 m of accuracy
 * radius are left out of all smoothing.
 */
private const val ACCURACY_THRESHOLD_METERS = 50.0f
private const val ALTITUDE_SMOOTHING_ALPHA = 0.13
private const val ASCENT_RESET_METERS = 6.096
private const val BOTTOM_BAND_METERS = 15.24
private const val BOTTOM_CONFIRM_SECONDS = 20.0
private const val BOTTOM_MAX_SPEED_MPS = 1.2
private const val BOTTOM_RESUME_DROP_METERS = 4.572
/**
 * Upper bound on the live elevation series that updateStats publishes.
 */
private const val ELEVATION_MAX_POINTS = 400
private const val FIRST_WINDOW_NO_START_BUFFER = true
/**
 * A step at least this many seconds after the previous kept point splits runs and ends distance
 * summing in runDistanceMeters.
 */
private const val GAP_SECONDS = 300.0
/**
 * Number of consecutive non-lift steps detectLiftSegments tolerates inside a lift before closing
 * it.
 */
private const val LIFT_BRIDGE_GAP_STEPS = 2
private const val LIFT_HORIZONTAL_SPEED_MAX_MPS = 7.0
private const val LIFT_HORIZONTAL_SPEED_MIN_MPS = 0.05
/**
 * Raw lift segments whose index gap is at most this many analyzed points are joined into one.
 */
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
/**
 * Seconds without descent after which a pending run candidate in updateStats is discarded.
 */
private const val RUN_PENDING_CLEAR_SECONDS = 12.0
private const val RUN_START_DROP_METERS = 7.62
private const val RUN_START_MIN_DISTANCE_METERS = 40.0
private const val RUN_START_MIN_POINTS = 4
private const val SHORT_GAP_BUFFER_MAX_SECONDS = 60.0
private const val SHORT_GAP_MAX_SECONDS = 240.0
private const val SHORT_GAP_START_DROP_METERS = 1.524
/**
 * Buckets 0 through 90, one per whole degree, matching the clamp in addSlopeSample.
 */
private const val SLOPE_HISTOGRAM_BUCKETS = 91
private const val START_BUFFER_MAX_SECONDS = 90.0
private const val START_DESCENT_METERS = 7.62

/**
 * One point kept by buildAnalyzedPoints. The step fields are measured from the previously kept
 * point, and sourceIndex is the position in the input list. Lift and run indices refer to
 * positions in the analyzed list, not to sourceIndex.
 */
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

/**
 * Mutable so the merge pass can extend endIndex in place.
 */
private data class RawLift(
    var startIndex: Int,
    var endIndex: Int
)

/**
 * Range of analyzed indices between lifts that is searched for runs. noStartBuffer skips
 * findDescentTrigger and scans from the first non-lift index.
 */
private data class Window(
    val startIndex: Int,
    val endIndex: Int,
    val noStartBuffer: Boolean = false
)

/**
 * Lift and run indices both point into analyzedPoints.
 */
private data class SplitterAnalysis(
    val analyzedPoints: List<AnalysisPoint>,
    val lifts: List<LiftSegment>,
    val runs: List<RunSegment>
)

/**
 * Groups tracks by the season label of their start time in the device's time zone. Tracks are
 * sorted newest first within each group, and groups are ordered by their newest track, with empty
 * groups sorting as time 0.
 */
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

/**
 * Great-circle distance on a sphere of radius 6,371 km; 0.001° of latitude along a meridian gives
 * about 111.2 m.
 */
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

/**
 * Produces the cleaned point list that every completed-track analysis starts from. It drops fixes
 * with poor accuracy, smooths position and altitude, drops points until a usable altitude exists,
 * and drops steps faster than MAX_SPEED_MPS. The output can be shorter than the input.
 */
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

        // The first point with no smoothed history is taken as is. Until an altitude exists, the
        // history stays empty, so position smoothing restarts on each of those points.
        val smoothLat = if (prevSmoothLat == null) {
            point.lat
        } else {
            prevSmoothLat + (point.lat - prevSmoothLat) * POSITION_SMOOTHING_ALPHA
        }

        val smoothLon = if (prevSmoothLon == null) {
            point.lon
        } else {
            prevSmoothLon + (point.lon - prevSmoothLon) * POSITION_SMOOTHING_ALPHA
        }

        val smoothAlt = if (point.altitude > 0.0) {
            if (prevSmoothAlt == null) {
                point.altitude
            } else {
                prevSmoothAlt + (point.altitude - prevSmoothAlt) * ALTITUDE_SMOOTHING_ALPHA
            }
        } else {
            prevSmoothAlt
        }

        // Points before the first usable altitude are dropped.
        val currentAlt = smoothAlt ?: continue
        // A fix skipped for accuracy doesn't move previousTime, so the next step's time spans the
        // skipped fix.
        val deltaSeconds = previousTime?.let { prevTime ->
            if (point.time > prevTime) (point.time - prevTime) / 1000.0 else 0.0
        } ?: 0.0

        val distanceMeters = if (prevSmoothLat != null && prevSmoothLon != null) {
            haversineMeters(prevSmoothLat, prevSmoothLon, smoothLat, smoothLon)
        } else {
            0.0
        }

        val horizontalSpeedMps = if (deltaSeconds > 0.0) distanceMeters / deltaSeconds else 0.0
        // previousTime moves past a rejected jump but the smoothed position doesn't, so the next
        // step's time is counted from the rejected fix while its distance is counted from the last
        // kept position.
        if (horizontalSpeedMps > MAX_SPEED_MPS) {
            previousTime = point.time
            continue
        }

        // The first kept point has no vertical step.
        val verticalDeltaMeters = if (prevSmoothAlt == null) 0.0 else (currentAlt - prevSmoothAlt)
        // Uses the larger of the reported and computed speeds, so one low source doesn't hide real
        // speed.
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

/**
 * Sums step distances after startIndex up to endIndex and stops at the first step whose time gap
 * is at least GAP_SECONDS, so distance after a long gap isn't counted.
 */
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

/**
 * Range is inclusive at both ends and uses filteredSpeedMps; a range with no moving steps gives 0.
 */
private fun runMaxSpeedMps(points: List<AnalysisPoint>, startIndex: Int, endIndex: Int): Double {
    var maxSpeed = 0.0
    for (i in startIndex..endIndex) {
        maxSpeed = max(maxSpeed, points[i].filteredSpeedMps)
    }
    return maxSpeed
}

/**
 * Finds chairlift-like climbs in three passes. First it marks steps that climb at least 0.3 m/s
 * while moving 0.05 to 7 m/s horizontally. Then it joins nearby segments. Finally it keeps only
 * segments lasting at least 180 s with at least 76.2 m of gain.
 */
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

        // A segment starts one index before its first lift-like step, so the climb is measured
        // from where it began.
        if (liftLike) {
            if (currentStart == null) {
                currentStart = max(0, index - 1)
            }
            pendingLowFrames = 0
        } else if (currentStart != null) {
            pendingLowFrames += 1
            // Two non-lift steps are bridged; the third closes the segment at the last lift-like
            // index. With lift-like steps at 5..9 and none at 10..12, the check at 12 gives an end
            // of 12 − 3 = 9 and a start of 4.
            if (pendingLowFrames > LIFT_BRIDGE_GAP_STEPS) {
                val end = max(currentStart, index - pendingLowFrames)
                rawSegments.add(RawLift(currentStart, end))
                currentStart = null
                pendingLowFrames = 0
            }
        }
    }

    // A climb still open at the end of the data runs to the last point.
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
        // Segments whose start is at most 12 indices after the previous end are merged into it.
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
        // Duration and gain are measured between the segment's endpoints only, so a dip in the
        // middle doesn't lower the gain.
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

/**
 * Cuts the data into windows around the lifts and runs a peak-to-bottom state machine in each. A
 * run starts once the altitude falls 7.62 m below the highest point seen. It ends after standing
 * slow for 20 s near the window's lowest altitude, or at a long time gap, or at the end of the
 * window.
 */
private fun extractRunSegments(points: List<AnalysisPoint>, lifts: List<LiftSegment>): List<RunSegment> {
    if (points.size < 2) {
        return emptyList()
    }

    // Points inside any lift are skipped by every scan below.
    val liftFlags = BooleanArray(points.size)
    lifts.forEach { lift ->
        for (index in lift.startIndex..lift.endIndex.coerceAtMost(points.lastIndex)) {
            liftFlags[index] = true
        }
    }

    val windows = ArrayList<Window>()
    // With no lifts, the whole track is one window. Otherwise there is a window before the first
    // lift if that lift starts after index 2, one between each pair of lifts, and one after the
    // last lift if data follows it.
    if (lifts.isEmpty()) {
        windows.add(Window(0, points.lastIndex, FIRST_WINDOW_NO_START_BUFFER))
    } else {
        if (lifts.first().startIndex > 2) {
            windows.add(Window(0, lifts.first().startIndex, FIRST_WINDOW_NO_START_BUFFER))
        }
        for (index in 0 until lifts.lastIndex) {
            val start = lifts[index].endIndex
            val end = lifts[index + 1].startIndex
            // Only the window after the first lift skips the descent trigger; later windows search
            // for one.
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

        // The window's lowest non-lift altitude; the bottom band is this value plus 15.24 m.
        var bottomAlt: Double? = null
        for (index in windowStart..window.endIndex) {
            if (liftFlags[index]) continue
            val value = points[index].smoothAlt
            if (bottomAlt == null || value < bottomAlt) {
                bottomAlt = value
            }
        }
        val bottom = bottomAlt ?: continue
        // A window spanning no more than 240 s uses a smaller 1.524 m trigger and a buffer of its
        // span clamped to 10..60 s. A 30 s window gets 30 s, a 5 s window gets 10 s and a 200 s
        // window gets 60 s; longer windows use 7.62 m and 90 s.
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
        // A trigger found only at the window's end would leave nothing to scan, so the scan falls
        // back to the window start.
        if (runStart >= window.endIndex) {
            runStart = windowStart
        }

        val bottomBand = bottom + BOTTOM_BAND_METERS
        // Peak tracking starts from windowStart even when the scan begins later at runStart, so a
        // run can begin before runStart.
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

            // A gap of at least 300 s closes any run in progress at its lowest point so far, and
            // the search restarts fresh from this point.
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

                // While not in a run, the start keeps moving up to the highest point reached, so
                // each run begins at its local peak.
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

            // While in a run, the end tracks the lowest point reached.
            if (currentAlt <= segmentBottomAlt) {
                segmentBottomAlt = currentAlt
                segmentBottom = index
                // A new low at least 4.572 m below the top of the bottom band restarts the stop
                // timer.
                if (bottomBand - currentAlt >= BOTTOM_RESUME_DROP_METERS) {
                    bottomStartMs = null
                }
            }

            val inBottomBand = currentAlt <= bottomBand
            val slow = speed <= BOTTOM_MAX_SPEED_MPS

            // Once speed stays at or below 1.2 m/s inside the bottom band for 20 s, the run closes
            // at its lowest point. The next search then starts from that bottom and waits for a
            // 6.096 m climb.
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

        // A run still open at the window's end closes at its lowest point, or at the window's end
        // if that lowest point is not after the start.
        if (trackingRun) {
            val finalEnd = if (segmentBottom > segmentStart) segmentBottom else window.endIndex
            pushRun(points, runs, segmentStart, finalEnd)
        }
    }

    return runs
}

/**
 * Skips lift-flagged indices. If every index is flagged it returns endIndex, which the caller
 * treats as an empty window.
 */
private fun firstUsableIndex(liftFlags: BooleanArray, startIndex: Int, endIndex: Int): Int {
    var index = startIndex
    while (index <= endIndex && liftFlags[index]) {
        index += 1
    }
    return if (index > endIndex) endIndex else index
}

/**
 * Returns the first non-lift index where either maxBufferSeconds have passed since startIndex or
 * the altitude is needDropMeters below the start. With a 2000 m start and a 7.62 m requirement,
 * the first point at 1992 m qualifies. If neither happens, it returns the last non-lift index
 * scanned.
 */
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

/**
 * Rejects ranges shorter than 90 s, shorter than 80.4672 m of distance or with less than 15.24 m
 * of net drop. Vertical is measured from start to end only, never below 0.
 */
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

/**
 * A stop is a stretch of steps at 0.35 m/s or less that adds up to at least 8 s, and it is counted
 * once per stretch. totalStoppedSeconds includes every slow step, even ones in stretches too short
 * to count as a stop.
 */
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

    // Average speed is path distance over the segment's duration; 2.236936 converts m/s to mph.
    val averageSpeedMph = if (segment.durationSeconds > 0) {
        (distanceMeters / segment.durationSeconds) * 2.236936
    } else {
        0.0
    }

    return LiftRideSummary(
        liftNumber = liftNumber,
        ascentMeters = segment.gainMeters,
        maxSpeedMph = maxSpeedMps * 2.236936,
        averageSpeedMph = averageSpeedMph,
        stopCount = stopCount,
        totalStoppedSeconds = totalStoppedSeconds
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

/**
 * With fewer than two analyzed points there are no steps, so no lifts or runs are searched.
 */
private fun analyzeCompletedTrack(points: List<TrackPointEntity>): SplitterAnalysis {
    val analyzedPoints = buildAnalyzedPoints(points)
    if (analyzedPoints.size < 2) {
        return SplitterAnalysis(analyzedPoints, emptyList(), emptyList())
    }
    val lifts = detectLiftSegments(analyzedPoints)
    val runs = extractRunSegments(analyzedPoints, lifts)
    return SplitterAnalysis(analyzedPoints, lifts, runs)
}

/**
 * Statistics for a stored track come from the detected runs. Ski distance and vertical are sums
 * over the runs, and the slope is the 95th percentile over steps inside runs. Stats computed here
 * can therefore differ from the live updateStats totals for the same points.
 */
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

    // Marks every analyzed index covered by a run so that slope samples come only from skiing.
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
        // Steps with little drop or under 5 m of ground distance are left out, since very short
        // steps give unreliable angles.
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
        maxSlopeDegrees = slopeP95Degrees,
        maxSpeedMps = analyzedPoints.maxOf { it.filteredSpeedMps }.toFloat(),
        maxAltitudeMeters = analyzedPoints.maxOfOrNull { it.smoothAlt },
        lastPointId = latest.source.id,
        lastTime = latest.source.time,
        lastLat = latest.source.lat,
        lastLon = latest.source.lon,
        lastAltitude = latest.source.altitude,
        smoothLat = latest.smoothLat,
        smoothLon = latest.smoothLon,
        smoothAlt = latest.smoothAlt,
        runsCount = analysis.runs.size
    )
}

/**
 * Returns one MapPoint for every input point, in order, with the raw positions. Smoothing only
 * feeds the speed value. Fixes with poor accuracy or implausible speed get a null speed and don't
 * change the smoothing history.
 */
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
            timeMs = point.time,
            speedMps = null
        )

        if (point.accuracy > ACCURACY_THRESHOLD_METERS) {
            replay.add(baseMapPoint)
            continue
        }

        val smoothLat = if (prevSmoothLat == null) {
            point.lat
        } else {
            prevSmoothLat + (point.lat - prevSmoothLat) * POSITION_SMOOTHING_ALPHA
        }
        val smoothLon = if (prevSmoothLon == null) {
            point.lon
        } else {
            prevSmoothLon + (point.lon - prevSmoothLon) * POSITION_SMOOTHING_ALPHA
        }

        val smoothAlt = if (point.altitude > 0.0) {
            if (prevSmoothAlt == null) {
                point.altitude
            } else {
                prevSmoothAlt + (point.altitude - prevSmoothAlt) * ALTITUDE_SMOOTHING_ALPHA
            }
        } else {
            prevSmoothAlt
        }

        val distanceStep = if (prevSmoothLat == null || prevSmoothLon == null) {
            0.0
        } else {
            haversineMeters(prevSmoothLat, prevSmoothLon, smoothLat, smoothLon)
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
                timeMs = point.time,
                speedMps = max(point.speed.toDouble(), computedSpeed.toDouble())
            )
        )
        prevSmoothLat = smoothLat
        prevSmoothLon = smoothLon
        prevSmoothAlt = smoothAlt
        previousTimeMs = point.time
    }

    return replay
}

/**
 * Lift numbers start at 1 in detection order.
 */
internal fun detectLiftRides(points: List<TrackPointEntity>): List<LiftRideSummary> {
    val analysis = analyzeCompletedTrack(points)
    return analysis.lifts.mapIndexed { index, segment ->
        computeLiftSummary(analysis.analyzedPoints, segment, index + 1)
    }
}

/**
 * Run numbers start at 1 in detection order.
 */
internal fun detectRuns(points: List<TrackPointEntity>): List<RunSummary> {
    val analysis = analyzeCompletedTrack(points)
    return analysis.runs.mapIndexed { index, run ->
        runSummary(run, index + 1)
    }
}

/**
 * Truncates toward zero after clamping, so 11.9° goes into bucket 11, negative values into 0, and
 * anything above 90 into 90.
 */
internal fun addSlopeSample(histogram: IntArray, slopeDegrees: Double) {
    val bucket = slopeDegrees.coerceIn(0.0, 90.0).toInt()
    histogram[bucket] += 1
}

/**
 * Returns the whole-degree bucket that holds the target sample. For 20 samples at the 95th
 * percentile the target is ceil(0.95 × 20) = 19, so the result is the bucket containing the 19th
 * smallest slope. No samples give 0.
 */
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

/**
 * Takes every step-th point, with step = size / 400 rounded down and at least 1. Because of that
 * rounding, 1000 points give step 2 and 500 values, so the result can exceed 400. Missing
 * altitudes repeat the last smoothed value, and leading points without altitude produce nothing.
 */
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
                    smoothAlt + (value - smoothAlt) * ALTITUDE_SMOOTHING_ALPHA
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

/**
 * Reads trkpt elements from GPX into points with trackId −1, accuracy 5 and speed 0, so the
 * accuracy filters keep them. A missing elevation becomes 0.0, which later code treats as no
 * altitude. A point is added only if lat, lon and time were all read.
 */
internal fun parseGpx(stream: InputStream): List<TrackPointEntity> {
    val points = mutableListOf<TrackPointEntity>()
    val factory = XmlPullParserFactory.newInstance()
    val parser = factory.newPullParser()
    // A file that isn't XML gives no points.
    try {
        parser.setInput(stream, null)
        var event = parser.eventType
        var lat: Double? = null
        var lon: Double? = null
        var ele: Double? = null
        var time: Long? = null
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    // Tag names are compared in lower case. A trkpt start clears the previous
                    // point's ele and time so they don't carry over.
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
                                lat = lat,
                                lon = lon,
                                altitude = ele ?: 0.0,
                                time = time,
                                accuracy = 5f,
                                speed = 0f
                            )
                        )
                    }
                }
            }
            event = parser.next()
        }
    } catch (e: XmlPullParserException) {
        return emptyList()
    }
    return points
}

/**
 * Downloads the page at the normalized base and collects every double-quoted href ending in .gpx.
 * Links starting with "http" are kept as is and others are appended to the base; "a/b.gpx" becomes
 * base + "a/b.gpx" named "b.gpx". Duplicate URLs keep their first match, and names are sorted in
 * reverse alphabetical order. IO errors reach the caller.
 */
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
    // Reading inputStream sends the request; the 10 s connect and read timeouts bound how long
    // this blocks.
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

/**
 * Returns the open response stream, which the caller must close, or null if opening it throws an
 * IOException.
 */
internal fun fetchRemoteGpx(urlString: String): InputStream? = try {
    val url = URL(urlString)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 10_000
        requestMethod = "GET"
    }
    connection.inputStream
} catch (e: java.io.IOException) {
    null
}

internal fun normalizeRemoteBaseUrl(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
}

/**
 * Tries strict ISO-8601 with offset first and normalizes only when that fails. If the normalized
 * text fails as well, the DateTimeParseException goes to the caller.
 */
private fun parseIsoTime(value: String): Long {
    val cleaned = value.trim()
    return try {
        OffsetDateTime.parse(cleaned).toInstant().toEpochMilli()
    } catch (_: DateTimeParseException) {
        val normalized = normalizeIsoTime(cleaned)
        OffsetDateTime.parse(normalized).toInstant().toEpochMilli()
    }
}

/**
 * Rewrites common GPX time forms so OffsetDateTime can parse them. A trailing Z becomes +00:00, an
 * offset +0130 becomes +01:30, and a fraction .5 becomes .500000; digits beyond six are cut off.
 */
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
    // GPX times are UTC, so a time without an offset is read as UTC.
    if (!Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(text)) text += "+00:00"
    if (text.contains(".")) {
        val parts = text.split(".")
        val fraction = parts[1].takeWhile { it.isDigit() }.padEnd(6, '0').take(6)
        val rest = parts[1].dropWhile { it.isDigit() }
        text = parts[0] + "." + fraction + rest
    }
    return text
}
