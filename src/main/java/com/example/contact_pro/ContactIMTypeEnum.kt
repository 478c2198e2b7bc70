/*
 * Maps the instant-messaging protocol constants from ContactsContract.CommonDataKinds.Im to string
 * resources for display. A protocol id is resolved by a linear scan over the entries, and OTHER's
 * text is used when no entry has that id.
 */
package com.example.contact_pro

import android.content.Context
import android.provider.ContactsContract

/**
 * imType holds the provider's protocol id and displayText holds a string resource id, which is
 * resolved only when getDisplayText is given a Context.
 */
enum class ContactIMTypeEnum constructor(val imType: Int, val displayText: Int) {
    GOOGLE_TALK(
        imType = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK,
        displayText = R.string.im_type_google_talk
    ),
    ICQ(
        imType = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ,
        displayText = R.string.im_type_icq
    ),
    JABBER(
        imType = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER,
        displayText = R.string.im_type_jabber
    ),
    MSN(
        imType = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN,
        displayText = R.string.im_type_msn
    ),

    NETMEETING(
        imType = ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING,
        displayText = R.string.im_type_netmeeting
    ),
    QQ(
        imType = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ,
        displayText = R.string.im_type_qq
    ),
    SKYPE(
        imType = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE,
        displayText = R.string.im_type_skype
    ),
    YAHOO(
        imType = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO,
        displayText = R.string.im_type_yahoo
    ),
    /**
     * Serves both as an entry and as the fallback in getDisplayTextByPhoneType.
     */
    OTHER(
        imType = 9999999,
        displayText = R.string.phone_type_other
    );

    fun getDisplayText(context: Context): String {
        return context.resources.getString(displayText)
    }

    companion object {
        /**
         * Returns the text of the first entry whose imType equals typeId; for example, PROTOCOL_QQ
         * gives QQ's string. Any id that matches no entry gives OTHER's text, so the method never
         * fails on an unknown id.
         */
        fun getDisplayTextByPhoneType(typeId: Int, context: Context): String {
            for (type in values()) {
                if (type.imType == typeId) {
                    return type.getDisplayText(context)
                }
            }
            return OTHER.getDisplayText(context)
        }
    }
}
