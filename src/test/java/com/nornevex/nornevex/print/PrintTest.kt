/*
 * Drives label printing end to end under Robolectric. LabService answers the app's requests from
 * its answers map, pairPrinter gives the shadow Bluetooth adapter a printer or none, and a print
 * button is clicked on the patients or new orders screen. Each print fetches a ZPL link, then the
 * file that link points at. The test then reads the bytes the holder's socket received, together
 * with the closing toast. An answer that is not JSON, or that has no link, must end in the "Unable
 * to get order file" alert instead of a print.
 */
package com.nornevex.nornevex.print

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ListView

import com.nornevex.nornevex.LabService
import com.nornevex.nornevex.R
import com.nornevex.nornevex.activity.NewOrdersActivity
import com.nornevex.nornevex.adapter.NewOrderAdapter
import com.nornevex.nornevex.field
import com.nornevex.nornevex.patient
import com.nornevex.nornevex.row
import com.nornevex.nornevex.waitFor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintTest {

    /**
     * JUnit builds a new PrintTest for each test method, so every test gets a fresh LabService and
     * no answers or posted requests carry over.
     */
    private val lab = LabService()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This fixed-address shadow device is the printer, and pairPrinter decides whether it is
     * listed as bonded.
     */
    private val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")

    private fun pairPrinter(paired: Boolean) {
        // These grants let the patient test expect write storage as the only permission requested.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val bluetooth = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
        bluetooth.setEnabled(true)
        // An empty bonded set is how withNoPairedPrinterThePrintFails leaves no printer to reach.
        bluetooth.setBondedDevices(if (paired) setOf(printer) else setOf())
    }

    /** The toast that ends the print, and the bytes that the holder's socket to the printer received. */
    private fun printed(holder: BluetoothStateHolder?): String {
        // Only toasts starting with Label or Print end the wait, which covers both "Label printed"
        // and "Print failed".
        val toast = waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Label") || it.startsWith("Print") } }
        // Throws a NullPointerException if the adapter never created its Bluetooth holder.
        val sink = shadowOf(holder!!.socket).outputStreamSink
        // Reads every byte in the sink and decodes it with the default charset, giving for example
        // "Label printed: ^XA^FDOC12^FS^XZ".
        return toast + ": " + String(ByteArray(sink.available()).also { sink.read(it) })
    }

    /** The alert that is showing with the message, once one is. */
    private fun alert(message: String) =
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).message == message } }

    /** Taps the print button of order 12 on its patient's orders screen, and gives that list. */
    private fun printOrder(answer: String = """{"status":"OK","link":"${lab.server.url("/files/order_12.zpl")}"}"""): ListView {
        // The link points back at the same server, so the follow-up request for order_12.zpl is
        // served the ZPL text on the next line.
        lab.answers["getOrderZplFile"] = answer
        lab.answers["order_12.zpl"] = "^XA^FDOC12^FS^XZ"
        // Only one order, 12, is listed, so row 0 is that order.
        lab.answers["getPatientOrders"] = """{"status":"OK","data":[{"orderId":"12","orderCode":"OC12","status":"4","barcodeprinting":1}]}"""
        val list = Robolectric.buildActivity(NewOrdersActivity::class.java, Intent().putExtra("name", "Patient 1")
            .putExtra("clientId", "7").putExtra("patientId", "1").putExtra("status", 4)).setup().get().listView
        list.row(0).findViewById<View>(R.id.imgPrint).performClick()
        return list
    }

    @Test
    fun thePatientsPrintButtonAsksWritePermissionThenPrintsItsLabel() {
        pairPrinter(true)
        // The first answer is a gateway page, so the first granted click ends in the alert instead
        // of a print.
        lab.answers["getPatientZplFile"] = "<html>502 Bad Gateway</html>"
        lab.answers["patient_1.zpl"] = "^XA^FDPatient 1^FS^XZ"
        val activity = lab.startPatients(patient(1, "4"))
        val print = activity.listView.row(0).findViewById<View>(R.id.layoutMessage)
        print.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Answering "denied" with the same request code drives the refusal branch, which shows the
        // alert checked next.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("You need to allow Write Storage Permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        print.performClick()
        alert("Unable to get order file").dismiss()
        // Now the answer is a valid link to patient_1.zpl, so the third click prints.
        lab.answers["getPatientZplFile"] = """{"status":"OK","link":"${lab.server.url("/files/patient_1.zpl")}"}"""
        print.performClick()
        assertEquals("Label printed: ^XA^FDPatient 1^FS^XZ", printed(activity.adapter!!.bluetoothService))
        // The patient ZPL request must post client_id 7 and patient_id 1.
        assertEquals(listOf("7", "1"), listOf("client_id", "patient_id").map { field(lab.posted("getPatientZplFile"), it) })
    }

    @Test
    fun anOrdersPrintButtonPrintsItsLabel() {
        pairPrinter(true)
        val list = printOrder()
        assertEquals("Label printed: ^XA^FDOC12^FS^XZ", printed((list.adapter as NewOrderAdapter).bluetoothService))
        // The order_id value 12 is the orderId of the listed order.
        assertEquals("12", field(lab.posted("getOrderZplFile"), "order_id"))
    }

    @Test
    fun anAnswerWithoutAFileLinkIsReportedNotPrinted() {
        pairPrinter(true)
        printOrder("<html>502 Bad Gateway</html>")
        // The next alert has the same message, and alert accepts only a showing dialog, so this
        // one must be dismissed first.
        alert("Unable to get order file").dismiss()
        printOrder("""{"status":"OK"}""")
        alert("Unable to get order file")
    }

    @Test
    fun withNoPairedPrinterThePrintFails() {
        pairPrinter(false)
        printOrder()
        // Only the failure toast is checked here, because printed is not called when no printer is
        // bonded.
        assertEquals("Print failed: no printer reached", waitFor { ShadowToast.getTextOfLatestToast() })
    }
}
