/*
 * Shows orders as list rows and wires each row's buttons to open the order's detail or subject
 * screens, dial the patient, or fetch a printable file for the order. getView reuses row views
 * through a ViewHolder kept in each row's tag, then binds the Order at that position and sets
 * visibility from integer flags. The print button records the row in selectedPos and calls
 * getFile. getFile posts the order id and, on an "OK" answer with a "link", passes that link and
 * the Bluetooth holder to Utils.downloadFile2. changeStatus posts a status change and, on success,
 * removes the order and then either starts navigation or restarts MainActivity; both network
 * callbacks cast mContext to Activity, so the adapter must be built with an Activity.
 */
package com.nornevex.nornevex.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.nornevex.nornevex.R
import com.nornevex.nornevex.activity.MainActivity
import com.nornevex.nornevex.activity.OrderDetailActivity
import com.nornevex.nornevex.activity.OrderSubjectsActivity
import com.nornevex.nornevex.application.AppConstants
import com.nornevex.nornevex.application.MyApplication
import com.nornevex.nornevex.helper.PermissionHelper
import com.nornevex.nornevex.helper.SharedPreferenceUtility
import com.nornevex.nornevex.helper.Utils
import com.nornevex.nornevex.model.Order
import com.nornevex.nornevex.print.BluetoothStateHolder
import com.nornevex.nornevex.service.WebServiceHandler
import com.nornevex.nornevex.service.WebServiceListener

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Rows come from orderList, not from ArrayAdapter's own storage, because getCount returns
 * orderList.size. Any change to the list must be made to orderList and followed by
 * notifyDataSetChanged.
 */
class NewOrderAdapter(context: Context, id: Int, val orderList: ArrayList<Order>, var status: Int, var bluetoothService: BluetoothStateHolder?) : ArrayAdapter<Order>(context, id), PermissionHelper.PermissionCallback {

    /**
     * Cast to Activity in every network and permission-denied callback, so passing a non-Activity
     * context throws ClassCastException there.
     */
    var mContext: Context = context
    /**
     * Layout inflated for each new row; any id in getView that it lacks leaves that holder field
     * null, and the ?. calls then skip that view.
     */
    val resId: Int = id
    var newStatus: Int = 0
    /**
     * changeStatus reads only the last entry, comparing it with "Order In Route" to choose
     * navigation or a restart, so the list must be non-empty by then.
     */
    var statusArrayList: ArrayList<String> = ArrayList()
    /**
     * Holds the position of the most recent print tap, set just before getFile runs.
     */
    var selectedPos: Int = 0

    /**
     * Caches the child views of one row so a recycled row needs no further findViewById calls.
     */
    class ViewHolder {
        internal var txtOrderId: TextView? = null
        internal var card1: CardView? = null
        internal var txtStatus: TextView? = null
        internal var txtPatientName: TextView? = null
        internal var txtServiceDate: TextView? = null
        internal var txtCurrency: TextView? = null
        internal var imgView: RelativeLayout? = null
        internal var imgWarning: ImageView? = null
        internal var imgPhone: RelativeLayout? = null
        internal var imgPrint: RelativeLayout? = null
        internal var imgMessage: RelativeLayout? = null
        internal var imgTime: ImageView? = null
        internal var txtTime: TextView? = null
        internal var txtRoom: TextView? = null
        internal var txtetime: TextView? = null
        internal var txtstate: TextView? = null
    }

    override fun getCount(): Int {
        return orderList.size
    }

