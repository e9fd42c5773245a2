package com.nornevex.nornevex.application

/**
 * Preference keys and the web service's URLs. Every URL hangs on SERVER_URL, a setting: the system
 * property nornevex.server, else the lab service on this machine.
 */
object AppConstants {
    const val PREF_USER_ID = "user_id"
    const val PREF_LAT = "latitude"
    const val PREF_LONG = "longitude"

    var SERVER_URL: String = System.getProperty("nornevex.server", "http://127.0.0.1:8080/")

    private val BASE_URL get() = SERVER_URL.trimEnd('/') + "/api/"

    val URL_GET_PATIENTS get() = BASE_URL + "getClientPatients"
    val URL_GET_PATIENT_ORDERS get() = BASE_URL + "getPatientOrders"
    val URL_CHANGE_STATUS get() = BASE_URL + "changeOrderStatus"
    val URL_GET_FILE get() = BASE_URL + "getOrderZplFile"
    /** The order id is appended; the requisition opens in a browser. */
    val URL_DOWNLOAD get() = BASE_URL + "downloadRequisition/"
    val URL_COLLECT_PATIENT_ORDERS get() = BASE_URL + "collectPatientOrders"
    val URL_REJECT_PATIENT_ORDERS get() = BASE_URL + "rejectPatientOrders"
    val URL_DELIVER_TO_LAB get() = BASE_URL + "deliverToLaboratory"
    val URL_GET_LABORATORIEST_LIST get() = BASE_URL + "getLaboratories"
    val URL_GET_PATIENT_ZPL_FILE get() = BASE_URL + "getPatientZplFile"
    /** The batch "drop collection" post. */
    val URL_BATCH_COLLECT get() = BASE_URL + "batchCollect"
}
