/*
 * One clip plus callbacks: allowed gates playback, started fires on start, complete receives the
 * end state.
 */
package com.pelsania.receiver

data class NativeAudioTask(
    val owner: String,
    val assistant: Boolean,
    val bytes: ByteArray,
    val expiresAt: Long,
    val volume: Int,
    val allowed: () -> Boolean,
    val complete: (String) -> Unit,
    val started: () -> Unit = {},
)
