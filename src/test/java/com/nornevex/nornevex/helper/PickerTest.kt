/*
 * Follows each way of attaching something to a patient's reject dialog: a camera photo, a gallery
 * image, a file from downloads and a scanned barcode. tapInRejectDialog starts the patients screen
 * with the client's settings, opens the reject dialog, taps a button and returns the intent that
 * button started. start launches that activity so the test can feed it a result, and text and
 * shown read the dialog back. The settings string gives the image, gallery and printing flags in
 * that order, and the gallery flag decides which image picker opens.
 */
package com.nornevex.nornevex.helper

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.nornevex.nornevex.LabService
import com.nornevex.nornevex.R
import com.nornevex.nornevex.activity.FileSelectionActivity
import com.nornevex.nornevex.activity.PatientsActivity
import com.nornevex.nornevex.barcode.scannerView
import com.nornevex.nornevex.patient
import com.nornevex.nornevex.row
import com.nornevex.nornevex.waitFor

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PickerTest {

    private val lab = LabService()
    private lateinit var host: PatientsActivity
    private lateinit var dialog: Dialog

    @Before
    fun setUp() {
        // The camera permission lets the photo and barcode pickers use the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Opens the reject dialog of a patient on the client's settings, and taps the view id in it. */
    private fun tapInRejectDialog(settings: String, id: Int): Intent {
        host = lab.startPatients(patient(1, "3"), settings = settings)
        host.listView.row(0).findViewById<View>(R.id.layoutReject).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(id).performClick()
        // The next started intent is the picker the button asked for.
        return shadowOf(host).nextStartedActivity
    }

    /** Starts the picker activity that the dialog asked for. */
    private fun <T : Activity> start(intent: Intent, type: Class<T>): T {
        // Fails early when the button opened some other screen than the one expected.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = dialog.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aPhotoTakenForARejectIsPostedUntilDeleted() {
        fun takePhoto(intent: Intent) {
            val picker = start(intent, ImagePicker3::class.java)
            // With gallery access off, ImagePicker3 goes straight to the camera; the result hands
            // it an 8 by 8 bitmap in the data extra.
            val camera = shadowOf(picker).nextStartedActivityForResult
            assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
            shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
            assertTrue(picker.isFinishing)
        }
        takePhoto(tapInRejectDialog("1,0,1", R.id.imgCamera2))
        val name = text(R.id.txtFileName).trim()
        // The photo is written under images in the app's files directory, with the name the dialog
        // shows.
        assertTrue(File(host.filesDir, "images/$name").length() > 0)
        dialog.findViewById<View>(R.id.imgDelete).performClick()
        // Deleting hides the selected-file panel.
        assertEquals(false, shown(R.id.layoutSelected))
        dialog.findViewById<View>(R.id.imgCamera2).performClick()
        // Tapping the camera again starts a fresh picker for a second photo.
        takePhoto(shadowOf(host).nextStartedActivity)
        dialog.findViewById<Spinner>(R.id.spinnerReason).setSelection(1)
        dialog.findViewById<EditText>(R.id.etNotes).setText("refused")
        lab.answers["rejectPatientOrders"] = """{"status":"OK"}"""
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        // Finds each multipart part named image that has an IMG_ jpg file name and the JPEG type.
        val images = Regex("name=\"image\"; filename=\"(IMG_\\d+\\.jpg)\"\r\nContent-Type: image/jpeg").findAll(lab.posted("rejectPatientOrders"))
        // Only the second photo is sent, not the deleted one.
        assertEquals(listOf(text(R.id.txtFileName).trim()), images.map { it.groupValues[1] }.toList())
        waitFor { true.takeIf { !dialog.isShowing } }
        // Cleared so posted waits for the next reject.
        lab.requests.clear()
        host.listView.row(0).findViewById<View>(R.id.layoutReject).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Spinner>(R.id.spinnerReason).setSelection(1)
        dialog.findViewById<EditText>(R.id.etNotes).setText("refused again")
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertFalse(lab.posted("rejectPatientOrders").contains("name=\"image\"")) // the sent photo went with its reject
    }

    @Test
    fun aGalleryPhotoReachesTheDialogWhenTheClientAllowsIt() {
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "gallery.png")
        picked.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // With gallery 1 the button opens ImagePicker, which asks for camera or gallery; item 1
        // chooses the gallery.
        val picker = start(tapInRejectDialog("1,1,1", R.id.imgCamera2), ImagePicker::class.java)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val gallery = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The picked PNG is listed under an IMG_ jpg name followed by a newline, and the selected
        // panel shows.
        assertTrue(text(R.id.txtFileName).matches(Regex("IMG_\\d+\\.jpg\n")) && shown(R.id.layoutSelected))
    }

    @Test
    fun aTappedFileReachesTheDialog() {
        // The test file goes in the public downloads folder, where the file list finds it.
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        folder.mkdirs()
        File(folder, "consent.pdf").writeText("%PDF-1.4")
        val files = start(tapInRejectDialog("1,0,1", R.id.imgFile), FileSelectionActivity::class.java)
        val list = files.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Tapping the first row picks the file and closes the list.
        list.performItemClick(waitFor { list.getChildAt(0) }, 0, 0)
        assertTrue(files.isFinishing)
        assertEquals("consent.pdf\n", text(R.id.txtFileName))
    }

    @Test
    fun aBarcodeInThePreviewReachesTheDialog() {
        val scanner = start(tapInRejectDialog("1,0,1", R.id.imgBarcode), scannerView::class.java)
        // The QR code is drawn at 640 by 480, the size of the preview frame built below.
        val code = QRCodeWriter().encode("LAB-4711", BarcodeFormat.QR_CODE, 640, 480)
        // A YUV 4:2:0 frame: 640*480 luminance bytes followed by half as many chroma bytes, 460800
        // bytes in all, with the chroma left at the neutral value 128.
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        // Dark modules become luminance 0 and light ones 255 in the first plane.
        for (y in 0 until 480) for (x in 0 until 640) frame[y * 640 + x] = if (code[x, y]) 0 else 255.toByte()
        // An all-zero frame holds no code, so the scanner keeps running.
        shadowOf(scanner.camera).invokePreviewCallback(ByteArray(frame.size))
        assertEquals(false, scanner.isFinishing)
        shadowOf(scanner.camera).invokePreviewCallback(frame)
        assertTrue(scanner.isFinishing)
        // The decoded text lands in the dialog with a trailing newline, and its barcode panel is
        // shown.
        assertEquals("LAB-4711\n", text(R.id.txtScanDetails))
        assertTrue(shown(R.id.layoutBarcode))
    }
}
