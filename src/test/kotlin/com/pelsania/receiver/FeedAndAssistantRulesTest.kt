/*
 * Tests the team feed's start checks and its lifecycle, and the guards on the assistant's playback
 * and capture. Each test gets a fresh host from Hosted and calls module functions by name through
 * host.call or value. It steers host.server by its tenant, tokens and feed delay. host.pass or
 * host.settle runs between a call and the checks on rejection codes, returned values and the
 * services listed in host.running.
 */
package com.pelsania.receiver

import com.pelsania.receiver.example.Answer
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The checks of the team feed and of the assistant's capture and playback. */
class FeedAndAssistantRulesTest : Hosted() {
    /**
     * A deadline one minute ahead, as a Double because the module receives JS numbers as Double.
     * It is a getter, so each use reads the clock again.
     */
    private val later get() = System.currentTimeMillis() + 60_000.0

    @Test fun `startTeamFeed checks the origin, tenant, token and foreground`() {
        val tenant = host.server.tenantId
        // Each of these three calls changes one argument of an otherwise valid start and must
        // reject with IllegalArgumentException. The changed arguments are a plain-http loopback
        // origin, the tenant in upper case and a token without its dotted hash part.
        assertEquals("IllegalArgumentException", host.call("startTeamFeed", "http://localhost", tenant, host.teamToken, later).code)
        assertEquals("IllegalArgumentException", host.call("startTeamFeed", host.server.origin, tenant.uppercase(), host.teamToken, later).code)
        assertEquals("IllegalArgumentException", host.call("startTeamFeed", host.server.origin, tenant, "token-without-hash", later).code)
        // With all arguments valid, a start after the background step must reject with
        // IllegalStateException, and no feed service may be left running.
        host.step("""["device.background"]""")
        assertEquals("IllegalStateException", host.call("startTeamFeed", host.server.origin, tenant, host.teamToken, later).code)
        assertFalse("TeamCollectionService" in host.running)
    }

    @Test fun `the team feed stops when the server refuses its token`() {
        // The token has the shape of the server's tokens, a name, a dot and 64 characters. The
        // server never issued it, so it answers the feed read with 401, and the feed must shut
        // itself down.
        value("startTeamFeed", host.server.origin, host.server.tenantId, "stale." + "0".repeat(64), later)
        host.settle { "TeamCollectionService" !in host.running }
        assertEquals(false, value("teamFeedActive", host.server.tenantId))
        assertFalse("TeamCollectionService" in host.running)
    }

    /**
     * Two starts and ten seconds may produce at most two counted reads, so a second start must not
     * open a second polling loop.
     */
    @Test fun `the team feed polls in one chain, however often it starts`() {
        value("startTeamFeed", host.server.origin, host.server.tenantId, host.teamToken, later)
        value("startTeamFeed", host.server.origin, host.server.tenantId, host.teamToken, later)
        val reads = host.server.feedReads
        host.pass(10_000)
        assertTrue(host.server.feedReads - reads <= 2)
    }

    @Test fun `a stopped feed's late read and destroy leave the next session running`() {
        // Each feed answer is held back 1.5 seconds, so the first session's read is still open
        // when it is stopped and a new session starts.
        host.server.feedDelayMillis = 1_500
        value("startTeamFeed", host.server.origin, host.server.tenantId, host.teamToken, later)
        value("stopTeamFeed", host.server.tenantId)
        value("startTeamFeed", host.server.origin, host.server.tenantId, host.teamToken, later)
        host.pass(10_000)
        // The definition is called directly with fresh Answers and nothing is awaited in between.
        // Stop and start therefore come back to back, and the later session must survive both the
        // old read and the old service's destroy.
        host.definition.call("stopTeamFeed", listOf(host.server.tenantId), Answer())
        host.definition.call("startTeamFeed", listOf(host.server.origin, host.server.tenantId, host.teamToken, later), Answer())
        host.settle()
        assertEquals(true, value("teamFeedActive", host.server.tenantId))
        assertTrue("TeamCollectionService" in host.running)
    }

    @Test fun `playback is refused outside the conversation, too late or too short`() {
        val clip = "A".repeat(64)
        // Before assistantConversation opens chat-1, a play with a 20-second deadline is refused
        // with AUDIO_UNAVAILABLE.
        assertEquals("AUDIO_UNAVAILABLE", host.call("assistantPlay", "chat-1", clip, System.currentTimeMillis() + 20_000.0, 80.0).code)
        value("assistantConversation", "chat-1")
        // Inside the conversation, a deadline one minute out is still refused. JobsTest plays the
        // same 64-character clip with a 20-second deadline.
        assertEquals("AUDIO_UNAVAILABLE", host.call("assistantPlay", "chat-1", clip, later, 80.0).code)
        assertEquals("IllegalArgumentException", host.call("assistantPlay", "chat-1", "AAAA", System.currentTimeMillis() + 20_000.0, 80.0).code)
    }

    @Test fun `capture is refused without microphone, outside the conversation or without a recognizer`() {
        value("assistantConversation", "chat-1")
        // The microphone is not granted yet, so capture is refused.
        assertEquals("CAPTURE_UNAVAILABLE", host.call("assistantCapture", "chat-1", UUID.randomUUID().toString()).code)
        host.permissionAnswer = true
        host.call("requestMicrophone")
        // With the microphone granted, capture for chat-2 is refused because only chat-1 is the
        // open conversation.
        assertEquals("CAPTURE_UNAVAILABLE", host.call("assistantCapture", "chat-2", UUID.randomUUID().toString()).code)
        // Robolectric's recognizer shadow now reports that no on-device recognition is available,
        // which must yield SPEECH_UNAVAILABLE.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        assertEquals("SPEECH_UNAVAILABLE", host.call("assistantCapture", "chat-1", UUID.randomUUID().toString()).code)
    }
}
