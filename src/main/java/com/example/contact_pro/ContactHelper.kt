/*
 * Connects Flutter method-channel calls to the Android contacts provider: picking a contact,
 * checking or requesting contacts permissions, opening the app settings screen, and adding a
 * contact after a duplicate-number check. setBinding must run first, because it supplies the
 * activity every operation needs and registers this object for permission and activity results.
 * Each call stores its MethodChannel.Result in flutterResult, and the picker path answers that
 * stored result later in onActivityResult. The permission-gated paths set a local flag inside the
 * onGranted callback and read it right after checkPermissions returns, so only a grant reported
 * during that call counts.
 */
package com.example.contact_pro

import android.Manifest
import android.app.Activity
import android.content.ContentProviderOperation
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.util.ArrayList
import java.util.HashMap

class ContactHelper
    (private val context: Context) : PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener{

    // The pending Flutter call; callbackError and pickContactCancel only answer while it is set,
    // and they clear it so the same call is not answered twice by them.
    private var flutterResult: MethodChannel.Result? = null
    // Null until setBinding runs; while it is null, every public entry point answers with the
    // generic error instead of touching the contacts provider.
    private var activity: Activity? = null
    private var permissionUtils: PermissionUtils? = null

    // Matches data rows whose phone number equals the single argument exactly as text, restricted
    // to the phone MIME type, so "0912-345" and "0912345" count as different numbers.
    private val SELECTION = "${ContactsContract.CommonDataKinds.Phone.NUMBER} = ? AND " +
            "${ContactsContract.Data.MIMETYPE} = '${ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}'"

    // Must run before any other call: it registers this object for permission and activity
    // results, and it supplies the activity that the picker and provider queries use.
    fun setBinding(activityPluginBinding: ActivityPluginBinding) {
        activityPluginBinding.addRequestPermissionsResultListener(this)
        activityPluginBinding.addActivityResultListener(this)
        activity = activityPluginBinding.activity
    }

    // Creates the PermissionUtils on first use and returns that same instance afterwards, so every
    // check and request goes through one object.
    private val permissionUtil: PermissionUtils
        get() {
            if (permissionUtils == null) {
                permissionUtils = PermissionUtils()
            }
            return permissionUtils as PermissionUtils
        }

    // Starts the contact picker when the permission check grants during the call; otherwise it
    // answers with ContactDenied. On a grant, the stored result stays pending until
    // onActivityResult answers it.
    fun getContact(result: MethodChannel.Result) {
        flutterResult = result
        var readPermission = false
        if (activity != null) {
            permissionUtil.checkPermissions(
                activity!!,
                getPermissionList(0),
                object : IPermissionsResult {
                    override fun onGranted() {
                        readPermission = true
                        jumpToContacts()
                    }

                    override fun onDenied() {

                    }

                    override fun onNotRequest() {

                    }
                }
            )
            // Runs after checkPermissions returns, so a grant delivered later than that return
            // would still produce ContactDenied here.
            if (!readPermission) {

                result.error("ContactDenied", "授權已拒絕", null)
            }
        } else {

            callbackError(result)
        }
    }

    // Opens the system details screen for this app's package in a new task that keeps no history
    // and stays out of recents; only a thrown exception answers the result.
    fun openAppSettings(result: MethodChannel.Result) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:" + activity?.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            activity?.startActivity(intent)
        } catch (e: Exception) {
            callbackError(result)
        }
    }

    // Accepts the map only if at least one value is non-null and non-empty. For example {"name":
    // "", "phoneNumber": null} is rejected with the generic error, while {"name": "Amy"} goes on
    // to insertion with null phone and email.
    fun addContact(result: MethodChannel.Result, contact: Map<String, String?>?) {
        flutterResult = result
        if (activity != null) {
            if (contact != null && !contact.isEmpty() &&
                (contact.values.any { element -> element != null && element.isNotEmpty() })
            ) {
                addNewContact(contact["name"], contact["phoneNumber"], contact["email"], result)
            } else {

                callbackError(result)
            }
        } else {

            callbackError(result)
        }
    }

    // Tags the picker launch in jumpToContacts so onActivityResult can recognise its answer.
    private val REQUEST_CODE_PICK_CONTACT = 10092

    // Returns READ_CONTACTS and WRITE_CONTACTS whatever the type, so every caller checks or
    // requests the same two permissions.
    private fun getPermissionList(type: Int): Array<String> {
        return arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    // Reports the permission state as an integer: 0 when granted, 1 when denied, 2 for the
    // not-requested callback. A null type becomes 0 and any other value becomes 1 before the list
    // is built.
    fun checkPermission(result: MethodChannel.Result, type: Int?) {
        flutterResult = result
        var type_value = 0
        if (type != null) {
            type_value = 1
        }
        if (activity != null) {
            permissionUtil.checkPermissions(
                activity!!,
                getPermissionList(type_value),
                object : IPermissionsResult {
                    override fun onGranted() {

                        result.success(0)
                    }

                    override fun onDenied() {

                        result.success(1)
                    }

                    override fun onNotRequest() {

                        result.success(2)
                    }
                })
        } else {

            callbackError(result)
        }
    }

    // Uses the same 0, 1 and 2 codes as checkPermission, but goes through requestPermissions
    // instead of checkPermissions.
    fun requestPermission(result: MethodChannel.Result, type: Int?) {
        flutterResult = result
        var type_value = 0
        if (type != null) {
            type_value = 1
        }
        if (activity != null) {
            permissionUtil.requestPermissions(
                activity!!,
                getPermissionList(type_value),
                object : IPermissionsResult {
                    override fun onGranted() {

                        result.success(0)
                    }

                    override fun onDenied() {

                        result.success(1)
                    }

                    override fun onNotRequest() {

                        result.success(2)
                    }
                })
        } else {

            callbackError(result)
        }
    }

    // Returns false without querying when the number is null or empty, or when the grant is not
    // reported before checkPermissions returns; otherwise it returns the lookup result.
    private fun searchContactByPhoneNum(phoneNumber : String?) : Boolean {
        var searchResult = false
        if(!phoneNumber.isNullOrEmpty()) {
            permissionUtil.checkPermissions(
                activity!!,
                getPermissionList(0),
                object : IPermissionsResult {
                    override fun onGranted() {
                        searchResult = searchContactByPhoneLookupKey(phoneNumber)
                    }

                    override fun onDenied() {
                    }

                    override fun onNotRequest() {
                    }
                }
            )
        }
        return searchResult
    }

    // Logs every matching row and returns true if the query found at least one; a null cursor or
    // no rows gives false.
    internal fun searchContactByPhoneLookupKey(phoneNumber: String?) : Boolean {
        val selectionArgs = arrayOf(phoneNumber)
        var found = false

        activity!!.contentResolver
            .query(ContactsContract.Data.CONTENT_URI, null, SELECTION, selectionArgs, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        Log.e(
                            TAG,
                            "Found number: " + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        )
                    } while (cursor.moveToNext())
                    found = true
                } else {
                    Log.e(TAG, "No phone found for lookup key: : $phoneNumber")
                }
        }
        Log.e(TAG, "Found finish ------------------------")
        return found
    }

    // Inserts only if the read/write check grants during the call; otherwise it answers with
    // ContactDenied, using the same flag pattern as getContact.
    private fun addNewContact(name : String?, phoneNumber : String?, email : String?, result: MethodChannel.Result) {
        var addPermission = false;
        permissionUtil.checkPermissions(
            activity!!,
            getPermissionList(1),
            object : IPermissionsResult {
                override fun onGranted() {
                    addPermission = true
                    insertContact(name, phoneNumber, email, result)
                }

                override fun onDenied() {

                }

                override fun onNotRequest() {

                }
            })
        if (!addPermission) {
            result.error("ContactDenied", "授權已拒絕", null)
        }
    }

    // Answers ContactExist when the phone number already has a matching data row. Otherwise it
    // writes one raw contact and three data rows in a single batch and answers true when the
    // batch's first result has a URI.
    internal fun insertContact(name : String?, phoneNumber : String?, email : String?, result: MethodChannel.Result) {
        if (activity != null) {
            try {
                // 搜尋電話號碼是否已存在
                val contactExist = searchContactByPhoneNum(phoneNumber)
                if (contactExist) {
                    result.error("ContactExist", "已存在聯絡人", null)
                    return
                }

                val ops: ArrayList<ContentProviderOperation> = ArrayList()
                // The raw contact insert must stay first, because the three data rows take its new
                // id through back reference index 0. No account type or name makes it a local
                // contact on the device.
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build()
                )
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        )
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                        .build()
                )
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        )
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build()
                )
                // Stores the email with a custom type labelled "email". Yield is allowed only
                // after this last operation, so the whole batch is applied before the provider may
                // yield.
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        )
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
                        .withValue(ContactsContract.CommonDataKinds.Email.LABEL, "email")
                        .withYieldAllowed(true)
                        .build()
                )

                val response =
                    activity!!.getContentResolver()?.applyBatch(ContactsContract.AUTHORITY, ops)
                // The first entry is the raw contact insert, so its URI being non-null is what
                // counts as success; the data rows' results are not checked.
                val resultUri = response?.first()?.uri
                if(resultUri != null) {
                    result.success(true)
                } else {
                    result.error("Unkown", "保存聯絡人時發生錯誤", null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception encountered while inserting contact: $e")
                callbackError(result)
            }
        } else {
            callbackError(result)
        }
    }

    // Launches the system contact picker; the chosen contact comes back in onActivityResult under
    // REQUEST_CODE_PICK_CONTACT.
    internal fun jumpToContacts() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE)
        activity?.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT)
    }

    // Forwards the result to PermissionUtils so its callbacks can run. Without an activity, it
    // answers the pending call with the generic error. Returning false leaves the event unclaimed
    // for other Flutter listeners.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        if (activity != null) {
            permissionUtil.onRequestPermissionsResult(
                activity!!,
                requestCode,
                permissions,
                grantResults
            )
        } else {
            if (flutterResult != null) {
                callbackError(flutterResult!!)
            }
        }
        return false
    }

    // A picker result that is not OK answers a pending result with Cancel. Results with other
    // request codes belong to other screens and are left alone.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // On success, the picked contact URI is queried and ContactPresenter turns the cursor into
        // a map of lists that goes back to Flutter as the answer.
        if (requestCode == REQUEST_CODE_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            if (activity != null) {
                try {
                    val contactData = data?.data
                    val resolver = activity!!.contentResolver
                    val cursor = contactData?.let { resolver.query(it, null, null, null, null) }
                    if (cursor != null) {
                        val contact: HashMap<String, ArrayList<HashMap<String, String>>> =
                            ContactPresenter().generateContactMap(
                                resolver,
                                cursor,
                                contactData,
                                activity!!
                            )
                        if (flutterResult != null) {

                            flutterResult!!.success(contact)
                        }
                        // Cleared even if no call was pending, so a later picker result cannot
                        // answer this call again.
                        flutterResult = null
                    } else {

                        // A missing URI or a null cursor is treated as no contact chosen, so the
                        // caller gets Cancel, not the generic error.
                        if (flutterResult != null) {
                            pickContactCancel(flutterResult!!)
                        }
                    }
                } catch (e: Exception) {

                    if (flutterResult != null) {

                        callbackError(flutterResult!!)
                    }
                }
            } else {

                if (flutterResult != null) {

                    callbackError(flutterResult!!)
                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_CONTACT) {

            if (flutterResult != null) {
                pickContactCancel(flutterResult!!)
            }
        }
        // Always false, so other activity result listeners still see the result.
        return false
    }

    // Answers the result passed in, but only while a call is pending; the pending check is on
    // flutterResult, not on the argument.
    private fun callbackError(result: MethodChannel.Result) {
        if (flutterResult != null) {

            result.error("error", "發生錯誤", null)
            flutterResult = null
        }
    }

    // Answers with the Cancel code while a call is pending, then clears it, which tells Flutter
    // that no contact was chosen.
    private fun pickContactCancel(result: MethodChannel.Result) {
        if (flutterResult != null) {

            result.error("Cancel", "未選擇聯絡人", null)
            flutterResult = null
        }
    }
}
