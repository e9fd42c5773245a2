package com.nornevex.nornevex.interfaces

import com.nornevex.nornevex.model.Patient

import java.util.ArrayList

/**
 * Told by PatientAdapter when a row's checkbox changes.
 */
interface RecyclarLister {
    fun getList(isChecked: Boolean, position: Int, list: ArrayList<Patient>)
}
