/*
 * Stand-in for the Expo host's AppContext (the Expo host cannot run here): what the host hands a
 * module, and where the module's events go.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.interfaces.permissions.Permissions

class AppContext(
    var reactContext: Context?,
    var currentActivity: Activity?,
    var permissions: Permissions?,
    val events: (String, Map<String, Any?>) -> Unit,
)
