package com.example.rc_file_picker

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.contact_pro.IPermissionsResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PermissionUtils {
    private var mPermissionDialog: AlertDialog? = null
    private var mPermissionTips: String? = null
    internal var mPermissionsResult: IPermissionsResult? = null
    //请求码
    internal val mRequestCode = 1012


    var showSystemSetting = true



    /**
     * 检查权限
     * @param permissions 要请求的权限
     * @param permissionsResult 请求结果回调接口
     * @param permissionTips 用户拒绝权限时的提示内容
     */
    fun checkPermissions(
        context: Activity?,
        permissions: Array<String>,
        permissionsResult: IPermissionsResult,
        permissionTips: String
    ) {
        // The callback and tips are kept for the later result and dialog; each call replaces the
        // previous ones.
        mPermissionsResult = permissionsResult
        mPermissionTips = permissionTips

        var needRequestPermissionList: MutableList<String> = arrayListOf()

        // runBlocking blocks the calling thread, and join makes sure the list is complete before
        // its size is checked.
        runBlocking {
            launch {
// 过滤出已经同意的权限
                for (i in permissions.indices) {
                    if (ContextCompat.checkSelfPermission(context!!,
                            permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        needRequestPermissionList.add(permissions[i])
                    }
                }
            }.join()

            // If nothing is missing, onGranted is called at once and no system prompt appears; an
            // empty permissions array ends here too.
            if (needRequestPermissionList.size > 0) {
                //请求权限方法
                ActivityCompat.requestPermissions(context!!, permissions, mRequestCode)
            } else {
                //全部权限已获取
                permissionsResult.onGranted()
            }
        }
    }


    /**
     * 请求权限结果回调方法
     * @param requestCode 请求码
     * @param permissions 请求的权限
     * @param grantResults 请求权限的结果
     */
    fun onRequestPermissionsResult(
        context: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only results for the request code used in checkPermissions are handled; any other code
        // is ignored.
        if (requestCode == mRequestCode) {
            // An interrupted request delivers empty arrays; it counts as refused, not granted.
            var hasPermissionDismiss = grantResults.isEmpty()


            runBlocking {
                launch {
// 判断是否拒绝授予权限
                    for (i in permissions.indices) {
                        // A single refused permission marks the whole request as refused.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            hasPermissionDismiss = true
                            break
                        }
                    }
                }.join()
                if (!hasPermissionDismiss) {
                    //同意权限
                    mPermissionsResult?.onGranted()
                }
                else {
                    val needSettingPermissions: MutableList<String> = arrayListOf()

                    launch {
//  过滤出拒绝后不再提醒的权限
                        for (i in permissions.indices) {
                            // If even one refused permission returns false here, the settings
                            // dialog is shown instead of reporting onDenied. Granted ones have no
                            // rationale and are skipped.
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(context,
                                    permissions[i])
                            ) {
                                //针对某个权限 选了不再提示后返回false
                                needSettingPermissions.add(permissions[i])
                            }
                        }
                    }.join()

                    if (needSettingPermissions.size > 0) {
                        //有权限没有通过，需要用户手动到设置中去设置权限
                        showSystemPermissionsSettingDialog(context)
                    } else {
                        //拒绝降权，可以再请求
                        mPermissionsResult?.onDenied()
                    }
                }
            }
        }
    }

    /**
     * 显示提示系统权限设置的dialog
     */
    internal fun showSystemPermissionsSettingDialog(context: Activity) {
        // The dialog is built once and reused until it closes, so its message and context are the
        // ones from when it was built; closing clears it so the next call builds a new one. Back or
        // a tap outside closes it as the cancel button does.
        if (mPermissionDialog == null) {
            mPermissionDialog =
                AlertDialog.Builder(context)
                    .setMessage(
                        mPermissionTips
                    )
                    .setPositiveButton(
                        "設置"
                    ) { dialog, which ->
                        cancelPermissionDialog()
                        // openSettingsForApp reports the request as denied.
                        openSettingsForApp(context)
                    }
                    .setNegativeButton(
                        "取消"
                    ) { dialog, which ->
                        cancelPermissionDialog()
                        mPermissionsResult?.onDenied()
                    }
                    .setOnCancelListener {
                        mPermissionDialog = null
                        mPermissionsResult?.onDenied()
                    }
                    .create()
        }
        mPermissionDialog?.show()
    }

    /**
     * 取消dialog显示
     */
    private fun cancelPermissionDialog() {
        mPermissionDialog?.let {
            it.dismiss()
            mPermissionDialog = null
        }
    }

    /**
     * 打开 APP 的详情设置
     */
    fun openSettingsForApp(activity: Activity) {
        try {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:" + activity.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            activity.startActivity(intent)
            // Settings give no result back, so the request ends here as a denial too.
            mPermissionsResult?.onDenied()
        }
        catch (e: Exception) {
            // If the settings screen cannot be opened, this is reported as a denial.
            mPermissionsResult?.onDenied()
        }
    }
}
