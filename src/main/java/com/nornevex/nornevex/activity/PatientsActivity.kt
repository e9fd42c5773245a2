package com.nornevex.nornevex.activity

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.widget.ListView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nornevex.nornevex.R
import com.nornevex.nornevex.adapter.OnClecks
import com.nornevex.nornevex.adapter.PatientAdapter
import com.nornevex.nornevex.application.AppConstants
import com.nornevex.nornevex.application.MyApplication
import com.nornevex.nornevex.helper.PermissionHelper
import com.nornevex.nornevex.helper.SharedPreferenceUtility
import com.nornevex.nornevex.interfaces.RecyclarLister
import com.nornevex.nornevex.model.Patient
import com.nornevex.nornevex.print.BluetoothStateHolder
import com.nornevex.nornevex.service.WebServiceHandler
import com.nornevex.nornevex.service.WebServiceListener

import java.util.ArrayList

import org.json.JSONObject

/**
 * The start: the patients of client cid (extra clientId), with their status, reject, collect,
 * laboratory and print actions.
 */
class PatientsActivity : Activity(), RecyclarLister, OnClecks {

    companion object {
        var cid: String? = null
        /** Printing's write-storage permission; PatientAdapter's message button asks it. */
        var permissionHelper: PermissionHelper? = null
        const val REQUEST_WRITE_STORAGE = 1001
        const val REQUEST_LOCATION = 1003
    }

    lateinit var listView: ListView
    var adapter: PatientAdapter? = null
    private val preferences get() = SharedPreferenceUtility.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Patients"
        listView = ListView(this)
        setContentView(listView)
        cid = intent.getStringExtra("clientId") ?: cid
        permissionHelper = PermissionHelper(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_STORAGE)
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            storeLocation()
        } else {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }
        loadPatients()
    }

    /**
     * Keeps the device's last known location under PREF_LAT and PREF_LONG, and hands it to the adapter.
     */
    private fun storeLocation() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
        preferences.put(AppConstants.PREF_LAT, location.latitude.toString())
        preferences.put(AppConstants.PREF_LONG, location.longitude.toString())
        adapter?.latitude = location.latitude.toString()
        adapter?.longitude = location.longitude.toString()
    }

    private fun loadPatients() {
        val builder = WebServiceHandler.createBuilder(arrayOf("tech_id", "client_id"),
            arrayOf(preferences.get(AppConstants.PREF_USER_ID, ""), cid ?: ""))
        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                runOnUiThread { showPatients(JSONObject(response)) }
            }
        })
        handler.post(AppConstants.URL_GET_PATIENTS, builder, true)
    }

    private fun showPatients(json: JSONObject) {
        if (json.getString("status") != "OK") {
            MyApplication.errorAlert(this, "Unable to load patients", "Patients")
            return
        }
        val patients: ArrayList<Patient> = Gson().fromJson(json.getJSONArray("data").toString(),
            object : TypeToken<ArrayList<Patient>>() {}.type)
        // The reject dialog refuses the first reason, so it is a placeholder with an empty id.
        val reasons = arrayListOf("Select Reason")
        val reasonIds = arrayListOf("")
        val reasonArray = json.getJSONArray("reasons")
        for (i in 0 until reasonArray.length()) {
            reasons.add(reasonArray.getJSONObject(i).getString("reason"))
            reasonIds.add(reasonArray.getJSONObject(i).getString("id"))
        }
        val patientAdapter = PatientAdapter(this, R.layout.row_patient, patients, reasonIds, reasons,
            json.getInt("rejectionimageicon"), this, json.getInt("galleryaccessinapp"),
            preferences.get(AppConstants.PREF_LAT, ""), preferences.get(AppConstants.PREF_LONG, ""),
            json.getInt("barcodeprinting"), BluetoothStateHolder(this))
        patientAdapter.setClickListener(this)
        adapter = patientAdapter
        listView.adapter = patientAdapter
    }

    override fun getList(isChecked: Boolean, position: Int, list: ArrayList<Patient>) {
        title = "Patients (" + list.count { it.isSelected } + " selected)"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) storeLocation()
        } else {
            permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
