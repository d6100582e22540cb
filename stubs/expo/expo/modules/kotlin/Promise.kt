/*
 * Stand-in for the Expo host's Promise (the Expo host cannot run here): the answer handed back to
 * JavaScript for one function call.
 */
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, cause: Throwable?)
}
