/*
 * Three callbacks, one for each permission outcome: granted, denied, not requested.
 */
package com.example.contact_pro

interface IPermissionsResult {
    fun onGranted()
    fun onDenied()
    fun onNotRequest()
}
