package com.daltator.tracker

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import kotlin.math.atan
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

class TrackingViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = TrackingRepository(AppDatabase.get(application).trackDao())
    private val prefs = TrackingPrefs(application)

    private val _isTracking = MutableStateFlow(prefs.isTracking())
    val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

    private val _currentTrackId = MutableStateFlow(prefs.getCurrentTrackId())
    val currentTrackId: StateFlow<Long> = _currentTrackId.asStateFlow()
    private val _currentTrackStartTime = MutableStateFlow(prefs.getCurrentTrackStartTime())
    val currentTrackStartTime: StateFlow<Long> = _currentTrackStartTime.asStateFlow()

    private val _stats = MutableStateFlow(TrackStats())
    val stats: StateFlow<TrackStats> = _stats.asStateFlow()

    private val _selectedTrack = MutableStateFlow<TrackEntity?>(null)
    val selectedTrack: StateFlow<TrackEntity?> = _selectedTrack.asStateFlow()

    private val _selectedStats = MutableStateFlow(TrackStats())
    val selectedStats: StateFlow<TrackStats> = _selectedStats.asStateFlow()

    private val _selectedDurationMs = MutableStateFlow(0L)
    val selectedDurationMs: StateFlow<Long> = _selectedDurationMs.asStateFlow()
    private val _elevationSeries = MutableStateFlow<List<Double>>(emptyList())
    val elevationSeries: StateFlow<List<Double>> = _elevationSeries.asStateFlow()
    private val _selectedElevationSeries = MutableStateFlow<List<Double>>(emptyList())
    val selectedElevationSeries: StateFlow<List<Double>> = _selectedElevationSeries.asStateFlow()

    private val _canExport = MutableStateFlow(false)
    val canExport: StateFlow<Boolean> = _canExport.asStateFlow()

    private val _mapApiKey = MutableStateFlow(prefs.getMapApiKey())
    val mapApiKey: StateFlow<String> = _mapApiKey.asStateFlow()
    private val _hideMapApiPrompt = MutableStateFlow(prefs.getHideMapApiPrompt())
    val hideMapApiPrompt: StateFlow<Boolean> = _hideMapApiPrompt.asStateFlow()

    private val _mapPoints = MutableStateFlow<List<MapPoint>>(emptyList())
    val mapPoints: StateFlow<List<MapPoint>> = _mapPoints.asStateFlow()

    private val _simulatedTrackPoints = MutableStateFlow<List<TrackPointEntity>>(emptyList())

    private val _remoteGpxList = MutableStateFlow<List<GpxRemoteItem>>(emptyList())
    val remoteGpxList: StateFlow<List<GpxRemoteItem>> = _remoteGpxList.asStateFlow()
    private val _remoteLoading = MutableStateFlow(false)
    val remoteLoading: StateFlow<Boolean> = _remoteLoading.asStateFlow()
    private val _remoteGpxBaseUrl = MutableStateFlow(prefs.getRemoteGpxBaseUrl())
    val remoteGpxBaseUrl: StateFlow<String> = _remoteGpxBaseUrl.asStateFlow()
    private val _exportSmoothingLevel = MutableStateFlow(prefs.getExportSmoothingLevel())
    val exportSmoothingLevel: StateFlow<Int> = _exportSmoothingLevel.asStateFlow()

    @OptIn(ExperimentalCoroutinesApi::class)
    val lastPoint: StateFlow<TrackPointEntity?> = _currentTrackId
        .flatMapLatest { trackId ->
            if (trackId <= 0L) flowOf(null) else repo.lastPoint(trackId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _gpsFix = MutableStateFlow<GpsFix?>(null)
    val gpsFix: StateFlow<GpsFix?> = _gpsFix.asStateFlow()

    private val _tracks = MutableStateFlow<List<TrackEntity>>(emptyList())
    val tracks: StateFlow<List<TrackEntity>> = _tracks.asStateFlow()
    private val liveSlopeHistogram = IntArray(91)
    private var liveSlopeSamples = 0
    private val liveElevationRaw = mutableListOf<Double>()

    init {
        viewModelScope.launch {
            lastPoint.collect { point ->
                if (point?.trackId == _currentTrackId.value && point.trackId > 0) {
                    updateStats(point)
                }
            }
        }
    }

    fun refreshState() {
        _isTracking.value = prefs.isTracking()
        _currentTrackId.value = prefs.getCurrentTrackId()
        _currentTrackStartTime.value = prefs.getCurrentTrackStartTime()
        _mapApiKey.value = prefs.getMapApiKey()
        _hideMapApiPrompt.value = prefs.getHideMapApiPrompt()
        _remoteGpxBaseUrl.value = prefs.getRemoteGpxBaseUrl()
        _exportSmoothingLevel.value = prefs.getExportSmoothingLevel()
        // The live histogram and elevation buffer are cleared only when not tracking, so an
        // ongoing recording keeps its accumulated data across refreshes.
        if (!_isTracking.value) {
            resetLiveSlopeHistogram()
            resetLiveElevationSeries()
        }
        refreshTracks()
    }

    fun updateGpsFix(fix: GpsFix?) {
        _gpsFix.value = fix
    }

    fun refreshTracks() {
        viewModelScope.launch(Dispatchers.IO) {
            val all = repo.allTracks()
            _tracks.value = all
            updateExportAvailability(all, _selectedTrack.value)
        }
    }

    fun selectLatestCompletedTrackAfterStop() {
        viewModelScope.launch(Dispatchers.IO) {
            var completedTrack: TrackEntity? = null
            // A just-stopped track may not have its end time written yet. This polls up to 12
            // times, 250 ms apart (about 3 s), then gives up silently.
            repeat(12) {
                completedTrack = repo.allTracks().firstOrNull { it.endTime != null }
                if (completedTrack != null) return@repeat
                delay(250)
            }
            val track = completedTrack ?: return@launch
            val points = repo.pointsForTrack(track.id)
            // A completed track without points leaves the current selection unchanged.
            if (points.isEmpty()) return@launch
            val stats = computeStats(points)
            val start = track.startTime
            // The end time falls back to the last point's time, then to the start time, giving a
            // zero duration when nothing is known.
            val end = track.endTime ?: points.lastOrNull()?.time ?: track.startTime
            _selectedTrack.value = track
            _selectedStats.value = stats
            // The duration is clamped to zero in case the end time comes before the start time.
            _selectedDurationMs.value = (end - start).coerceAtLeast(0)
            _selectedElevationSeries.value = buildElevationSeries(points)
            _canExport.value = true
            _mapPoints.value = buildReplayMapPoints(points)
            _simulatedTrackPoints.value = emptyList()
        }
    }

    suspend fun loadSeasonVerticalTotals(): Map<String, Double> = withContext(Dispatchers.IO) {
        val all = repo.allTracks()
        if (all.isEmpty()) return@withContext emptyMap()
        val zone = ZoneId.systemDefault()
        // LinkedHashMap keeps seasons in the order they are first met while walking all tracks.
        // Each season's value is the sum of ski vertical across its tracks.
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

    suspend fun loadTrackVerticalTotals(trackIds: List<Long>): Map<Long, Double> = withContext(Dispatchers.IO) {
        trackIds.associateWith { id ->
            val points = repo.pointsForTrack(id)
            computeStats(points).skiVerticalMeters
        }
    }

    fun deleteTrack(trackId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repo.deleteTrack(trackId)
            val selected = _selectedTrack.value
            // The selection is cleared only if the deleted track was the one selected.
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

    fun clearSelectedTrack() {
        _selectedTrack.value = null
        _selectedStats.value = TrackStats()
        _selectedDurationMs.value = 0L
        _selectedElevationSeries.value = emptyList()
        _simulatedTrackPoints.value = emptyList()
        refreshTracks()
    }

    private fun resetLiveSlopeHistogram() {
        liveSlopeHistogram.fill(0)
        liveSlopeSamples = 0
    }

    private fun resetLiveElevationSeries() {
        liveElevationRaw.clear()
        _elevationSeries.value = emptyList()
    }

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

    fun setMapApiKey(value: String) {
        prefs.setMapApiKey(value)
        _mapApiKey.value = value
    }

    fun setRemoteGpxBaseUrl(value: String) {
        val normalized = normalizeRemoteBaseUrl(value)
        prefs.setRemoteGpxBaseUrl(normalized)
        _remoteGpxBaseUrl.value = normalized
    }

    fun setExportSmoothingLevel(value: Int) {
        // The smoothing level is stored only within 1..5. For example, 0 becomes 1 and 9 becomes
        // 5.
        val normalized = value.coerceIn(1, 5)
        prefs.setExportSmoothingLevel(normalized)
        _exportSmoothingLevel.value = normalized
    }

    fun setHideMapApiPrompt(value: Boolean) {
        prefs.setHideMapApiPrompt(value)
        _hideMapApiPrompt.value = value
    }

    fun loadRemoteGpxList() {
        viewModelScope.launch(Dispatchers.IO) {
            val baseUrl = _remoteGpxBaseUrl.value.trim()
            // A blank base URL clears the list without any network call and leaves loading off.
            if (baseUrl.isBlank()) {
                _remoteGpxList.value = emptyList()
                _remoteLoading.value = false
                return@launch
            }
            _remoteLoading.value = true
            val list = fetchRemoteGpxList(_remoteGpxBaseUrl.value)
            _remoteGpxList.value = list
            _remoteLoading.value = false
        }
    }

    fun simulateFromRemote(item: GpxRemoteItem) {
        viewModelScope.launch(Dispatchers.IO) {
            simulateFromRemoteTrack(item)
        }
    }

    suspend fun importFromRemote(item: GpxRemoteItem): Boolean {
        return withContext(Dispatchers.IO) {
            importFromRemoteTrack(item)
        }
    }

    fun refreshMapPoints() {
        viewModelScope.launch(Dispatchers.IO) {
            loadMapPointsSnapshot()
        }
    }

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

    suspend fun loadLiftRidesSnapshot(): List<LiftRideSummary> = withContext(Dispatchers.IO) {
        val points = loadTrackPointsSnapshot()
        if (points.isEmpty()) emptyList() else detectLiftRides(points)
    }

    suspend fun loadRunSummariesSnapshot(): List<RunSummary> = withContext(Dispatchers.IO) {
        val points = loadTrackPointsSnapshot()
        if (points.isEmpty()) emptyList() else detectRuns(points)
    }

    private suspend fun loadTrackPointsSnapshot(): List<TrackPointEntity> = withContext(Dispatchers.IO) {
        val selected = _selectedTrack.value
        val simulated = _simulatedTrackPoints.value
        when {
            // A selection with a non-positive id stands for simulated points held in memory, which
            // are used instead of the database.
            selected != null && selected.id <= 0L && simulated.isNotEmpty() -> simulated
            else -> {
                // The track is chosen in this order: the selected saved track, then the track
                // being recorded, then the most recent track. An id of zero or below means there
                // is no track.
                val trackId = when {
                    selected != null && selected.id > 0L -> selected.id
                    prefs.getCurrentTrackId() > 0L -> prefs.getCurrentTrackId()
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

    suspend fun importHistoricalGpx(name: String, stream: InputStream): Boolean {
        return withContext(Dispatchers.IO) {
            importHistoricalGpxTrack(name, stream)
        }
    }

    private suspend fun updateExportAvailability(tracks: List<TrackEntity>, selected: TrackEntity?) {
        // While a track is selected, the export flag set by that selection is kept. Only with no
        // selection is it derived from the last completed track.
        if (selected != null) return
        val lastCompleted = tracks.firstOrNull { it.endTime != null }
        if (lastCompleted == null) {
            _canExport.value = false
            return
        }
        val points = repo.pointsForTrack(lastCompleted.id)
        // Without a selection, export is offered only when the last completed track has at least
        // 20 points.
        _canExport.value = points.size >= 20
    }

    private fun updateStats(point: TrackPointEntity) {
        val current = _stats.value
        // A repeated emission of the same point must not add distance or time twice, so the point
        // is ignored when its id matches the last one processed.
        if (current.lastPointId == point.id) return
        // Fixes worse than 50 m accuracy are dropped entirely. The stats stay untouched, so the
        // next good fix is measured from the last accepted one.
        if (point.accuracy > 50f) return
        // Exponential smoothing of position and altitude against the previous (smoothed) values
        val previousLat = current.smoothLat ?: current.lastLat
        val previousLon = current.smoothLon ?: current.lastLon
        val previousAlt = current.smoothAlt ?: current.lastAltitude
        // Exponential smoothing moves 28% of the way toward each new fix. From 0.0 to 1.0 that
        // gives 0.28. Altitude uses 13%, so it reacts more slowly.
        val smoothedLat = previousLat?.let { prev ->
            prev + ((point.lat - prev) * 0.28)
        } ?: point.lat
        val smoothedLon = previousLon?.let { prev ->
            prev + ((point.lon - prev) * 0.28)
        } ?: point.lon
        // An altitude of zero or below counts as missing. The smoothed altitude then carries the
        // previous value forward, which yields no descent for this step.
        val rawAltitude = if (point.altitude > 0.0) point.altitude else null
        val smoothedAltitude = rawAltitude?.let { alt ->
            previousAlt?.let { prev -> prev + ((alt - prev) * 0.13) } ?: alt
        } ?: previousAlt
        // Out-of-order or same-time points give zero elapsed time. That makes the speed 0, and the
        // step then counts as not descending.
        val deltaTimeSec = current.lastTime?.let { last ->
            if (point.time > last) (point.time - last) / 1000.0 else 0.0
        } ?: 0.0
        val stepDistance = if (previousLat != null && previousLon != null) {
            haversineMeters(previousLat, previousLon, smoothedLat, smoothedLon)
        } else {
            0.0
        }
        val speedMps = if (deltaTimeSec > 0.0) (stepDistance / deltaTimeSec).toFloat() else 0f
        // A step faster than 60 m/s is treated as a position jump and discarded without updating
        // state. Nothing is committed, so the next point is again compared against the same
        // previous smoothed position.
        if (speedMps > 60f) return
        val total = current.totalDistanceMeters + stepDistance

        var descent = 0.0
        var altitudeDrop = 0.0
        if (previousAlt != null && smoothedAltitude != null) {
            altitudeDrop = previousAlt - smoothedAltitude
            if (altitudeDrop > 0.0) descent = altitudeDrop
        }
        // Descent needs both a drop over 0.30 m and at least 1.5 m/s, so altitude noise while
        // standing still is not counted as skiing.
        val descending = descent > 0.30 && speedMps >= 1.5f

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

        // Slope samples need at least 5 m of horizontal step to avoid steep values from tiny
        // steps. For example, a 2 m drop over 10 m gives atan(0.2) ≈ 11.3°.
        if (descending && stepDistance >= 5.0) {
            val segmentSlope = Math.toDegrees(atan(descent / stepDistance))
            if (!segmentSlope.isInfinite() && !segmentSlope.isNaN()) {
                addSlopeSample(liveSlopeHistogram, segmentSlope)
                liveSlopeSamples += 1
                // The max slope is the 95th percentile of the samples rather than the largest one,
                // so a single noisy step cannot set it.
                maxSlopeDegrees = percentileFromHistogram(liveSlopeHistogram, liveSlopeSamples, 95)
            }
        }

        val altitudeDelta = if (previousAlt != null && smoothedAltitude != null) {
            smoothedAltitude - previousAlt
        } else {
            0.0
        }
        val continueRunSignal = inRun && (
            descending || (speedMps >= 2.0f && altitudeDelta <= 1.20)
        )

        if (!inRun && descending) {
            runAccumDropMeters += descent
            pendingDistanceMeters += stepDistance
            pendingVerticalMeters += descent
            pendingDownPoints += 1
            pendingDurationSeconds += deltaTimeSec
            idleSeconds = 0.0
            pendingIdleSeconds = 0.0

            // A run starts once enough descent, distance and downhill points have accumulated
            val enoughStartDrop = runAccumDropMeters >= 25.0 * 0.3048
            val enoughStartDistance = pendingDistanceMeters >= 40.0
            val enoughStartPoints = pendingDownPoints >= 4
            if (!inRun && enoughStartDrop && enoughStartDistance && enoughStartPoints) {
                inRun = true
                skiDistanceMeters += pendingDistanceMeters
                runDistanceMeters = pendingDistanceMeters
                runDurationSeconds = pendingDurationSeconds
                runStartAltitudeMeters = when {
                    // The start altitude is moved back up by the vertical gathered while the run
                    // was still pending. That way the run's net vertical includes the descent made
                    // before it was confirmed. For example, at 1500 m now with 8 m pending, the
                    // start is 1508 m.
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
                // Vertical is tracked as the run's net drop from its start, not as a sum of step
                // drops. Only the change since the last point is applied, so climbing back up
                // within a run reduces the total. The max with 0 keeps it from going below the
                // start.
                skiVerticalMeters += net - runCurrentNetVerticalMeters
                runCurrentNetVerticalMeters = net
            }
        } else {
            val idleDelta = when {
                deltaTimeSec > 0.0 -> deltaTimeSec
                else -> 0.0
            }
            if (inRun) {
                idleSeconds += idleDelta
                if (runStartAltitudeMeters != null && smoothedAltitude != null) {
                    val net = max(0.0, runStartAltitudeMeters - smoothedAltitude)
                    skiVerticalMeters += net - runCurrentNetVerticalMeters
                    runCurrentNetVerticalMeters = net
                }
                // A run ends only after 30 s in total without descending or continuing movement,
                // so short stops such as a pause mid-slope keep the run open.
                if (idleSeconds >= 30.0) {
                    // A run shorter than 90 s is discarded when it ends. Its distance and net
                    // vertical are subtracted back out, so a brief dip is not counted. The clamps
                    // keep the totals at zero or above.
                    val significantRun = runDurationSeconds >= 90.0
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
                pendingIdleSeconds += idleDelta
                // When no run is active, 12 s without descent discards the partly accumulated
                // start evidence. Scattered small drops therefore cannot add up to a false run
                // start.
                if (pendingIdleSeconds >= 12.0) {
                    runAccumDropMeters = 0.0
                    pendingDistanceMeters = 0.0
                    pendingVerticalMeters = 0.0
                    pendingDownPoints = 0
                    pendingDurationSeconds = 0.0
                    pendingIdleSeconds = 0.0
                }
            }
        }

        // The maximum speed takes the larger of the device-reported speed and the speed derived
        // from the smoothed step.
        val maxSpeed = maxOf(current.maxSpeedMps, point.speed, speedMps)
        val maxAltitude = listOfNotNull(current.maxAltitudeMeters, smoothedAltitude).maxOrNull()
        if (skiDistanceMeters > 0.0) {
            // The average ski slope is the overall angle of total vertical over total ski
            // distance. For example, 300 m over 1000 m gives about 16.7°.
            skiSlopeDegrees = Math.toDegrees(atan(skiVerticalMeters / skiDistanceMeters))
        }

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

        if (smoothedAltitude != null) {
            liveElevationRaw.add(smoothedAltitude)
            // The live elevation series is published raw up to 400 samples, then compressed to 400
            // points. The full raw list is still kept for later compression.
            _elevationSeries.value = if (liveElevationRaw.size <= 400) {
                liveElevationRaw.toList()
            } else {
                compressSeries(liveElevationRaw, maxPoints = 400)
            }
        }
    }

    fun exportLatestTrack(onComplete: (ExportResult) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val trackId = prefs.getCurrentTrackId()
            // The track being recorded takes priority. Otherwise the most recently stored track is
            // exported.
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
                smoothingLevel = prefs.getExportSmoothingLevel()
            )
            onComplete(ExportResult.Success(result.file, result.baseName))
        }
    }
}
