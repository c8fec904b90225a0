/*
 * Runtime-permission helpers gathered in one object: checks of whether permissions are granted,
 * reads of the manifest's requested permissions, permission requests, and rationale queries. Its
 * only shared state is permissionMinSdkVersions, filled once at initialization and read by
 * hasSelfPermissions to skip permissions the running OS predates. After requestPermissions,
 * verifyPermissions reads the grant results from onRequestPermissionsResult, and the rationale
 * overloads tell whether to explain a permission before asking again.
 */
package com.tormelin.component.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.collection.SimpleArrayMap
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import java.util.Collections
import java.util.HashSet

object PermissionUtil {
    @JvmField
    val permissionMinSdkVersions = SimpleArrayMap<String, Int>(13).apply {
        put(Manifest.permission.ADD_VOICEMAIL, Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        put(Manifest.permission.READ_CALL_LOG, Build.VERSION_CODES.JELLY_BEAN)
        put(Manifest.permission.READ_EXTERNAL_STORAGE, Build.VERSION_CODES.JELLY_BEAN)
        put(Manifest.permission.WRITE_CALL_LOG, Build.VERSION_CODES.JELLY_BEAN)
        put(Manifest.permission.BODY_SENSORS, 20)
        put(Manifest.permission.SYSTEM_ALERT_WINDOW, Build.VERSION_CODES.M)
        put(Manifest.permission.WRITE_SETTINGS, Build.VERSION_CODES.M)
        put(Manifest.permission.READ_PHONE_NUMBERS, Build.VERSION_CODES.O)
        put(Manifest.permission.ANSWER_PHONE_CALLS, Build.VERSION_CODES.O)
        put(Manifest.permission.ACCEPT_HANDOVER, Build.VERSION_CODES.P)
        put(Manifest.permission.ACTIVITY_RECOGNITION, Build.VERSION_CODES.Q)
        put(Manifest.permission.ACCESS_MEDIA_LOCATION, Build.VERSION_CODES.Q)
        put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Build.VERSION_CODES.Q)
    }

    /**
     * Returns PERMISSION_GRANTED or a denial code; the branch depends on this app's own
     * targetSdkVersion, read from its package info.
     */
    fun checkPermission(context: Context, permission: String): Int {
        return try {
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_ACTIVITIES
            )
            if (info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                ContextCompat.checkSelfPermission(context, permission)
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                PermissionChecker.checkSelfPermission(context, permission)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If the package lookup throws, the check falls back to ContextCompat regardless of
            // targetSdkVersion.
            ContextCompat.checkSelfPermission(context, permission)
        }
    }


    /**
     * Synchronized on the PermissionUtil object, so concurrent callers run one at a time; each
     * call builds a new set.
     */
    @Synchronized
    fun getManifestPermissions(context: Context): Set<String> {
        var pi: PackageInfo? = null
        val perms = HashSet<String>(1)
        try {
            pi = context.packageManager
                .getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Stays empty when the lookup failed or the manifest requests nothing, so callers get an
        // empty set rather than null.
        pi?.requestedPermissions?.let {
            // Copying into a set drops any duplicate names.
            Collections.addAll(perms, *it)
        }
        return perms
    }

    fun hasSelfPermissions(context: Context, vararg permissions: String): Boolean {
        for (perm in permissions) {
            val minApi = permissionMinSdkVersions.get(perm)
            // A permission newer than the device counts as held: for example
            // ACCESS_BACKGROUND_LOCATION on SDK 28 is skipped, since 28 is below Q.
            if (null != minApi && Build.VERSION.SDK_INT < minApi) continue
            try {
                if (PermissionChecker.checkSelfPermission(
                        context,
                        perm
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            } catch (e: RuntimeException) {
                // A failed check counts as not granted
                return false
            }
        }
        // Also true for an empty argument list, since no check ran.
        return true
    }

    /**
     * Check whether a permission is granted.
     *
     * @param context to check.
     * @param permission to check.
     * @return true if the permission is granted, otherwise false.
     */
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        // Unlike hasSelfPermissions, this applies no minimum-SDK skip, so a permission the device
        // predates is reported as it is checked.
        return checkPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Request to grant permissions.
     */
    fun requestPermissions(
        activity: Activity,
        permissions: Array<String>,
        requestCode: Int
    ) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }


    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean {
        // An empty name yields false without asking the platform.
        return if (permission.isEmpty()) false else ActivityCompat.shouldShowRequestPermissionRationale(
            activity, permission
        )
    }

    /**
     * Check the [PackageManager.PERMISSION_GRANTED] of the result in onRequestPermissionsResult.
     * Ensure that all permissions in a set are authorized.
     *
     * @param grantResults the permission result.
     * @return true if the permission is granted, otherwise false.
     */
    fun verifyPermissions(vararg grantResults: Int): Boolean {
        // An empty results array counts as not granted; Android delivers empty arrays when the
        // request is interrupted.
        if (grantResults.isEmpty()) {
            return false
        }
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun shouldShowRequestPermissionRationale(
        activity: Activity,
        permissions: List<String>
    ): Boolean {
        if (permissions.isEmpty()) {
            return false
        }
        var rationale = false
        for (perm in permissions) {
            // The || short-circuits, so once one permission needs a rationale the rest are not
            // queried; the result is true if any does, and empty names count as false through the
            // single-permission overload.
            rationale = rationale || shouldShowRequestPermissionRationale(
                activity,
                perm
            )
        }
        return rationale
    }

    fun shouldShowRequestPermissionRationale(
        activity: Activity,
        vararg permissions: String
    ): Boolean {
        // Unlike the List overload, names are passed straight to ActivityCompat with no empty-name
        // guard; returns on the first true, and false when no names are given.
        for (perm in permissions) {
            val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                perm
            )
            if (showRationale) {
                return true
            }
        }
        return false
    }

    fun shouldShowRequestPermissionRationale(
        fragment: Fragment,
        vararg permissions: String
    ): Boolean {
        for (perm in permissions) {
            // Same any-of rule as the Activity overload, asked through the Fragment's own
            // rationale check.
            val showRationale = fragment.shouldShowRequestPermissionRationale(perm)
            if (showRationale) {
                return true
            }
        }
        return false
    }
}
