package com.pelsania.receiver

import expo.modules.kotlin.Promise

class CancelNativeAudioAsync : (Array<out Any?>, Promise) -> Unit {
  // The string in args[0] is the argument; the promise is settled once the call returns.
  override fun invoke(args: Array<out Any?>, promise: Promise) { NativeAudioQueue.cancel(args[0] as String); promise.resolve(null) }
}
