/*
 * Runs a foreground service that, while the grant held in the companion is valid, polls an HTTPS
 * team feed about every five seconds. It posts a notification for each new item and speaks the
 * item's text with an offline Spanish voice. start checks the origin, tenant and token, stores the
 * grant and launches the service. onStartCommand creates the channels and the ongoing notice, then
 * sets up text-to-speech and starts polling. Network reads run on one background thread, while
 * state changes happen on the main looper. Clearing the grant through stop, expiry or a
 * 401/403/404 response ends the loop and the service.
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
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class TeamCollectionService : Service() {
    /**
     * Blocks overlapping reads: it is set before a read is queued and cleared on the main thread
     * when the result is handled.
     */
    private var polling = false
    private var tts: TextToSpeech? = null
    /**
     * Stays false unless setVoice succeeded for an offline Spanish voice, so speech is skipped
     * when there is none.
     */
    private var voiceReady = false
    private val handler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the ids already delivered, in insertion order, so the oldest can be evicted.
     */
    private val seen = LinkedHashSet<String>()
    /** The one scheduled poll; each poll cancels a pending one, so only one chain runs. */
    private val next = Runnable { poll() }
    /** The grant this instance was started for. */
    private var session: Grant? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // The stop action comes from the notice's Detener button and clears the grant before
        // stopping.
        if (intent?.action == StopAction) {
            stop(this)
            return START_NOT_STICKY
        }
        // A start command that finds no grant stops the service at once.
        session = grant ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(SessionChannel, "Recepción de avisos del negocio", NotificationManager.IMPORTANCE_LOW),
            )
            manager.createNotificationChannel(
                NotificationChannel(NoticeChannel, "Avisos de Yape del negocio", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val stop =
            PendingIntent.getService(
                this,
                SessionId,
                Intent(this, TeamCollectionService::class.java).setAction(StopAction),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val sessionNotice =
            notification(SessionChannel, "Avisos de Yape activos", "Recibiendo avisos de este negocio")
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, "Detener", stop).build())
                .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(SessionId, sessionNotice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(SessionId, sessionNotice)
        }
        // The engine is made once per service instance, so later start commands only poll.
        if (tts == null) {
            tts =
                TextToSpeech(this) { status ->
                    handler.post {
                        if (status == TextToSpeech.SUCCESS) {
                            // Example: an es-PE voice of quality 300 scores 1300 and beats an
                            // es-ES voice of quality 500.
                            val engine = tts ?: return@post
                            // Prefers Peruvian Spanish, then the highest quality offline Spanish voice
                            val voice =
                                engine.voices.orEmpty()
                                    .filter { it.locale.language == "es" && !it.isNetworkConnectionRequired }
                                    .maxByOrNull { it.quality + if (it.locale == java.util.Locale("es", "PE")) 1000 else 0 }
                            // Audio attributes are applied whenever init succeeds, even when no
                            // voice matched.
                            if (voice != null) voiceReady = engine.setVoice(voice) == TextToSpeech.SUCCESS
                            engine.setAudioAttributes(
                                AudioAttributes
                                    .Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build(),
                            )
                        }
                        poll()
                    }
                }
            // This delayed poll starts polling even if the engine callback is slow; the polling
            // flag drops a call made while a read is running.
            handler.postDelayed(next, 1_500)
        } else {
            poll()
        }
        return START_NOT_STICKY
    }

    private fun poll() {
        // Reads the volatile grant once, so one cycle uses one snapshot; expiry is compared with
        // wall-clock milliseconds.
        val current = grant
        if (current == null || System.currentTimeMillis() >= current.expiresAt) {
            stop(this)
            return
        }
        handler.removeCallbacks(next)
        if (polling) return
        polling = true
        executor.execute {
            // Network, size and JSON errors become null, which is treated as no data and retried
            // after the delay.
            val result = runCatching { read(current) }.getOrNull()
            handler.post {
                // A result that arrives after onDestroy is dropped, as its executor is shut down.
                if (executor.isShutdown) return@post
                polling = false
                // Identity comparison drops results for a grant that was replaced or cleared
                // during the read.
                if (grant === current) {
                    // Only 401, 403 and 404 end the session; other statuses keep polling.
                    if (result?.first in listOf(401, 403, 404)) {
                        stop(this)
                        return@post
                    }
                    // Delivery errors are swallowed; items handled before the error stay in seen.
                    result?.second?.let { runCatching { deliver(it) } }
                }
                // Each poll is scheduled five seconds after the previous result, so the gap grows
                // with slow responses.
                handler.postDelayed(next, 5_000)
            }
        }
    }

    private fun read(current: Grant): Pair<Int, JSONObject?> {
        val connection =
            (
                URI("${current.origin}/v1/businesses/${current.tenant}/collection-team-feed")
                    .toURL()
                    .openConnection() as HttpsURLConnection
            )
        try {
            // Redirects are not followed, so a 3xx status is returned as-is.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer ${current.token}")
            connection.setRequestProperty("Accept", "application/json")
            // Reading responseCode performs the request; any non-200 status returns without a
            // body.
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) return status to null
            return connection.inputStream.use { input ->
                // Reads at most one byte past the limit so oversized bodies are rejected
                val body = ByteArrayOutputStream()
                val chunk = ByteArray(1024)
                // Example: once the body holds 32768 bytes, the next read asks for 1 byte, so a
                // longer body reaches 32769 and fails the require.
                while (body.size() <= 32768) {
                    val count = input.read(chunk, 0, minOf(chunk.size, 32769 - body.size()))
                    if (count < 0) break
                    body.write(chunk, 0, count)
                }
                require(body.size() <= 32768)
                status to JSONObject(String(body.toByteArray(), StandardCharsets.UTF_8))
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun deliver(payload: JSONObject) {
        val items = payload.getJSONArray("items")
        val manager = getSystemService(NotificationManager::class.java)
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            // The UUID round trip gives the id in canonical lowercase form, so ids that differ
            // only in case collapse; a non-UUID id throws and skips the remaining items.
            val id = UUID.fromString(item.getString("id")).toString()
            if (!seen.add(id)) continue
            // Evicts the oldest id so at most 1024 are kept.
            if (seen.size > 1024) seen.remove(seen.first())
            // The item id is the notification tag, so each item gets its own notification under
            // the shared NoticeId.
            if (payload.optBoolean("notifications") && NativeDelivery.notificationPermission(this)) {
                manager.notify(
                    id,
                    NoticeId,
                    notification(
                        NoticeChannel,
                        "Aviso de Yape del negocio",
                        "Se detectó un aviso. Pago no verificado.",
                    ).setAutoCancel(true).build(),
                )
            }
            // isNull is true both for a missing key and for JSON null.
            val speech = if (item.isNull("speech")) null else item.getString("speech")
            // Texts over 240 characters are not spoken; QUEUE_ADD plays items in order, and the id
            // is used as the utterance id.
            if (voiceReady && speech != null && speech.length <= 240) {
                // Example: volume 150 clamps to 100, giving 1.0; 35 gives 0.35.
                val volume = payload.getInt("volume").coerceIn(0, 100) / 100f
                @Suppress("DEPRECATION")
                tts?.speak(
                    speech,
                    TextToSpeech.QUEUE_ADD,
                    Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) },
                    id,
                )
            }
        }
    }

    /**
     * Builds the shared base for both notifications; tapping one opens this app's launch activity
     * when it has one.
     */
    private fun notification(
        channel: String,
        title: String,
        text: String,
    ): Notification.Builder {
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, channel)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(this)
            }
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    this,
                    SessionId,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        @Suppress("DEPRECATION")
        return builder
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
    }

    override fun onDestroy() {
        // Removing all callbacks ends the poll loop, and shutdownNow interrupts a read in
        // progress.
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        tts?.stop()
        tts?.shutdown()
        // Clearing this instance's grant makes any late result fail the identity check; a newer
        // session's grant stays.
        if (grant === session) grant = null
        ReceiverChanges.changed()
        super.onDestroy()
    }

    private data class Grant(
        val origin: String,
        val tenant: String,
        val token: String,
        val expiresAt: Long,
    )

    companion object {
        private const val SessionChannel = "pelsania-team-collections-session-v1"
        private const val NoticeChannel = "pelsania-team-collections-v1"
        private const val SessionId = 720
        private const val NoticeId = 719
        private const val StopAction = "com.pelsania.receiver.STOP_TEAM_COLLECTIONS"

        @Volatile
        private var grant: Grant? = null

        fun active(tenant: String): Boolean = grant?.tenant == tenant

        fun start(
            context: Context,
            origin: String,
            tenant: String,
            token: String,
            expiresAt: Long,
        ) {
            val parsed = URI(origin)
            require(
                parsed.scheme == "https" &&
                    parsed.host != null &&
                    parsed.rawUserInfo == null &&
                    parsed.rawQuery == null &&
                    parsed.rawFragment == null &&
                    parsed.rawPath in listOf("", "/"),
            )
            // The tenant must already be in canonical lowercase UUID form for the round trip to
            // match.
            require(UUID.fromString(tenant).toString() == tenant)
            require(Regex("[A-Za-z0-9_-]{1,300}\\.[a-f0-9]{64}").matches(token))
            // The grant is stored before launch because onStartCommand stops when it finds none;
            // the trailing slash is dropped so the feed path joins cleanly.
            grant = Grant(origin.removeSuffix("/"), tenant, token, expiresAt)
            try {
                Intent(context, TeamCollectionService::class.java).let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(it)
                    } else {
                        context.startService(it)
                    }
                }
                ReceiverChanges.changed()
            } catch (cause: Exception) {
                // If the launch throws, the grant is rolled back and the error is rethrown.
                grant = null
                throw cause
            }
        }

        fun stop(
            context: Context,
            tenant: String? = null,
        ) {
            // With a tenant given, only that tenant's session is stopped; with null, any session
            // is stopped.
            if (tenant != null && !active(tenant)) return
            grant = null
            context.stopService(Intent(context, TeamCollectionService::class.java))
        }
    }
}
