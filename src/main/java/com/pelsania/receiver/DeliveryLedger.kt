/*
 * Records, per receiver and notice id, which delivery steps have already run, inside the
 * receiver's outbox store. claim sets the requested mask bits and returns only the bits it newly
 * claimed. It also returns a voice request id that is fixed when the row is created. A null result
 * means the ledger is full.
 */
package com.pelsania.receiver

import android.content.Context
import java.util.UUID
import kotlin.sequences.asSequence
import org.json.JSONObject

object DeliveryLedger {
    fun claim(context: Context, receiver: String, id: String, mask: Int, now: Long = System.currentTimeMillis()): Pair<Int, String>? {
        require(mask in 0..15)
        return ReceiverStore.outbox(context, receiver) { root ->
            val deliveries = root.optJSONObject("deliveries") ?: JSONObject().also { root.put("deliveries", it) }
            // Forget deliveries older than 26 hours
            deliveries.keys().asSequence().toList().forEach { if (now - deliveries.getJSONObject(it).getLong("at") > 93_600_000L) deliveries.remove(it) }
            // At 10,000 rows a new id is refused with null, while ids already present still
            // update. For example, old flags 0101 with mask 0110 return 0010.
            if (!deliveries.has(id) && deliveries.length() >= 10_000) return@outbox null
            val row = deliveries.optJSONObject(id) ?: JSONObject().put("at", now).put("flags", 0).put("voiceRequest", UUID.randomUUID().toString()).also { deliveries.put(id, it) }
            // Returns only the mask bits not claimed before
            val old = row.getInt("flags"); row.put("flags", old or mask); (mask and old.inv()) to row.getString("voiceRequest")
        }
    }
}
