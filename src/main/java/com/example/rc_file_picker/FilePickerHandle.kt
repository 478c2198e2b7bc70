/*
 * Connects Flutter method-channel calls to Android's gallery, document, camera and save-to-album
 * flows, and answers each call through the stored MethodChannel.Result. setMethodChannel must run
 * first to supply the result, binding and activity. Each entry point then checks permissions
 * through PermissionUtils and starts an activity with its own request code. onActivityResult
 * routes the returned Intent by that code: camera and image picks go through the resizer and get
 * pixel sizes, while video picks are copied to local files on a background thread and get their
 * duration and rotation. Fields such as limit, isScale, targetImageSize and resolveDestDir are set
 * by the launching call and read when the result arrives, so a second call made before the first
 * result overwrites them.
 */
package com.example.rc_file_picker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import android.widget.Button
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VideoOnly
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.example.contact_pro.IPermissionsResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.min

/**
 * Serves as both the activity-result and permission-result listener, so the same instance that
 * launches a picker or a permission request also receives its answer.
 */
class FilePickerHandle : PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {
    private val DOCUMENTS_REQUEST_CODE = 7503;
    /**
     * Holds the reply for the call in progress; every path ends by calling success on it exactly
     * as the branch chooses (an empty list, false, null or the file data).
     */
    private var mResult: MethodChannel.Result? = null
    private var binding: ActivityPluginBinding? = null
    private var mActivity: Activity? = null
    private var permissionUtils: PermissionUtils? = null
    private val REQUEST_CODE_CHOOSE_IMAGE = 2342
    private val REQUEST_CODE_CHOOSE_VIDEO = 2343
    private var mImageResizer: ImageResizer? = null
    /**
     * Forwarded to resizeImageIfNeeded; gallery and document picks reset it to false, and only
     * takeImageWithCamera sets it from the caller.
     */
    private var isScale: Boolean = false
    private var targetImageSize: Int = 0
    private val IMAGE_QUALITY = 80 //图片压缩比例

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var pendingCameraMediaUri: Uri? = null
    private var previewView: PreviewView? = null
    private var startCameraButton: Button? = null

    private val REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA = 2344
    /**
     * Used for non-video document picks, which go through the resizer like gallery images.
     */
    val REQUEST_CODE_OTHER = 2345
    /**
     * Caps how many clipData items handleChooseResult reads; only chooseFromGallery sets it, so
     * document picks reuse the last gallery value, starting at 1.
     */
    var limit: Int = 1

    fun setMethodChannel(
        binding: ActivityPluginBinding,
        result: MethodChannel.Result,
        context: Activity
    ) {
        this.mResult = result
        this.binding = binding
        this.mActivity = context
    }

    /**
     * Created once and reused, so the PermissionUtils that started a request is the one
     * onRequestPermissionsResult forwards to.
     */
    private fun getPermissionUtil(): PermissionUtils {
        if (permissionUtils == null) {
            permissionUtils = PermissionUtils()
        }
        return permissionUtils!!
    }

    /**
     * Needs mActivity to be set; it is built lazily from the application context and kept for
     * later picks.
     */
    private fun getImageResizer(): ImageResizer {
        if (mImageResizer == null) {
            mImageResizer = ImageResizer(mActivity!!.applicationContext, ExifDataCopier())
        }

        return mImageResizer!!
    }

    fun chooseFromGallery(
        selectMax: Int,
        chooserType: String?,
        forUpload: Boolean = false,
    ) {
        // Reset so a previous camera call's scaling setting does not apply to gallery images.
        isScale = false
        this.limit = selectMax

        // Fails only for an upload video pick whose landing directory cannot be created; the call
        // is then answered with an empty list and no picker opens.
        if (!prepareUploadLanding(forUpload, chooserType)) {
            cancel()
            return
        }

        if (mActivity != null) {
            getPermissionUtil().checkPermissions(
                this.mActivity,
                getDocumentPermissions(chooserType).toTypedArray(),
                object : IPermissionsResult {
                    override fun onGranted() {
                        launchPickMediaFromGalleryIntent(mActivity!!, selectMax, chooserType)
                    }

                    override fun onDenied() {
                        cancel()
                    }

                    // The existing comment holds here; this branch opens app settings instead of
                    // cancelling.
                    override fun onNotRequest() {
                        // openSettingsForApp answers through onDenied.
                        getPermissionUtil().openSettingsForApp(mActivity!!)
                    }
                },
                "需要開啟照片和視頻權限才能使用此功能"
            )

        } else {
            cancel()
        }
    }

