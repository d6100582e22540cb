/*
 * Clears the NativeDelivery.foreground flag, then calls AssistantAudio.cancel with null.
 */
package com.pelsania.receiver

internal class ActivityEntersBackgroundAction : () -> Unit {
    override fun invoke() { NativeDelivery.foreground = false; AssistantAudio.cancel(null) }
}
