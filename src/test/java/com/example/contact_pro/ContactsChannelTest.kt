/*
 * Exercises the contact channel of the fully started app against the platform contacts provider.
 * The provider is registered under the contacts authority before each start, so inserts, picks and
 * the plugin's own queries share one database. Permissions are granted on the shadow application,
 * and the contact picker and the permission screen are answered through shadow activity results,
 * using the startMainActivity, call and answerPermissionRequest helpers. Each reply's value or
 * error code is checked, and its answers count guards against a Result being answered twice.
 */
package com.example.contact_pro

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.Settings
import com.android.providers.contacts.ContactsProvider
import com.example.aplus.MainActivity
import com.example.aplus.answerPermissionRequest
import com.example.aplus.call
import com.example.aplus.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsChannelTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Must precede startMainActivity so the activity's resolver already reaches this provider.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        activity = startMainActivity()
    }

    private fun call(method: String, arguments: Any? = null) =
        activity.call("com.ricaplus/contact_pro", method, arguments)

    /**
     * Grants both contact permissions together; until then the channel sees neither.
     */
    private fun grant() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)

    /** Inserts one raw contact with the given data rows, as the contacts app would; returns its contact uri. */
    private fun insertContact(vararg rows: Pair<String, Map<String, Any>>): Uri {
        val resolver = activity.contentResolver
        // Each call adds a separate raw contact, so contacts inserted in one test stay apart.
        val raw = resolver.insert(
            ContactsContract.RawContacts.CONTENT_URI,
            ContentValues().apply { put(ContactsContract.RawContacts.ACCOUNT_NAME, "test") })!!
        for ((mimeType, columns) in rows) {
            val values = ContentValues()
            values.put(Data.RAW_CONTACT_ID, ContentUris.parseId(raw))
            values.put(Data.MIMETYPE, mimeType)
            // Values go in as strings, type codes included.
            columns.forEach { (column, value) -> values.put(column, value.toString()) }
            resolver.insert(Data.CONTENT_URI, values)
        }
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContentUris.parseId(raw))
    }

    /** Answers the contact picker that getContact opened with the given result. */
    private fun pick(resultCode: Int, contact: Uri?): Any? {
        // The reply stays unanswered until the picker result below arrives.
        val reply = call("getContact")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, resultCode, Intent().setData(contact))
        // Gives the success value, or the error code when there was none, so one assertion covers
        // both outcomes.
        return reply.value ?: reply.errorCode
    }

    @Test
    fun checkPermissionAnswersGrantedOrNot() {
        // Type 0 answers 1 without the permissions and 0 once both are granted.
        assertEquals(1, call("checkPermission", hashMapOf("type" to 0)).value)
        grant()
        assertEquals(0, call("checkPermission", hashMapOf("type" to 0)).value)
    }

    @Test
    fun requestPermissionAnswersFromThePermissionResult() {
        val packageManager = shadowOf(activity.packageManager)
        // Each round checks that type 1 requests both permissions, answers the screen, and checks
        // that the reply was answered exactly once.
        fun request(grants: IntArray?): Any? {
            val reply = call("requestPermission", hashMapOf("type" to 1))
            assertEquals(listOf(READ_CONTACTS, WRITE_CONTACTS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            activity.answerPermissionRequest(grants)
            assertEquals(1, reply.answers)
            return reply.value
        }
        assertEquals(0, request(intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)))
        // The granted permission has no rationale; only the denied one decides.
        packageManager.setShouldShowRequestPermissionRationale(WRITE_CONTACTS, true)
        // Write is denied and has a rationale: the answer is 1.
        assertEquals(1, request(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)))
        packageManager.setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
        // A rationale on the granted read permission changes nothing.
        assertEquals(1, request(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)))
        packageManager.setShouldShowRequestPermissionRationale(WRITE_CONTACTS, false)
        // Both are denied, with read still having a rationale and write now without one: the
        // answer becomes 2.
        assertEquals(2, request(intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED)))
        // An interrupted request delivers empty arrays: a cancellation, not a grant.
        assertEquals(1, request(null))
    }

    @Test
    fun openAppSettingsStartsThisAppsDetailsScreen() {
        call("openAppSettings")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals(Uri.parse("package:com.example.aplus"), started.data)
    }

    @Test
    fun getContactAnswersThePickedContactWithLabels() {
        grant()
        val contact = insertContact(
            StructuredName.CONTENT_ITEM_TYPE to mapOf(StructuredName.GIVEN_NAME to "Wei", StructuredName.FAMILY_NAME to "Li"),
            StructuredName.CONTENT_ITEM_TYPE to mapOf(StructuredName.GIVEN_NAME to "Wei", StructuredName.FAMILY_NAME to "Li"),
            // Spaces and dashes are dropped, so the first two are one number under one label.
            Phone.CONTENT_ITEM_TYPE to mapOf(Phone.NUMBER to "138 0000-1111", Phone.TYPE to Phone.TYPE_HOME),
            Phone.CONTENT_ITEM_TYPE to mapOf(Phone.NUMBER to "13800001111", Phone.TYPE to Phone.TYPE_HOME),
            Phone.CONTENT_ITEM_TYPE to mapOf(Phone.NUMBER to "13800001111", Phone.TYPE to Phone.TYPE_MOBILE),
            Phone.CONTENT_ITEM_TYPE to mapOf(Phone.NUMBER to "555", Phone.TYPE to Phone.TYPE_PAGER),
            Email.CONTENT_ITEM_TYPE to mapOf(Email.ADDRESS to "li@example.com", Email.TYPE to Email.TYPE_HOME),
            // Email type codes are not phone type codes: work is 2, other 3, mobile 4.
            Email.CONTENT_ITEM_TYPE to mapOf(Email.ADDRESS to "li@work.example", Email.TYPE to Email.TYPE_WORK),
            Email.CONTENT_ITEM_TYPE to mapOf(Email.ADDRESS to "li@other.example", Email.TYPE to Email.TYPE_OTHER),
            Email.CONTENT_ITEM_TYPE to mapOf(Email.ADDRESS to "li@mobile.example", Email.TYPE to Email.TYPE_MOBILE),
            Im.CONTENT_ITEM_TYPE to mapOf(Im.DATA to "12345", Im.PROTOCOL to Im.PROTOCOL_QQ, Im.TYPE to Im.TYPE_HOME)
        )
        // A second contact, whose work number must not appear in the picked contact's answer.
        insertContact(Phone.CONTENT_ITEM_TYPE to mapOf(Phone.NUMBER to "999", Phone.TYPE to Phone.TYPE_WORK))

        // Expected results: the duplicate name row collapses to one entry. The same number under
        // Home and Mobile stays as two entries, since their labels differ. The pager type comes
        // back as Other, and the IM entry is labelled by its protocol.
        assertEquals(
            mapOf(
                "names" to listOf(mapOf("familyName" to "Li", "givenName" to "Wei")),
                "phoneNumbers" to listOf(
                    mapOf("remark" to "Home", "value" to "13800001111"),
                    mapOf("remark" to "Mobile", "value" to "13800001111"),
                    mapOf("remark" to "Other", "value" to "555")
                ),
                "emailAddresses" to listOf(
                    mapOf("remark" to "Home", "value" to "li@example.com"),
                    mapOf("remark" to "Work", "value" to "li@work.example"),
                    mapOf("remark" to "Other", "value" to "li@other.example"),
                    mapOf("remark" to "Mobile", "value" to "li@mobile.example")
                ),
                "imClients" to listOf(mapOf("remark" to "QQ", "username" to "12345"))
            ),
            pick(Activity.RESULT_OK, contact)
        )
    }

    @Test
    fun getContactWithNoRowsOfAKindAnswersEmptyLists() {
        grant()
        // Only a phone row: the kinds with no rows come back as empty lists, not as missing keys.
        val contact = insertContact(Phone.CONTENT_ITEM_TYPE to mapOf(Phone.NUMBER to "999", Phone.TYPE to Phone.TYPE_WORK))
        assertEquals(
            mapOf(
                "names" to emptyList<Any>(),
                "phoneNumbers" to listOf(mapOf("remark" to "Work", "value" to "999")),
                "emailAddresses" to emptyList(),
                "imClients" to emptyList()
            ),
            pick(Activity.RESULT_OK, contact)
        )
    }

    @Test
    fun getContactDeniedOrCancelled() {
        // Without permission the call fails at once and no picker is started.
        assertEquals("ContactDenied", call("getContact").errorCode)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        grant()
        // A cancelled picker answers the error code Cancel.
        assertEquals("Cancel", pick(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun anotherScreensResultLeavesAnAnsweredCallAlone() {
        val checked = call("checkPermission", hashMapOf("type" to 0))
        val other = Intent("com.example.OTHER")
        // An unrelated screen started for a result, whose cancelled result the plugin's
        // activity-result handling must ignore.
        activity.startActivityForResult(other, 1)
        shadowOf(activity).receiveResult(other, Activity.RESULT_CANCELED, null)
        // A second answer would raise this count, so it proves the earlier call is not answered
        // again.
        assertEquals(1, checked.answers)
    }

    @Test
    fun addContactInsertsOnceAndRefusesWhatItCannotAdd() {
        val contact = hashMapOf("name" to "Li Wei", "phoneNumber" to "0912345678", "email" to "li@example.com")
        // Each refused call must leave the database untouched, as the row listing below shows.
        assertEquals("ContactDenied", call("addContact", contact).errorCode)
        grant()
        assertEquals(true, call("addContact", contact).value)
        // Repeating the same contact is refused as existing rather than added twice.
        assertEquals("ContactExist", call("addContact", contact).errorCode)
        // An empty map is refused with the generic error code.
        assertEquals("error", call("addContact", hashMapOf<String, String?>()).errorCode)

        // Lists every data row in insertion order by _ID, as mimetype, DATA1 and DATA2.
        val stored = activity.contentResolver.query(
            Data.CONTENT_URI, arrayOf(Data.MIMETYPE, Data.DATA1, Data.DATA2), null, null, Data._ID)!!.use { rows ->
            generateSequence { if (rows.moveToNext()) listOf(rows.getString(0), rows.getString(1), rows.getString(2)) else null }.toList()
        }
        // Exactly three rows, all from the one accepted call: the name, the number typed as mobile
        // and the email.
        assertEquals(
            listOf(
                listOf(StructuredName.CONTENT_ITEM_TYPE, "Li Wei", null),
                listOf(Phone.CONTENT_ITEM_TYPE, "0912345678", Phone.TYPE_MOBILE.toString()),
                listOf(Email.CONTENT_ITEM_TYPE, "li@example.com", "0")
            ),
            stored
        )
        // A local contact: no account is named after the person.
        activity.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME), null, null, null)!!.use {
            assertEquals(listOf(true, null, null), listOf(it.moveToFirst(), it.getString(0), it.getString(1)))
        }
    }
}
