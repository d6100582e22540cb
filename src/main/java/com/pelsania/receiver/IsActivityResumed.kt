/*
 * True only when the current activity is a LifecycleOwner at least RESUMED; otherwise false.
 */
package com.pelsania.receiver

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class IsActivityResumed(private val module: CollectionReceiverModule) : () -> Boolean {
  /**
   * A null activity, lifecycle or state gives null, which == true turns into false.
   */
  override fun invoke() = (module.appContext.currentActivity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
}
