/*
 * Stand-in for the Expo host's permissions manager (the Expo host cannot run here). The host
 * implements askForPermissions; the module asks through askForPermissionsWithPermissionsManager.
 */
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
    /** Asks for the permissions and answers with whether each was granted. */
    fun askForPermissions(answer: (Map<String, Boolean>) -> Unit, vararg permissions: String)

    companion object {
        /** Resolves with {granted} true only when every permission was granted. */
        fun askForPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
            if (manager == null) return promise.reject("E_NO_PERMISSIONS", "No permissions manager", null)
            manager.askForPermissions({ result ->
                promise.resolve(mapOf("granted" to permissions.all { result[it] == true }))
            }, *permissions)
        }
    }
}
