/*
 * Binds one list row per Patient and turns the row's buttons into screens and server calls:
 * collecting or rejecting orders, batch drop collection, delivering collected orders to a
 * laboratory, and fetching a label file for printing. Dialogs built here read their input and post
 * multipart forms through WebServiceHandler; an "OK" status dismisses the dialog and redraws the
 * list. Picker activities report back through the implemented callbacks. These fill imgPath, the
 * image lists and the barcode list that changeStatus later sends, and write into views that
 * showDialog stored in the lateinit fields. The print tap stores isPrint and selectedPos, which
 * onPermissionGranted later reads to request the file.
 */
package com.nornevex.nornevex.adapter

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.nornevex.nornevex.R
import com.nornevex.nornevex.activity.FileSelectionActivity
import com.nornevex.nornevex.activity.MissedDrawActivity
import com.nornevex.nornevex.activity.NewOrdersActivity
import com.nornevex.nornevex.activity.OrderSubjectsActivity
import com.nornevex.nornevex.activity.PatientAddActivity
import com.nornevex.nornevex.activity.PatientsActivity
import com.nornevex.nornevex.activity.RegularPatientActivity
import com.nornevex.nornevex.application.AppConstants
import com.nornevex.nornevex.application.MyApplication
import com.nornevex.nornevex.barcode.scannerView
import com.nornevex.nornevex.helper.ImagePicker
import com.nornevex.nornevex.helper.ImagePicker3
import com.nornevex.nornevex.helper.PermissionHelper
import com.nornevex.nornevex.helper.SharedPreferenceUtility
import com.nornevex.nornevex.helper.Utils
import com.nornevex.nornevex.interfaces.RecyclarLister
import com.nornevex.nornevex.model.Order
import com.nornevex.nornevex.model.Patient
import com.nornevex.nornevex.print.BluetoothStateHolder
import com.nornevex.nornevex.service.WebServiceHandler
import com.nornevex.nornevex.service.WebServiceListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends ArrayAdapter<Order> but keeps its rows in patientList; getCount and getView read only
 * that list, so the superclass's own item storage plays no part in what is shown. The context is
 * cast to Activity throughout, so the adapter must be created with an Activity.
 */
