/*
 * Stand-in for Android's media provider (MediaStore, authority "media"; part of the system,
 * Robolectric has none). It answers only insert, openFile and getType: each inserted item is a
 * file of its own, and its values (display name, MIME type, relative path) are kept in rows.
 */
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
    val rows = LinkedHashMap<Long, ContentValues>()

    private fun file(uri: Uri) = File(File(context!!.filesDir, "media_store"), ContentUris.parseId(uri).toString())

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = ContentUris.withAppendedId(uri, rows.size + 1L)
        rows[ContentUris.parseId(item)] = ContentValues(values ?: ContentValues())
        file(item).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(0))
        return item
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri)
        if (!file.exists()) throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
