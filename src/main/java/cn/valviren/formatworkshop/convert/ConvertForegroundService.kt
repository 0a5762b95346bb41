/*
 * Runs while conversions are pending: a collector on TaskRepository.tasks keeps the ongoing
 * notification's count current and stops the service once nothing is queued or running. A polling
 * watchdog and the system's onTimeout both lead into suspendForQuota, which the atomic flag lets
 * run once. Both coroutines live in serviceScope, so onDestroy ends them together.
 */
package cn.valviren.formatworkshop.convert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import cn.valviren.formatworkshop.MainActivity
import cn.valviren.formatworkshop.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service keeping conversion alive in background.
 *
 * A watchdog measures this service's own runtime: past the soft limit it pauses tasks for
 * quota, posts a user-facing notification, sets [quotaSuspended] and stops the service.
 */
class ConvertForegroundService : Service() {

    /**
     * SupervisorJob keeps a failure in the collector or the watchdog from cancelling the other
     * one.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var queueMonitor: Job? = null
    private var quotaWatchdog: Job? = null
    private var startedAtUptime = 0L

    /** Set once quota forced conversion to pause. */
    val quotaSuspended = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Set only here, so the budget counts from creation rather than from each start command;
        // elapsedRealtime keeps counting through device sleep.
        startedAtUptime = SystemClock.elapsedRealtime()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs first because a service started with startForegroundService must promote itself
        // promptly; the count shows 1 until the collector posts the real number.
        startInForeground()
        startQuotaWatchdog()
        // Each start command replaces the collector, so only one stays live for suspendForQuota to cancel.
        queueMonitor?.cancel()
        queueMonitor = serviceScope.launch {
            TaskRepository.tasks.collect { tasks ->
                val active = tasks.count {
                    it.status == TaskStatus.QUEUED || it.status == TaskStatus.RUNNING
                }
                // Example: two QUEUED tasks and one RUNNING task give active = 3, so the
                // notification is refreshed with 3; at 0 with no quota pause the service stops.
                if (active == 0 && !quotaSuspended.get()) {
                    stopSelf() // all done
                } else {
                    notifyManager().notify(NOTIFICATION_ID, buildNotification(active))
                }
            }
        }
        // Asks the system to recreate the service after it is killed, which runs onStartCommand
        // again with a null intent.
        return START_STICKY
    }

    /** Started-only service: nothing binds to it. */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    /** Called by the system when the foreground-service time limit is reached. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        suspendForQuota()
    }

    private fun startQuotaWatchdog() {
        // Repeated start commands reuse the running watchdog instead of launching a second one.
        if (quotaWatchdog?.isActive == true) return
        quotaWatchdog = serviceScope.launch {
            while (isActive) {
                delay(QUOTA_POLL_INTERVAL_MS)
                // The delay comes before the check, so with 60,000 ms polls the pause lands up to
                // one minute after the 19,800,000 ms budget is reached.
                if (SystemClock.elapsedRealtime() - startedAtUptime >= QUOTA_SOFT_LIMIT_MS) {
                    suspendForQuota()
                    return@launch
                }
            }
        }
    }

    /** Idempotent: the first call pauses tasks for quota, posts the notification and stops. */
    private fun suspendForQuota() {
        // Only the first caller, whether the watchdog or onTimeout, gets past this point.
        if (!quotaSuspended.compareAndSet(false, true)) return
        quotaWatchdog?.cancel()
        // Cancelled before pausing so the collector cannot react to task changes that
        // pauseForQuota may emit.
        queueMonitor?.cancel()
        TaskRepository.pauseForQuota()
        postQuotaPausedNotification()
        stopSelf()
    }

    private fun postQuotaPausedNotification() {
        // Uses the same request code and intent as buildNotification, so both notifications share
        // one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notification_quota_title))
            .setContentText(getString(R.string.notification_quota_text))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        notifyManager().notify(QUOTA_NOTIFICATION_ID, notification)
    }

    private fun startInForeground() {
        val notification = buildNotification(active = 1)
        // API 35 and later declare media processing, API 29 to 34 declare data sync, and earlier
        // releases use the call without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun notifyManager() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            // IMPORTANCE_LOW keeps progress updates silent.
            description = getString(R.string.notification_channel_desc)
        }
        notifyManager().createNotificationChannel(channel)
    }

    private fun buildNotification(active: Int): Notification {
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_running, active))
            .setOngoing(true)
            .setContentIntent(pending)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "fw_convert_channel"
        const val NOTIFICATION_ID = 1001

        /** Separate id so the quota-paused note is not overwritten by the ongoing notification. */
        private const val QUOTA_NOTIFICATION_ID = 1002

        private const val QUOTA_POLL_INTERVAL_MS = 60_000L

        /** Self-imposed runtime budget of 5.5 hours. */
        private const val QUOTA_SOFT_LIMIT_MS = 19_800_000L

        /** Start the conversion foreground service. */
        fun start(context: Context) {
            // Starting this way obliges the service to call startForeground soon after, which
            // onStartCommand does first.
            ContextCompat.startForegroundService(
                context,
                Intent(context, ConvertForegroundService::class.java),
            )
        }
    }
}
