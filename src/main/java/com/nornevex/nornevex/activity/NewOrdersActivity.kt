package com.nornevex.nornevex.activity

import android.app.Activity
import android.os.Bundle
import android.widget.ListView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nornevex.nornevex.R
import com.nornevex.nornevex.adapter.NewOrderAdapter
import com.nornevex.nornevex.application.AppConstants
import com.nornevex.nornevex.application.MyApplication
import com.nornevex.nornevex.helper.SharedPreferenceUtility
import com.nornevex.nornevex.model.Order
import com.nornevex.nornevex.print.BluetoothStateHolder
import com.nornevex.nornevex.service.WebServiceHandler
import com.nornevex.nornevex.service.WebServiceListener

import java.util.ArrayList

import org.json.JSONObject

/**
 * The orders of one patient (extras name, clientId, patientId, status).
 */
class NewOrdersActivity : Activity() {

    lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("name")
        listView = ListView(this)
        setContentView(listView)
        val builder = WebServiceHandler.createBuilder(arrayOf("tech_id", "client_id", "patient_id"),
            arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, ""),
                intent.getStringExtra("clientId") ?: "", intent.getStringExtra("patientId") ?: ""))
        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                runOnUiThread {
                    val json = JSONObject(response)
                    if (json.getString("status") == "OK") {
                        val orders: ArrayList<Order> = Gson().fromJson(json.getJSONArray("data").toString(),
                            object : TypeToken<ArrayList<Order>>() {}.type)
                        listView.adapter = NewOrderAdapter(this@NewOrdersActivity, R.layout.row_order, orders,
                            intent.getIntExtra("status", 0), BluetoothStateHolder(this@NewOrdersActivity))
                    } else {
                        MyApplication.errorAlert(this@NewOrdersActivity, "Unable to load orders", "Orders")
                    }
                }
            }
        })
        handler.post(AppConstants.URL_GET_PATIENT_ORDERS, builder, true)
    }
}
