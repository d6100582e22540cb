/*
 * Stand-in for the Expo host's Module and its ModuleDefinition builder (the Expo host cannot run
 * here). It holds only the calls the module makes, and lets a host call a function by name, start
 * and stop observing an event, and fire foreground, background and destroy. Functions run on the
 * caller's thread.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

abstract class Module {
    lateinit var appContext: AppContext

    fun sendEvent(name: String, body: Map<String, Any?>) = appContext.events(name, body)

    abstract fun definition(): ModuleDefinitionBuilder
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    var name = ""
        private set
    val events = mutableListOf<String>()
    private val startObserving = mutableMapOf<String, () -> Unit>()
    private val stopObserving = mutableMapOf<String, () -> Unit>()
    private val destroy = mutableListOf<() -> Unit>()
    private val foreground = mutableListOf<() -> Unit>()
    private val background = mutableListOf<() -> Unit>()
    private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) { this.name = name }
    fun Events(vararg names: String) { events += names }
    fun OnStartObserving(event: String, body: () -> Unit) { startObserving[event] = body }
    fun OnStopObserving(event: String, body: () -> Unit) { stopObserving[event] = body }
    fun OnDestroy(body: () -> Unit) { destroy += body }
    fun OnActivityEntersForeground(body: () -> Unit) { foreground += body }
    fun OnActivityEntersBackground(body: () -> Unit) { background += body }

    fun <R> AsyncFunction(name: String, body: () -> R) = function(name, emptyList()) { body() }

    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    @kotlin.internal.LowPriorityInOverloadResolution
    inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
        function(name, listOf(P0::class)) { body(it[0] as P0) }

    inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
        function(name, listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }

    inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
        function(name, listOf(P0::class, P1::class, P2::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

    inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3) -> R) =
        function(name, listOf(P0::class, P1::class, P2::class, P3::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

    inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3, P4) -> R) =
        function(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

    /**
     * A trailing Promise parameter takes the call's promise; otherwise the return value resolves
     * it. A throw rejects it with the exception's class name as the code. JS numbers arrive as
     * Double, and an Int parameter gets them converted.
     */
    @PublishedApi internal fun function(name: String, types: List<KClass<*>>, body: (List<Any?>) -> Any?) {
        functions[name] = { args, promise ->
            val takesPromise = types.lastOrNull() == Promise::class
            try {
                val values = types.mapIndexed { index, type ->
                    val value = if (takesPromise && index == types.lastIndex) promise else args.getOrNull(index)
                    if (type == Int::class && value is Double) value.toInt() else value
                }
                val result = body(values)
                if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
            } catch (e: Exception) {
                promise.reject(e.javaClass.simpleName, e.message, e)
            }
        }
    }

    /** Calls a function by name with JSON-like arguments; an unknown name rejects. */
    fun call(name: String, args: List<Any?>, promise: Promise) =
        functions[name]?.invoke(args, promise) ?: promise.reject("ERR_FUNCTION_NOT_FOUND", "No function $name", null)

    fun startObserving(event: String) = startObserving[event]?.invoke()
    fun stopObserving(event: String) = stopObserving[event]?.invoke()
    fun enterForeground() = foreground.forEach { it() }
    fun enterBackground() = background.forEach { it() }
    fun destroy() = destroy.forEach { it() }
}
