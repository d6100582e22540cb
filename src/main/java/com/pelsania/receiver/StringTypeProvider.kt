/*
 * Function object that returns the KType for String on each call.
 */
package com.pelsania.receiver

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StringTypeProvider : () -> KType {
    override fun invoke() = typeOf<String>()
}
