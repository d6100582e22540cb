package com.pelsania.receiver

import expo.modules.kotlin.Promise

class CancelNativeAudioAsync : (Array<out Any?>, Promise) -> Unit {
  // The promise itself is taken as the argument here.
  override fun invoke(p1: Array<out Any?>, p2: Promise) { NativeAudioQueue.cancel(p2 as String) }
}
