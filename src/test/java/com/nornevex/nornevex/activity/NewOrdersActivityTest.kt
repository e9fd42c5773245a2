/*
 * Checks the patient's orders screen against the LabService stub: which parts of each order row
 * show for its flags, what the screen's request carries, and where its buttons lead. startOrders
 * primes the stub's getPatientOrders answer with two orders and launches the screen with the
 * patient's extras. Each test then reads the list's rows.
 */
package com.nornevex.nornevex.activity

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.nornevex.nornevex.LabService
import com.nornevex.nornevex.R
import com.nornevex.nornevex.field
import com.nornevex.nornevex.row

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewOrdersActivityTest {

    private val lab = LabService()

    private fun startOrders(): NewOrdersActivity {
        // Order 11 carries the STAT, elapsed time, warning and draw time flags, and order 12
        // carries only barcode printing, so the two rows show different parts.
        lab.answers["getPatientOrders"] = """{"status":"OK","data":[
            {"orderId":"11","orderCode":"OC11","status":"4","currentStatus":"Arrived","patientName":"Patient 1","labTest":"CBC",
             "room":"12","stat_order":1,"elapsed_time":"00:20","warningstatus":1,"drawtimepicture":1,"drawTime":"08:30"},
            {"orderId":"12","orderCode":"OC12","status":"4","currentStatus":"Arrived","patientName":"Patient 1","labTest":"LIP",
             "room":"12","barcodeprinting":1}]}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), NewOrdersActivity::class.java)
            .putExtra("name", "Patient 1").putExtra("clientId", "7").putExtra("patientId", "1").putExtra("status", 4)
        return Robolectric.buildActivity(NewOrdersActivity::class.java, intent).setup().get()
    }

    @Test
    fun listsThePatientsOrdersByTheirFlags() {
        val activity = startOrders()
        // Joins the visible views among the listed ids in list order, giving a TextView's text or
        // else the view's resource name, so icons appear by name.
        fun shown(position: Int) = activity.listView.row(position).let { row ->
            listOf(R.id.txtOrderId, R.id.txtCurrency, R.id.txtRoom, R.id.txtstate, R.id.txtetime, R.id.imgWarning, R.id.txtTime, R.id.imgPrint)
                .filter { row.findViewById<View>(it).visibility == View.VISIBLE }
                .joinToString(" ") { (row.findViewById<View>(it) as? TextView)?.text ?: row.resources.getResourceEntryName(it) }
        }
        assertEquals("#OC11 CBC Room 12 STAT 00:20 imgWarning 08:30", shown(0))
        assertEquals("#OC12 LIP Room 12 imgPrint", shown(1))
        assertEquals("Patient 1", activity.title)
        // The request takes client_id 7 and patient_id 1 from the intent extras.
        assertEquals(listOf("7", "1"), listOf("client_id", "patient_id").map { field(lab.posted("getPatientOrders"), it) })
    }

    @Test
    fun orderButtonsOpenDetailAndSubjectsAndTellWhenNoDialerCalls() {
        val activity = startOrders()
        val row = activity.listView.row(1)
        // nextStartedActivity hands out each started intent once, so every call sees only the
        // intent of its own click.
        fun opened(id: Int): String {
            row.findViewById<View>(id).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            return intent.component!!.shortClassName + " " + intent.extras!!.keySet().sorted().joinToString(" ") { it + "=" + intent.extras!!.get(it) }
        }
        assertEquals(".activity.OrderDetailActivity orderId=12 status=4", opened(R.id.card1))
        assertEquals(".activity.OrderDetailActivity orderId=12 status=4", opened(R.id.imgView))
        assertEquals(".activity.OrderSubjectsActivity orderCode=OC12 orderId=12", opened(R.id.imgMessage))
        // From here Robolectric throws ActivityNotFoundException for an intent that no activity
        // handles, as with a call when no dialer exists; the screen answers with the toast checked
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        row.findViewById<View>(R.id.imgPhone).performClick()
        assertEquals("Something is not Right", ShadowToast.getTextOfLatestToast())
    }
}
