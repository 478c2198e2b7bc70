/*
 * Builds its screen in code, with a full-size preview and a capture button pinned bottom centre,
 * then asks for the camera provider asynchronously. Once the provider is ready, preview and
 * capture use cases are bound to this activity's lifecycle on the main thread. Only then is the
 * capture published in imageCapture, which takePhoto needs before it does anything. A failed bind,
 * a saved photo and a failed save each finish the activity with a result.
 */
package com.example.rc_file_picker

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File

/**
 * A CameraX preview with a capture button. EXTRA_CAMERA_FACING picks the lens (CameraX's
 * lens-facing values). A capture is saved as a JPEG and returned with RESULT_OK and its path in
 * "image_path"; back, or a camera that cannot be bound, returns RESULT_CANCELED.
 */
class CameraActivity : ComponentActivity() {
    /**
     * Null until binding succeeds; takePhoto treats null as not ready and ignores the tap.
     */
    private var imageCapture: ImageCapture? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val previewView = PreviewView(this)
        val captureButton = Button(this)
        captureButton.text = "Capture"
        captureButton.setOnClickListener { takePhoto() }
        val root = FrameLayout(this)
        root.addView(previewView)
        root.addView(
            captureButton,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
        )
        setContentView(root)

        // With no extra, the back lens is used.
        val lensFacing = intent.getIntExtra(EXTRA_CAMERA_FACING, CameraSelector.LENS_FACING_BACK)
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs only once the future completes, so get() below returns without
        // blocking. The main executor keeps the binding on the UI thread.
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val capture = ImageCapture.Builder().build()
                // The provider is shared across the process, so earlier bindings are cleared
                // before these two use cases are bound.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.Builder().requireLensFacing(lensFacing).build(),
                    preview,
                    capture
                )
                imageCapture = capture
            } catch (e: Exception) {
                // Any bind failure, such as no camera with the requested lens, ends the screen as
                // cancelled.
                setResult(RESULT_CANCELED)
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        val capture = imageCapture ?: return
        // The millisecond timestamp keeps successive captures in the cache directory from
        // replacing one another.
        val file = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The caller receives the absolute path of the cache file; nothing here
                    // deletes it.
                    setResult(RESULT_OK, Intent().putExtra("image_path", file.absolutePath))
                    finish()
                }

                override fun onError(exception: ImageCaptureException) {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            })
    }

    companion object {
        const val EXTRA_CAMERA_FACING = "EXTRA_CAMERA_FACING"
    }
}
