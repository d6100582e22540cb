package com.pelsania.receiver

import android.app.Notification
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Reads the source app's notifications. For each one, while a binding is stored and the installed
 * source is admitted by its policy, it authorizes the receiver with the server, reports the
 * notice and hands the server's notice to NativeDelivery. Network work runs on one worker thread.
 */
class CollectionNotificationListener : NotificationListenerService() {
    override fun onListenerConnected() {
        listener = this
        connected = true
        ReceiverChanges.changed()
        resume()
    }

    override fun onListenerDisconnected() {
        listener = null
        connected = false
        ReceiverChanges.changed()
    }

    override fun onNotificationPosted(notification: StatusBarNotification) {
        if (notification.packageName != YAPE_PACKAGE) return
        val extras = notification.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        val context = applicationContext
        worker.execute { runCatching { report(context, title, text, notification.postTime) } }
    }

    companion object {
        internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
        @Volatile private var listener: CollectionNotificationListener? = null
        @Volatile var connected = false
        @Volatile var authorizedCallbacks = 0L
        /** "not-bound", "authorization-required" or "authorized"; listeners hear only real changes. */
        @Volatile var state = "not-bound"
            set(value) { if (field != value) { field = value; ReceiverChanges.changed() } }

        fun granted(context: Context) = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

        /** Re-authorizes the stored binding through the connected listener, off the main thread. */
        fun resume() {
            val context = listener?.applicationContext ?: return
            worker.execute { runCatching { authorize(context) } }
        }

        /**
         * Authorizes the stored binding as takePresentations does: a refusal retires the receiver,
         * and the answer must name this receiver, tenant and policy hash. Returns the binding
         * authorized, or null.
         */
        private fun authorize(context: Context): JSONObject? {
            val binding = ReceiverStore.binding(context) ?: return null
            if (!SourcePolicy.parse(binding.getJSONObject("sourcePolicy")).admits(installedSource(context) ?: return null)) return null
            val response = ReceiverHttp.request(binding, "authorization")
            if (response.status != 200) {
                NativeDelivery.retire(context, binding.getString("receiverId"))
                state = "authorization-required"
                return null
            }
            val body = requireNotNull(response.body)
            require(body.getString("receiverId") == binding.getString("receiverId") && body.getString("tenantId") == binding.getString("tenantId") &&
                body.getString("sourcePolicyHash") == binding.getString("sourcePolicyHash"))
            NativeDelivery.authorized(context, binding, body)
            authorizedCallbacks++
            state = "authorized"
            return binding
        }

        private fun report(context: Context, title: String?, text: String?, postedAt: Long) {
            val binding = authorize(context) ?: return
            val stored = ReceiverStore.binding(context) ?: return
            if (!stored.optBoolean("captureEnabled") || stored.optJSONObject("channels") == null) return
            val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val response = ReceiverHttp.request(binding, "notices", JSONObject()
                .put("title", title ?: JSONObject.NULL).put("text", text ?: JSONObject.NULL).put("postedAt", time.format(Date(postedAt))))
            if (response.status == 200) NativeDelivery.deliver(context, binding, requireNotNull(response.body).getJSONObject("notice"))
        }
    }
}
