/*
 * Emits onAssistantAudioChanged with an empty payload through the held module.
 */
package com.pelsania.receiver

internal class OnAssistantAudioChanged(private val module: CollectionReceiverModule) : () -> Unit {
  override fun invoke() { module.sendEvent("onAssistantAudioChanged", emptyMap()) }
}
