package com.pelsania.receiver

import android.content.Context
import org.json.JSONArray

internal object ReceiverOutbox {
    fun presentationCurrent(expiresAt: Long) = System.currentTimeMillis() < expiresAt

    /** Drops the expired presentations of the receiver's outbox. */
    fun expire(context: Context, receiverId: String) {
        ReceiverStore.outbox(context, receiverId) { data ->
            val items = data.optJSONArray("presentations") ?: return@outbox
            val kept = JSONArray()
            repeat(items.length()) { index -> items.getJSONObject(index).takeIf { presentationCurrent(it.getLong("expiresAt")) }?.let(kept::put) }
            data.put("presentations", kept)
        }
    }
}
