package com.nornevex.nornevex.activity

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import java.io.File
import java.util.ArrayList

/**
 * Lists the files in the device's Documents and Download folders; the tapped one goes to the
 * listener, then the screen closes.
 */
class FileSelectionActivity : Activity() {

    interface FilePicker {
        fun onFilesSelected(resultFileList: ArrayList<File?>?)
    }

    companion object {
        private var listener: FilePicker? = null

        fun setOnFilePickListener(listener: FilePicker) {
            this.listener = listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Select a file"
        val files = listOf(Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS)
            .flatMap { Environment.getExternalStoragePublicDirectory(it).listFiles()?.toList() ?: emptyList() }
            .filter { it.isFile }
        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.name })
        listView.setOnItemClickListener { _, _, position, _ ->
            listener?.onFilesSelected(arrayListOf<File?>(files[position]))
            finish()
        }
        setContentView(listView)
        if (files.isEmpty()) Toast.makeText(this, "No files to attach", Toast.LENGTH_SHORT).show()
    }
}
