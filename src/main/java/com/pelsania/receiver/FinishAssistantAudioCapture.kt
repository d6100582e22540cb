package com.pelsania.receiver

import expo.modules.kotlin.Promise

class FinishAssistantAudioCapture : (Array<out Any?>, Promise) -> Unit {
  /**
   * This function never resolves or rejects p2 itself. It only hands p2 to finishCapture.
   */
  override fun invoke(p1: Array<out Any?>, p2: Promise) { AssistantAudio.finishCapture(p1[0] as String, p2) }
}
