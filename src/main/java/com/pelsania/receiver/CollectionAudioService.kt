/*
 * Keeps an ongoing media-playback foreground service alive only while the stored receiver binding
 * stays eligible. synchronize starts the service when foreground is requested and it is not yet
 * running. onStartCommand re-checks eligibility, posts a silent ongoing notification, enters the
 * foreground and schedules a recheck every 30 seconds on the main looper, which calls stopSelf
 * once eligibility lapses. The shared running flag tracks the started state, and each change is
 * announced through ReceiverChanges.changed.
 */
package com.pelsania.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class CollectionAudioService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposting itself keeps the check looping every 30 seconds until eligibility fails, at which
     * point it stops the service and is not reposted.
     */
    private val check = object : Runnable {
        override fun run() {
            if (!eligible(this@CollectionAudioService)) {
                stopSelf()
            } else {
                handler.postDelayed(this, 30_000)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An ineligible start stops at once, and START_NOT_STICKY keeps the system from recreating
        // the service for it.
        if (!eligible(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(
                channel, "Sesión de anuncios", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Estado de la reproducción de avisos de Nortavia"
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            })
        }
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channel)
            else @Suppress("DEPRECATION") Notification.Builder(this)
        builder.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setContentTitle("Anuncios de Nortavia")
            .setContentText("Sonido y voz preparados para los avisos autorizados")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
        // Tapping the notification opens the app's launch activity only when the package has one;
        // notificationId doubles as the request code.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(
                this, notificationId, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ))
        }
        val notification = builder.build()
        // From Android Q the media-playback service type is passed explicitly to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            @Suppress("DEPRECATION")
            startForeground(notificationId, notification)
        }
        running = true
        ReceiverChanges.changed()
        // Removing before posting leaves exactly one pending check even when onStartCommand runs
        // repeatedly.
        handler.removeCallbacks(check)
        handler.postDelayed(check, 30_000)
        // START_STICKY lets the system recreate the service after it is killed, and the new start
        // re-checks eligibility first.
        return START_STICKY
    }

    override fun onDestroy() {
        // Outside the foreground, cancel any queued audio for the bound receiver.
        if (!NativeDelivery.foreground) {
            // runCatching keeps a failing binding read or cancel from skipping the teardown steps
            // below.
            runCatching {
                ReceiverStore.binding(this)?.getString("receiverId")?.let(NativeAudioQueue::cancel)
            }
        }
        handler.removeCallbacks(check)
        running = false
        ReceiverChanges.changed()
        super.onDestroy()
    }

    companion object {
        private const val channel = "pelsania-announcement-session-v1"
        private const val notificationId = 718

        /**
         * Volatile because the service writes it while synchronize may read it from another
         * thread.
         */
        @Volatile internal var running = false

        internal fun synchronize(context: Context, foreground: Boolean) {
            // Only an eligible binding with foreground true and no running service triggers a
            // start; eligible with foreground false leaves everything unchanged.
            if (!eligible(context)) stop(context)
            else if (foreground && !running) {
                try {
                    val intent = Intent(context, CollectionAudioService::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
                    else context.startService(intent)
                } catch (_: Exception) {
                    // The start may be refused; record that the app has to be opened.
                    NativeDelivery.soundState = "background-audio-needs-open-app"
                }
            }
        }

        internal fun stop(context: Context) {
            context.stopService(Intent(context, CollectionAudioService::class.java))
        }

        /**
         * Every condition must hold: capture enabled, sessionExpiresAt later than now (a missing
         * value defaults to 0 and fails), listener access granted, installed source admitted by
         * the policy, and sound or voice on. A missing field throws and yields false.
         */
        internal fun eligible(context: Context): Boolean { return try {
            val binding = ReceiverStore.binding(context) ?: return false
            val channels = binding.optJSONObject("channels") ?: return false
            val preferences = channels.getJSONObject("preferences")
            binding.optBoolean("captureEnabled") &&
                System.currentTimeMillis() < binding.optLong("sessionExpiresAt", 0L) &&
                CollectionNotificationListener.granted(context) &&
                SourcePolicy.parse(binding.getJSONObject("sourcePolicy")).admits(installedSource(context) ?: return false) &&
                (preferences.getBoolean("sound") || preferences.getBoolean("voice"))
        } catch (_: Throwable) {
            false
        } }
    }
}
