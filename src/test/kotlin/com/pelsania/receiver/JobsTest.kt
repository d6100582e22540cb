/*
 * Runs each module job once along its normal path. Most tests first call bind, which grants
 * listener access and notifications, installs the admitted source and configures the receiver. The
 * tests then call functions by name and check status fields and the notices recorded by
 * host.server. They also check shown notification texts, spoken text and which services
 * host.running lists.
 */
package com.pelsania.receiver

import android.os.Looper
import com.pelsania.receiver.example.Answer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.UUID

/** One short test a job, through the module as the example host joins it. */
class JobsTest : Hosted() {
    /**
     * Sixty-four base64 characters, long enough for assistantPlay, which rejects a four-character
     * clip as an IllegalArgumentException.
     */
    private val clip = "A".repeat(64)

    /**
     * Before bind, the state is not-bound and there is no receiverId. Afterwards status carries
     * host.receiverId and reports the source verified and the connection up.
     */
    @Test fun `status reports an unbound receiver, then the bound one`() {
        assertEquals("not-bound", status()["state"])
        assertEquals(null, status()["receiverId"])
        bind()
        val status = status()
        assertEquals(host.receiverId, status["receiverId"])
        assertEquals(true, status["sourceVerified"])
        assertEquals(true, status["connected"])
    }

    /**
     * inspectSource answers false until the source is installed and true once it is. Raising
     * minVersionCode to 121, one above the installed version 120, makes it false again.
     */
    @Test fun `inspectSource checks the installed app against a policy`() {
        assertEquals(false, value("inspectSource", host.policy.toString()))
        host.install(source())
        assertEquals(true, value("inspectSource", host.policy.toString()))
        assertEquals(false, value("inspectSource", JSONObject(host.policy.toString()).put("minVersionCode", 121).toString()))
    }

    @Test fun `configure binds and the server authorizes the receiver`() {
        bind()
        assertEquals("authorized", status()["state"])
        // One authorization arrives after bind, and it comes back as 1.0 because numbers pass as
        // Double.
        assertEquals(1.0, status()["authorizedCallbacks"])
        assertTrue("CollectionAudioService" in host.running)
    }

    /**
     * setAccount with the bound user keeps receiverId. Any other user id drops the binding and
     * changes accountEpoch.
     */
    @Test fun `setAccount keeps the binding for the same user and drops it for another`() {
        bind()
        val epoch = status()["accountEpoch"]
        value("setAccount", host.userId)
        assertEquals(host.receiverId, status()["receiverId"])
        value("setAccount", UUID.randomUUID().toString())
        assertEquals(null, status()["receiverId"])
        assertNotEquals(epoch, status()["accountEpoch"])
    }

    @Test fun `clearBinding and clear unbind`() {
        bind()
        // clearBinding with an id other than the bound one leaves the state authorized; only the
        // bound receiverId unbinds.
        value("clearBinding", UUID.randomUUID().toString())
        assertEquals("authorized", status()["state"])
        value("clearBinding", host.receiverId)
        assertEquals(null, status()["receiverId"])
        assertEquals("not-bound", status()["state"])
        // The receiver is rebound so that clear has a binding to remove, and clear must also stop
        // the audio service.
        value("configure", envelope().toString())
        value("clear")
        assertEquals(null, status()["receiverId"])
        assertFalse("CollectionAudioService" in host.running)
    }

