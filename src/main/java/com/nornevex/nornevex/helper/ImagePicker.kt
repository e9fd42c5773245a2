package com.nornevex.nornevex.helper

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream

/**
 * Lets the user take a photo or pick one from the gallery, saves it to a file in the app's storage,
 * hands bitmap and path to picker and finishes. The camera and gallery are other apps.
 */
open class ImagePicker : Activity() {

    interface Picker {
        fun onImagePicked(bitmap: Bitmap?, imagePath: String?)
    }

    companion object {
        var picker: Picker? = null
        const val REQUEST_CAMERA = 1
        const val REQUEST_GALLERY = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) choose()
    }

    open fun choose() {
        AlertDialog.Builder(this).setTitle("Attach a photo")
            .setItems(arrayOf("Take Photo", "Choose from Gallery")) { _, which ->
                if (which == 0) takePhoto() else launch(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY)
            }
            .setOnCancelListener { finish() }.show()
    }

    /**
     * The camera app refuses an app that declares CAMERA without holding it, so it is asked first.
     */
    fun takePhoto() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) takePhoto() else finish()
    }

    private fun launch(intent: Intent, requestCode: Int) {
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No app can do this", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bitmap = when {
            resultCode != RESULT_OK || data == null -> null
            requestCode == REQUEST_CAMERA -> data.extras?.get("data") as Bitmap?
            else -> data.data?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
        }
        if (bitmap != null) {
            val folder = File(filesDir, "images")
            folder.mkdirs()
            val file = File(folder, "IMG_" + System.currentTimeMillis() + ".jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            deliver(bitmap, file.path)
        }
        finish()
    }

    open fun deliver(bitmap: Bitmap, path: String) {
        picker?.onImagePicked(bitmap, path)
    }
}
