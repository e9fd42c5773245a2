package com.nornevex.nornevex

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.nornevex.nornevex.activity.PatientsActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: boots PatientsActivity under Robolectric as Android would, for client nornevex.client
 * (default 7) against the server nornevex.server (default the stub's), waits for the list and
 * prints each row's visible texts. Not part of the default test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("clientId", System.getProperty("nornevex.client", "7"))
        val activity = Robolectric.buildActivity(PatientsActivity::class.java, intent).setup().get()
        val list = waitFor { activity.listView.takeIf { it.adapter != null } }
        println(activity.title.toString() + ": " + list.adapter.count)
        for (position in 0 until list.adapter.count) {
            println(texts(list.adapter.getView(position, null, list)).joinToString(" | "))
        }
    }
}
