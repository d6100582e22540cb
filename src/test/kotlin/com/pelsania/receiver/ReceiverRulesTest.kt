/*
 * Tests the rules beneath binding, source admission, the delivery ledger and presentations. Some
 * tests go through configure and takePresentations on a fresh host. Others call SourcePolicy and
 * DeliveryLedger directly, or write the receiver's outbox through ReceiverStore to set up a state
 * before checking what the module returns.
 */
package com.pelsania.receiver

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that binding, the source policy, the ledger and the presentations rest on. */
class ReceiverRulesTest : Hosted() {
    @Test fun `configure rejects a wrong envelope and stores nothing`() {
        host.install(source())
        host.listenerAccess(true)
        // Each envelope differs from a valid one in one field. The cases are a plain-http loopback
        // origin, the server origin with an extra path, a short capability, a userId that is not a
        // UUID, and a policy needing version 200 when 120 is installed. The envelope is passed as
        // the assertion message, so a failing case names itself.
        listOf(
            envelope().put("origin", "http://localhost"),
            envelope().put("origin", host.server.origin + "/v2"),
            envelope().put("capability", "short"),
            envelope().put("userId", "not-a-uuid"),
            envelope().put("sourcePolicy", JSONObject(host.policy.toString()).put("minVersionCode", 200)),
        ).forEach { assertEquals(it.toString(), "IllegalArgumentException", host.call("configure", it.toString()).code) }
        // Even a valid envelope is rejected without listener access, and no rejected call leaves a
        // receiverId behind.
        host.listenerAccess(false)
        assertEquals("IllegalArgumentException", host.call("configure", envelope().toString()).code)
        assertNull(status()["receiverId"])
    }

    @Test fun `a policy admits only a matching package, certificates, installer and version`() {
        // The identity's certificates must all appear in the policy's list. The set {aa} passes,
        // while an empty set and {aa, cc} fail. The installer must be listed, so null fails, and
        // the version must be at least 120, so 119 fails.
        val policy = JSONObject().put("packageName", YAPE_PACKAGE).put("certificates", JSONArray().put("aa").put("bb"))
            .put("installers", JSONArray().put("com.android.vending")).put("minVersionCode", 120)
        val identity = SourceIdentity(YAPE_PACKAGE, "com.android.vending", setOf("aa"), 120)
        val parsed = SourcePolicy.parse(policy)
        assertTrue(parsed.admits(identity))
        assertFalse(parsed.admits(identity.copy(packageName = "com.example.other")))
        assertFalse(parsed.admits(identity.copy(certificates = emptySet())))
        assertFalse(parsed.admits(identity.copy(certificates = setOf("aa", "cc"))))
        assertFalse(parsed.admits(identity.copy(installerPackage = null)))
        assertFalse(parsed.admits(identity.copy(versionCode = 119)))
        policy.remove("installers")
        // installers is required, so parsing a policy without it throws JSONException.
        assertThrows(JSONException::class.java) { SourcePolicy.parse(policy) }
    }

    @Test fun `the ledger claims only new bits and forgets after 26 hours`() {
        val now = System.currentTimeMillis()
        // claim returns the newly claimed bits first and an entry value second. Claiming 5 (binary
        // 101) on a fresh entry gives 5.
        val first = DeliveryLedger.claim(host.app, "r", "n", 5, now)!!
        assertEquals(5, first.first)
        // Claiming 7 (binary 111) afterwards yields only the new bit, 2 (binary 010), with the
        // same second value.
        val second = DeliveryLedger.claim(host.app, "r", "n", 7, now)!!
        assertEquals(2, second.first)
        assertEquals(first.second, second.second)
        // 93,600,001 ms is 26 hours plus one millisecond, so the entry has been forgotten, all of
        // 5 is new again and the second value differs.
        val later = DeliveryLedger.claim(host.app, "r", "n", 5, now + 93_600_001)!!
        assertEquals(5, later.first)
        assertNotEquals(first.second, later.second)
    }

    @Test fun `the ledger holds at most 10,000 other entries`() {
        val now = System.currentTimeMillis()
        // The outbox is filled with 10,000 deliveries, each already holding flag 1, so the ledger
        // starts full.
        ReceiverStore.outbox(host.app, "r") { root ->
            root.put("deliveries", JSONObject().also { rows -> repeat(10_000) { rows.put("n$it", JSONObject().put("at", now).put("flags", 1).put("voiceRequest", "v")) } })
        }
        // A new notice is refused with null when the ledger is full. An existing entry can still
        // claim, and 3 minus the held 1 leaves 2.
        assertNull(DeliveryLedger.claim(host.app, "r", "new", 1, now))
        assertEquals(2, DeliveryLedger.claim(host.app, "r", "n7", 3, now)!!.first)
    }

    @Test fun `takePresentations drops expired entries`() {
        bind()
        val current = JSONObject().put("notice", JSONObject().put("id", "current").put("name", "Ana")).put("channel", "visual")
        ReceiverStore.outbox(host.app, host.receiverId) {
            // expiresAt 1 lies long in the past, while the current entry expires 30 seconds from
            // now, so only the current one is handed out.
            it.put("presentations", JSONArray().put(JSONObject().put("notice", JSONObject().put("id", "old")).put("channel", "visual").put("expiresAt", 1))
                .put(current.put("expiresAt", System.currentTimeMillis() + 30_000)))
        }
        val taken = JSONArray(value("takePresentations", host.server.tenantId) as String)
        assertEquals(1, taken.length())
        assertEquals("current", taken.getJSONObject(0).getJSONObject("notice").getString("id"))
    }

    @Test fun `takePresentations clears names once showName is off, and keeps only voice once visual is off`() {
        bind()
        host.notifySource("Yape", "Ana Torres te envió un pago por S/ 20.00")
        host.settle()
        // The preferences change after the notice was presented, so the rules apply when
        // presentations are taken. Only the voice entry remains, and it has no name.
        preferences().put("showName", false).put("visual", false)
        val taken = JSONArray(value("takePresentations", host.server.tenantId) as String)
        assertEquals(1, taken.length())
        assertEquals("voice", taken.getJSONObject(0).getString("channel"))
        assertTrue(taken.getJSONObject(0).getJSONObject("notice").isNull("name"))
    }

    @Test fun `a refused authorization retires the receiver`() {
        bind()
        host.notifySource("Yape", "Ana Torres te envió un pago por S/ 20.00")
        host.settle()
        assertTrue("S/ 20.00 · Ana Torres" in shownTexts())
        // Once the server forgets the receiver, it answers that receiver's requests with 404.
        // Taking presentations then yields nothing, withdraws the shown notification and stops the
        // audio service.
        host.server.receivers.remove(host.receiverId)
        assertEquals("[]", value("takePresentations", host.server.tenantId))
        assertFalse("S/ 20.00 · Ana Torres" in shownTexts())
        assertFalse("CollectionAudioService" in host.running)
    }
}
