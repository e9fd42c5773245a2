package com.nornevex.nornevex.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preferences; MyApplication sets it up before any screen runs.
 */
class SharedPreferenceUtility private constructor(private val preferences: SharedPreferences) {

    fun get(key: String, defaultValue: String): String = preferences.getString(key, defaultValue) ?: defaultValue

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    companion object {
        private var instance: SharedPreferenceUtility? = null

        fun init(context: Context) {
            instance = SharedPreferenceUtility(context.getSharedPreferences("nornevex", Context.MODE_PRIVATE))
        }

        fun getInstance(): SharedPreferenceUtility = instance!!
    }
}
