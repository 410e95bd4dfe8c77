/*
 * Keeps an OBD session running as a foreground service. It mirrors the connection state into an
 * ongoing low-priority notification and streams cluster frames to a cluster server. On creation it
 * sets up the channel and enters the foreground. It then reuses a server already registered in
 * ClusterServerHolder, or starts and registers its own. Two coroutines collect repository flows:
 * one re-posts the notification on each state change, the other turns each combined values/samples
 * emission into a frame and pushes it. The notification's STOP action asks the controller to
 * disconnect, while ACTION_SHUTDOWN stops the service directly.
 */
package zenvolor.bt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import zenvolor.MainActivity
import zenvolor.R
import zenvolor.loadFuelType
import zenvolor.loadUiPreferences
import zenvolor.loadUnitsPreferences
import zenvolor.cluster.ClusterConfigStore
import zenvolor.cluster.ClusterFrameBuilder
import zenvolor.cluster.ClusterServer
import zenvolor.cluster.ClusterServerBridge
import zenvolor.cluster.ClusterServerHolder
import zenvolor.cluster.UnitsConfig
import zenvolor.obd.SignalFreshness
import zenvolor.ui.cluster.TiltState
import zenvolor.ui.state.FuelType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class ObdForegroundService : Service() {
    /**
     * The SupervisorJob keeps a failure in one collector from cancelling the other, and the scope
     * is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val notificationManager: NotificationManager? by lazy {
        getSystemService(NotificationManager::class.java)
    }
    private var clusterServer: ClusterServerBridge? = null
    /**
     * This is true only when this instance started the server, so onDestroy stops only a server it
     * created and leaves a shared one running.
     */
    private var ownsClusterServer: Boolean = false
    /**
     * The average is carried between frames: each build receives the previous frame's avgMpg, and
     * it is null before the first frame.
     */
    private var previousAvgMpg: Double? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        ensureChannel()
        // The service enters the foreground right away with a placeholder label; the first state
        // emission replaces it.
        startForeground(NOTIFICATION_ID, buildNotification("DISCONNECTED"))
        observeConnectionState()

        val store = ClusterConfigStore(filesDir)
        val existingServer = ClusterServerHolder.serverOrNull()
        if (existingServer != null) {
            clusterServer = existingServer
            ownsClusterServer = false
        } else {
            clusterServer = ClusterServer(assetOpener = { path -> assets.open(path) }, configStore = store).also { server ->
                server.start()
                ownsClusterServer = true
                ClusterServerHolder.setServer(server)
            }
        }
        // This is launched after clusterServer is assigned, so frames are pushed to whichever
        // server was chosen above.
        observeClusterData()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // Ask the controller to disconnect; only tear the service down if that request fails.
                serviceScope.launch {
                    // If requestDisconnect throws, the service is stopped directly. If it
                    // succeeds, nothing here stops the service.
                    runCatching { ConnectionRepositoryHolder.controller.requestDisconnect() }
                        .onFailure { shutdownNow() }
                }
                return START_NOT_STICKY
            }

            ACTION_SHUTDOWN -> {
                shutdownNow()
                return START_NOT_STICKY
            }
        }
        // Any other action, including a null intent on a sticky restart, keeps the service sticky.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun shutdownNow() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        clusterServer?.let { server ->
            if (ownsClusterServer) {
                // runBlocking waits for the server to stop before the scope is cancelled and the
                // service finishes destroying.
                runBlocking { server.stop() }
                ClusterServerHolder.clearIfSame(server)
            }
        }
        clusterServer = null
        ownsClusterServer = false
        // Cancelling the scope ends both collectors, so no frame is pushed after the server
        // reference is cleared.
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun observeConnectionState() {
        serviceScope.launch {
            // With collectLatest, a newer state cancels the handling of an older one still in
            // progress, so the notification shows the latest label.
            ConnectionRepositoryHolder.repository.state.collectLatest { state ->
                notificationManager?.notify(NOTIFICATION_ID, buildNotification(state.toLabel()))
            }
        }
    }

    private fun observeClusterData() {
        val repo = ConnectionRepositoryHolder.repository
        serviceScope.launch {
            // combine emits only after both flows have emitted once. After that it emits on every
            // change of either flow, pairing it with the latest value of the other.
            combine(repo.liveValues, repo.liveSamples) { values, samples -> values to samples }
                .collect { (values, samples) ->
                    val unitsPrefs = loadUnitsPreferences(applicationContext)
                    val units = UnitsConfig(
                        speed = unitsPrefs.speed.key,
                        temperature = unitsPrefs.temperature.key,
                        pressure = unitsPrefs.pressure.key,
                        fuelEconomy = unitsPrefs.fuelEconomy.key
                    )

                    val appPrefs = loadUiPreferences(applicationContext)
                    val fuelType = loadFuelType(applicationContext)
                    // Any fuel type other than DIESEL maps to GAS. activeCommands holds only the
                    // sample keys whose freshness is FRESH; for example, samples {A: FRESH, B:
                    // stale} give {A}.
                    val frame = ClusterFrameBuilder.build(
                        connectionState = repo.state.value,
                        liveValues = values,
                        preferences = appPrefs,
                        previousAvgMpg = previousAvgMpg,
                        rotationDeg = TiltState.rotationDeg,
                        fuelType = if (fuelType == FuelType.DIESEL) ClusterFrameBuilder.FuelType.DIESEL else ClusterFrameBuilder.FuelType.GAS,
                        units = units,
                        fuelTiltDegrees = TiltState.fuelTiltDegrees.toDouble(),
                        activeCommands = samples
                            .filterValues { it.freshness == SignalFreshness.FRESH }
                            .keys
                    )
                    previousAvgMpg = frame.avgMpg
                    clusterServer?.push(frame)
                }
        }
    }

    /**
     * Connecting, Reconnecting and VehicleLost append their step, for example "CONNECTING: "
     * followed by the step.
     */
    private fun ConnectionState.toLabel(): String = when (this) {
        is ConnectionState.Disconnected -> "DISCONNECTED"
        is ConnectionState.Connecting -> "CONNECTING: $step"
        is ConnectionState.Connected -> "CONNECTED"
        is ConnectionState.Polling -> "POLLING"
        is ConnectionState.Error -> "ERROR"
        is ConnectionState.Reconnecting -> "RECONNECTING: $step"
        is ConnectionState.VehicleLost -> "VEHICLE LOST: $step"
    }

    private fun buildNotification(status: String): Notification {
        val launchIntent = pendingLaunchIntent()
        val stopIntent = pendingStopIntent()
        // Each state change rebuilds the whole notification. setOnlyAlertOnce keeps these repeated
        // notify calls from alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("ZenvoLor OBD Session")
            .setContentText(status)
            .setContentIntent(launchIntent)
            .addAction(NotificationCompat.Action.Builder(R.mipmap.ic_launcher, "STOP", stopIntent).build())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun pendingLaunchIntent(): PendingIntent {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Using separate request codes for launch and stop keeps the two PendingIntents distinct.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one instead of reusing stale
        // ones.
        return PendingIntent.getActivity(this, REQUEST_LAUNCH, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun pendingStopIntent(): PendingIntent {
        // The STOP button sends ACTION_STOP back to this service, which goes through the
        // disconnect request in onStartCommand.
        val stopIntent = Intent(this, ObdForegroundService::class.java).apply { action = ACTION_STOP }
        return PendingIntent.getService(this, REQUEST_STOP, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ZenvoLor OBD Session",
            NotificationManager.IMPORTANCE_LOW
        )
        // Creating a channel with an existing ID does not duplicate it, so calling this on every
        // onCreate is harmless.
        notificationManager?.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "zenvolor-obd-session"
        private const val NOTIFICATION_ID = 1001
        private const val REQUEST_LAUNCH = 1002
        private const val REQUEST_STOP = 1003
        private const val ACTION_STOP = "zenvolor.action.STOP_OBD_SERVICE"
        private const val ACTION_SHUTDOWN = "zenvolor.action.SHUTDOWN_OBD_SERVICE"

        fun start(context: Context) {
            val intent = Intent(context, ObdForegroundService::class.java)
            // runCatching swallows any exception from startForegroundService, so a refused start
            // fails silently.
            runCatching { context.startForegroundService(intent) }
        }

        fun stop(context: Context) {
            val intent = Intent(context, ObdForegroundService::class.java).apply {
                action = ACTION_SHUTDOWN
            }
            // Shutdown is sent as an intent so the service runs shutdownNow itself. As with start,
            // any exception is ignored.
            runCatching { context.startService(intent) }
        }
    }
}
