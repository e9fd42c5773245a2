package com.nornevex.nornevex.helper

import android.app.Activity
import android.content.pm.PackageManager

/**
 * Asks for a set of permissions. The host activity hands its onRequestPermissionsResult here.
 */
class PermissionHelper(val activity: Activity, val permissions: Array<String>, val requestCode: Int) {

    private var callback: PermissionCallback? = null

    interface PermissionCallback {
        fun onPermissionGranted(requestCode: Int)
        fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int)
        fun onPermissionDenied(requestCode: Int)
        fun onPermissionDeniedBySystem(requestCode: Int)
    }

    /**
     * Calls back at once when every permission is held, else asks the system.
     */
    fun request(callback: PermissionCallback) {
        this.callback = callback
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            callback.onPermissionGranted(requestCode)
        } else {
            activity.requestPermissions(missing.toTypedArray(), requestCode)
        }
    }

    /**
     * Empty results are a request the system cancelled. A denial whose rationale the system won't
     * show any more was made with "don't ask again".
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = callback ?: return
        if (requestCode != this.requestCode || permissions.isEmpty()) return
        val granted = permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }
        val denied = permissions.filter { it !in granted }
        when {
            denied.isEmpty() -> callback.onPermissionGranted(requestCode)
            granted.isNotEmpty() -> callback.onIndividualPermissionGranted(granted.toTypedArray(), requestCode)
            denied.any { !activity.shouldShowRequestPermissionRationale(it) } -> callback.onPermissionDeniedBySystem(requestCode)
            else -> callback.onPermissionDenied(requestCode)
        }
    }
}
