/*
 * Stand-in for Android's contacts provider (part of the system; Robolectric has none), for the
 * authority com.android.contacts. It keeps in SQLite only the rows inserted into it, and answers
 * only what the app and its tests query and insert: raw contacts, data rows (with their
 * contact_id), phones, and a contact by its uri. Each raw contact forms its own contact, with the
 * same id.
 */
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract

class ContactsProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, "contacts_stub.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                val dataColumns = (1..15).joinToString("") { ", data$it TEXT" }
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)")
                db.execSQL(
                    "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "contact_id INTEGER, account_type TEXT, account_name TEXT)"
                )
                db.execSQL(
                    "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "raw_contact_id INTEGER, mimetype TEXT$dataColumns)"
                )
                db.execSQL(
                    "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id " +
                        "FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val db = helper.writableDatabase
        val id = when (matcher.match(uri)) {
            RAW_CONTACTS -> {
                val rawId = db.insertOrThrow("raw_contacts", null, values)
                db.insertOrThrow("contacts", null, ContentValues().apply { put("_id", rawId) })
                db.update("raw_contacts", ContentValues().apply { put("contact_id", rawId) },
                    "_id = ?", arrayOf(rawId.toString()))
                rawId
            }
            DATA -> db.insertOrThrow("data", null, values)
            else -> throw IllegalArgumentException("Unsupported uri: $uri")
        }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val db = helper.readableDatabase
        return when (matcher.match(uri)) {
            CONTACT_ID -> db.query("contacts", projection, "_id = ?",
                arrayOf(ContentUris.parseId(uri).toString()), null, null, sortOrder)
            RAW_CONTACTS -> db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder)
            DATA -> db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder)
            PHONES -> db.query("view_data", projection,
                "mimetype = ?" + (if (selection != null) " AND ($selection)" else ""),
                arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) + (selectionArgs ?: emptyArray()),
                null, null, sortOrder)
            else -> throw IllegalArgumentException("Unsupported uri: $uri")
        }
    }

    /**
     * Always null here, unlike Android's contacts provider, which gives the MIME type for each of
     * its contact, raw contact and data uris.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Changes no row and reports zero, where Android's contacts provider updates the rows that
     * match.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Deletes no row and reports zero, where Android's contacts provider deletes the rows that
     * match.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private const val RAW_CONTACTS = 1
        private const val DATA = 2
        private const val PHONES = 3
        private const val CONTACT_ID = 4
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS)
            addURI(ContactsContract.AUTHORITY, "data", DATA)
            addURI(ContactsContract.AUTHORITY, "data/phones", PHONES)
            addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID)
        }
    }
}
