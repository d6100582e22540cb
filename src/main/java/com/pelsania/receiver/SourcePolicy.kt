/*
 * Reads the identity of the app installed under YAPE_PACKAGE: its package name, its installer,
 * SHA-256 fingerprints of its signing certificates and its version code. The PackageManager call
 * for each part is picked by SDK level. Any failure, including the package not being installed,
 * gives null instead of an exception.
 */
package com.pelsania.receiver

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal const val YAPE_PACKAGE = "com.bcp.innovacxion.yapeapp"

internal fun installedSource(context: Context): SourceIdentity? = try {
    val packageManager = context.packageManager
    val info =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageManager.getPackageInfo(
            YAPE_PACKAGE,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        else @Suppress("DEPRECATION") packageManager.getPackageInfo(
            YAPE_PACKAGE,
            PackageManager.GET_SIGNATURES,
        )
    val signers =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later only apkContentsSigners is read, and a null signingInfo becomes
            // an empty certificate set.
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
    // Each fingerprint is 64 lowercase hex characters. Masking with 0xff makes a byte of -1 print
    // as ff rather than as a sign-extended value.
    SourceIdentity(
        packageName = YAPE_PACKAGE,
        installerPackage =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(YAPE_PACKAGE).installingPackageName
            } else {
                packageManager.getInstallerPackageName(YAPE_PACKAGE)
            },
        certificates =
            signers.orEmpty().map { signature ->
                MessageDigest
                    .getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString("") { byte ->
                        "%02x".format(byte.toInt() and 0xff)
                    }
            }.toSet(),
        versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            },
    )
} catch (_: Exception) {
    null
}

internal data class SourceIdentity(
    val packageName: String,
    val installerPackage: String?,
    val certificates: Set<String>,
    val versionCode: Long,
)

/**
 * Admits an identity whose package name matches, whose certificate set is not empty and lies
 * wholly in the policy's certificates, whose installer is listed and whose version code is at
 * least the minimum. A policy that lacks a field fails to parse.
 */
internal class SourcePolicy(
    private val packageName: String,
    private val certificates: Set<String>,
    private val installers: Set<String>,
    private val minVersionCode: Long,
) {
    fun admits(identity: SourceIdentity): Boolean =
        identity.packageName == packageName &&
            identity.certificates.isNotEmpty() &&
            certificates.containsAll(identity.certificates) &&
            identity.installerPackage in installers &&
            identity.versionCode >= minVersionCode

    companion object {
        fun parse(policy: JSONObject): SourcePolicy = SourcePolicy(
            policy.getString("packageName"),
            strings(policy.getJSONArray("certificates")),
            strings(policy.getJSONArray("installers")),
            policy.getLong("minVersionCode"),
        )

        private fun strings(array: JSONArray) = (0 until array.length()).map(array::getString).toSet()
    }
}
