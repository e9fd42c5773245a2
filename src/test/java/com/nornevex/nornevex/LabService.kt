package com.nornevex.nornevex

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView

import com.nornevex.nornevex.activity.PatientsActivity
import com.nornevex.nornevex.application.AppConstants

import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The lab's web service for the tests: answers each URL by its last path segment (FAIL when it has
 * no answer) and keeps every request's path and body. The app's server address points at it.
 */
class LabService : Dispatcher() {
    val server = MockWebServer()
    val answers = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = this
        server.start()
        AppConstants.SERVER_URL = server.url("/").toString()
        answers["getLaboratories"] = """{"status":"OK","data":[{"id":"L1","name":"North Lab"},{"id":"L2","name":"South Lab"}]}"""
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request.path to request.body.readUtf8())
        return MockResponse().setBody(answers[request.path.substringAfterLast('/')] ?: """{"status":"FAIL"}""")
    }

    /** Waits for a request to the URL ending in name and gives its body. */
    fun posted(name: String): String = waitFor { requests.lastOrNull { it.first.endsWith(name) }?.second }

    /** Starts the patients screen of client 7 on these patients and waits for its rows. */
    fun startPatients(vararg patients: String, settings: String = "1,0,1"): PatientsActivity {
        val (image, gallery, printing) = settings.split(",")
        answers["getClientPatients"] = """{"status":"OK","data":[${patients.joinToString(",")}],
            "reasons":[{"id":"31","reason":"Patient refused"},{"id":"32","reason":"No vein"}],
            "rejectionimageicon":$image,"galleryaccessinapp":$gallery,"barcodeprinting":$printing}"""
        val activity = Robolectric.buildActivity(PatientsActivity::class.java, Intent().putExtra("clientId", "7")).setup().get()
        waitFor { activity.listView.adapter }
        return activity
    }
}

/** A patient row's JSON: patient id, status, order type, and more fields as JSON text. */
fun patient(id: Int, status: String, orderType: Int = 1, more: String = "") =
    """{"patientID":"$id","clientID":"7","orderID":"${id}1","orderCode":"OC$id","patientName":"Patient $id",
    "status":"$status","statusName":"Status $status","totalOrders":"2","orderValidate":"1","orderType":$orderType,
    "ordersArray":"[{\"orderid\":${id}1,\"ordercode\":\"OC${id}1\",\"labtestcode\":\"CBC\"},{\"orderid\":${id}2,\"ordercode\":\"OC${id}2\",\"labtestcode\":\"LIP\"}]"$more}"""

/** Runs the main looper until get gives a value, for up to ten seconds. */
fun <T> waitFor(get: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(10)
    }
}

/** The row the list shows at position. */
fun ListView.row(position: Int): View = waitFor { getChildAt(position) }

/** A field's value in a url-encoded or multipart body. */
fun field(body: String, name: String): String? {
    Regex("name=\"$name\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL).find(body)?.let { return it.groupValues[1] }
    return body.split('&').map { it.split('=', limit = 2) }
        .firstOrNull { URLDecoder.decode(it[0], "UTF-8") == name }?.let { URLDecoder.decode(it[1], "UTF-8") }
}
