/*
 * Builds one contact's names, phone numbers, emails and IM accounts from the Contacts provider,
 * each as a list of string maps. generateContactMap runs four retrievers. Each retriever queries
 * the provider for the contact's rows and turns every row into a small map with a label and a
 * value. A row is dropped when isAlreadyAdd finds that its label-plus-value key, with whitespace
 * removed, matches a key already kept. Names, emails and IM take the contact id from the given
 * Cursor, but phone numbers take it from a fresh query on the Uri.
 */
package com.example.contact_pro

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

import java.util.ArrayList
import java.util.HashMap

class ContactPresenter {

    /**
     * The returned map always holds the four keys names, phoneNumbers, emailAddresses and
     * imClients, each with a list that may be empty. The order of calls matters:
     * retrieveContactName calls moveToFirst on cont, and retrieveEmail and retrieveIm then read
     * the id from whatever row cont is on.
     */
    fun generateContactMap(
        cr: ContentResolver,
        cont: Cursor,
        uri: Uri,
        context: Context
    ): HashMap<String, ArrayList<HashMap<String, String>>> {

        val contactMap = HashMap<String, ArrayList<HashMap<String, String>>>()

        val nameList = retrieveContactName(cr, cont, uri)
        if (nameList.isNotEmpty()) {
            contactMap["names"] = nameList
        } else {
            contactMap["names"] = ArrayList()
        }

        val contactNumberList = retrieveContactNumber(context, cr, cont, uri)
        if (contactNumberList.isNotEmpty()) {
            contactMap["phoneNumbers"] = contactNumberList
        } else {
            contactMap["phoneNumbers"] = ArrayList()
        }

        val emailList = retrieveEmail(context, cr, cont, uri)
        if (emailList.isNotEmpty()) {
            contactMap["emailAddresses"] = emailList
        } else {
            contactMap["emailAddresses"] = ArrayList()
        }

        val imList = retrieveIm(context, cr, cont, uri)
        if (imList.isNotEmpty()) {
            contactMap["imClients"] = imList
        } else {
            contactMap["imClients"] = ArrayList()
        }

        return contactMap
    }


