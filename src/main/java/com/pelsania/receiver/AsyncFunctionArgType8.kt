/*
 * Yields the reflected Kotlin type for Promise, freshly computed per call.
 */
package com.pelsania.receiver

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionArgType8 : () -> KType {
  override fun invoke() = typeOf<Promise>()
}
