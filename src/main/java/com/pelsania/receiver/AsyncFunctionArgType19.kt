/*
 * Yields the reflected Kotlin type for a non-null Double whenever invoked.
 */
package com.pelsania.receiver

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionArgType19 : () -> KType {
  override fun invoke() = typeOf<Double>()
}
