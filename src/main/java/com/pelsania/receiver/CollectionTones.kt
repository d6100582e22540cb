/*
 * Builds one of three tones as an in-memory 16 kHz, 16-bit mono WAV file. Each sample sums
 * decaying sine pulses, which combine a base frequency with a quieter overtone at 2.7 times it.
 * The double tone starts a second pulse 0.32 s after the first.
 */
package com.pelsania.receiver

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

object CollectionTones {
    fun wave(tone: String): ByteArray {
        require(tone in listOf("soft", "short", "double"))
        val rate = 16_000; val seconds = when (tone) { "short" -> .38; "double" -> .95; else -> .85 }
        // At 16 kHz, "short" lasts 0.38 s, which gives 6080 samples and 12160 data bytes after the
        // 44-byte header.
        val samples = (rate * seconds).toInt(); val bytes = samples * 2
        // 16-bit mono PCM WAV header
        val out = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(bytes)
        val base = when (tone) { "short" -> 1174.0; "double" -> 660.0; else -> 880.0 }
        repeat(samples) { i ->
            val t = i / rate.toDouble(); var pulse = 0.0
            for (start in if (tone == "double") listOf(0.0, 0.32) else listOf(0.0)) {
                val lt = t - start; if (lt >= 0) {
                    var env = exp(-lt * (if (tone == "short") 12 else 7)) * (1 - exp(-lt * 300))
                    pulse += (sin(2 * PI * base * lt) + sin(2 * PI * base * 2.7 * lt) * .3) * env * .28
                }
            }
            // The scaled value is clamped to the Short range before narrowing, so it cannot wrap
            // around.
            out.putShort((pulse * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return out.array()
    }
}