    fun launchPickMediaFromGalleryIntent(activity: Activity, max: Int, chooserType: String?) {
        // For max above 1 the multi-select contract is used and results come back in clipData, for
        // example up to three items when max is 3; otherwise the single picker returns one Uri in
        // data.
        val pickMediaRequest = if (max > 1) {
            ActivityResultContracts.PickMultipleVisualMedia(max).createIntent(
                activity,
                PickVisualMediaRequest.Builder()
                    .setMediaType(if (chooserType == "video") VideoOnly else ImageOnly)
                    .build()
            )
        } else {
            ActivityResultContracts.PickVisualMedia().createIntent(
                activity,
                PickVisualMediaRequest.Builder()
                    .setMediaType(if (chooserType == "video") VideoOnly else ImageOnly)
                    .build()
            )
        }

        // The request code records whether this was a video pick, which decides in
        // onActivityResult whether the background copy-and-metadata path runs.
        activity.startActivityForResult(
            pickMediaRequest,
            if (chooserType == "video") REQUEST_CODE_CHOOSE_VIDEO else REQUEST_CODE_CHOOSE_IMAGE
        )
    }

    fun takeImageWithCamera(cameraDevice: Int, targetImageSize: Int, isScale: Boolean) {
        this.targetImageSize = targetImageSize
        this.isScale = isScale
        if (mActivity != null) {
            getPermissionUtil().checkPermissions(
                mActivity, getCameraPermissions().toTypedArray(), object : IPermissionsResult {
                    override fun onGranted() {
                        launchTakeImageWithCameraIntent(cameraDevice)
                    }

                    override fun onDenied() {
                        cancel()
                    }

                    override fun onNotRequest() {
                        cancel()
                    }

                },
                "需要開啟相機權限才能使用此功能"
            )
        } else {
            cancel()
        }
    }

    private fun launchTakeImageWithCameraIntent(cameraDevice: Int) {
        // CameraActivity is expected to return the captured file under the "image_path" extra,
        // which onActivityResult reads.
        val intent = Intent(mActivity!!, CameraActivity::class.java)
        // cameraDevice 1 picks the front lens, and any other value the back lens.
        val cameraFacing = if (cameraDevice == 1) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
        intent.putExtra(CameraActivity.EXTRA_CAMERA_FACING, cameraFacing)
        mActivity!!.startActivityForResult(intent, REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA)
    }

    fun chooseFromDocument(
        chooserType: String?,
        mimeType: String?,
        forUpload: Boolean = false,
    ) {
        // Same reset as in chooseFromGallery; document picks are never scaled.
        isScale = false
        if (!prepareUploadLanding(forUpload, chooserType)) {
            cancel()
            return
        }
        if (mActivity != null) {
            getPermissionUtil().checkPermissions(
                mActivity, getDocumentPermissions(chooserType).toTypedArray(), object : IPermissionsResult {
                    override fun onGranted() {
                        openDocumentPicker(chooserType, mimeType)
                    }

                    override fun onDenied() {
                        cancel()
                    }

                    override fun onNotRequest() {
                        cancel()
                    }

                },
                "需要開啟照片和視頻權限才能使用此功能"
            )
        } else {
            cancel()
        }

    }

    // 在背景執行緒把 content:// 複製為本機檔，結果回傳本機路徑（失敗為 null）
    fun resolveToLocalPath(contentUriString: String?, chooserType: String?, destDir: String? = null) {
        val activity = mActivity
        if (activity != null && !contentUriString.isNullOrEmpty()) {
            // Copying may be slow, so it runs off the main thread, and the reply is posted back to
            // the UI thread because Flutter results are delivered on the platform thread.
            Thread {
                val localPath = copyUriToLocalSync(contentUriString, chooserType, destDir)
                activity.runOnUiThread { mResult?.success(localPath) }
            }.start()
            return
        }
        // A missing activity or an empty string answers null at once, without starting a thread.
        mResult?.success(null)
    }

