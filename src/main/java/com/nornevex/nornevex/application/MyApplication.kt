package com.nornevex.nornevex.application

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface

import com.nornevex.nornevex.helper.SharedPreferenceUtility

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        SharedPreferenceUtility.init(this)
    }

    companion object {
        fun errorAlert(activity: Activity, message: String, title: String) {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show()
        }

        /**
         * Shows the alert with iconRes and one button, coloured colorRes, that closes it and runs action.
         */
        fun singleActionWarningAlert(activity: Activity, message: String, title: String, buttonText: String,
                                     iconRes: Int, colorRes: Int, action: () -> Unit) {
            val alert = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(iconRes)
                .setCancelable(false).setPositiveButton(buttonText) { _, _ -> action() }.show()
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getColor(colorRes))
        }
    }
}
