/*
 * Drives the file-picker method channel of a started MainActivity under Robolectric. Calls launch
 * picker, document, camera or settings screens; the tests answer those screens with result
 * intents, answer permission requests, and check the list of file maps in each reply. Media lives
 * in a MediaProvider registered under the media store authority, filled by mediaItem and read back
 * in the saveFile test, and jpeg writes real JPEG files to the cache dir. Replies for copied or
 * probed videos arrive from a background thread, so those tests wait with await, while image picks
 * and camera results are checked straight after the answer.
 */
package com.example.rc_file_picker

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity.RESULT_CANCELED
import android.app.AlertDialog
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import android.webkit.MimeTypeMap
import com.android.providers.media.MediaProvider
import com.example.aplus.MainActivity
import com.example.aplus.Reply
import com.example.aplus.answerPermissionRequest
import com.example.aplus.call
import com.example.aplus.startMainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class FilePickerChannelTest {
    private lateinit var activity: MainActivity
    private lateinit var media: MediaProvider
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Registered before the activity starts so media store uris resolved through the content
        // resolver reach this provider; the saveFile test reads its rows directly.
        media = Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        // These mappings let extension and type lookups resolve for jpg, mp4 and pdf; the
        // resolveToLocalPath test relies on video/mp4 giving the .mp4 extension.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("jpg", "image/jpeg")
            addExtensionMimeTypeMapping("mp4", "video/mp4")
            addExtensionMimeTypeMapping("pdf", "application/pdf")
        }
        activity = startMainActivity()
    }

    private fun call(method: String, arguments: Map<String, Any?>) =
        activity.call("com.ricaplus/rc_file_picker", method, arguments)

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Runs the main looper until done, for work that a background thread posts back to it. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 1000 rounds with a 10 ms sleep each, about 10 s, which also gives the background
        // thread time; on running out it returns quietly and the caller's assertion reports the
        // failure.
        repeat(1000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun await(reply: Reply): Any? {
        idleUntil { reply.answers > 0 }
        // Checks that the reply was answered exactly once by the time it is read.
        assertEquals(1, reply.answers)
        return reply.value
    }

    private fun jpeg(width: Int, height: Int): File {
        // Named by size, so two calls with one size write over the same file; callers read its
        // bytes at once.
        val file = File(app.cacheDir, "photo_${width}x$height.jpg")
        file.outputStream().use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return file
    }

    /** Puts bytes into the media store, as the gallery holds them; returns the item's uri. */
    private fun mediaItem(collection: Uri, mimeType: String, bytes: ByteArray): Uri {
        val uri = app.contentResolver.insert(collection, ContentValues().apply { put(MediaColumns.MIME_TYPE, mimeType) })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    private fun picked(vararg uris: Uri) = Intent().apply {
        // One uri goes in data and several go in clipData with the first as the clip's first item,
        // the two shapes a picker result can take.
        if (uris.size == 1) data = uris[0]
        else clipData = ClipData.newRawUri(null, uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
    }

    /** Answers the picker or camera screen that the last call opened, as the system would. */
    private fun answer(resultCode: Int, data: Intent?): Intent {
        // Takes, and so consumes, the next activity started for a result; returning its intent
        // lets tests check the action, type or extras that were sent.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    @Test
    fun chooseFromGalleryAnswersImagesUpToSelectMax() {
        grant(READ_MEDIA_IMAGES)
        // Four items are picked against selectMax 3, and three images come back, each a local file
        // whose size is read from the JPEG as 40 by 20.
        val photos = (1..4).map { mediaItem(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", jpeg(40, 20).readBytes()) }
        val reply = call("chooseFromGallery", mapOf("selectMax" to 3, "chooserType" to "image", "forUpload" to false))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, answer(RESULT_OK, picked(*photos.toTypedArray())).action)
        val images = reply.value as List<Map<String, Any?>>
        assertEquals(3, images.size)
        for (image in images) {
            assertTrue(File(image["url"] as String).exists())
            assertEquals(listOf(40, 20), listOf(image["pixelWidth"], image["pixelHeight"]))
        }

        val cancelled = call("chooseFromGallery", mapOf("selectMax" to 1, "chooserType" to "image"))
        // A cancelled picker answers an empty list, not an error.
        answer(RESULT_CANCELED, null)
        assertEquals(emptyList<Any>(), cancelled.value)
    }

    @Test
    fun galleryAsksForTheMediaPermissionOfItsTypeAndAnswersEmptyWhenDenied() {
        // The rationale flag is true for both types, so each denial here is a plain one and brings
        // up no settings dialog, unlike the camera test.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_MEDIA_IMAGES, true)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_MEDIA_VIDEO, true)
        fun requested(chooserType: String?): List<String> {
            val reply = call("chooseFromGallery", mapOf("selectMax" to 1, "chooserType" to chooserType))
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PERMISSION_DENIED })
            assertEquals(emptyList<Any>(), reply.value)
            return request.requestedPermissions.toList()
        }
        // chooserType decides what is asked for: image, video, or both when it is absent; each
        // denial answers an empty list.
        assertEquals(listOf(READ_MEDIA_IMAGES), requested("image"))
        assertEquals(listOf(READ_MEDIA_VIDEO), requested("video"))
        assertEquals(listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), requested(null))
    }

    @Test
    fun aPartlyGrantedOrInterruptedRequestAnswersEmptyWithoutTheDialog() {
        grant(READ_MEDIA_IMAGES)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_MEDIA_VIDEO, true)
        val partly = call("chooseFromDocument", mapOf("chooserType" to "file"))
        // Images granted but video denied answers once with an empty list and shows no dialog,
        // with the video rationale flag set true.
        activity.answerPermissionRequest(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(1, emptyList<Any>()), listOf(partly.answers, partly.value))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val interrupted = call("chooseFromDocument", mapOf("chooserType" to "file"))
        // Answered with null in place of grant results; the reply is again one empty list.
        activity.answerPermissionRequest(null)
        assertEquals(listOf(1, emptyList<Any>()), listOf(interrupted.answers, interrupted.value))
    }

    @Test
    fun cameraPermanentlyDeniedIsAnsweredFromTheSettingsDialog() {
        fun deniedWithDialog(): Pair<Reply, AlertDialog> {
            val reply = call("takeImageWithCamera", mapOf("cameraDevice" to 0, "targetImageSize" to 0, "isScale" to false))
            // CAMERA is denied with no rationale flag set, which brings up the settings dialog
            // this test presses.
            activity.answerPermissionRequest(intArrayOf(PERMISSION_DENIED))
            return reply to ShadowAlertDialog.getLatestAlertDialog()
        }
        val (settings, dialog) = deniedWithDialog()
        // The positive button opens the app's details settings, and the reply is answered with an
        // empty list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(listOf(1, emptyList<Any>()), listOf(settings.answers, settings.value))

        // Back or a tap outside answers too, and the next denial gets a new dialog.
        val (back, closed) = deniedWithDialog()
        closed.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, emptyList<Any>()), listOf(back.answers, back.value))
        // Each denial builds a new dialog; the cancelled one is not reused.
        assertNotSame(closed, deniedWithDialog().second)
    }

    @Test
    fun galleryVideosAreCopiedToTheUploadFolder() {
        grant(READ_MEDIA_VIDEO)
        val video = mediaItem(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", byteArrayOf(1, 2, 3))
        // forUpload copies the video into rc_video_upload under the external files dir, or the
        // files dir when that is null, byte for byte; the copy is awaited because it finishes off
        // the main thread.
        val reply = call("chooseFromGallery", mapOf("selectMax" to 1, "chooserType" to "video", "forUpload" to true))
        answer(RESULT_OK, picked(video))
        val copy = File((await(reply) as List<Map<String, Any?>>).single()["url"] as String)
        assertEquals(File(app.getExternalFilesDir(null) ?: app.filesDir, "rc_video_upload"), copy.parentFile)
        assertArrayEquals(byteArrayOf(1, 2, 3), copy.readBytes())
    }

    @Test
    fun videoMetadataComesBackWithWidthAndHeightSwappedWhenRotated() {
        grant(READ_MEDIA_VIDEO)
        val clip = Uri.fromFile(File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(1)) })
        val metadata = mapOf(
            MediaMetadataRetriever.METADATA_KEY_DURATION to "65400",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1920",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1080",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "90"
        )
        // The shadow retriever serves this metadata for the uri string that the code opens.
        metadata.forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(clip.toString(), key, value) }
        val reply = call("chooseFromDocument", mapOf("chooserType" to "video"))
        assertEquals("video/*", answer(RESULT_OK, picked(clip)).type)
        // Rotation 90 swaps the sizes, so 1920 by 1080 comes back 1080 wide and 1920 tall; 65 400
        // ms comes back as 65 whole seconds; a document pick keeps the uri string as url.
        assertEquals(
            listOf(mapOf("url" to clip.toString(), "pixelWidth" to 1080, "pixelHeight" to 1920, "duration" to 65, "rotation" to 90)),
            await(reply)
        )
    }

    @Test
    fun aFailedVideoCopyAnswersEmpty() {
        grant(READ_MEDIA_VIDEO)
        val stored = mediaItem(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", byteArrayOf(1))
        // Id 99 was never inserted, so copying it fails, and the whole reply is empty rather than
        // holding the one stored video.
        val missing = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 99)
        val reply = call("chooseFromGallery", mapOf("selectMax" to 2, "chooserType" to "video"))
        answer(RESULT_OK, picked(stored, missing))
        assertEquals(emptyList<Any>(), await(reply))
    }

    @Test
    fun takeImageWithCameraAnswersTheCapturedImageResizedOrNot() {
        grant(CAMERA)
        val photo = jpeg(40, 20)
        // A Make tag written beforehand shows whether EXIF data survives the resize.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_MAKE, "Maker") }.saveAttributes()

        val scaled = call("takeImageWithCamera", mapOf("cameraDevice" to 1, "targetImageSize" to 10, "isScale" to true))
        val camera = answer(RESULT_OK, Intent().putExtra("image_path", photo.path))
        assertEquals(ComponentName(activity, CameraActivity::class.java), camera.component)
        // cameraDevice 1 is sent as facing 0, and below, cameraDevice 0 is sent as facing 1.
        assertEquals(0, camera.getIntExtra(CameraActivity.EXTRA_CAMERA_FACING, -1))
        val image = (scaled.value as List<Map<String, Any?>>).single()
        // Scaling writes a new file: 40 by 20 with targetImageSize 10 keeps the 2:1 ratio as 10 by
        // 5, and the Make tag is carried over.
        assertNotEquals(photo.path, image["url"])
        assertEquals(listOf(10, 5), listOf(image["pixelWidth"], image["pixelHeight"]))
        assertEquals("Maker", ExifInterface(image["url"] as String).getAttribute(ExifInterface.TAG_MAKE))

        val asIs = call("takeImageWithCamera", mapOf("cameraDevice" to 0, "targetImageSize" to 10, "isScale" to false))
        assertEquals(1, answer(RESULT_OK, Intent().putExtra("image_path", photo.path)).getIntExtra(CameraActivity.EXTRA_CAMERA_FACING, -1))
        // With isScale false the camera's own path and size come back untouched.
        assertEquals(listOf(mapOf("url" to photo.path, "pixelWidth" to 40, "pixelHeight" to 20)), asIs.value)

        val cancelled = call("takeImageWithCamera", mapOf("cameraDevice" to 0, "targetImageSize" to 10, "isScale" to true))
        answer(RESULT_CANCELED, null)
        // A cancelled camera answers an empty list.
        assertEquals(emptyList<Any>(), cancelled.value)
    }

    @Test
    fun cameraActivityCancelsWhenNoCameraCanBeBound() {
        // Started directly with facing 1; here no camera can be bound, and idleUntil waits because
        // the finish comes after setup returns.
        val camera = Robolectric.buildActivity(
            CameraActivity::class.java,
            Intent(app, CameraActivity::class.java).putExtra(CameraActivity.EXTRA_CAMERA_FACING, 1)
        ).setup().get()
        idleUntil { camera.isFinishing }
        assertTrue(camera.isFinishing)
        assertEquals(RESULT_CANCELED, shadowOf(camera).resultCode)
    }

    @Test
    fun chooseFromDocumentFiltersByMimeType() {
        grant(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        val pdf = mediaItem(MediaStore.Files.getContentUri("external"), "application/pdf", "%PDF".toByteArray())
        // The mimeType string is split at commas and trimmed: "image/png, application/pdf" becomes
        // two EXTRA_MIME_TYPES entries on an ACTION_OPEN_DOCUMENT intent.
        val reply = call("chooseFromDocument", mapOf("chooserType" to "file", "mimeType" to "image/png, application/pdf"))
        val picker = answer(RESULT_OK, picked(pdf))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(listOf("image/png", "application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val file = (reply.value as List<Map<String, Any?>>).single()
        // A plain file map carries only url, with no sizes, and the url names a local file holding
        // the picked bytes.
        assertEquals(setOf("url"), file.keys)
        assertArrayEquals("%PDF".toByteArray(), File(file["url"] as String).readBytes())
    }

    @Test
    fun resolveToLocalPathCopiesIntoDestDir() {
        val video = mediaItem(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", byteArrayOf(7, 8))
        val dest = File(app.filesDir, "dest")
        val path = await(call("resolveToLocalPath", mapOf("contentUriString" to video.toString(), "destDir" to dest.path))) as String
        // The copy lands directly in destDir, named with an extension taken from the item's MIME
        // type, here .mp4.
        assertEquals(dest, File(path).parentFile)
        assertTrue(path.endsWith(".mp4"))
        assertArrayEquals(byteArrayOf(7, 8), File(path).readBytes())

        // An empty uri string is answered once with null, without waiting.
        val empty = call("resolveToLocalPath", mapOf("contentUriString" to ""))
        assertEquals(listOf(1, null), listOf(empty.answers, empty.value))
    }

    @Test
    fun saveFileAddsTheFileToTheAlbum() {
        val photo = jpeg(40, 20)
        // Saving an image inserts exactly one row, named after the file and placed under Pictures,
        // and streams the file's bytes into it.
        assertEquals(true, call("saveFile", mapOf("filePath" to photo.path, "mediaType" to "image")).value)
        val row = media.rows.entries.single()
        assertEquals(photo.name, row.value.getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures", row.value.getAsString(MediaColumns.RELATIVE_PATH))
        val saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.key)
        assertArrayEquals(photo.readBytes(), app.contentResolver.openInputStream(saved)!!.readBytes())

        // An empty path answers false.
        assertEquals(false, call("saveFile", mapOf("filePath" to "")).value)
    }
}
