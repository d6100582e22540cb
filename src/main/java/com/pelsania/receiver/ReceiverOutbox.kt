package com.pelsania.receiver

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal object ReceiverOutbox {
    fun presentationCurrent(expiresAt: Long) = System.currentTimeMillis() < expiresAt

    /** Drops the expired presentations of the receiver's outbox. */
    fun expire(context: Context, receiverId: String) = keep(context, receiverId) { presentationCurrent(it.getLong("expiresAt")) }

    /** Keeps only the presentations of the receiver's outbox that pass the test. */
    fun keep(context: Context, receiverId: String, test: (JSONObject) -> Boolean) {
        ReceiverStore.outbox(context, receiverId) { data ->
            val items = data.optJSONArray("presentations") ?: return@outbox
            data.put("presentations", JSONArray((0 until items.length()).map(items::getJSONObject).filter(test)))
        }
    }
}
