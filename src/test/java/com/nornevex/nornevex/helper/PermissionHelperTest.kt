/*
 * Feeds PermissionHelper a series of permission results for its request code 5 and records which
 * callback each one reaches, in order. request first asks the system for both permissions. The
 * results then cover full grant, partial grant, denial without and with a rationale, empty arrays
 * and a different code. A last request, made with both permissions already granted, reports at
 * once.
 */
package com.nornevex.nornevex.helper

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {

    /**
     * Callbacks in the order heard; the final assertion compares the whole sequence.
     */
    private val heard = mutableListOf<String>()

    private val callback = object : PermissionHelper.PermissionCallback {
        override fun onPermissionGranted(requestCode: Int) {
            heard.add("granted $requestCode")
        }

        override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {
            heard.add("granted only " + grantedPermission.joinToString())
        }

        override fun onPermissionDenied(requestCode: Int) {
            heard.add("denied")
        }

        override fun onPermissionDeniedBySystem(requestCode: Int) {
            heard.add("denied by system")
        }
    }

    @Test
    fun tellsEachOutcomeOfTheSystemsAnswer() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = PermissionHelper(activity, arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE), 5)
        helper.request(callback)
        // Both permissions go to the system in one request, in the given order.
        assertEquals(listOf(CAMERA, WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val both = arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE)
        helper.onRequestPermissionsResult(5, both, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        // A partial grant names only the granted permission, here CAMERA.
        helper.onRequestPermissionsResult(5, both, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        // With no rationale to show, a full denial counts as denied by the system.
        helper.onRequestPermissionsResult(5, both, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        both.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // Once the rationale flag is on, the same denial reports plain denied.
        helper.onRequestPermissionsResult(5, both, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        // Empty results and request code 6 reach no callback, as the final list shows.
        helper.onRequestPermissionsResult(5, arrayOf(), intArrayOf())
        helper.onRequestPermissionsResult(6, both, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        shadowOf(app).grantPermissions(*both)
        // With both already granted, request reports granted 5 again.
        helper.request(callback)
        assertEquals(listOf("granted 5", "granted only $CAMERA", "denied by system", "denied", "granted 5"), heard)
    }
}
