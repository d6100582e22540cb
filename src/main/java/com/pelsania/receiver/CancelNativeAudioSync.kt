/*
 * Cancels through NativeAudioQueue using args[0]; an empty array or non-String throws.
 */
package com.pelsania.receiver

class CancelNativeAudioSync : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) { NativeAudioQueue.cancel(args[0] as String) }
}