    @Test fun `permissions follow the answer and settings open`() {
        // While permissionAnswer is still unset, the request resolves with granted false, and
        // status agrees.
        assertEquals(mapOf("granted" to false), value("requestNotifications"))
        assertEquals(false, status()["notificationsGranted"])
        host.permissionAnswer = true
        assertEquals(mapOf("granted" to true), value("requestMicrophone"))
        assertEquals(mapOf("granted" to true), value("requestNotifications"))
        assertEquals(true, status()["notificationsGranted"])
        value("openSettings")
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(host.app).nextStartedActivity.action)
    }

    @Test fun `a source notification is reported and delivered on every channel`() {
        bind()
        // In the Yape text, S/ 15.05 gives 15 × 100 + 5 = 1505 minor units on the server. The text
        // from com.example.chat adds no notice, so exactly one is recorded.
        host.notifySource("Yape", "María Quispe te envió un pago por S/ 15.05")
        host.notifySource("Chat", "S/ 9.00", "com.example.chat")
        host.settle()
        assertEquals(1, host.server.notices.size)
        assertEquals(1505L, host.server.notices[0].get("amountMinor"))
        assertTrue("S/ 15.05 · María Quispe" in shownTexts())
        assertEquals("played", status()["soundState"])
        assertEquals("played", status()["voiceState"])
    }

    /**
     * takePresentations returns a JSON string. The first take holds the presentation of the
     * server's notice, and a second take finds it gone and gets [].
     */
    @Test fun `takePresentations hands over the presentations once`() {
        bind()
        host.notifySource("Yape", "Recibiste un pago")
        host.settle()
        val taken = JSONArray(value("takePresentations", host.server.tenantId) as String)
        assertEquals(host.server.notices[0].getString("id"), taken.getJSONObject(0).getJSONObject("notice").getString("id"))
        assertEquals("[]", value("takePresentations", host.server.tenantId))
    }

    /**
     * Without listener access the audio service is gone after 30 seconds. Giving access back
     * starts it again once things settle.
     */
    @Test fun `the audio service stops itself when not eligible and starts again`() {
        bind()
        host.listenerAccess(false)
        host.pass(30_000)
        assertFalse("CollectionAudioService" in host.running)
        host.listenerAccess(true)
        host.settle()
        assertTrue("CollectionAudioService" in host.running)
    }

    @Test fun `the team feed notifies and speaks each item until stopped`() {
        // The notice is put straight into the server's list, and the feed speaks the server's text
        // for it. 1505 / 100 = 15 and 1505 % 100 = 5, printed as 05, give "de 15 soles con 05"
        // followed by the name.
        host.server.notices += JSONObject().put("id", UUID.randomUUID().toString()).put("amountMinor", 1505).put("name", "Ana")
        host.permissionAnswer = true
        host.call("requestNotifications")
        value("startTeamFeed", host.server.origin, host.server.tenantId, host.teamToken, System.currentTimeMillis() + 60_000.0)
        assertEquals(true, value("teamFeedActive", host.server.tenantId))
        val active = Answer()
        // ActiveTeamCollectionAsync is invoked directly, outside the module definition, and must
        // also report the feed active.
        ActiveTeamCollectionAsync()(arrayOf(host.server.tenantId), active)
        assertEquals(true, active.value)
        val speech = { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList }
        host.settle { speech().isNotEmpty() }
        assertEquals(listOf("Aviso de Yape de 15 soles con 05 de Ana"), speech())
        assertTrue("Se detectó un aviso. Pago no verificado." in shownTexts())
        value("stopTeamFeed", host.server.tenantId)
        assertEquals(false, value("teamFeedActive", host.server.tenantId))
        assertFalse("TeamCollectionService" in host.running)
    }

    /**
     * The capture call stays pending until host.speak supplies speech. After settling, it resolves
     * with that text and the assistant is back to idle.
     */
    @Test fun `the assistant captures what is said`() {
        host.permissionAnswer = true
        host.call("requestMicrophone")
        value("assistantConversation", "chat-1")
        val capture = host.call("assistantCapture", "chat-1", UUID.randomUUID().toString())
        host.speak("¿Cuánto cobré hoy?")
        host.settle()
        assertEquals("¿Cuánto cobré hoy?", (capture.value as Map<*, *>)["text"])
        assertEquals("idle", (value("assistantStatus") as Map<*, *>)["state"])
    }

    @Test fun `the assistant's audio plays, and stopPlayback cuts it`() {
        value("assistantConversation", "chat-1")
        assertEquals(mapOf("state" to "played"), value("assistantPlay", "chat-1", clip, System.currentTimeMillis() + 20_000.0, 80.0))
        val playing = Answer()
        // A second play goes through the definition without waiting. Idling the main looper lets
        // it begin, so stopPlayback can resolve it as cancelled.
        host.definition.call("assistantPlay", listOf("chat-1", clip, System.currentTimeMillis() + 20_000.0, 80.0), playing)
        shadowOf(Looper.getMainLooper()).idle()
        value("assistantStopPlayback", "chat-1")
        assertEquals(mapOf("state" to "cancelled"), playing.value)
        val cancelled = Answer()
        // A cancel issued after playback has already stopped must still settle, and afterwards the
        // assistant has no owner.
        CancelAssistantAudioAsync()(arrayOf("chat-1"), cancelled)
        host.settle()
        assertEquals("= null", cancelled.settled)
        assertEquals(null, (value("assistantStatus") as Map<*, *>)["owner"])
    }

    /**
     * bind emits onReceiverChanged. The background step ends the assistant's conversation and
     * leaves no presentations. After destroy, clearing the receiver must emit no events.
     */
    @Test fun `events follow changes, background cancels the assistant, destroy stops events`() {
        bind()
        assertTrue("onReceiverChanged" in host.events)
        value("assistantConversation", "chat-1")
        host.step("""["device.background"]""")
        assertEquals(null, (value("assistantStatus") as Map<*, *>)["owner"])
        assertEquals("[]", value("takePresentations", host.server.tenantId))
        host.step("""["device.destroy"]""")
        host.events.clear()
        value("clear")
        assertTrue(host.events.isEmpty())
    }
}