class PatientAdapter(
    context: Context,
    id: Int,
    list: ArrayList<Patient>,
    reasonsIds: ArrayList<String>,
    reasons: ArrayList<String>,
    rejectionimageicon: Int,
    onClecks: OnClecks,
    galleryaccessinapp:Int,latitude:String,longitude:String,barcodeprinting: Int,
    bluetoothService: BluetoothStateHolder?
) : ArrayAdapter<Order>(context, id), PermissionHelper.PermissionCallback, ImagePicker3.Picker, FileSelectionActivity.FilePicker, ImagePicker.Picker,scannerView.BarcodePicker  {


    /**
     * Set by changeStatus to 1 for a reject and to 5 otherwise; the value picks the endpoint the
     * request goes to.
     */
    var newStatus: Int = 0
    /**
     * Receives each checkbox change with the row position and the whole list. getView dereferences
     * it with !!, so setClickListener must have been called with a non-null listener before any
     * row's box changes state.
     */
    private var itemClickListener: RecyclarLister? = null
    /**
     * When 1, the reject dialog shows its file and camera section; any other value hides it.
     */
    var rejectionimageicon=rejectionimageicon
    var onClecks=onClecks
    /**
     * When 1, the second camera icon opens ImagePicker; any other value opens ImagePicker3. Both
     * report back to this adapter.
     */
    var galleryaccessinapp=galleryaccessinapp
    /**
     * Set by the print button so that onPermissionGranted requests a label file instead of opening
     * a picker.
     */
    var isPrint=false
    /**
     * Row index of the patient whose label file is fetched, read in onPermissionGranted.
     */
    var selectedPos=0
    /**
     * Sent as the coordinates of reject, laboratory and batch requests; the collect request reads
     * PREF_LAT and PREF_LONG from preferences instead.
     */
    var latitude=latitude
    var longitude=longitude
    /**
     * When 1, each row shows its print button (layoutMessage).
     */
    var barcodeprinting=barcodeprinting
    /**
     * Passed with !! to Utils.downloadFile2, so it must be non-null by the time a label file link
     * arrives.
     */
    var bluetoothService = bluetoothService

    /**
     * Rebuilt from the row's ordersArray each time the laboratory form is submitted, and sent
     * through ArrayList.toString, so ids 12 and 15 go out as "[12, 15]".
     */
    var myOrderIdForLabList: ArrayList<String> = ArrayList()

    /**
     * Last date and time picked. mHour and mMinute also seed the time picker, so it opens at 00:00
     * until a time has been picked, and at the last picked time after that.
     */
    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0
    private var mHour: Int = 0
    private var mMinute: Int = 0
    /**
     * Cleared when the status or drop dialog opens, and set true when a date or time field is
     * tapped or a value is set.
     */
    var isDateSelected: Boolean = false
    var isTimeSelected: Boolean = false
    companion object {
        /**
         * Replaced with a new helper on every getView, bound to this adapter's context. The print
         * button asks PatientsActivity.permissionHelper, not this one.
         */
        var permissionHelper: PermissionHelper? = null
    }

    /**
     * Every code scanned through onBarcodePicked, in scan order. The collect request sends it as
     * scan_data in ArrayList.toString form, such as "[A1, B2]".
     */
    var myBarcodeList: ArrayList<String> = ArrayList()
    /**
     * File names for display, kept in step with myImagePathList: both gain one entry per pick, and
     * both are cleared together, either by the delete icon or after a successful status change.
     */
    var myImageList: ArrayList<String> = ArrayList()
    /**
     * Full paths of the picked files; each becomes one "image" part of the status request when
     * imgPath is non-empty.
     */
    var myImagePathList: ArrayList<String> = ArrayList()

    var mContext: Context = context
    /**
     * Created on the thread that builds the adapter and so bound to that thread's looper; the
     * progress thread posts its view updates through it.
     */
    val handler = Handler()
    var progressbars: ProgressBar? = null
    /**
     * Progress dialog made by showProgressDialog; the status response dismisses it through this
     * field.
     */
    var dialog: Dialog? = null
    /**
     * Numeric status of the row opened in showDialog. changeStatus sets it to 1 for a reject, and
     * showProgressDialog starts counting from it.
     */
    var status: Int = 0
    /**
     * Assigned each time showDialog opens a status dialog. The picker and scanner callbacks write
     * into these views, so showDialog must have run before any of those callbacks is invoked.
     */
    lateinit var txtFileName: TextView
    lateinit var imgDelete: ImageView
    lateinit var layoutSelected: RelativeLayout
    lateinit var layoutBarcode: RelativeLayout
    lateinit var txtBarCodeDetails: TextView

    val resId: Int = id
    /**
     * Path of the last picked file or image. A non-empty value is what makes changeStatus attach
     * every path in myImagePathList.
     */
    var imgPath = ""
    /**
     * Holds only the last scanned code; myBarcodeList holds all of them.
     */
    var barCodeString = ""
    val patientList: ArrayList<Patient> = list
    /**
     * Indexed by the reason spinner's position, so it must line up with reasonList entry for
     * entry.
     */
    var reasonIDList: ArrayList<String> = reasonsIds
    /**
     * Filled by getLaboratoryList with a placeholder at index 0 followed by the server's entries;
     * laboratoryIDList holds the matching ids at the same indexes.
     */
    var laboratoryList: ArrayList<String> = ArrayList()
    var laboratoryIDList: ArrayList<String> = ArrayList()

    var reasonList: ArrayList<String> = reasons
    /**
     * Set by the camera and file icons. If no print is pending, onPermissionGranted opens the file
     * picker when this is true and ImagePicker when it is false.
     */
    var openFile: Boolean = false
    var statusArrayList: ArrayList<String> = ArrayList()
    /**
     * Request code handed to the PermissionHelper built in getView.
     */
    val REQUEST_WRITE_STORAGE = 1002

    /**
     * Must be called before any row's checkbox can change, because getView's checkbox listener
     * uses this listener with !!.
     */
    fun setClickListener(itemClickListener: RecyclarLister?) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Views looked up once per inflated row and kept in the row's tag, so a recycled row is bound
     * without new findViewById calls.
     */
    class ViewHolder {
        internal var txtName1: TextView? = null
        internal var txtDate: TextView? = null
        internal var txtUrgency: TextView? = null
        internal var txtRoom: TextView? = null
        internal var txtStatus: TextView? = null
        internal var imgWarning: ImageView? = null
        internal var txtetime: TextView? = null
        internal var txtTime: TextView? = null
        internal var layoutPrint: LinearLayout? = null
        internal var imgprint: ImageView? = null
        internal var layoutCollect: LinearLayout? = null
        internal var layoutLaboratory: LinearLayout? = null
        internal var layoutdropcollection: LinearLayout? = null
        internal var layoutMessage: LinearLayout? = null
        internal var layoutReject: LinearLayout? = null
        internal var checkbox: CheckBox? = null
        internal var txtstate: TextView?=null
        internal var layout:LinearLayout?=null
        internal var imgTimeDraw: ImageView?=null
        internal var imgTimeDraw1: ImageView?=null
        internal var layoutPrintReq: LinearLayout?=null
        internal var txtCurrency: TextView?=null
        internal var txtTotalOrders: TextView?=null
        internal var notValidate: TextView?=null
        internal var imgmissed: ImageView?=null
        internal var layoutmissed: LinearLayout?=null
    }
    /**
     * Binds the patient at position into a new or recycled row. Fresh click listeners are attached
     * each time, each capturing this position. Most visibility checks set both the shown and the
     * hidden case, so a recycled row does not keep state from its previous patient.
     */
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {


            val vi = LayoutInflater.from(context)
            // Inflated with attachToRoot false; the ListView attaches the returned view itself.
            convertView = vi.inflate(resId, parent, false)
            holder = ViewHolder()

            holder.txtName1 = convertView?.findViewById(R.id.txtName1)
            holder.layoutPrintReq = convertView?.findViewById(R.id.layoutPrintReq)
            holder.layout = convertView?.findViewById(R.id.layout)
            holder.txtstate = convertView?.findViewById(R.id.txt_state)
            holder.txtetime = convertView?.findViewById(R.id.txtetime)

            holder.txtUrgency = convertView?.findViewById(R.id.txtUrgency)
            holder.txtDate = convertView?.findViewById(R.id.txtDate)
            holder.txtRoom = convertView?.findViewById(R.id.txtRoom)
            holder.txtStatus = convertView?.findViewById(R.id.textStatus)
            holder.imgTimeDraw = convertView?.findViewById(R.id.imgTimeDraw)
            holder.txtCurrency=convertView?.findViewById(R.id.txtCurrency)
            holder.notValidate=convertView?.findViewById(R.id.notValidated)
            holder.txtTotalOrders = convertView?.findViewById(R.id.txtTotalOrders)
            holder.imgWarning = convertView?.findViewById(R.id.imgWarning)

            holder.txtTime = convertView?.findViewById(R.id.txtTime)
            holder.layoutPrint = convertView?.findViewById(R.id.layoutPrint)
            holder.imgprint = convertView?.findViewById(R.id.imgprint)
            holder.layoutCollect = convertView?.findViewById(R.id.layoutCollect)
            holder.layoutLaboratory = convertView?.findViewById(R.id.layoutLaboratory)
            holder.layoutdropcollection = convertView?.findViewById(R.id.layoutdropcollection)
            holder.layoutMessage = convertView?.findViewById(R.id.layoutMessage)
            holder.layoutReject = convertView?.findViewById(R.id.layoutReject)
            holder.imgTimeDraw1 = convertView?.findViewById(R.id.imgTimeDraw1)
            holder.imgmissed = convertView?.findViewById(R.id.imgmissed)
            holder.layoutmissed = convertView?.findViewById(R.id.layoutmissed)
            holder.checkbox = convertView?.findViewById(R.id.checkbox)

            convertView?.tag = holder
        } else {
            // A recycled row already carries its ViewHolder in its tag from the inflate branch.
            holder = convertView.tag as ViewHolder
        }

        // Needs mContext to be an Activity; the cast throws otherwise.
        permissionHelper =PermissionHelper(mContext as Activity, arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA),
            REQUEST_WRITE_STORAGE)

        holder.txtName1?.text = patientList[position].patientName
        holder.txtDate?.text = patientList[position].patientDob
        holder.txtUrgency?.text = patientList[position].urgency
        // Shown as "Room " followed by the room value, for example "Room 12".
        holder.txtRoom?.text = "Room " + patientList[position].room
        holder.txtStatus?.text = patientList[position].statusName
        holder.txtetime?.text = patientList[position].elapsed_time
        // stat_order 1 shows the state label, and shows the elapsed time only when it is neither
        // null nor empty; any other value hides both.
        if(patientList[position].stat_order==1){
            holder.txtstate?.visibility=View.VISIBLE
            if(patientList[position].elapsed_time!=null && !patientList[position].elapsed_time.equals("")){
                holder.txtetime?.visibility=View.VISIBLE
            }
            else{
                holder.txtetime?.visibility=View.GONE
            }

        }
        else{
            holder.txtstate?.visibility=View.GONE
            holder.txtetime?.visibility=View.GONE
        }

        if(barcodeprinting==1){
            holder.layoutMessage?.visibility=View.VISIBLE
        }
        else{
            holder.layoutMessage?.visibility=View.GONE
        }
        // Requests the laboratory list on each bind; the response refills laboratoryList and
        // laboratoryIDList on the UI thread.
        getLaboratoryList(context as Activity)
        // Chooses the badge color by status code. "1" and "2" share one drawable and "5" and "6"
        // share another; any other code leaves the badge background unchanged.
        when (patientList[position].status) {
            "0" -> {
                holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_assigned)
            }
            "1", "2" -> {
                holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_accepted)
            }
            "3" -> {
                holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_enroute)
            }
            "4" -> {
                holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_arrived)
            }
            "5" -> {
                holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_collected)
            }
            "6" -> {
                holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_collected)
            }
        }
        holder.txtCurrency?.text=patientList[position].labTestCode
        // totalOrders is a string, so a value of "3" reads "3 Total Orders".
        holder.txtTotalOrders?.text = patientList[position].totalOrders+ " Total Orders"
        // The clock icon and draw time appear only when drawTimePicture is 1; otherwise the text
        // is cleared.
        if (patientList[position].drawTimePicture == 1)
        {
            holder.imgTimeDraw?.visibility = View.VISIBLE
            holder.txtTime?.text=patientList[position].drawTime
        }
        else
        {
            holder.imgTimeDraw?.visibility = View.GONE
            holder.txtTime?.text= ""
        }
        if (patientList[position].warningStatus == 1) {
            holder.imgWarning?.visibility = View.VISIBLE
        }
        else{
            holder.imgWarning?.visibility = View.GONE
        }
        // Hidden first, so that a recycled row drops the last patient's drop-collection and missed-draw buttons.
        holder.layoutdropcollection?.visibility = View.GONE
        holder.layoutmissed!!.visibility = View.GONE
        // Status "5": the laboratory button appears only once orderValidate is "1"; otherwise the
        // not-validated label shows. Collect and reject are hidden.
        if(patientList[position].status.toString().equals("5")){
            if(patientList[position].orderValidate.equals("1"))
            {
                // Requests the list again, in addition to the request made for every row above.
                getLaboratoryList(mContext as Activity)
                holder.layoutLaboratory?.visibility = View.VISIBLE
                holder.notValidate?.visibility = View.GONE

            }
            else{
                holder.notValidate?.visibility = View.VISIBLE
                holder.layoutLaboratory?.visibility = View.GONE

            }


            // orderType 2 adds the draw-time icon and the missed-draw button to a collected row.
            if (patientList[position].orderType==2) {
                holder.imgTimeDraw1?.visibility = View.VISIBLE
                holder.layoutmissed!!.visibility = View.VISIBLE
            }

            else{
                holder.imgTimeDraw1?.visibility = View.GONE
            }
            holder.layoutCollect?.visibility=View.GONE
            holder.layoutReject?.visibility=View.GONE

        }
        else if (patientList[position].status.toString().equals("4")){
            holder.layoutLaboratory?.visibility = View.GONE
            holder.layoutCollect?.visibility=View.VISIBLE
            holder.layoutReject?.visibility=View.VISIBLE
            holder.notValidate?.visibility = View.GONE
            holder.imgTimeDraw1?.visibility = View.GONE
        }
        else{
            holder.layoutLaboratory?.visibility = View.GONE
            holder.layoutCollect?.visibility=View.GONE
            holder.layoutReject?.visibility=View.VISIBLE
            holder.notValidate?.visibility = View.GONE
            holder.imgTimeDraw1?.visibility = View.GONE

        }
        // Overrides the hiding done earlier: an arrived row of orderType 2 also gets drop
        // collection and missed draw.
        if(patientList[position].status.toString().equals("4")&&patientList[position].orderType==2){
            holder.layoutdropcollection?.visibility = View.VISIBLE
            holder.layoutmissed!!.visibility = View.VISIBLE

        }
        // The permission request comes back in onPermissionGranted, which reads isPrint and
        // selectedPos set here to fetch this patient's label file. Nothing happens when
        // PatientsActivity.permissionHelper is null.
        holder.layoutMessage?.setOnClickListener {
            isPrint = true
            selectedPos = position
            if (PatientsActivity.permissionHelper != null)
                PatientsActivity.permissionHelper?.request(this)
        }
        holder.imgprint?.setOnClickListener {
            mContext.startActivity(
                Intent(
                    mContext,
                    OrderSubjectsActivity::class.java
                ).putExtra(
                    "orderId",
                    patientList[position].orderID.toString()
                ).putExtra("orderCode",patientList[position].orderCode)
            )
        }
        // The extra keys, including "otderId", are what the receiving activity reads, so they must
        // stay exactly as written.
        holder.imgmissed?.setOnClickListener {
            var intent=Intent(mContext,MissedDrawActivity::class.java)
            intent.putExtra("clientId", patientList[position].clientID)
            intent.putExtra("otderId", patientList[position].orderID.toString())
            intent.putExtra("ppname", patientList[position].patientName.toString())
            intent.putExtra("pId", patientList[position].patientID.toString())
            mContext.startActivity(intent)
        }
        // orderType 2 goes to PatientAddActivity; other types go to RegularPatientActivity, which
        // also receives the patient id.
        holder.layoutCollect?.setOnClickListener {
            if (patientList[position].orderType==2) {
                var intent=Intent(mContext,PatientAddActivity::class.java)
                intent.putExtra("clientId", patientList[position].clientID)
                intent.putExtra("otderId", patientList[position].orderID.toString())
                intent.putExtra("ppname", patientList[position].patientName.toString())
                mContext.startActivity(intent)
            }
            else{
                var intent=Intent(mContext,RegularPatientActivity::class.java)
                intent.putExtra("clientId", patientList[position].clientID)
                intent.putExtra("otderId", patientList[position].orderID.toString())
                intent.putExtra("ppname", patientList[position].patientName.toString())
                intent.putExtra("pId", patientList[position].patientID.toString())
                mContext.startActivity(intent)
            }


        }
        holder.layoutdropcollection?.setOnClickListener {

            // The order id is passed as a string, and batchCollect sends it as order_id.
            showDropCollectionDialog(position,patientList[position].orderID.toString())

        }
        holder.layoutReject?.setOnClickListener {
            showDialog("reject", position)
        }
        holder.layoutLaboratory?.setOnClickListener {
            showLaboratoryDialog(position)
        }
        holder.imgTimeDraw1!!.setOnClickListener{
            var intent=Intent(mContext,PatientAddActivity::class.java)
            intent.putExtra("clientId", patientList[position].clientID)
            intent.putExtra("otderId", patientList[position].orderID.toString())
            intent.putExtra("ppname", patientList[position].patientName.toString())
            mContext.startActivity(intent)
        }
        // Opens URL_DOWNLOAD followed by the order id in whatever app handles the link. When no
        // app does, the exception is caught and nothing is shown.
        holder.layoutPrintReq?.setOnClickListener{
            try {
                var url =AppConstants.URL_DOWNLOAD+patientList[position].orderID
                val browserIntent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            url
                        )
                    )
                mContext.startActivity(browserIntent)
            } catch (activityNotFoundException: ActivityNotFoundException) {

            }

        }
        // status is parsed with Integer.parseInt, which throws NumberFormatException if the row's
        // status is not a whole number.
        holder.layout?.setOnClickListener{
            mContext.startActivity(
                Intent(mContext, NewOrdersActivity::class.java).putExtra("name",patientList[position].patientName)
                    .putExtra("clientId",patientList[position].clientID)
                    .putExtra("patientId",patientList[position].patientID)
                    .putExtra("status",Integer.parseInt(patientList[position].status)))
        }
        // Attached before the setChecked below. When a recycled row's box flips during binding,
        // this listener already belongs to the new position, so it reports that row's own
        // selection to getList.
        holder.checkbox!!.setOnCheckedChangeListener{ buttonView, isChecked ->
            if (isChecked) {
                patientList[position].isSelected =true
                itemClickListener!!.getList(true,position,patientList)

            }
            else {
                patientList[position].isSelected =false
                itemClickListener!!.getList(false,position,patientList)

            }

        }
        // Restores the box from the model, since a recycled row keeps its previous checked state.
        if (patientList[position].isSelected==true){
            holder.checkbox!!.setChecked(true)
        }
        else{
            holder.checkbox!!.setChecked(false)
        }
        // orderType 2 rows get neither the requisition print button nor a selection box.
        if(patientList[position].orderType==2){
            holder.layoutPrintReq?.visibility=View.GONE
            holder.checkbox?.visibility=View.GONE
        }
        else{
            holder.layoutPrintReq?.visibility=View.VISIBLE
            holder.checkbox?.visibility=View.VISIBLE
        }
        return convertView as View
    }

    /**
     * Row count comes from patientList, matching what getView indexes.
     */
    override fun getCount(): Int {
        return patientList.size
    }

     /**
      * Builds the status dialog. type "reject" shows the reason spinner and hides the draw fields;
      * "collect" adds a checkbox per order; any other type shows the draw fields only. Submit
      * validates the input, then hands everything to changeStatus. The dialog's file and barcode
      * views are stored in the adapter's lateinit fields for the picker callbacks.
      */
     private fun showDialog(type: String, position: Int) {
        // Throws NumberFormatException for a non-numeric status. On submit the value is compared
        // with 4 to decide whether draw data is required.
        this.status = Integer.parseInt(patientList[position].status)
        isDateSelected = false
        isTimeSelected = false
        val activity = mContext as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
        }


        val lp =   WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        // Leaves a margin of 80 pixels in total: on a 1080-pixel-wide display the dialog is 1000
        // pixels wide.
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp


        val txtOrder = dialog.findViewById(R.id.txtOrder) as TextView
        txtOrder.text =
            "Change the order status for #" + patientList[position].orderCode


        val etNotes = dialog.findViewById(R.id.etNotes) as EditText
        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val fileSelectLayout = dialog.findViewById(R.id.file_select_layout) as LinearLayout
        val imgFile = dialog.findViewById(R.id.imgFile) as ImageView
        layoutBarcode = dialog.findViewById(R.id.layoutBarcode) as RelativeLayout
        layoutSelected = dialog.findViewById(R.id.layoutSelected) as RelativeLayout
        txtFileName = dialog.findViewById(R.id.txtFileName) as TextView
        txtBarCodeDetails = dialog.findViewById(R.id.txtScanDetails) as TextView
        imgDelete = dialog.findViewById(R.id.imgDelete) as ImageView
        val imgCamera = dialog.findViewById(R.id.imgCamera) as ImageView
        val imgBarCode = dialog.findViewById(R.id.imgBarcode) as ImageView
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val spinnerLocality = dialog.findViewById(R.id.spinnerLocality) as Spinner
        val spinnerReason = dialog.findViewById(R.id.spinnerReason) as Spinner
        val etOther = dialog.findViewById(R.id.etOther) as EditText
        val layoutDraw =dialog.findViewById(R.id.layoutDraw) as LinearLayout
        val layoutRejectReason =dialog.findViewById(R.id.layoutRejectReason) as LinearLayout
        val etDrawDate=dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime=dialog.findViewById(R.id.etDrawTime) as EditText
        val txtTitle=dialog.findViewById(R.id.txtTitle) as TextView
        val scrollOrderIds=dialog.findViewById(R.id.scrollOrderIds) as ScrollView
        val layoutIds=dialog.findViewById(R.id.layoutIds) as LinearLayout
        val fileselectlayouts=dialog.findViewById(R.id.file_select_layouts) as LinearLayout
        val imgCamera2 = dialog.findViewById(R.id.imgCamera2) as ImageView

        val d = Date()
        // Both fields start at the current moment, as HH:mm and yyyy-MM-dd, until the pickers
        // change them.
        val sdf = SimpleDateFormat("HH:mm")
        val currentDateTimeString = sdf.format(d)
        etDrawTime.setText(currentDateTimeString)
        etDrawDate.setText(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
        fileSelectLayout.visibility = View.GONE


        if (type == "collect") {
            scrollOrderIds.visibility=View.VISIBLE
            layoutIds.visibility=View.VISIBLE
            fileSelectLayout.visibility = View.VISIBLE
            layoutRejectReason.visibility = View.GONE

            // Adds one checked box per order in the row's ordersArray; unchecking one opens
            // showSingleRejectDialog for that order.
            setCheckableIds(layoutIds,position)
            txtTitle.text=patientList[position].patientName
        }

        val spinnerStatus = dialog.findViewById(R.id.spinnerStatus) as Spinner
        val txtStatus = dialog.findViewById(R.id.txtStatus) as TextView
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE
        // Clearing imgPath as well keeps changeStatus from attaching files, since it checks
        // imgPath before adding parts.
        imgDelete.setOnClickListener{
            myImagePathList.clear()
            myImageList.clear()
            layoutSelected.visibility=View.GONE
            imgPath=""
        }
        // The spinner shows reasonList while submit reads reasonIDList at the same position, so
        // the entries at each index must belong together.
        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, reasonList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReason.adapter = adapter
        btnCancel.setOnClickListener { dialog.dismiss() }
        etDrawDate.setOnClickListener {
            isDateSelected = true
            show_Datepicker(etDrawDate)
        }
        etDrawTime.setOnClickListener {
            isTimeSelected = true
            show_Timepicker(etDrawTime)
        }
        if(type == "reject") {
            layoutRejectReason.visibility=View.VISIBLE
            layoutDraw.visibility=View.GONE
            fileselectlayouts.visibility=View.VISIBLE
            // Overrides the line above: the file section stays visible only when
            // rejectionimageicon is 1.
            if (rejectionimageicon == 1) {
                fileselectlayouts.visibility = View.VISIBLE
            }
            else{
                fileselectlayouts.visibility = View.GONE
            }

        }
        else{
            layoutRejectReason.visibility = View.GONE
            layoutDraw.visibility=View.VISIBLE
        }

        // The free-text field is only relevant when "OTHER" is picked as draw locality
        spinnerLocality.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                if (spinnerLocality.selectedItem.toString() == "OTHER") {
                    etOther.visibility = View.VISIBLE
                } else {
                    etOther.visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The scanner gets this adapter as a static listener and returns the code through
        // onBarcodePicked.
        imgBarCode.setOnClickListener{
            scannerView.setOnBarcodePickListener(this)
            mContext.startActivity(Intent(mContext, scannerView::class.java))
        }
        // The result returns through onImagePicked. Setting openFile to true means a later
        // permission grant opens the file picker.
        imgCamera.setOnClickListener{
            openFile = true
            ImagePicker.picker = this
            mContext.startActivity(Intent(mContext, ImagePicker::class.java))
        }
        imgCamera2.setOnClickListener{
            openFile = true
            if(galleryaccessinapp==1){
                ImagePicker.picker = this
                mContext.startActivity(Intent(mContext, ImagePicker::class.java))
            }
            else{
                ImagePicker3.picker = this
                mContext.startActivity(Intent(mContext, ImagePicker3::class.java))
            }

        }
        // The result returns through onFilesSelected, which adds to the same image lists the
        // camera uses.
        imgFile.setOnClickListener {
            openFile = true
            FileSelectionActivity.setOnFilePickListener(this)
            mContext.startActivity(
                Intent(
                    mContext,
                    FileSelectionActivity::class.java
                ).putExtra("filter", "file")
            )
        }

        btnUpdate.setOnClickListener {
            // Notes are trimmed, so notes made only of spaces count as empty for the reject check;
            // the other field is not trimmed.
            val notes = etNotes.text.toString().trim()
            val other = etOther.text.toString()
            var drawLocality = ""
           var ids = ""

            // Draw data is required only for an arrived row (status 4) that is not being rejected.
            // It needs at least one checked order, a locality past index 0, and text when "OTHER"
            // is chosen.
            if (status == 4&&type != "reject") {
               ids = getCheckedIds(layoutIds)
                if (TextUtils.isEmpty(ids)) {
                    Toast.makeText(activity, "Please select atleast one order id", Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }
                drawLocality = spinnerLocality.selectedItem.toString()
                if (spinnerLocality.selectedItemPosition == 0) {
                    Toast.makeText(activity, "Select draw locality first", Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }

                if (spinnerLocality.selectedItem.toString().equals("OTHER") &&TextUtils.isEmpty(other)) {
                    Toast.makeText(activity, "Please fill other field", Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }
            }

            // A reject needs a real reason and non-empty notes.
            if(type.equals("reject"))
            {    if (spinnerReason.selectedItem.toString().equals("Select Reason")) {
                    Toast.makeText(activity, "Please Select Reason", Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }
                  else if (TextUtils.isEmpty(notes)) {
                    Toast.makeText(activity, "please enter notes", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                 }

            }

            // Looked up for every type, so reasonIDList needs an entry at whatever position the
            // reason spinner shows, including its default of 0.
            val reasonId = reasonIDList[spinnerReason.selectedItemPosition]
              changeStatus(dialog, notes,other,drawLocality,etDrawDate,etDrawTime,type,position,activity,reasonId,ids)
        }
        dialog.show()
    }

    /**
     * Builds the drop collection dialog, with a spinner of patient counts, a draw date and time,
     * and a notes field, and sends them through batchCollect.
     */
    private fun showDropCollectionDialog(position: Int,orderid:String) {
        // Fills the counts "0" to "100", 101 entries, so spinner position n shows the string n;
        // the default selection is "0".
        val patientCounts = arrayOfNulls<String>(101)
        var i = 0
        do {
            patientCounts[i]=i.toString()
            i++
        } while (i!=101)
        isDateSelected = false
        isTimeSelected = false
        val activity = mContext as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_drop)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
        }


        val lp =   WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button

        val etDrawDate=dialog.findViewById(R.id.etcymnder) as EditText
        val etDrawTime=dialog.findViewById(R.id.ettime) as EditText
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val etReason = dialog.findViewById(R.id.etReason) as EditText

        val d = Date()
        val sdf = SimpleDateFormat("HH:mm")
        val currentDateTimeString = sdf.format(d)
        etDrawTime.setText(currentDateTimeString)
        etDrawDate.setText(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))

        val spinnerStatus = dialog.findViewById(R.id.spinnerStatus) as Spinner
        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, patientCounts)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = adapter

        btnCancel.setOnClickListener { dialog.dismiss() }

        spinnerStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // No check is made here; a count of "0" and empty notes are sent as they are.
        btnUpdate.setOnClickListener {
            val totalPatients = spinnerStatus.selectedItem.toString()
            val notes = etReason.text.toString()
            batchCollect(dialog, etDrawDate, etDrawTime, position,activity,orderid,totalPatients, notes)
        }
        etDrawDate.setOnClickListener {
            isDateSelected = true
            show_Datepicker(etDrawDate)
        }
        etDrawTime.setOnClickListener {
            isTimeSelected = true
            show_Timepicker(etDrawTime)
        }
        dialog.show()
    }

    /**
     * Opened when one order's box is unchecked in the collect dialog. It rejects just that order
     * and leaves the collect dialog open.
     */
    private fun showSingleRejectDialog(
        orderCode: String,
        orderId: Int,
        position: Int,
        layoutIds: LinearLayout
    ) {
        val activity = mContext as Activity

        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
        }


        val lp =   WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val txtOrder = dialog.findViewById(R.id.txtOrder) as TextView
        txtOrder.text =
            "Change the order status for #$orderCode"

        val etNotes = dialog.findViewById(R.id.etNotes) as EditText
        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val fileSelectLayout = dialog.findViewById(R.id.file_select_layout) as LinearLayout
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button

        val spinnerReason = dialog.findViewById(R.id.spinnerReason) as Spinner

        val etOther = dialog.findViewById(R.id.etOther) as EditText
        val layoutDraw =dialog.findViewById(R.id.layoutDraw) as LinearLayout
        val layoutRejectReason =dialog.findViewById(R.id.layoutRejectReason) as LinearLayout
        val etDrawDate=dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime=dialog.findViewById(R.id.etDrawTime) as EditText


        val spinnerStatus = dialog.findViewById(R.id.spinnerStatus) as Spinner
        val txtStatus = dialog.findViewById(R.id.txtStatus) as TextView
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE
        fileSelectLayout.visibility = View.GONE


        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, reasonList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReason.adapter = adapter
        // Cancel rechecks every box in layoutIds, which restores the one just unchecked. Checking
        // a box does not reopen this dialog, because the box listener acts only on unchecking.
        btnCancel.setOnClickListener {

            dialog.dismiss()

            var childCount = layoutIds.childCount
            for (i in 0 until childCount) {
                val child = layoutIds.getChildAt(i)
                (child as CheckBox).isChecked = true
            }

        }

        layoutRejectReason.visibility=View.VISIBLE
        layoutDraw.visibility=View.GONE


        // Submit rejects this one order. Passing layoutIds makes changeStatus remove the order's
        // box on success instead of redrawing the list.
        btnUpdate.setOnClickListener {
            val notes = etNotes.text.toString().trim()
            val other = etOther.text.toString()
            var drawLocality = ""
            // As in the main reject dialog, the "Select Reason" placeholder can't be sent.
            if (spinnerReason.selectedItem.toString().equals("Select Reason")) {
                Toast.makeText(activity, "Please Select Reason", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(notes)) {
                Toast.makeText(activity, "Write any notes first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val reasonId = reasonIDList[spinnerReason.selectedItemPosition]
            // drawLocality is empty and the date fields go unread, as the reject form sends
            // neither.
            changeStatus(dialog, notes,other,drawLocality,etDrawDate,etDrawTime,"reject",position,activity,reasonId,orderId.toString(),layoutIds)
        }
        dialog.show()

    }

    /**
     * Joins the tags of checked boxes with commas and drops the trailing comma. Boxes tagged 12,
     * 15 and 20 with 15 unchecked give "12,20"; none checked gives "". Every child is cast to
     * CheckBox, so layoutIds must hold nothing else.
     */
    private fun getCheckedIds(layoutIds: LinearLayout): String {
        var ids = ""
        var childCount = layoutIds.childCount
        for (i in 0 until childCount) {
            val child = layoutIds.getChildAt(i)
            val check = child as CheckBox
            if (check.isChecked) {
                ids += check.tag.toString() + ","
            }
        }
        if(ids.endsWith(","))
        {
            ids=ids.substring(0,ids.length-1)
        }

        return ids
    }

    /**
     * Parses the row's ordersArray as a JSON array. Each object needs ordercode, labtestcode and
     * an integer orderid, or JSONException is thrown.
     */
    private fun setCheckableIds(layoutIds: LinearLayout, position: Int) {

        val array=patientList[position].ordersArray
        val jsonArray = JSONArray(array)


        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val checkbox = CheckBox(mContext)
            // The label is the order code and the lab test code separated by a space. The tag
            // holds orderid as an Int for getCheckedIds and the reject flow.
            checkbox.text = jsonObject.getString("ordercode")+" "+jsonObject.getString("labtestcode")
            checkbox.tag = jsonObject.getInt("orderid")
            // Checked before the listener is attached, so this does not open the reject dialog.
            checkbox.isChecked = true
            layoutIds.addView(checkbox)
            checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!isChecked) {
                    val orderId = buttonView.tag as Int
                    val orderCode = jsonObject.getString("ordercode")
                    showSingleRejectDialog(orderCode, orderId, position, layoutIds)
                }
            }
        }

    }

    /**
     * Opens on today's date and writes the pick into etDrawDate as yyyy-MM-dd.
     */
    private fun show_Datepicker(etDrawDate: EditText) {
        val c = Calendar.getInstance()
        val mYearParam = c.get(Calendar.YEAR)
        val mMonthParam = c.get(Calendar.MONTH)
        val mDayParam = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            mContext,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker,
                    year: Int,
                    monthOfYear: Int,
                    dayOfMonth: Int
                ) {
                    isDateSelected = true
                    // DatePicker counts months from 0, hence the +1: month index 2 becomes 3 and
                    // is padded to "03", and day 7 is padded to "07".
                    mMonth = monthOfYear + 1
                    mYear = year
                    mDay = dayOfMonth
                    var yy: String = mYear.toString()
                    var mm: String = mMonth.toString()
                    var dd: String = mDay.toString()
                    if (mMonth.toString().length == 1) {
                        mm = "0$mMonth"
                    }
                    if (mDay.toString().length == 1) {
                        dd = "0$mDay"
                    }
                    etDrawDate.setText(yy + "-" + mm + "-" + dd)
                }
            },
            mYearParam,
            mMonthParam,
            mDayParam
        )

        datePickerDialog.show()

    }

    /**
     * Opens in 24-hour mode; picking hour 9, minute 5 writes "09:05".
     */
    private fun show_Timepicker(etDrawTime: EditText) {
        val timePickerDialog = TimePickerDialog(mContext,
            { view, pHour, pMinute ->
                isTimeSelected = true
                mHour = pHour
                mMinute = pMinute
                var hh: String = mHour.toString()
                var mm: String = mMinute.toString()
                if (mHour.toString().length == 1) {
                    hh = "0$mHour"
                }
                if (mMinute.toString().length == 1) {
                    mm = "0$mMinute"
                }
                etDrawTime.setText(hh + ":" + mm)
            }, mHour, mMinute, true
        )
        timePickerDialog.show()

    }

    /**
     * Builds one of three forms and posts it. The base reject form is replaced by a form with
     * orderids when ids is non-empty, and that form is replaced by the full collect form when the
     * row is arrived and this is not a reject. Picked files are added as "image" parts. newStatus
     * picks the collect or reject endpoint.
     */
    private fun changeStatus(
        dialog: Dialog,
        notes: String,
        other: String,
        drawLocality: String,
        etDrawDate: EditText,
        etDrawTime: EditText,
        type: String,
        position: Int,
        activity: Activity,
        reasonId: String, ids: String,
        layoutIds: LinearLayout?=null
    ) {

        // A reject also sets status to 1, so the status == 4 check below is false and
        // showProgressDialog counts from 1.
        if(type == "reject"){
            newStatus = 1
            status=1
            showProgressDialog(activity, "Please Wait...")
        }
        else{
            newStatus = 5
        }
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val lat = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAT, "")
        val lon = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LONG, "")

        val keys = arrayOf("tech_id", "client_id","patient_id", "reason", "statusnotes", "latitude", "longitude")
        val values = arrayOf(
            userId,
            patientList[position].clientID.toString(),
            patientList[position].patientID,reasonId, notes,latitude,longitude
        )
        var builder = WebServiceHandler.createMultiPartBuilder(keys, values)
        if (!TextUtils.isEmpty(ids)) {
            val keys = arrayOf("tech_id", "client_id","patient_id", "reason", "statusnotes","orderids", "latitude", "longitude")
            val values = arrayOf(
                userId,
                patientList[position].clientID.toString(),
                patientList[position].patientID, reasonId, notes,ids,latitude,longitude
            )
            builder = WebServiceHandler.createMultiPartBuilder(keys, values)
        }


        // Collect form: status is the row's status string, and drawdate joins the two fields as
        // "yyyy-MM-dd HH:mm". scan_data is myBarcodeList in "[a, b]" form, and the coordinates
        // come from PREF_LAT and PREF_LONG.
        if (status == 4 && type != "reject") {
            val drawDate = etDrawDate.text.toString()+" "+etDrawTime.text.toString()
            val keys = arrayOf(
                "tech_id",
                "client_id",
                "patient_id",
                "status",
                "statusnotes",
                "draw_locality",
                "other_data",
                "drawdate",
                "orderids",
                "scan_data",
                "latitude",
                "longitude")
            val values = arrayOf(userId,
                patientList[position].clientID.toString(),
                patientList[position].patientID, patientList[position].status, notes, drawLocality, other,drawDate,ids,myBarcodeList.toString(),lat,lon)
            builder = WebServiceHandler.createMultiPartBuilder(keys, values)

        }
        // Every stored path is attached, not only the latest.
        if (!TextUtils.isEmpty(imgPath)) {
            builder.setType(MultipartBody.FORM)
            for (i in myImagePathList.indices) {
                val imagePath = myImagePathList[i]
                // The result is used as a pair: index 0 is the file name, and index 1 is the media
                // type for the part.
                val nameAndType = WebServiceHandler.getFileNameAndType(imagePath)
                Log.e("type", "" + nameAndType[1])
                builder.addFormDataPart(
                    "image",
                    nameAndType[0],
                    RequestBody.create(MediaType.parse(nameAndType[1]), File(imagePath))
                )
            }
        }
        val handler = WebServiceHandler(activity)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                // Handled on the UI thread because the reply dismisses dialogs and changes views.
                activity.runOnUiThread {
                    // Dismisses the progress dialog whatever the server answered.
                    this@PatientAdapter.dialog?.dismiss()
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status") == "OK") {
                        dialog.dismiss()
                        // The picked images went out with this change, so the next one starts without them.
                        imgPath = ""
                        myImagePathList.clear()
                        myImageList.clear()
                        if (type == "reject" && layoutIds != null) {
                            // A single order was rejected from the collect dialog; drop its checkbox
                            for (i in 0 until layoutIds.childCount) {
                                val checkBox = layoutIds.getChildAt(i) as CheckBox
                                // Tags hold Int order ids and ids is a single id string here, so
                                // order 15 matches when "15" equals "15".
                                if (checkBox.tag.toString() == ids) {
                                    layoutIds.removeView(checkBox)
                                    break
                                }
                            }
                        } else {
                            // Redraws the rows from patientList; the list itself is not changed
                            // here.
                            changeData()
                        }
                    } else {
                        MyApplication.errorAlert(activity, "Unable to change order status", "Order Status")
                    }
                }
            }
        })
        // newStatus 5 goes to the collect endpoint; any other value goes to the reject endpoint.
        if(newStatus==5){
            handler.postMultiPartWithStatus(AppConstants.URL_COLLECT_PATIENT_ORDERS, builder, true)
        }else{
            handler.postMultiPartWithStatus(AppConstants.URL_REJECT_PATIENT_ORDERS, builder, false)
        }
    }

    /**
     * Builds the laboratory delivery dialog: a laboratory spinner, drop date and time, sign-in
     * number and notes. Submit sends every order id of the row to changeStatusLab.
     */
    private fun showLaboratoryDialog(position: Int) {
        val activity = mContext as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val deviceWidth = size.x
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_laboratory)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
        }


        val lp =   WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = deviceWidth - 80
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp



        val etNotes = dialog.findViewById(R.id.etNotes) as EditText
        val etMobile = dialog.findViewById(R.id.etSignInNumber) as EditText

        val btnCancel = dialog.findViewById(R.id.btnCancel) as Button
        val btnUpdate = dialog.findViewById(R.id.btnUpdate) as Button
        val spinnerLaboratory = dialog.findViewById(R.id.spinnerLocality) as Spinner
        // If the list is still empty, a new request is made, but the spinner below is built at
        // once with whatever laboratoryList holds now.
        if(laboratoryList.isEmpty()){
            getLaboratoryList(activity)
        }
        val etDrawDate=dialog.findViewById(R.id.etDrawDate) as EditText
        val etDrawTime=dialog.findViewById(R.id.etDrawTime) as EditText


        val d = Date()
        val sdf = SimpleDateFormat("HH:mm")
        val currentDateTimeString = sdf.format(d)
        etDrawTime.setText(currentDateTimeString)
        etDrawDate.setText(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))

        val adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, laboratoryList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLaboratory.adapter = adapter
        etDrawDate.setOnClickListener {
            isDateSelected = true
            show_Datepicker(etDrawDate)
        }
        etDrawTime.setOnClickListener {
            isTimeSelected = true
            show_Timepicker(etDrawTime)
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        // Updated as the spinner selection changes and read on submit. The placeholder at index 0
        // maps to "", which the submit check refuses.
        var myLabId = ""
        spinnerLaboratory.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                myLabId = laboratoryIDList[pos]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        btnUpdate.setOnClickListener {
            val notes = etNotes.text.toString().trim()
            // The sign-in number is sent untrimmed as signin_no.
            val mobile = etMobile.text.toString()

            val selectedItemPosition = spinnerLaboratory.selectedItemPosition
            if (selectedItemPosition == 0) {
                Toast.makeText(activity, "Please Select Laboratory", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // All orders of the row are delivered; this dialog offers no per-order choice.
            val array=patientList[position].ordersArray
            val jsonArray = JSONArray(array)
            myOrderIdForLabList.clear()

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                myOrderIdForLabList.add(jsonObject.getInt("orderid").toString())
            }
            changeStatusLab(dialog, notes, mobile, myLabId,etDrawDate,etDrawTime, position,activity,myOrderIdForLabList.toString())

        }

        dialog.show()

    }

    /**
     * Posts a delivery to the selected laboratory. drop_date joins the date and time fields, and
     * current_date is the device clock as MM/dd/yyyy HH:mm:ss. An "OK" reply closes the dialog and
     * redraws the list.
     */
    private fun changeStatusLab(
        dialog: Dialog,
        notes: String,
        mobile: String,
        laboratoryId: String,
        etDrawDate: EditText?,
        etDrawTime: EditText?,
        position: Int,
        activity:Activity,
        ids:String
    ) {
        val sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
        val currentDate: String = sdf.format(Date())

        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        // With a null field the ?. chain yields null, and toString turns that into "null", so the
        // drop date would read "null null". The only caller passes both fields.
        val drawDate = etDrawDate?.text.toString()+" "+etDrawTime?.text.toString()
        val keys = arrayOf("tech_id","orderids","patient_id" ,"laboratory_id","drop_date", "signin_no", "notes","latitude","longitude","apptype","current_date")
        // orderids is read from myOrderIdForLabList, the same value the caller passed as ids.
        val values = arrayOf(userId,myOrderIdForLabList.toString(),patientList[position].patientID, laboratoryId,drawDate, mobile,
            notes,latitude,longitude,"android",currentDate)
        val builder = WebServiceHandler.createMultiPartBuilder(keys, values)
        val handler = WebServiceHandler(activity)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                activity.runOnUiThread {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status") == "OK") {
                        dialog.dismiss()
                        changeData()
                    } else {
                        MyApplication.errorAlert(activity, "Unable to deliver orders to laboratory", "Laboratory")
                    }
                }
            }
        })
        handler.postMultiPartWithStatus(AppConstants.URL_DELIVER_TO_LAB, builder, true)
    }

    /**
     * Asks the server for the laboratories of client PatientsActivity.cid, which must be non-null
     * or the !! throws. On "OK" both lists are rebuilt on the UI thread; any other answer leaves
     * them as they were.
     */
    private fun getLaboratoryList(activity: Activity) {
        val keys = arrayOf("tech_id", "client_id")
        val values = arrayOf(
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""),
            PatientsActivity.cid!!)
        val builder = WebServiceHandler.createBuilder(keys, values)
        val handler = WebServiceHandler(activity)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                activity.runOnUiThread {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status") == "OK") {
                        val jsonArray = jsonObject.getJSONArray("data")
                        laboratoryList.clear()
                        laboratoryIDList.clear()
                        // First entry is the placeholder the lab dialog refuses to submit
                        laboratoryList.add("Select Laboratory")
                        laboratoryIDList.add("")
                        for (i in 0 until jsonArray.length()) {
                            val laboratory = jsonArray.getJSONObject(i)
                            laboratoryList.add(laboratory.getString("name"))
                            laboratoryIDList.add(laboratory.getString("id"))
                        }
                    }
                }
            }
        })
        // Uses the plain builder and post, unlike the multipart posts used for status changes.
        handler.post(AppConstants.URL_GET_LABORATORIEST_LIST, builder, false)
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {

    }
    /**
     * Routes a granted permission. A pending print fetches the label file for selectedPos;
     * otherwise openFile chooses between the file picker and ImagePicker.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if(isPrint){
            val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
            val clientId = patientList[selectedPos].clientID.toString()
            val patientId = patientList[selectedPos].patientID
            getFile(techId, clientId, patientId)
        }
        else {
            if (openFile) {
                FileSelectionActivity.setOnFilePickListener(this)
                mContext.startActivity(
                    Intent(
                        mContext,
                        FileSelectionActivity::class.java
                    ).putExtra("filter", "file")
                )
            } else {
                ImagePicker.picker = this
                mContext.startActivity(Intent(mContext, ImagePicker::class.java))
            }
        }
    }

    /**
     * Denial by the system and denial by the user show the same storage alert.
     */
    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity,
            "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity,
            "You need to allow Write Storage Permission", "Write Permission")
    }

    /**
     * Requests the label file for this patient. A reply with status "OK" and a link is handed to
     * Utils.downloadFile2 together with bluetoothService.
     */
    private fun getFile(techId: String, clientId: String, patientId: String) {
        val params = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "client_id", "patient_id"),
            arrayOf(techId, clientId, patientId)
        )
        val handler = WebServiceHandler(mContext)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("ZPLFILE", response)
                (mContext as Activity).runOnUiThread {
                    // An answer that is not JSON, or lacks status or link, is reported as no file.
                    val jsonObject = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                    if (jsonObject.optString("status") == "OK" && jsonObject.has("link")) {
                        val fileURL=jsonObject.getString("link")
                        Utils.downloadFile2(fileURL,mContext as Activity,false, bluetoothService!!)
                    }
                    else {
                        MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                    }
                }
            }
        })
        handler.post(AppConstants.URL_GET_PATIENT_ZPL_FILE, params, true)
    }

    /**
     * Only the first selected file is used. Each pick appends to the name and path lists, and the
     * label lists all names so far one per line, such as "a.jpg\nb.pdf\n".
     */
    override fun onFilesSelected(resultFileList: ArrayList<File?>?) {
        txtFileName.text = ""
        imgPath = resultFileList?.get(0)?.path ?: ""
        if (!TextUtils.isEmpty(imgPath)) {
            myImagePathList.add(imgPath)
            val fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1)
            myImageList.add(fileName)
            if (myImageList.size > 0) {
                val builder = StringBuilder()
                for (str in myImageList) {
                    builder.append(str + "\n")
                }
                txtFileName.text = builder.toString()
                layoutSelected.visibility = View.VISIBLE
            }
            else {
                txtFileName.text = fileName
                layoutSelected.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Works like onFilesSelected, for camera or gallery results; only the path is kept.
     */
    override fun onImagePicked(bitmap: Bitmap?, imagePath: String?) {
        txtFileName.text = ""
        if (!TextUtils.isEmpty(imagePath)) {
            imgPath=imagePath!!
            val fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1)
            myImageList.add(fileName)
            myImagePathList.add(imgPath)
            if (myImageList.size > 0) {
                val builder = StringBuilder()
                for (str in myImageList) {
                    builder.append(str + "\n")
                }
                txtFileName.text = builder.toString()
                layoutSelected.visibility = View.VISIBLE
            }
            else {
                txtFileName.text = fileName
                layoutSelected.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Appends each non-empty code and shows all codes so far, one per line, in the barcode area of
     * the open status dialog.
     */
    override fun onBarcodePicked(barCodeData: String?) {
        if (!TextUtils.isEmpty(barCodeData)) {
            barCodeString=barCodeData.toString()
            myBarcodeList.add(barCodeData.toString())
            if (myBarcodeList.size > 0) {
                val builder = StringBuilder()
                for (str in myBarcodeList) {
                    builder.append(str + "\n")
                }
                txtBarCodeDetails.text = builder.toString()
                layoutBarcode.visibility = View.VISIBLE
            } else {
                txtBarCodeDetails.text = barCodeData
                layoutBarcode.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Posts a batch collection for the order. drawdate joins the date and time fields,
     * current_date is the device clock as MM/dd/yyyy HH:mm:ss, and apptype is "android".
     */
    private fun batchCollect(
        dialog: Dialog,
        etDrawDate: EditText?,
        etDrawTime: EditText?,
        position: Int,
        activity: Activity,
        orderid: String,
        totalPatients: String,
        notes: String
    ) {
        val drawDate = etDrawDate?.text.toString()+" "+etDrawTime?.text.toString()
        val sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
        val currentDate: String = sdf.format(Date())

        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val keys = arrayOf("tech_id","client_id" ,"latitude","longitude","order_id", "totalpatients", "drawdate","notes","apptype","current_date")
        val values = arrayOf(userId,patientList[position].clientID.toString(), latitude,longitude,orderid,totalPatients,
            drawDate,notes,"android",currentDate)
        val builder = WebServiceHandler.createMultiPartBuilder(keys, values)
        val handler = WebServiceHandler(activity)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                activity.runOnUiThread {
                    val jsonObject = JSONObject(response)
                    // On "OK" the drop dialog closes and the rows are redrawn; otherwise an alert
                    // is shown and the dialog stays open.
                    if (jsonObject.getString("status") == "OK") {
                        dialog.dismiss()
                        changeData()
                    } else {
                        MyApplication.errorAlert(activity, "Unable to collect orders", "Batch Collect")
                    }
                }
            }
        })
        // totalPatients is the number picked in the 0 to 100 spinner. The coordinates here come from
        // the constructor's latitude and longitude.
        handler.postMultiPartWithStatus(AppConstants.URL_BATCH_COLLECT, builder, true)
    }


    /**
     * Only tells the ListView to redraw. Every successful request here ends with this call.
     */
    fun changeData()
    {
        this.notifyDataSetChanged()
    }
    /**
     * Creates a cancelable progress dialog and stores it in the dialog field, so the status
     * response can dismiss it. It also starts a background thread that advances the bar.
     */
    fun showProgressDialog(activity: Activity?,msg:String?) {
        dialog = Dialog(activity!!)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog)
        progressbars = dialog!!.findViewById(R.id.progress_horizontal) as ProgressBar
        val text = dialog!!.findViewById(R.id.value123) as TextView
        // Counts from status up to 100 in 200 ms steps and mirrors it on the progress bar
        Thread(Runnable {
            // Counts on its own copy, since showDialog and changeStatus compare the status field
            // with 4. Starting from the 1 set by a reject, it takes 99 steps of 200 ms, about 19.8
            // seconds. The bar runs on time alone; the response handler dismisses the dialog, not
            // reaching 100.
            var progress = status
            while (progress <100) {
                progress += 1
                // Copied into a val so each posted update shows the step it was posted for, not a
                // later value.
                val shown = progress

                try {
                    Thread.sleep(200)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // View changes must run on the UI thread, so the worker posts them through the
                // adapter's handler.
                handler.post {
                    progressbars!!.progress = shown
                    text.text = (shown.toString()+"%")
                }
            }

        }

            ).start()
        dialog!!.show()
        val window = dialog!!.window
        // Applied after show, stretching the window to full width with a height that fits the
        // content.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

}