    /**
     * Every listener captures the current position and is set again on each bind, so a recycled
     * row never acts on the order it showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View?
        val viewHolder: ViewHolder
        val layoutInflater: LayoutInflater
        if (convertView == null) {
            layoutInflater = LayoutInflater.from(context)
            view = layoutInflater.inflate(resId, parent, false)
            viewHolder = ViewHolder()

            viewHolder.txtOrderId = view?.findViewById(R.id.txtOrderId)
            viewHolder.card1 = view?.findViewById(R.id.card1)
            viewHolder.txtstate = view?.findViewById(R.id.txtstate)
            viewHolder.txtetime = view?.findViewById(R.id.txtetime)
            viewHolder.txtStatus = view?.findViewById(R.id.txtStatus)
            viewHolder.txtPatientName = view?.findViewById(R.id.txtPatientName)
            viewHolder.txtServiceDate = view?.findViewById(R.id.txtServiceDate)
            viewHolder.txtCurrency = view?.findViewById(R.id.txtCurrency)
            viewHolder.imgView = view?.findViewById(R.id.imgView)
            viewHolder.imgWarning = view?.findViewById(R.id.imgWarning)
            viewHolder.imgPhone = view?.findViewById(R.id.imgPhone)
            viewHolder.imgPrint = view?.findViewById(R.id.imgPrint)
            viewHolder.imgMessage = view?.findViewById(R.id.imgMessage)
            viewHolder.imgTime = view?.findViewById(R.id.imgTime)
            viewHolder.txtTime = view?.findViewById(R.id.txtTime)
            viewHolder.txtRoom = view?.findViewById(R.id.txtRoom)

            view?.tag = viewHolder
        } else {
            view = convertView
            // A recycled view always comes from the branch above, so its tag is a ViewHolder.
            viewHolder = view.tag as ViewHolder
        }

        // An orderCode of "A12" is shown as "#A12", and a room of "5" is shown as "Room 5".
        viewHolder.txtOrderId?.text = "#" + orderList[position].orderCode
        viewHolder.txtStatus?.text = orderList[position].currentStatus
        viewHolder.txtPatientName?.text = orderList[position].patientName
        viewHolder.txtCurrency?.text = orderList[position].labTest
        viewHolder.txtServiceDate?.text = orderList[position].serviceDate
        viewHolder.txtRoom?.text = "Room "+orderList[position].room

        // Visibility is set in both branches here and below because a recycled row would otherwise
        // keep the previous order's state.
        if (orderList[position].barcodeprinting == 1) {
            viewHolder.imgPrint?.visibility = View.VISIBLE
        }else{
            viewHolder.imgPrint?.visibility = View.GONE
        }

        viewHolder.imgView?.setOnClickListener {
            // status is stored as a String and parsed at tap time, so a non-numeric value throws
            // NumberFormatException when the row is tapped.
            mContext.startActivity(Intent(mContext, OrderDetailActivity::class.java).putExtra("orderId", orderList[position].orderId).putExtra("status", Integer.parseInt(orderList[position].status)))
        }
        viewHolder.card1?.setOnClickListener {
            mContext.startActivity(Intent(mContext, OrderDetailActivity::class.java).putExtra("orderId", orderList[position].orderId).putExtra("status", Integer.parseInt(orderList[position].status)))
        }
        viewHolder.imgMessage?.setOnClickListener {
            mContext.startActivity(Intent(mContext, OrderSubjectsActivity::class.java).putExtra("orderId", orderList[position].orderId).putExtra("orderCode", orderList[position].orderCode))
        }

        // The text is always bound, and the checks below decide whether it shows.
        viewHolder.txtetime?.setText(orderList[position].elapsed_time)


        // A stat order shows its state label, and shows the elapsed time only when elapsed_time is
        // non-null and non-empty. Any other value of stat_order hides both views.
        if (orderList[position].stat_order == 1) {

            viewHolder.txtstate?.visibility = View.VISIBLE

            if(orderList[position].elapsed_time != null && !orderList[position].elapsed_time.equals("")){
                viewHolder.txtetime?.visibility = View.VISIBLE
            } else {
                viewHolder.txtetime?.visibility = View.GONE
            }

        } else {
            viewHolder.txtstate?.visibility = View.GONE
            viewHolder.txtetime?.visibility = View.GONE
        }

        // ACTION_DIAL opens the dialer with the number filled in but places no call. If no app
        // handles it, the ActivityNotFoundException is caught and a toast is shown.
        viewHolder.imgPhone?.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + orderList[position].patientPhone)
            try {
                mContext.startActivity(intent)
            } catch (ex: android.content.ActivityNotFoundException) {
                Toast.makeText(mContext, "Something is not Right", Toast.LENGTH_SHORT).show()
            }
        }
        viewHolder.imgPrint?.setOnClickListener {
            selectedPos = position
            getFile(orderList[position].orderId)
        }

        // Only 0 hides the draw-time icon and text; any other value shows them with drawTime.
        if (orderList[position].drawtimepicture == 0) {
            viewHolder.imgTime?.visibility = View.GONE
            viewHolder.txtTime?.visibility = View.GONE
        } else {
            viewHolder.imgTime?.visibility = View.VISIBLE
            viewHolder.txtTime?.visibility = View.VISIBLE
            viewHolder.txtTime?.text = orderList[position].drawTime
        }

        if (orderList[position].warningstatus == 1) {
            viewHolder.imgWarning?.visibility = View.VISIBLE
        } else {
            viewHolder.imgWarning?.visibility = View.GONE
        }

        return view as View
    }

    /**
     * Sends the order's current status field together with the notes, the stored coordinates and
     * the technician id. The dialog is dismissed as soon as a response arrives, whatever its
     * content.
     */
    private fun changeStatus(dialog: Dialog, statusNotes: String, position: Int) {
        val lat = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, "")
        val lon = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")

