package com.pelsania.receiver

private class ActivityEntersBackgroundAction : () -> Unit {
    /**
     * Clears the foreground flag first, then cancels assistant audio with null.
     */
    override fun invoke() { NativeDelivery.setForeground(false); AssistantAudio.cancel(null) }
}
