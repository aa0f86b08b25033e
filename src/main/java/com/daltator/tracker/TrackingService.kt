/*
 * Runs as a foreground location service that writes each GPS fix as a point of the current track.
 * TrackingPrefs is the state shared with the screen. startTracking sets isTracking and the start
 * time at once, stores currentTrackId after inserting the track, and only then requests GPS
 * updates. stopTracking removes updates, closes the track, and then resets all three prefs before
 * stopping itself. A sticky restart while isTracking is set resumes updates for the same track id.
 */
package com.daltator.tracker

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground location service that records the track: each GPS fix becomes a stored point of the
 * current track, and the prefs tell the screens which track that is.
 */
class TrackingService : Service(), LocationListener {
    /**
     * SupervisorJob keeps one failed insert from cancelling the scope's other work; onDestroy
     * cancels it all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var prefs: TrackingPrefs
    private lateinit var repo: TrackingRepository
    private lateinit var locationManager: LocationManager

    override fun onCreate() {
        super.onCreate()
        prefs = TrackingPrefs(this)
        repo = TrackingRepository(AppDatabase.get(this).trackDao())
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returns before startForeground, so a stop request does not post the recording
        // notification.
        if (intent?.action == ACTION_STOP) {
            stopTracking()
            return START_NOT_STICKY
        }
        // Every other start, including a sticky restart with a null intent, promotes the service
        // to the foreground with the location type.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // A restart of the service while a track is open goes on recording that track.
        if (!prefs.isTracking) startTracking(intent?.getStringExtra(EXTRA_RESORT_NAME)) else requestLocationUpdates()
        // START_STICKY lets the system recreate the service after it is killed. The redelivered
        // intent is then null, so the branch above resumes when isTracking is set and otherwise
        // starts a track named "Ski day #n".
        return START_STICKY
    }

    private fun startTracking(resortName: String?) {
        val now = System.currentTimeMillis()
        prefs.isTracking = true
        prefs.currentTrackStartTime = now
        scope.launch {
            // The day is the half-open local range [midnight, next midnight), matching
            // countTracksBetween's >= and <. Taking the next date's start instead of adding 24 h
            // keeps 23-hour and 25-hour days right.
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            val dayStart = today.atStartOfDay(zone).toInstant().toEpochMilli()
            val dayEnd = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // The count is taken before the insert, so with two tracks already started today the
            // new one is "<resort> #3" or "Ski day #3".
            val number = repo.countTracksBetween(dayStart, dayEnd) + 1
            prefs.currentTrackId = repo.startTrack("${resortName ?: "Ski day"} #$number", now)
            withContext(Dispatchers.Main) { requestLocationUpdates() }
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        // Uses GPS only, with at most one fix per second and no distance filter, delivered on the
        // main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this, Looper.getMainLooper())
    }

    override fun onLocationChanged(location: Location) {
        val trackId = prefs.currentTrackId
        // Fixes that arrive before startTracking has stored the id are dropped.
        if (trackId <= 0L) return
        val point = TrackPointEntity(
            trackId = trackId,
            lat = location.latitude,
            lon = location.longitude,
            altitude = if (location.hasAltitude()) location.altitude else 0.0,
            time = location.time,
            accuracy = if (location.hasAccuracy()) location.accuracy else 999f,
            speed = if (location.hasSpeed()) location.speed else 0f
        )
        // Each point is inserted in its own coroutine, so inserts may finish out of order; readers
        // sort by time and then id.
        scope.launch { repo.addPoint(point) }
    }

    private fun stopTracking() {
        locationManager.removeUpdates(this)
        val trackId = prefs.currentTrackId
        scope.launch {
            if (trackId > 0L) repo.stopTrack(trackId, System.currentTimeMillis())
            // The prefs are cleared only after stopTrack, so the screen's wait for isTracking to
            // turn false ends once the track is closed in the database.
            prefs.isTracking = false
            prefs.currentTrackId = -1L
            prefs.currentTrackStartTime = -1L
            withContext(Dispatchers.Main) {
                ServiceCompat.stopForeground(this@TrackingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .also {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW)
            )
        }
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("Recording your ski day")
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_NAVIGATE_TO, AppScreen.Track.name)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        .build()

    companion object {
        private const val CHANNEL_ID = "tracking"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "com.daltator.tracker.STOP"
        private const val EXTRA_RESORT_NAME = "resort_name"

        fun startIntent(context: Context, resortName: String?): Intent =
            Intent(context, TrackingService::class.java).putExtra(EXTRA_RESORT_NAME, resortName)

        fun stopIntent(context: Context): Intent =
            Intent(context, TrackingService::class.java).setAction(ACTION_STOP)
    }
}
