/*
 * Maps Android phone type codes to label string resources. getDisplayTextByPhoneType scans the
 * constants for one whose phoneType equals the code and resolves that constant's label through the
 * Context's resources. A code with no match, such as TYPE_CUSTOM, falls back to OTHER's label.
 */
package com.example.contact_pro

import android.content.Context
import android.provider.ContactsContract

enum class ContactPhoneNumberTypeEnum(val phoneType: Int, val displayText: Int) {
    HONE(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, R.string.phone_type_home),
    MOBILE(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, R.string.phone_type_mobile),
    WORK(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, R.string.phone_type_work),
    OTHER(9999999, R.string.phone_type_other);

    //获取phone type显示文本的方法
    fun getDisplayText(context: Context): String{
        return context.resources.getString(displayText)
    }

    companion object {
        fun getDisplayTextByPhoneType(typeId: Int, context: Context): String {
            for(type in values()){
                if(type.phoneType == typeId) return type.getDisplayText(context)
            }
            return OTHER.getDisplayText(context)
        }
    }

}
