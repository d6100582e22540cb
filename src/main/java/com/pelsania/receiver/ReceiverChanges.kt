/*
 * Notifies registered callbacks of a change; a throwing observer is skipped, and registration
 * during notification is allowed.
 */
package com.pelsania.receiver

import java.util.concurrent.CopyOnWriteArraySet

object ReceiverChanges {
    private val observers = CopyOnWriteArraySet<() -> Unit>()
    fun observe(observer: () -> Unit) { observers += observer }
    fun remove(observer: () -> Unit) { observers -= observer }
    fun changed() { observers.forEach { runCatching { it() } } }
}
