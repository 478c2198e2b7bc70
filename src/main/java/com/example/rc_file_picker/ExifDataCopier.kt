/*
 * Copies a fixed list of exposure, date, GPS, camera and orientation EXIF attributes from one
 * image file onto another, as ImageResizer does after writing a scaled JPEG. Both files are
 * opened, each tag present in the source is set on the destination, and the destination is saved
 * once. Any exception is logged and not rethrown.
 */
package com.example.rc_file_picker

import android.media.ExifInterface
import android.util.Log

/**
 * Copies the EXIF tags of one image file to another.
 */
class ExifDataCopier {
    fun copyExif(filePathOri: String, filePathDest: String) {
        try {
            val oldExif = ExifInterface(filePathOri)
            val newExif = ExifInterface(filePathDest)
            for (tag in TAGS) {
                // Tags absent from the source are skipped, so the destination keeps its own value
                // for them.
                oldExif.getAttribute(tag)?.let { newExif.setAttribute(tag, it) }
            }
            newExif.saveAttributes()
        } catch (e: Exception) {
            Log.e("ExifDataCopier", "Error copying exif data: $e")
        }
    }

    companion object {
        private val TAGS = listOf(
            ExifInterface.TAG_APERTURE_VALUE,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_WHITE_BALANCE
        )
    }
}
