/*
 * Posts one collection notice as a system notification, but only when notification permission is
 * granted. On Android O and later it first registers a channel with no sound and no vibration. The
 * text shows the amount from amountMinor and, when the prefs allow it, the payer name. On the lock
 * screen a generic public version replaces both. Tapping opens the app's launch activity when one
 * exists.
 */
package com.pelsania.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object CollectionSystemNotifications {
    private val channel = "pelsania-collection-notices-v1"
    @Throws(JSONException::class)
    fun post(context: Context, binding: JSONObject, notice: JSONObject, prefs: JSONObject) {
        if (!NativeDelivery.notificationPermission(context)) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(NotificationChannel(channel, "Avisos de cobro", NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(null,null); enableVibration(false); lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            })
        // amountMinor counts cents, so 1250 gives "S/ 12.50". A null value shows a fixed
        // placeholder instead of a number.
        val amount = if (notice.isNull("amountMinor")) "Importe no reconocible" else "S/ %d.%02d".format(Locale.ROOT, notice.getInt("amountMinor") / 100, notice.getInt("amountMinor") % 100)
        // showName is read with getBoolean, so a missing key throws JSONException instead of
        // defaulting to false.
        val person = if (prefs.getBoolean("showName") && !notice.isNull("name")) " · ${notice.getString("name")}" else ""
        // Lock-screen version that hides amount and payer
        val generic = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channel) else @Suppress("DEPRECATION") Notification.Builder(context))
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Receptor").setContentText("Nueva notificación detectada")
        val builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channel) else @Suppress("DEPRECATION") Notification.Builder(context))
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Notificación detectada").setContentText(amount + person)
            .setSubText("Pago no verificado").setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(generic.build()).setOnlyAlertOnce(true).setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, 719, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        // The tag joins receiverId and the notice id, so a repeated notice replaces its earlier
        // notification instead of stacking. A SecurityException from notify is dropped.
        try { manager.notify("collection:${binding.getString("receiverId")}:${notice.getString("id")}", 1, builder.build()) } catch (_: SecurityException) {}
    }
}
