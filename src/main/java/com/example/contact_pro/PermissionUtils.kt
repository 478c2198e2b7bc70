/*
 * Checks and requests Android runtime permissions and reports the outcome through an
 * IPermissionsResult callback kept in a field. checkPermissions tests each permission
 * synchronously and calls onGranted or onDenied before it returns. requestPermissions opens the
 * system dialog under a fixed request code. The hosting Activity must pass its own permission
 * result to onRequestPermissionsResult, which chooses onGranted, onDenied or onNotRequest. Each
 * call replaces the stored callback, so only the most recent caller is notified.
 */
package com.example.contact_pro

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 权限工具类
 */
class PermissionUtils {

    // 权限结果回调
    private var mPermissionsResult: IPermissionsResult? = null

    // 定义权限请求码
    private val mRequestCode = 10091

    /**
     * 检测权限是否拥有
     */
    fun checkPermissions(context: Activity, permissions: Array<out String>,
                         permissionsResult: IPermissionsResult) {

        mPermissionsResult = permissionsResult

        // 查看没有的权限
        val lackPermissions: MutableList<String> = ArrayList()

        // runBlocking with join() makes the scan finish before the list is read, so the callback
        // runs on the calling thread before this method returns.
        runBlocking {
            val job = launch {
                for (i in permissions.indices) {
                    val permission = permissions[i]
                    if (ContextCompat.checkSelfPermission(context,
                                    permission) != PackageManager.PERMISSION_GRANTED) {
                        lackPermissions.add(permission)
                    }
                }
            }
            job.join()

            // 判断是否有没有权限的项
            if (lackPermissions.size > 0) {
                permissionsResult.onDenied()
            } else {
                permissionsResult.onGranted()
            }
        }
    }

    /**
     * 请求权限
     */
    fun requestPermissions(context: Activity, permissions: Array<out String>,
                           permissionsResult: IPermissionsResult) {

        // Stored because the result arrives later through onRequestPermissionsResult, which has no
        // callback parameter.
        mPermissionsResult = permissionsResult

        ActivityCompat.requestPermissions(context, permissions, mRequestCode)
    }

    /**
     * 请求结果回调方法
     */
    fun onRequestPermissionsResult(context: Activity, requestCode: Int,
                                   permissions: Array<out String>, grantResults: IntArray) {
        // Results carrying any other request code are ignored and trigger no callback.
        if (requestCode == mRequestCode) {
            // An interrupted request delivers empty arrays; it is a cancellation, reported as denied.
            if (grantResults.isEmpty()) {
                mPermissionsResult?.onDenied()
                return
            }
            // The first non-granted entry decides the outcome. For example, [GRANTED, DENIED] goes
            // to the inner scan, and only an all-granted array reaches onGranted.
            for (i in permissions.indices) {
                // 如果有一个授权结果不为PERMISSION_GRANTED
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // 查看没有的权限
                    val lackPermissions: MutableList<String> = ArrayList()
                    // Rescans every permission, not only those from i onward.
                    for (j in permissions.indices) {
                        // A denied permission with no rationale to show leads to onNotRequest
                        // instead of onDenied; granted ones have no rationale and are skipped.
                        if (grantResults[j] != PackageManager.PERMISSION_GRANTED &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(context,
                                        permissions[j])) {
                            lackPermissions.add(permissions[j])
                        }
                    }
                    // 如果有不再提示解释的权限，回调 onNotRequest
                    if (lackPermissions.size > 0) {
                        // One permission in the no-rationale state is enough. For example, one
                        // such permission plus another denied with a rationale still gives
                        // onNotRequest.
                        mPermissionsResult?.onNotRequest()
                    } else {
                        mPermissionsResult?.onDenied()
                    }
                    // Returning here ensures exactly one callback per result.
                    return
                }
            }
            // 都有权限则成功
            mPermissionsResult?.onGranted()
        }
    }
}
