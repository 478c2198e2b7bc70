package com.example.rc_file_picker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Scales a picked or captured image down so that its longer side is targetSize.
 */
class ImageResizer(private val context: Context, private val exifDataCopier: ExifDataCopier) {

    /**
     * Returns the path of a scaled JPEG copy when isScale is set and the image is larger than
     * targetSize; otherwise returns imagePath as it is.
     */
    fun resizeImageIfNeeded(imagePath: String?, imageQuality: Int, targetSize: Int, isScale: Boolean): String? {
        if (imagePath == null || !isScale || targetSize <= 0) return imagePath
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        val longerSide = max(options.outWidth, options.outHeight)
        if (longerSide <= targetSize) return imagePath
        val bitmap = BitmapFactory.decodeFile(imagePath) ?: return imagePath
        val scale = targetSize.toFloat() / longerSide
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            max(1, (options.outWidth * scale).roundToInt()),
            max(1, (options.outHeight * scale).roundToInt()),
            true
        )
        val file = File(context.cacheDir, "scaled_${System.currentTimeMillis()}_${File(imagePath).nameWithoutExtension}.jpg")
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, imageQuality, it) }
        exifDataCopier.copyExif(imagePath, file.path)
        return file.path
    }
}
