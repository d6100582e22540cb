package com.pelsania.receiver

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * Keeps the binding (the configure envelope plus what the last authorization said), the device
 * id, the account epoch and one outbox document per receiver in SharedPreferences. Every change
 * is read, made and written under one lock.
 */
internal object ReceiverStore {
    private val lock = Any()

    private fun preferences(context: Context) =
        context.getSharedPreferences("pelsania-collection-receiver", Context.MODE_PRIVATE)

    fun binding(context: Context): JSONObject? = preferences(context).getString("binding", null)?.let(::JSONObject)

    /** A random UUID kept from first use. */
    fun deviceId(context: Context) = kept(context, "deviceId")

    /** A UUID that setAccount renews when the user changes. */
    fun accountEpoch(context: Context) = kept(context, "accountEpoch")

    private fun kept(context: Context, key: String): String = synchronized(lock) {
        preferences(context).getString(key, null)
            ?: UUID.randomUUID().toString().also { preferences(context).edit().putString(key, it).apply() }
    }

    fun configure(context: Context, envelope: JSONObject) = synchronized(lock) {
        preferences(context).edit().putString("binding", envelope.toString()).apply()
    }

    fun clear(context: Context) = synchronized(lock) {
        preferences(context).edit().remove("binding").apply()
    }

    /** True when the stored binding was this receiver's and is now removed. */
    fun clearIfCurrent(context: Context, receiverId: String) = synchronized(lock) {
        (binding(context)?.optString("receiverId") == receiverId).also { if (it) clear(context) }
    }

    /** A new epoch when the user changes; a binding of another user is dropped. */
    fun setAccount(context: Context, userId: String) = synchronized(lock) {
        val preferences = preferences(context)
        if (preferences.getString("userId", null) == userId) return@synchronized
        preferences.edit().putString("userId", userId).putString("accountEpoch", UUID.randomUUID().toString()).apply()
        if (binding(context)?.optString("userId") != userId) clear(context)
    }

    /** Writes what an authorization said, and when, into the binding of that receiver only. */
    fun channels(context: Context, receiverId: String, channels: JSONObject?, captureEnabled: Boolean, sessionExpiresAt: Long) =
        synchronized(lock) {
            val binding = binding(context)?.takeIf { it.getString("receiverId") == receiverId } ?: return@synchronized
            configure(context, binding.put("channels", channels).put("captureEnabled", captureEnabled)
                .put("sessionExpiresAt", sessionExpiresAt).put("authorizedAt", System.currentTimeMillis()))
        }

    /** Hands the receiver's outbox document to the block, writes it back and returns the block's value. */
    fun <T> outbox(context: Context, receiverId: String, block: (JSONObject) -> T): T? = synchronized(lock) {
        val key = "outbox:$receiverId"
        val data = preferences(context).getString(key, null)?.let(::JSONObject) ?: JSONObject()
        block(data).also { preferences(context).edit().putString(key, data.toString()).apply() }
    }
}
