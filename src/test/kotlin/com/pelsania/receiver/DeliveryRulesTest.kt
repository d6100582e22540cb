package com.pelsania.receiver

import com.pelsania.receiver.example.Answer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/** Quiet hours, tones and the audio queue that delivery rests on. */
class DeliveryRulesTest : Hosted() {
    private fun preferences(start: String, end: String, quiet: Boolean = true, volume: Int = 50) =
        JSONObject().put("quiet", quiet).put("quietStart", start).put("quietEnd", end).put("volume", volume)

    private fun at(time: String) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse("2026-03-01 $time")!!.time

    @Test fun `quiet hours within a day, past midnight, with equal ends and in the receiver's zone`() {
        assertTrue(DeliveryPolicy.quiet(preferences("08:00", "12:00"), "UTC", at("10:00")))
        assertFalse(DeliveryPolicy.quiet(preferences("08:00", "12:00"), "UTC", at("12:00")))
        assertTrue(DeliveryPolicy.quiet(preferences("22:00", "07:00"), "UTC", at("06:59")))
        assertFalse(DeliveryPolicy.quiet(preferences("22:00", "07:00"), "UTC", at("07:00")))
        assertTrue(DeliveryPolicy.quiet(preferences("09:00", "09:00"), "UTC", at("15:00")))
        assertTrue(DeliveryPolicy.quiet(preferences("07:00", "09:00"), "America/Lima", at("13:00")))
        assertThrows(IllegalArgumentException::class.java) { DeliveryPolicy.quiet(preferences("07:00", "09:00"), "Nowhere/Zone") }
    }

    @Test fun `a volume out of range mutes before quiet hours are read`() {
        assertFalse(DeliveryPolicy.audible(preferences("07:00", "09:00", volume = 0), "Nowhere/Zone"))
        assertFalse(DeliveryPolicy.audible(preferences("07:00", "09:00", volume = 101), "Nowhere/Zone"))
        assertTrue(DeliveryPolicy.audible(preferences("07:00", "09:00", quiet = false, volume = 100), "UTC"))
    }

    @Test fun `tones are 16-bit mono WAV, and an unknown tone is refused`() {
        val wave = CollectionTones.wave("short")
        val header = ByteBuffer.wrap(wave).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + 12_160, wave.size)
        assertEquals("RIFF", String(wave, 0, 4))
        assertEquals(36 + 12_160, header.getInt(4))
        assertEquals("WAVEfmt ", String(wave, 8, 8))
        assertEquals(32_000, header.getInt(28))
        assertEquals(12_160, header.getInt(40))
        assertThrows(IllegalArgumentException::class.java) { CollectionTones.wave("loud") }
    }

    private val log = CopyOnWriteArrayList<String>()
    private fun task(name: String, assistant: Boolean = false) = NativeAudioTask(name, assistant, ByteArray(64) { 1 },
        System.currentTimeMillis() + 10_000, 80, { true }, { log += "$name $it" }, { log += "$name started" })

    @Test fun `assistant audio goes first and cuts a notification clip`() {
        listOf(task("a"), task("b"), task("c", true)).forEach { NativeAudioQueue.enqueue(host.app, it) }
        host.settle()
        assertEquals(listOf("a audio-interrupted", "c started", "c played", "b started", "b played"), log)
    }

    @Test fun `four clips wait at most`() {
        listOf("a", "b", "c", "d", "e", "f").forEach { NativeAudioQueue.enqueue(host.app, task(it)) }
        host.settle()
        assertEquals(listOf("f audio-queue-full"), log.filter { "full" in it })
        assertEquals(5, log.count { it.endsWith("played") })
    }

    @Test fun `cancelling an owner drops only its clips and settles the call`() {
        listOf(task("a"), task("b"), task("a")).forEach { NativeAudioQueue.enqueue(host.app, it) }
        val cancelled = Answer()
        CancelNativeAudioAsync()(arrayOf("a"), cancelled)
        host.settle()
        assertEquals("= null", cancelled.settled)
        assertEquals(listOf("a cancelled", "a cancelled", "b started", "b played"), log)
    }

    @Test fun `an open conversation blocks notification audio and other owners`() {
        NativeAudioQueue.conversation("chat-1")
        listOf(task("notice"), task("chat-2", true), task("chat-1", true)).forEach { NativeAudioQueue.enqueue(host.app, it) }
        host.settle()
        NativeAudioQueue.conversation(null)
        assertEquals(listOf("notice audio-busy", "chat-2 audio-busy", "chat-1 started", "chat-1 played"), log)
    }
}
