/*
 * Drives the patients list screen against the LabService stub. It checks which actions each row
 * shows for its patient's status, order type and flags, and what the reject, drop collection and
 * delivery dialogs check and post. It also checks where row buttons lead, how ticking changes the
 * title and how the date and time pickers fill their fields. setUp gives each test a fresh stub,
 * the fine location permission and a known GPS fix, which the reject post carries. open taps a
 * button in a row and returns the dialog it raised.
 */
package com.nornevex.nornevex.activity

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.nornevex.nornevex.LabService
import com.nornevex.nornevex.R
import com.nornevex.nornevex.application.AppConstants
import com.nornevex.nornevex.field
import com.nornevex.nornevex.patient
import com.nornevex.nornevex.row
import com.nornevex.nornevex.waitFor

import java.text.SimpleDateFormat
import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PatientsActivityTest {

    private lateinit var lab: LabService

    @Before
    fun setUp() {
        lab = LabService()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The reject post sends this fix as latitude 12.5 and longitude 77.25.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.5; longitude = 77.25 })
    }

    @Test
    fun rowsShowTheActionsOfTheirStatusAndType() {
        // Patient 1 has status 4 and type 2; patient 2 has status 5 and type 2; patient 3 has
        // status 5, type 1 and orderValidate 0; patient 4 has status 0 with the STAT, elapsed
        // time, warning and draw time fields.
        val activity = lab.startPatients(patient(1, "4", 2), patient(2, "5", 2), patient(3, "5", more = ""","orderValidate":"0""""),
            patient(4, "0", more = ""","stat_order":1,"elapsed_time":"00:45","warningStatus":1,"drawTimePicture":1,"drawTime":"08:30""""))
        // Names the visible views among these ids, in list order; the row parameter lets the same
        // check run on a view the adapter built from a recycled row.
        fun shown(position: Int, row: View = activity.listView.row(position)) = run {
            listOf(R.id.layoutCollect, R.id.layoutReject, R.id.layoutLaboratory, R.id.notValidated, R.id.layoutdropcollection,
                R.id.layoutmissed, R.id.imgTimeDraw1, R.id.layoutPrintReq, R.id.checkbox, R.id.txt_state, R.id.txtetime,
                R.id.imgWarning, R.id.imgTimeDraw, R.id.layoutMessage)
                .filter { row.findViewById<View>(it).visibility == View.VISIBLE }.map { row.resources.getResourceEntryName(it) }
        }
        // Status 4 with type 2 offers collect, reject, drop collection and missed draw.
        assertEquals(listOf("layoutCollect", "layoutReject", "layoutdropcollection", "layoutmissed", "layoutMessage"), shown(0))
        // Status 5 with type 2 offers laboratory delivery, missed draw and the draw time button
        // instead.
        assertEquals(listOf("layoutLaboratory", "layoutmissed", "imgTimeDraw1", "layoutMessage"), shown(1))
        // With orderValidate 0 the row shows the not-validated mark and none of the status
        // actions, besides print and the checkbox.
        assertEquals(listOf("notValidated", "layoutPrintReq", "checkbox", "layoutMessage"), shown(2))
        val stat = listOf("layoutReject", "layoutPrintReq", "checkbox", "txt_state", "txtetime", "imgWarning", "imgTimeDraw", "layoutMessage")
        // Status 0 keeps reject and adds the STAT, elapsed time, warning and draw time views.
        assertEquals(stat, shown(3))
        // A recycled row shows only what its new patient asks for.
        for (old in 0..1) assertEquals(stat, shown(3, activity.adapter!!.getView(3, activity.listView.row(old), activity.listView)))
        val row = activity.listView.row(3)
        // totalOrders 2 reads as 2 Total Orders; the elapsed and draw times come through as given.
        assertEquals("Patient 4 | 2 Total Orders | 00:45 | 08:30", listOf(R.id.txtName1, R.id.txtTotalOrders, R.id.txtetime, R.id.txtTime)
            .joinToString(" | ") { row.findViewById<TextView>(it).text })
    }

    private fun PatientsActivity.open(position: Int, id: Int): Dialog {
        listView.row(position).findViewById<View>(id).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.update() = findViewById<View>(R.id.btnUpdate).performClick()

    /**
     * waitFor needs a non-null value, so true.takeIf gives null until the dialog has closed, with
     * the main looper running meanwhile.
     */
    private fun Dialog.waitClosed() = waitFor { true.takeIf { !isShowing } }

    @Test
    fun rejectAsksReasonAndNotesThenPostsAndAlertsWhenRefused() {
        val activity = lab.startPatients(patient(1, "3"))
        var dialog = activity.open(0, R.id.layoutReject)
        // Update with nothing filled in toasts the missing reason first, then the missing notes.
        dialog.update()
        assertEquals("Please Select Reason", ShadowToast.getTextOfLatestToast())
        // Position 2 is posted as reason 32, the second entry of the stub's reasons.
        dialog.findViewById<Spinner>(R.id.spinnerReason).setSelection(2)
        dialog.update()
        assertEquals("please enter notes", ShadowToast.getTextOfLatestToast())
        // The spaces around the notes are trimmed before posting.
        dialog.findViewById<EditText>(R.id.etNotes).setText(" no vein found ")
        lab.answers["rejectPatientOrders"] = """{"status":"OK"}"""
        dialog.update()
        val body = lab.posted("rejectPatientOrders")
        assertEquals(listOf("7", "1", "32", "no vein found", "12.5", "77.25"),
            listOf("client_id", "patient_id", "reason", "statusnotes", "latitude", "longitude").map { field(body, it) })
        // An OK answer closes the dialog.
        dialog.waitClosed()

        lab.answers["rejectPatientOrders"] = """{"status":"FAIL"}"""
        // posted returns the last matching request, so clearing the log makes it wait for the new
        // reject and not return the old one.
        lab.requests.clear()
        dialog = activity.open(0, R.id.layoutReject)
        Thread.sleep(450)
        assertEquals(3, activity.adapter!!.status) // the last reject's progress counts on its own
        dialog.findViewById<Spinner>(R.id.spinnerReason).setSelection(1)
        dialog.findViewById<EditText>(R.id.etNotes).setText("refused")
        dialog.update()
        lab.posted("rejectPatientOrders")
        // The FAIL answer arrives on OkHttp's thread, so the alert appears only once the main
        // looper has run.
        val alert = waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        assertEquals("Unable to change order status", shadowOf(alert).message)
        // A refused reject leaves the dialog open for another try.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun dropCollectionPostsTheCountDateAndNotes() {
        val dialog = lab.startPatients(patient(1, "4", 2)).open(0, R.id.layoutdropcollection)
        // Position 3 is posted as totalpatients 3.
        dialog.findViewById<Spinner>(R.id.spinnerStatus).setSelection(3)
        dialog.findViewById<EditText>(R.id.etReason).setText("cooler 2")
        lab.answers["batchCollect"] = """{"status":"OK"}"""
        dialog.update()
        val body = lab.posted("batchCollect")
        // order_id 11 is patient 1's orderID, the patient id with 1 appended.
        assertEquals(listOf("11", "3", "cooler 2", "7"), listOf("order_id", "totalpatients", "notes", "client_id").map { field(body, it) })
        // drawdate is today's date followed by a two-digit hour and minute.
        assertTrue(field(body, "drawdate")!!.matches(Regex(SimpleDateFormat("yyyy-MM-dd").format(Date()) + " \\d\\d:\\d\\d")))
        dialog.waitClosed()
    }

    @Test
    fun deliveryToALaboratoryNeedsOneAndSendsEveryOrder() {
        val activity = lab.startPatients(patient(1, "5"))
        // The stub's two laboratories fill three entries, and the test waits for that load before
        // opening the dialog.
        waitFor { activity.adapter!!.laboratoryList.size.takeIf { it == 3 } }
        val dialog = activity.open(0, R.id.layoutLaboratory)
        dialog.update()
        assertEquals("Please Select Laboratory", ShadowToast.getTextOfLatestToast())
        // Position 2 is posted as laboratory_id L2.
        dialog.findViewById<Spinner>(R.id.spinnerLocality).setSelection(2)
        dialog.findViewById<EditText>(R.id.etSignInNumber).setText("5550100")
        lab.answers["deliverToLaboratory"] = """{"status":"OK"}"""
        // Runs the main looper until the spinner still reports position 2, and only then taps
        // update.
        waitFor { true.takeIf { dialog.findViewById<Spinner>(R.id.spinnerLocality).selectedItemPosition == 2 } }
        dialog.update()
        val body = lab.posted("deliverToLaboratory")
        // orderids lists both ids from the patient's ordersArray, 11 and 12.
        assertEquals(listOf("[11, 12]", "1", "L2", "5550100"),
            listOf("orderids", "patient_id", "laboratory_id", "signin_no").map { field(body, it) })
        dialog.waitClosed()
    }

    @Test
    fun rowButtonsOpenTheirScreensWithTheirExtras() {
        val activity = lab.startPatients(patient(1, "4", 2), patient(2, "5", 2), patient(3, "4"))
        fun opened(position: Int, id: Int): String {
            activity.listView.row(position).findViewById<View>(id).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            val extras = intent.extras?.keySet()?.sorted()?.joinToString(" ") { it + "=" + intent.extras!!.get(it) }
            // An intent with no component is described by its data, and missing extras print as
            // null.
            return (intent.component?.shortClassName ?: intent.dataString) + " " + extras
        }
        assertEquals(".activity.NewOrdersActivity clientId=7 name=Patient 3 patientId=3 status=4", opened(2, R.id.layout))
        // The print button opens a download URL that ends in the row's order id 31 and carries no
        // extras.
        assertEquals(AppConstants.URL_DOWNLOAD + "31 null", opened(2, R.id.layoutPrintReq))
        // Collect opens RegularPatientActivity with pId for type 1, and PatientAddActivity without
        // pId for type 2.
        assertEquals(".activity.RegularPatientActivity clientId=7 otderId=31 pId=3 ppname=Patient 3", opened(2, R.id.layoutCollect))
        assertEquals(".activity.PatientAddActivity clientId=7 otderId=11 ppname=Patient 1", opened(0, R.id.layoutCollect))
        assertEquals(".activity.MissedDrawActivity clientId=7 otderId=11 pId=1 ppname=Patient 1", opened(0, R.id.imgmissed))
        assertEquals(".activity.PatientAddActivity clientId=7 otderId=21 ppname=Patient 2", opened(1, R.id.imgTimeDraw1))
        assertEquals(".activity.OrderSubjectsActivity orderCode=OC3 orderId=31", opened(2, R.id.imgprint))
    }

    @Test
    fun theCheckboxMarksThePatientAndTellsTheHost() {
        val activity = lab.startPatients(patient(1, "4"), patient(2, "4"))
        val checkbox = activity.listView.row(1).findViewById<CheckBox>(R.id.checkbox)
        // Ticking row 1 marks only the second patient and the title counts one; unticking brings
        // the count back to zero.
        checkbox.performClick()
        assertEquals(listOf(false, true), activity.adapter!!.patientList.map { it.isSelected })
        assertEquals("Patients (1 selected)", activity.title)
        checkbox.performClick()
        assertEquals("Patients (0 selected)", activity.title)
    }

    @Test
    fun theDateAndTimePickersFillTheirFields() {
        val dialog = lab.startPatients(patient(1, "5")).open(0, R.id.layoutLaboratory)
        val date = dialog.findViewById<EditText>(R.id.etDrawDate)
        date.performClick()
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Picker months are zero-based, so index 2 shows as 03, and the time 9 and 5 is padded to
        // 09:05.
        datePicker.updateDate(2026, 2, 7)
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val time = dialog.findViewById<EditText>(R.id.etDrawTime)
        time.performClick()
        val timePicker = ShadowDialog.getLatestDialog() as TimePickerDialog
        timePicker.updateTime(9, 5)
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs any work the picker callbacks queued on the main looper before the fields are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2026-03-07 09:05", date.text.toString() + " " + time.text)
    }
}
