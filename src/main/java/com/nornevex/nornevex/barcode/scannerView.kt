package com.nornevex.nornevex.barcode

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Shows the camera's preview and decodes each frame with ZXing until one holds a barcode; its text
 * goes to the listener, then the screen closes.
 */
@Suppress("DEPRECATION")
class scannerView : Activity(), Camera.PreviewCallback, SurfaceHolder.Callback {

    interface BarcodePicker {
        fun onBarcodePicked(barCodeData: String?)
    }

    companion object {
        private var listener: BarcodePicker? = null

        fun setOnBarcodePickListener(listener: BarcodePicker) {
            this.listener = listener
        }
    }

    private lateinit var preview: SurfaceView
    var camera: Camera? = null
        private set
    private val reader = MultiFormatReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Scan a barcode"
        preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
            return
        }
        camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            Toast.makeText(this, "Camera unavailable", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        camera?.setPreviewCallback(this)
        if (preview.holder.surface?.isValid == true) startPreview()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) finish()
    }

    override fun onPause() {
        super.onPause()
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    private fun startPreview() {
        camera?.setPreviewDisplay(preview.holder)
        camera?.startPreview()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    /**
     * Frames come in the camera's default NV21 format, whose first width x height bytes are the
     * luminance that ZXing reads.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        camera.setPreviewCallback(null)
        listener?.onBarcodePicked(result.text)
        finish()
    }
}
