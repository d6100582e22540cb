/*
 * Yields the reflected Kotlin type for a non-null String whenever invoked.
 */
package com.pelsania.receiver

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionArgType5 : () -> KType {
  override fun invoke() = typeOf<String>()
}
