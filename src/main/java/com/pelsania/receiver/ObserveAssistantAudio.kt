/*
 * Calls AssistantAudio.observe with null on every invocation, returning Unit.
 */
package com.pelsania.receiver

internal object ObserveAssistantAudio : () -> Unit {
  override fun invoke() = AssistantAudio.observe(null)
}
