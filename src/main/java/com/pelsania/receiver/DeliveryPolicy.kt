/*
 * Decides whether a notice may make sound, based on the quiet-hours window and the volume. quiet
 * compares HH:mm strings in the given time zone. audible also needs volume between 1 and 100.
 */
package com.pelsania.receiver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

object DeliveryPolicy {
    @Throws(JSONException::class)
    fun quiet(preferences: JSONObject, zone: String, now: Long = System.currentTimeMillis()): Boolean {
        if (!preferences.getBoolean("quiet")) return false
        // An unknown zone ID throws IllegalArgumentException, but only when quiet hours are on.
        require(zone in TimeZone.getAvailableIDs())
        val formatter = SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone(zone) }
        val current = formatter.format(Date(now))
        val start = preferences.getString("quietStart")
        val end = preferences.getString("quietEnd")
        // Equal start and end make the whole day quiet. Comparing as strings relies on fixed-width
        // HH:mm. With 22:00–07:00, 23:30 and 06:59 are quiet but 07:00 is not.
        if (start == end) return true
        // A window with start after end wraps past midnight
        return if (start < end) current >= start && current < end else current >= start || current < end
    }

    @Throws(JSONException::class)
    fun audible(preferences: JSONObject, zone: String, now: Long = System.currentTimeMillis()): Boolean {
        val volume = preferences.getInt("volume")
        return volume in 1..100 && !quiet(preferences, zone, now)
    }
}