        // createBuilder pairs each key with the value at the same index, so the two arrays must
        // stay in the same order.
        val builder = WebServiceHandler.createBuilder(arrayOf("tech_id", "order_id", "status", "statusnotes", "latitude", "longitude"), arrayOf(techId, orderList[position].orderId, orderList[position].status, statusNotes, lat, lon))
        val webServiceHandler = WebServiceHandler(mContext)

        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Change Status", response)
                (mContext as Activity).runOnUiThread {
                    dialog.dismiss()
                    try {
                        val jsonObject = JSONObject(response)

                        // Only a "status" of "OK" counts as success. A JSON error is only printed,
                        // and no alert is shown for it.
                        if (jsonObject.getString("status") == "OK") {
                            MyApplication.singleActionWarningAlert((mContext as Activity), "Order Status Changed Successfully", "Order Status", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess) {
                                // The address is read before removeAt, while position still refers
                                // to this order.
                                val order = orderList[position]
                                val address = order.address



                                // position must still point at the same order when the alert is
                                // confirmed, or a different row is removed.
                                orderList.removeAt(position)
                                notifyDataSetChanged()

                                if (statusArrayList[statusArrayList.size - 1] == "Order In Route") {

                                    // An address shorter than 5 characters, for example "12 A",
                                    // gets the toast instead of navigation.
                                    if (!TextUtils.isEmpty(address) && address.length >= 5) {
                                        val navigationIntentUri = Uri.parse("google.navigation:q=$address")
                                        val mapIntent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
                                        // Restricting the intent to this package sends it only to
                                        // the Maps app, with no app chooser.
                                        mapIntent.`package` = "com.google.android.apps.maps"
                                        mContext.startActivity(mapIntent)
                                    } else {
                                        Toast.makeText(mContext, "Could not get destination location", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    // NEW_TASK together with CLEAR_TASK starts MainActivity as the
                                    // only activity in a new task, and finish then closes the
                                    // current screen.
                                    val intent = Intent(mContext, MainActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    mContext.startActivity(intent)
                                    (mContext as Activity).finish()
                                }
                            }
                        } else {
                            MyApplication.errorAlert((mContext as Activity), "Couldn't change order status", "Order Status")
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_CHANGE_STATUS, builder, true)
    }

    override fun onPermissionGranted(requestCode: Int) {

    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {

    }

    /**
     * A denial by the user and a denial by the system both show the same storage-permission alert.
     */
    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    private fun getFile(orderId: String) {
        val builder = WebServiceHandler.createBuilder(arrayOf("order_id"), arrayOf(orderId))
        val webServiceHandler = WebServiceHandler(mContext)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("ZPLFILE", response)
                (mContext as Activity).runOnUiThread {
                    // Parsed on the UI thread; an answer that is not JSON, or lacks "status" or
                    // "link", is reported as no file.
                    val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                    // optString returns an empty string when "status" is missing, so the empty
                    // fallback object always ends in the error alert.
                    if (jsonObject.optString("status") == "OK" && jsonObject.has("link")) {
                        val fileURL = jsonObject.getString("link")

                        // The link, the activity, false and the Bluetooth holder are passed to
                        // Utils.downloadFile2, which handles the download and what follows it.
                        Utils.downloadFile2(fileURL, mContext as Activity, false, bluetoothService!!)
                    } else {
                        MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                    }

                }

            }
        })
        webServiceHandler.post(AppConstants.URL_GET_FILE, builder, true)
    }
}
