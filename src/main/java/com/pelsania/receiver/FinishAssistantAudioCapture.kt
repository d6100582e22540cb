package com.pelsania.receiver

import expo.modules.kotlin.Promise

class FinishAssistantAudioCapture : (Array<out Any?>, Promise) -> Unit {
  /**
   * This function never resolves or rejects the promise itself. It only hands it to finishCapture.
   */
  override fun invoke(args: Array<out Any?>, promise: Promise) { AssistantAudio.finishCapture(args[0] as String, promise) }
}