    private fun openDocumentPicker(chooserType: String?, mimeType: String?) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        
        // Video documents use REQUEST_CODE_CHOOSE_VIDEO, so they share the gallery video path of
        // copying and reading metadata.
        if (chooserType == "video") {
            intent.type = "video/*"
        } else {
            // 其他類型依 mimeType 過濾
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, getFilterType(mimeType))
        }
        
        mActivity?.startActivityForResult(
            intent,
            if (chooserType == "video") REQUEST_CODE_CHOOSE_VIDEO else REQUEST_CODE_OTHER
        )
    }

    private fun getFilterType(mimeType: String?): Array<String> {
        return if (mimeType.isNullOrBlank()) {
            arrayOf(
                "image/*",
                "text/*",
                "application/pdf",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            )
        } else {
            // For example, "image/png, application/pdf" becomes ["image/png", "application/pdf"].
            mimeType.split(",").map { it.trim() }.toTypedArray()
        }
    }

    fun saveFile(filePath: String?, mediaType: String?, pathState: String?) {
        if (mActivity != null && (filePath != null && filePath.length > 0)) {
            // Up to Android 9 writing to shared storage needs the runtime WRITE_EXTERNAL_STORAGE
            // grant; newer versions insert directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                saveToAlbum(filePath, mediaType, pathState)
            } else {
                insertToAlbum(filePath, mActivity!!, mediaType, pathState)
            }
        } else {
            mResult?.success(false)
        }
    }

    private fun saveToAlbum(filePath: String, mediaType: String?, pathState: String?) {
        getPermissionUtil().checkPermissions(mActivity,
            getDocumentWritePermissions().toTypedArray(),
            object : IPermissionsResult {
                override fun onGranted() {
                    insertToAlbum(filePath, mActivity!!, mediaType, pathState)
                }

                override fun onDenied() {
                    mResult?.success(false)
                }

                override fun onNotRequest() {
                    mResult?.success(false)
                }

            },
            "需要開啟存儲權限才能使用此功能"
        )
    }

    private fun insertToAlbum(filePath: String, context: Activity, mediaType: String?, pathState: String?) {
        // The Boolean from FileHelper.saveToFolder is passed straight back to Flutter; "video"
        // media type selects video handling there.
        val saved = FileHelper.saveToFolder(filePath, context, mediaType == "video", pathState)
        mResult?.success(saved)
    }

    private fun useFrontCamera(intent: Intent) {
        intent.putExtra("android.intent.extras.CAMERA_FACING", 0)
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra counts as a cancel; a path that turns out empty after
                    // transformation yields an empty list, the same payload cancel sends.
                    val imagePath = data?.getStringExtra("image_path")
                    if (imagePath != null) {
                        val imagePathUri = Uri.parse(imagePath)
                        val path = getTransformPath(imagePathUri, requestCode)
                        val paths: ArrayList<String> = if (path != null && path.length > 0) {
                            arrayListOf(path)
                        } else {
                            ArrayList<String>()
                        }
                        pushData(paths)
                    } else {
                        cancel()
                    }
                } else {
                    cancel()
                }
            }

            REQUEST_CODE_CHOOSE_IMAGE,
            REQUEST_CODE_CHOOSE_VIDEO,
            REQUEST_CODE_OTHER -> {
                // Picked images, videos and documents all share this handler; the request code
                // then picks the transform and reply format.
                handleChooseResult(resultCode, data, requestCode)
            }

            else -> return false
        }
        return false

    }

    /**
     * A cancelled or failed pick leaves paths empty, so the caller still gets an empty list,
     * through the video thread as well.
     */
    private fun handleChooseResult(resultCode: Int, data: Intent?, requestCode: Int) {
        val paths = ArrayList<String>()
        if (resultCode == Activity.RESULT_OK) {
            data?.let {
                if (it.clipData != null) {
                    val count = it.clipData!!.itemCount
                    // Extra items past the limit are dropped; for example, five returned with
                    // limit 3 keeps the first three.
                    for (i in 0 until min(count, limit)) {
                        val uri = it.clipData!!.getItemAt(i).uri
                        val path = getTransformPath(uri, requestCode)
                        if (path != null) {
                            paths.add(path)
                        }
                    }
                } else it.data?.let {
                    val path = getTransformPath(it, requestCode)
                    if (path != null) {
                        paths.add(path)
                    }
                }
            }
        }
        analyticalSelectResults(paths, requestCode)
    }

    // 处理选中的文件列表
    private fun analyticalSelectResults(paths: ArrayList<String>, requestCode: Int) {

        if (requestCode == REQUEST_CODE_CHOOSE_VIDEO) {

            // Offload 影片解析（content:// 複製 / 讀取時長）避免阻塞 Main Thread
            val activity = mActivity
            if (activity == null) {
                cancel()
                return
            }
            // Read into a local before the thread starts, so a later call that changes the field
            // does not move this thread's copies.
            val destDir = resolveDestDir
            Thread {
                try {
                    val localPaths = ArrayList<String>()
                    for (path in paths) {
                        val scheme = try {
                            Uri.parse(path).scheme
                        } catch (_: Exception) { null }
                        if (scheme == "content") {
                            val copied = copyUriToLocalSync(path, "video", destDir)
                            if (copied != null && copied.isNotEmpty()) {
                                localPaths.add(copied)
                            } else {
                                // 複製失敗不回傳原始 content:// path，改以取消收尾
                                activity.runOnUiThread { cancel() }
                                return@Thread
                            }
                        } else {
                            localPaths.add(path)
                        }
                    }
                    // getLocalVideoMetadata catches its own errors and may return fewer entries
                    // than localPaths.
                    val data = getLocalVideoMetadata(localPaths)
                    activity.runOnUiThread { pushMapData(data) }
                } catch (e: Exception) {
                    postErrorMsg(e)
                    activity.runOnUiThread { cancel() }
                }
            }.start()
            return
        }

        pushData(paths)
    }

    /**
     * Video picks return the Uri string untouched for the background copy; everything else is
     * turned into a file path and then passed to the resizer.
     */
    private fun getTransformPath(uri: Uri, requestCode: Int): String? {
        val activity = mActivity
        if (activity == null) return null
        if (requestCode == REQUEST_CODE_CHOOSE_VIDEO) {
            // 影片傳 content:// Uri 字串，後續由 copyUriToLocalSync 在背景執行緒處理
            return uri.toString()
        }
        val path = FileHelper.getPathFromUri(activity, uri)
        if (requestCode != REQUEST_CODE_CHOOSE_IMAGE && requestCode != REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA && requestCode != REQUEST_CODE_OTHER) {
            return path
        }
        // The resizer may return a different path than the one it was given, and that path is what
        // gets reported.
        return getImageResizer().resizeImageIfNeeded(path, IMAGE_QUALITY, targetImageSize, isScale)
    }

    private fun pushData(paths: ArrayList<String>) {
        mResult?.success(analyticalFileData(paths))
    }

    private fun pushMapData(paths: ArrayList<Map<String, Any?>>) {
        mResult?.success(paths)
    }

    /**
     * An empty list is the shared "nothing picked" reply for denials, cancels and failures.
     */
    private fun cancel() {
        mResult?.success(arrayListOf<Any?>())
    }

    /**
     * Images become maps with url, pixelWidth and pixelHeight, for example {url, 4000, 3000}; any
     * other file gets only url.
     */
    private fun analyticalFileData(paths: ArrayList<String>): ArrayList<Map<String, Any?>> {
        val filesList: ArrayList<Map<String, Any?>> = ArrayList()
        for (path in paths) {
            if (isImageFile(path)) {
                val dimensions = getImageDimensions(path)
                val map = mapOf(
                    "url" to path,
                    "pixelWidth" to dimensions.first(),
                    "pixelHeight" to dimensions.last(),
                )
                filesList.add(map)
            } else {
                val map = mapOf(
                    "url" to path
                )
                filesList.add(map)
            }
        }
        return filesList
    }

    /**
     * For "/a/photo.JPG" the extension "JPG" is lowercased to "jpg", which maps to image/jpeg, so
     * the result is true; paths with no extension are never treated as images.
     */
    private fun isImageFile(filePath: String): Boolean {
        try {
            // 获取文件扩展名
            val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)

            // 处理扩展名为空的情况
            if (extension.isNullOrEmpty()) return false

            // 获取MIME类型
            val mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.lowercase(Locale.getDefault()))

            // 检查MIME类型是否以"image/"开头
            return mimeType?.startsWith("image/") ?: false
        } catch (e: Exception) {
            return false
        }
    }

    // 獲取圖片寬高
    fun getImageDimensions(imagePath: String): IntArray {
        // Decodes bounds only, so no pixel memory is allocated; if decoding fails, BitmapFactory
        // leaves -1 in both fields.
        val dimensions = IntArray(2) // 0 是宽度，1 是高度
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        dimensions[0] = options.outWidth
        dimensions[1] = options.outHeight
        return dimensions
    }

    // 影片解析用：讀取每個影片的寬高、時長與旋轉角度
    @Throws(IOException::class)
    private fun getLocalVideoMetadata(filePaths: List<String>): ArrayList<Map<String, Any?>> {
        val filesList: ArrayList<Map<String, Any?>> = ArrayList()
        // One retriever is reused for every file and released in the finally block.
        val retriever = MediaMetadataRetriever()

        try {
            for (filePath in filePaths) {
                val uri = try { Uri.parse(filePath) } catch (_: Exception) { null }
                try {
                    // content:// 或 file:// 時改從 context 解析
                    if (uri != null && (uri.scheme == "content" || uri.scheme == "file")) {
                        mActivity?.let {
                            retriever.setDataSource(it, uri)
                        } ?: retriever.setDataSource(filePath)
                    } else {
                        retriever.setDataSource(filePath)
                    }
                } catch (_: Exception) {
                    // Any failure of the first attempt retries with the plain path; if that throws
                    // too, the outer catch ends the loop.
                    retriever.setDataSource(filePath)
                }

                // 影片時長（轉換為秒）
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLong()?.div(1000)?.toInt() ?: 0

                // 原始寬高（換算前）
                val rawWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                val rawHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0

                // 旋轉角度（有時會是 90/180/270）
                val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0

                // 若旋轉為 90/270，交換寬高
                val (pixelWidth, pixelHeight) = if (rotation == 90 || rotation == 270) {
                    rawHeight to rawWidth
                } else {
                    rawWidth to rawHeight
                }

                val map = mapOf(
                    "url" to filePath,
                    "pixelWidth" to pixelWidth,
                    "pixelHeight" to pixelHeight,
                    "duration" to duration,
                    "rotation" to rotation
                )
                filesList.add(map)
            }
        } catch (e: Exception) {
            postErrorMsg(e)
            e.printStackTrace()
        } finally {
            retriever.release()
        }

        return filesList
    }

    // 上傳影片情境時的選片落點目錄；非上傳情境為 null，退回預設 cacheDir。
    private var resolveDestDir: String? = null

    // 上傳影片的落點基底目錄：getExternalFilesDir 優先（App 私有外部資料夾，無需 WRITE_EXTERNAL_STORAGE），無則退 filesDir。
    private fun uploadVideoLandingDir(): File? {
        // With no activity there is no landing directory, which makes prepareUploadLanding refuse
        // the pick.
        val ctx = mActivity ?: return null
        return try {
            val base = (ctx.getExternalFilesDir(null) ?: ctx.filesDir)
            val dir = File(base, "rc_video_upload")
            if (!dir.exists()) dir.mkdirs()
            // mkdirs can fail silently, so the directory is checked again before it is returned.
            if (dir.exists() && dir.isDirectory) dir else null
        } catch (e: Exception) { postErrorMsg(e); null }
    }

    // 清空目錄內的「檔案」（不遞迴刪子目錄），避免暫存影片累積吃空間
    private fun sweepDir(dir: File) {
        try {
            dir.listFiles()?.forEach { f ->
                if (f.isFile) try { f.delete() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    // 發起選片前呼叫：上傳影片情境才準備落點並清舊；非上傳情境落點為 null（退 cacheDir）。
    // 上傳影片情境取不到落點時回 false，呼叫端以 cancel 收尾、不發起選片。
    private fun prepareUploadLanding(forUpload: Boolean, chooserType: String?): Boolean {
        // Only upload video picks get a dedicated directory, which is cleared of earlier copies
        // first; every other pick clears resolveDestDir so copies go to cacheDir.
        if (forUpload && chooserType == "video") {
            val base = uploadVideoLandingDir() ?: return false  // 取不到落點 → 拒絕選片
            sweepDir(base)
            resolveDestDir = base.absolutePath
        } else {
            resolveDestDir = null
        }
        return true
    }

    // 把 content:// 依副檔名複製到落點。
    // destDir 非空時落到該指定目錄；否則退回 cacheDir。返回本機絕對路徑；失敗回 null。
    private fun copyUriToLocalSync(contentUriString: String?, chooserType: String?, destDir: String?): String? {
        val ctx = mActivity ?: return null
        if (contentUriString.isNullOrEmpty()) return null
        try {
            val uri = Uri.parse(contentUriString)
            // A null stream from the resolver means the source cannot be read, and the method
            // returns null.
            val inputStream = ctx.contentResolver.openInputStream(uri) ?: return null
            val mime = ctx.contentResolver.getType(uri) ?: ""
            // The resolver's MIME type is checked before chooserType; for example, video/quicktime
            // still gets ".mp4", and an unknown type with no chooser gets no extension.
            val ext = when {
                mime.startsWith("video/") -> ".mp4"
                mime.startsWith("image/") -> ".jpg"
                chooserType == "video" -> ".mp4"
                chooserType == "image" -> ".jpg"
                else -> ""
            }
            val dir = if (!destDir.isNullOrEmpty()) File(destDir).apply { if (!exists()) mkdirs() }
                      else ctx.cacheDir
            // The name uses the millisecond timestamp, so copies made in the same millisecond into
            // one directory would share a name.
            val tmp = File(dir, "rc_cache_${System.currentTimeMillis()}${ext}")
            inputStream.use { input ->
                tmp.outputStream().use { output ->
                    val buf = ByteArray(256 * 1024)
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) output.write(buf, 0, n)
                    output.flush()
                }
            }
            // A zero-length copy is treated as a failure, like an exception.
            return if (tmp.exists() && tmp.length() > 0) tmp.absolutePath else null
        } catch (e: Exception) {
            postErrorMsg(e)
            return null
        }
    }

    /**
     * Errors are recorded to Crashlytics rather than thrown, and callers fall back to null or
     * cancel.
     */
    private fun postErrorMsg(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    /*********
     * 權限申請
     *********/

    // 獲取權限列表
    private fun getCameraPermissions(): ArrayList<String> {
        return arrayListOf(
            Manifest.permission.CAMERA
        )

    }

    // 儲存檔案權限列表
    private fun getDocumentWritePermissions(): ArrayList<String> {
        return arrayListOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    // 獲取權限列表
    private fun getDocumentPermissions(chooserType: String?): ArrayList<String> {
        // From Android 13 media read access is split by type, so only the permission for the
        // chosen media is requested; mixed or unknown types ask for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //android 13 allow limit media file type
            return if (chooserType == "video") {
                arrayListOf(
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
            } else if (chooserType == "image") {
                arrayListOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                )
            } else {
                arrayListOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
            }
        }
        // Before Android 13 a single storage read permission covers all media.
        return arrayListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
        )
    }


    /**
     * Returns false, so Flutter still passes the result to other registered listeners.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Another plugin's request can arrive before any file-picker call has set mActivity.
        val activity = this.mActivity ?: return false
        // PermissionUtils matches the result to the request it started and triggers the matching
        // IPermissionsResult callback.
        getPermissionUtil().onRequestPermissionsResult(
            activity, requestCode, permissions, grantResults
        )
        return false
    }


}
