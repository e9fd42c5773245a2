package com.nornevex.nornevex.helper

import android.graphics.Bitmap

/**
 * ImagePicker without the gallery: it only takes a photo, for clients without gallery access.
 */
class ImagePicker3 : ImagePicker() {

    interface Picker {
        fun onImagePicked(bitmap: Bitmap?, imagePath: String?)
    }

    companion object {
        var picker: Picker? = null
    }

    override fun choose() {
        takePhoto()
    }

    override fun deliver(bitmap: Bitmap, path: String) {
        ImagePicker3.picker?.onImagePicked(bitmap, path)
    }
}
