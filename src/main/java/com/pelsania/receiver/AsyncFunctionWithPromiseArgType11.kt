/*
 * Yields the reflected Kotlin type for a non-null Int whenever invoked.
 */
package com.pelsania.receiver

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromiseArgType11 : () -> KType {
  override fun invoke() = typeOf<Int>()
}