    /**
     * Reads the contact id as the _ID of the first row of contactData, then lists every phone row
     * with that CONTACT_ID. Each number has its spaces and hyphens stripped and gets a remark from
     * its type label. A row whose label-plus-number key was seen already is skipped. If
     * contactData yields no row, the id becomes an empty string, and that string is passed as the
     * selection argument.
     */
    private fun retrieveContactNumber(context: Context, cr: ContentResolver, allData: Cursor, contactData: Uri): ArrayList<HashMap<String,String>> {
        val contactNumberArray = ArrayList<HashMap<String, String>>()
        val contactNumberNoRepeatList = ArrayList<String>()

        val cursorID: Cursor = cr.query(
            contactData,
            arrayOf(
                ContactsContract.Contacts._ID
            ),
            null,
            null,
            null
        )!!

        lateinit var contactId: String
        if (cursorID.moveToFirst()) {
            contactId =
                cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID))
        } else {
            contactId = ""
        }
        cursorID.close()
        Log.d("runtime", "Contact ID: $contactId")
        val phoneCursor: Cursor = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
            ),
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ",
            arrayOf(contactId),
            null
        )!!
        while (phoneCursor.moveToNext()) {
            val contactNumber =
                phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            val contactNumberType =
                phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))
            var isType = true
            try {
                contactNumberType.toDouble()
            } catch (e: NumberFormatException) {
                isType = false
            }
            //获取号码类型
            var displayType =
                if (isType) ContactPhoneNumberTypeEnum.getDisplayTextByPhoneType(Integer.parseInt(contactNumberType), context)
                else ContactPhoneNumberTypeEnum.OTHER.getDisplayText(context)
            Log.d("runtime", "Contact Phone Number: $contactNumber ,contactNumberType : $contactNumberType ,display : $displayType")

            val contactNumberMap = HashMap<String, String>()
            var contactNumberIDStr = ""
            // "remark"
            if (displayType.isNotEmpty()) {
                contactNumberMap["remark"] = displayType
            } else {
                contactNumberMap["remark"] = ""
            }
            contactNumberIDStr += displayType

            // "value"
            if (contactNumber.isNotEmpty()) {
                // Example: " 555-12 3" becomes "555123", so with the mobile label the key is that
                // label followed by 555123. A later mobile row "555 123" builds the same key and
                // is skipped.
                val contactNumberTrim = contactNumber.replace(" ", "")
                    .replace("-", "")
                contactNumberMap["value"] = contactNumberTrim
                contactNumberIDStr += contactNumberTrim
            } else {
                contactNumberMap["value"] = ""
                contactNumberIDStr += ""
            }
            // A key is recorded only for rows that are kept, so the first of several equal rows
            // wins and the list keeps the provider's row order.
            if (contactNumberMap.isEmpty() || isAlreadyAdd(
                    contactNumberNoRepeatList,
                    contactNumberIDStr
                )
            ) {
                continue
            }
            contactNumberArray.add(contactNumberMap)
            contactNumberNoRepeatList.add(contactNumberIDStr)
        }
        phoneCursor.close()
        return contactNumberArray
    }

    /**
     * Reports whether rawData equals an entry of addedRawData once all whitespace is removed from
     * both. It answers false when the list is empty or rawData is blank, so a row with a blank key
     * is never treated as a duplicate and each such row is kept. Empty entries in the list are
     * skipped. Every call strips whitespace from each entry again, so the cost grows with the
     * number of rows kept so far.
     */
    private fun isAlreadyAdd(
        addedRawData: ArrayList<String>,
        rawData: String
    ): Boolean {
        if (addedRawData.isNotEmpty() && rawData.trim().isNotEmpty()) {
            for (item in addedRawData) {
                if (item.isNotEmpty() && (item.replace("\\s".toRegex(), "")) == (rawData.replace(
                        "\\s".toRegex(),
                        ""
                    ))
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Moves allData to its first row and takes its _ID, then queries the Data rows of the
     * structured-name type for that id. Each row gives familyName and givenName, set to empty when
     * null or empty. The dedup key joins the family name, then the given name. For example, family
     * "Doe" and given "Ann" give the key "DoeAnn", so a second row with the same pair is dropped.
     */
    private fun retrieveContactName(cr: ContentResolver, allData: Cursor, contactData: Uri): ArrayList<HashMap<String,String>> {
        val nameArray = ArrayList<HashMap<String, String>>()
        val idColumnIndex = allData.getColumnIndex(ContactsContract.Contacts._ID)
        allData.moveToFirst()
        val contactId = allData.getString(idColumnIndex)
        val nameNorepeatList = ArrayList<String>()
        val nameCursor: Cursor = cr.query(
            ContactsContract.Data.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
            arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE),
            null
        )!!
        while (nameCursor.moveToNext()) {
            var nameIdStr = ""
            val givenName: String? =
                nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
            val familyName: String? =
                nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
            val displayName: String? =
                nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))

            val nameMap = HashMap<String, String>()
            // "familyName"
            if (!familyName.isNullOrEmpty()) {
                nameMap["familyName"] = familyName
                nameIdStr += familyName
            } else {
                nameMap["familyName"] = ""
            }

            // "givenName"
            if (!givenName.isNullOrEmpty()) {
                nameMap["givenName"] = givenName
                nameIdStr += givenName
            } else {
                nameMap.put("givenName", "")
            }

            if (nameMap.isEmpty() || isAlreadyAdd(
                    nameNorepeatList,
                    nameIdStr
                )
            ) continue
            nameArray.add(nameMap)
            nameNorepeatList.add(nameIdStr)
        }
        nameCursor.close()
        return nameArray
    }

    /**
     * Reads the id from allData's current row without moving the cursor, so it relies on the
     * cursor already sitting on the contact's row. generateContactMap arranges this by calling
     * retrieveContactName first. It then queries the Data rows of the email type for that id,
     * labels each row by its TYPE and keys it by label, then address.
     */
    private fun retrieveEmail(context: Context, cr: ContentResolver, allData: Cursor, contactData: Uri): ArrayList<HashMap<String,String>> {
        val emailArray = ArrayList<HashMap<String, String>>()
        val contactId = allData.getString(allData.getColumnIndex(ContactsContract.Contacts._ID))
        val emailNorepeatList = ArrayList<String>()
        val emailCursor: Cursor = cr.query(
            ContactsContract.Data.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
            arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
            null
        )!!
        while (emailCursor.moveToNext()) {
            var emailIdStr = ""
            val address: String? =
                emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
            val addressType: String =
                emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))
            //获取邮箱类型
            var isType = true
            // As with phones, this only tests that the TYPE string is numeric. A non-numeric type
            // skips the mapping below and takes OTHER's label.
            try {
                addressType.toDouble()
            } catch (e: NumberFormatException) {
                isType = false
            }
            // Email type codes differ from phone type codes, so each is matched to the phone label
            // of the same name; any other code gets OTHER's.
            var displayType =
                if (isType) when (Integer.parseInt(addressType)) {
                    ContactsContract.CommonDataKinds.Email.TYPE_HOME -> ContactPhoneNumberTypeEnum.HONE
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK -> ContactPhoneNumberTypeEnum.WORK
                    ContactsContract.CommonDataKinds.Email.TYPE_MOBILE -> ContactPhoneNumberTypeEnum.MOBILE
                    else -> ContactPhoneNumberTypeEnum.OTHER
                }.getDisplayText(context)
                else ContactPhoneNumberTypeEnum.OTHER.getDisplayText(context)
            Log.d("runtime", "address: $address ,addressType: $addressType")

            val emailMap = HashMap<String, String>()
            // "remark"
            if (displayType.isNotEmpty()) {
                emailMap["remark"] = displayType
                emailIdStr += displayType
            } else {
                emailMap["remark"] = ""
            }

            if (!address.isNullOrEmpty()) {
                emailMap["value"] = address
                emailIdStr += address
            } else {
                emailMap["value"] = ""
            }

            // Only kept rows record their key, so among rows with equal label and address, the
            // first one remains.
            if (emailMap.isEmpty() || isAlreadyAdd(
                    emailNorepeatList,
                    emailIdStr
                )
            ) continue
            emailArray.add(emailMap)
            emailNorepeatList.add(emailIdStr)
        }
        emailCursor.close()
        return emailArray
    }

    /**
     * Works like retrieveEmail: it reads the id from allData's current row and queries the Data
     * rows of the IM type. The remark comes from the PROTOCOL column, not TYPE. A numeric protocol
     * is passed to ContactIMTypeEnum.getDisplayTextByPhoneType, while an empty or non-numeric one
     * leaves the remark empty. TYPE is read only for the log line.
     */
    private fun retrieveIm(context: Context, cr: ContentResolver, allData: Cursor, contactData: Uri): ArrayList<HashMap<String,String>> {
        val imArray = ArrayList<HashMap<String, String>>()
        val contactId = allData.getString(allData.getColumnIndex(ContactsContract.Contacts._ID))
        val imNorepeatList = ArrayList<String>()
        val imCursor: Cursor = cr.query(
            ContactsContract.Data.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
            arrayOf(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE),
            null
        )!!
        while (imCursor.moveToNext()) {
            // The IM key is label plus username, as for emails.
            var imIdStr = ""
            val imUsername =
                imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA))
            val imProtocol =
                imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL))
            val imType =
                imCursor.getString(imCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE))
            //获取IM类型
            val displayType =
                if (imProtocol.isNotEmpty()) {
                    var isType = true
                    try {
                        imProtocol.toDouble()
                    } catch (e: NumberFormatException) {
                        isType = false
                    }
                    if (isType) {
                        ContactIMTypeEnum.getDisplayTextByPhoneType(Integer.parseInt(imProtocol), context)
                    }else {
                        ""
                    }
                } else {
                    ""
                }

            Log.d("devtag", "name: $imUsername ,improtocol: $imProtocol ,imType $imType")
            val imMap =
                HashMap<String, String>()
            // "remark"
            if (displayType.isNotEmpty()) {
                imMap["remark"] = displayType
                imIdStr += displayType
            } else {
                imMap["remark"] = ""
            }

            if (!imUsername.isNullOrEmpty()) {
                imMap["username"] = imUsername
                imIdStr += imUsername
            } else {
                imMap["username"] = ""
            }

            // A row with neither a label nor a username has an empty key, which isAlreadyAdd never
            // matches, so every such row is kept.
            if (imMap.isEmpty() || isAlreadyAdd(imNorepeatList, imIdStr)) continue
            imArray.add(imMap)
            imNorepeatList.add(imIdStr)
        }
        imCursor.close()
        return imArray
    }

}
