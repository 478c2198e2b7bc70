package com.example.rc_file_picker

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

object FileHelper {

    /**
     * A local file path for a file:// or content:// uri. A content uri with no readable file
     * behind it has its bytes copied into the cache directory, keeping its name or extension.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return uri.path
        val resolver = context.contentResolver
        var name: String? = null
        try {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val data = if (dataIndex >= 0) cursor.getString(dataIndex) else null
                    if (data != null && File(data).canRead()) return data
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex)?.let { File(it).name }
                }
            }
        } catch (e: Exception) {
            Log.e("FileHelper", "query failed for $uri: $e")
        }
        if (name == null) {
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
            name = if (extension != null) "file.$extension" else "file"
        }
        val file = File(context.cacheDir, "rc_${System.currentTimeMillis()}_$name")
        return try {
            val input = resolver.openInputStream(uri) ?: return null
            input.use { file.outputStream().use { output -> it.copyTo(output) } }
            file.absolutePath
        } catch (e: Exception) {
            Log.e("FileHelper", "copy failed for $uri: $e")
            null
        }
    }

    /**
     * Adds the file to the device's pictures (or movies when isVideo) through MediaStore.
     * pathState tells what filePath holds: "uri" for a content uri string, anything else a file
     * path. Answers whether the file was saved.
     */
    fun saveToFolder(filePath: String, context: Context, isVideo: Boolean, pathState: String?): Boolean {
        val resolver = context.contentResolver
        val source = if (pathState == "uri") Uri.parse(filePath) else Uri.fromFile(File(filePath))
        val name = File(source.path ?: filePath).name
        val extension = MimeTypeMap.getFileExtensionFromUrl(name).lowercase(Locale.getDefault())
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: if (isVideo) "video/mp4" else "image/jpeg"
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            )
        }
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                         else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return try {
            // The source is opened first, so a missing file leaves no empty item in the album.
            val input = resolver.openInputStream(source) ?: return false
            input.use {
                val target = resolver.insert(collection, values) ?: return false
                resolver.openOutputStream(target)?.use { output -> it.copyTo(output) }
            } != null
        } catch (e: Exception) {
            Log.e("FileHelper", "save failed for $filePath: $e")
            false
        }
    }
}
