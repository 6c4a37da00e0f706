/*
 * Robolectric tests for the intent_resolver channel, which shares, saves, opens and installs files
 * and lists the apps for an intent. Each test writes a file with known bytes, calls the channel
 * and inspects what the activity started: action, type, package and grant flags. It also checks
 * that the content URI served by the app's FileProvider reads back the same bytes. install and
 * installWechat add fake packages to Robolectric's package manager. Calls that wait on a picker or
 * settings screen are sent without waiting, answered with receiveResult, and only then awaited.
 */
package com.priteria.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import com.jarvan.fluwx.handlers.WXAPiHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaExportChannelHandlerTest : DartSide() {
    private val channel = "intent_resolver"
    /**
     * Both flags must be set on every started intent that hands out a file; the tests mask
     * intent.flags with them so other flags do not matter.
     */
    private val readFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK

    private fun file(name: String) =
        File(activity.filesDir, name).apply {
            parentFile!!.mkdirs()
            writeBytes("clip $name".toByteArray())
        }

    /**
     * Takes the next activity the app started, or null when none is left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * The authority and the matching bytes together show the URI is a FileProvider URI for that
     * very file.
     */
    private fun assertProvided(file: File, uri: Uri) {
        assertEquals("com.priteria.app.fileProvider", uri.authority)
        assertArrayEquals(file.readBytes(), read(uri))
    }

    /** Installs an app whose activities handle [filter], with a label and an icon. */
    private fun install(packageName: String, filter: IntentFilter, vararg activities: String) {
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            // nonLocalizedLabel lets the label resolve without resources, which is how getApps and
            // getAppInfo report it.
            nonLocalizedLabel = "Label of $packageName"
        }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = application
        })
        // A solid colour icon, which the handler returns as PNG bytes in the tests below.
        shadowOf(activity.packageManager).setApplicationIcon(packageName, ColorDrawable(Color.BLUE))
        for (name in activities) {
            val component = ComponentName(packageName, name)
            // Each activity shares the application info, so it reports the package's label.
            shadowOf(activity.packageManager).addActivityIfNotPresent(component).applicationInfo = application
            shadowOf(activity.packageManager).addIntentFilterForActivity(component, filter)
        }
    }

    /**
     * CATEGORY_DEFAULT is needed because implicit intents only resolve to activities that declare
     * it.
     */
    private fun viewFilter(type: String) = IntentFilter(Intent.ACTION_VIEW, type).apply { addCategory(Intent.CATEGORY_DEFAULT) }

    @Test
    fun shareFileSendsTheFilesContentUri() {
        val clip = file("clip.mp4")
        val answer = call(channel, "shareFile", mapOf("filePath" to clip.path, "mimeType" to "video/mp4", "package" to "com.example.chat"))
        assertEquals(true, answer.value)
        // The share is an ACTION_SEND aimed at the given package, with the file's content URI in
        // EXTRA_STREAM.
        val intent = started()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("video/mp4", intent.type)
        assertEquals("com.example.chat", intent.`package`)
        assertEquals(readFlags, intent.flags and readFlags)
        @Suppress("DEPRECATION")
        assertProvided(clip, intent.getParcelableExtra(Intent.EXTRA_STREAM)!!)
    }

    @Test
    fun saveFileToDirectoryCopiesToThePickedDestination() {
        val clip = file("clip.mp4")
        val arguments = mapOf("filePath" to clip.path, "fileName" to "saved.mp4")
        // send, not call: the answer only comes once the document picker returns.
        val saved = send(channel, "saveFileToDirectory", arguments)
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.action)
        assertEquals("saved.mp4", dialog.getStringExtra(Intent.EXTRA_TITLE))
        assertFalse(saved.done)
        // A second save while the first one waits is refused at once.
        assertEquals("SAVE_IN_PROGRESS", call(channel, "saveFileToDirectory", arguments).errorCode)
        val destination = File(activity.cacheDir, "picked.mp4")
        // The picker result points at a file in the cache folder, where the copy can be read back.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destination)))
        assertEquals(true, saved.await().value)
        // The picked destination now holds an exact copy.
        assertArrayEquals(clip.readBytes(), destination.readBytes())

        val cancelled = send(channel, "saveFileToDirectory", arguments)
        // Cancelling answers false, and an OK result without a URI answers the NO_URI error.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null)
        assertEquals(false, cancelled.await().value)
        val noUri = send(channel, "saveFileToDirectory", arguments)
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent())
        assertEquals("NO_URI", noUri.await().errorCode)
    }

    /** The gallery entry's bytes, and its name, folder and pending state as Robolectric's MediaStore keeps them. */
    private fun galleryEntry(uri: String): Pair<ByteArray, List<String>> {
        val columns = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
        val row = activity.contentResolver.query(Uri.parse(uri), columns, null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            // An IS_PENDING of "0" shows the entry was released after writing.
            columns.indices.map { cursor.getString(it) }
        }
        return read(Uri.parse(uri)) to row
    }

    @Test
    fun saveMediaFileToGalleryWritesANewMoviesEntry() {
        val clip = file("clip.mp4")
        val uri = call(channel, "saveMediaFileToGallery", mapOf("filePath" to clip.path, "fileName" to "trip.mp4")).value as String
        // The returned string is the new entry's URI in the primary external video collection.
        assertTrue(uri.startsWith(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()))
        val (bytes, row) = galleryEntry(uri)
        assertArrayEquals(clip.readBytes(), bytes)
        // Videos go under Movies/ExampleGallery with the given name.
        assertEquals(listOf("trip.mp4", "Movies/ExampleGallery", "0"), row)
    }

    @Test
    fun saveImageBytesToGalleryWritesANewPicturesEntry() {
        // The first four bytes of a PNG signature; the gallery only has to store them unchanged.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        val uri = call(channel, "saveImageBytesToGallery", mapOf("bytes" to png, "fileName" to "cover.png")).value as String
        assertTrue(uri.startsWith(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()))
        val (bytes, row) = galleryEntry(uri)
        assertArrayEquals(png, bytes)
        assertEquals(listOf("cover.png", "Pictures/ExampleGallery", "0"), row)
    }

    @Test
    fun openFileWithDefaultAppViewsTheFile() {
        val document = file("docs/report.pdf")
        assertEquals(true, call(channel, "openFileWithDefaultApp", mapOf("filePath" to document.path, "mimeType" to "application/pdf")).value)
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals(readFlags, intent.flags and readFlags)
        assertProvided(document, intent.data!!)
    }

    @Test
    fun openUriWithDefaultAppTurnsFileUrisIntoContentUris() {
        val photo = file("photo.jpg")
        // The file URI must come out as a content URI from the app's FileProvider.
        assertEquals(true, call(channel, "openUriWithDefaultApp", mapOf("uri" to Uri.fromFile(photo).toString(), "mimeType" to "image/jpeg")).value)
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertProvided(photo, intent.data!!)
    }

    @Test
    fun openGalleryMediaReviewsTheMediaElseOpensTheGallery() {
        // Without activity checks, Robolectric lets the review intent start.
        val media = "content://media/external/images/media/5"
        assertEquals(true, call(channel, "openGalleryMedia", mapOf("uri" to media, "mimeType" to "image/jpeg")).value)
        val review = started()
        assertEquals("com.android.camera.action.REVIEW", review.action)
        assertEquals(Uri.parse(media), review.data)

        // With checks on, starting an intent that no activity matches throws, so the review intent
        // fails and the handler falls back to a gallery app chosen through a selector.
        shadowOf(activity.application).checkActivities(true)
        install("com.example.gallery", IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_LAUNCHER)
            addCategory(Intent.CATEGORY_APP_GALLERY)
        }, "Gallery")
        assertEquals(true, call(channel, "openGalleryMedia", mapOf("uri" to media, "mimeType" to "image/jpeg")).value)
        // The fallback intent carries a selector that asks for the gallery category.
        assertTrue(started().selector!!.hasCategory(Intent.CATEGORY_APP_GALLERY))
    }

    @Test
    fun openDirectoryViewsTheFolderElseOpensTheDocumentTree() {
        val folder = file("exports/a.txt").parentFile!!
        assertEquals(true, call(channel, "openDirectory", mapOf("dirPath" to folder.path)).value)
        val intent = started()
        // The folder is first offered as a resource/folder view of a FileProvider URI.
        assertEquals("resource/folder", intent.type)
        assertEquals("com.priteria.app.fileProvider", intent.data!!.authority)

        // Once nothing handles that view, the document tree picker is started instead.
        shadowOf(activity.application).checkActivities(true)
        install("com.example.files", IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE).apply { addCategory(Intent.CATEGORY_DEFAULT) }, "Files")
        assertEquals(true, call(channel, "openDirectory", mapOf("dirPath" to folder.path)).value)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started().action)
    }

    /**
     * Fakes WeChat with the given open SDK version in its metadata.
     */
    private fun installWechat(openSdkVersion: Int) {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion) }
            }
        })
        // As fluwx does when the app registers with WeChat.
        WXAPiHandler.wxApi = WXAPIFactory.createWXAPI(activity, "wx0123456789abcdef", false)
    }

    @Test
    fun shareFileToWechatSendsTheFileToWechat() {
        val clip = file("clip.mp4")
        // The share is expected to accept this version value.
        installWechat(0x28000000)
        val answer = call(channel, "shareFileToWechat", mapOf("filePath" to clip.path, "description" to "trip"))
        assertEquals(true, answer.value)
        // The share ends by starting an activity of the WeChat package.
        assertEquals("com.tencent.mm", started().component!!.packageName)
    }

    @Test
    fun shareFileToWechatFailsWithoutApiOnOldWechatAndForMissingFiles() {
        val clip = file("clip.mp4")
        // With no API registered, the share fails with its own message.
        WXAPiHandler.wxApi = null
        val noApi = call(channel, "shareFileToWechat", mapOf("filePath" to clip.path))
        assertEquals("WECHAT_SHARE_ERROR" to "微信文件分享失败: 微信接口未注册", noApi.errorCode to noApi.errorMessage)
        // This version is refused as too old, while 0x27000D00 below passes the version check and
        // fails only on the missing file.
        installWechat(0x27000C00)
        val old = call(channel, "shareFileToWechat", mapOf("filePath" to clip.path))
        assertEquals("微信文件分享失败: 当前微信版本不支持文件分享，请升级微信", old.errorMessage)
        installWechat(0x27000D00)
        val missing = call(channel, "shareFileToWechat", mapOf("filePath" to clip.path + ".gone"))
        assertEquals("微信文件分享失败: 分享文件不存在或不可读取", missing.errorMessage)
        // A blank path is an argument error rather than a share failure.
        assertEquals("INVALID_ARGUMENTS", call(channel, "shareFileToWechat", mapOf("filePath" to " ")).errorCode)
    }

    @Test
    fun getAppsListsEachPackageThatHandlesTheIntentOnce() {
        // Viewer has two matching activities, yet the list must name its package once; the player
        // takes only video and must be left out.
        install("com.example.viewer", viewFilter("image/png"), "Viewer", "ViewerLite")
        install("com.example.editor", viewFilter("image/png"), "Editor")
        install("com.example.player", viewFilter("video/mp4"), "Player")
        val photo = file("photo.png")
        val apps = call(channel, "getApps", mapOf("data" to Uri.fromFile(photo).toString(), "type" to "image/png")).value as List<*>
        assertEquals(setOf("com.example.viewer", "com.example.editor"), apps.map { (it as Map<*, *>)["package"] }.toSet())
        assertEquals(2, apps.size)
        for (app in apps.map { it as Map<*, *> }) {
            assertEquals("Label of ${app["package"]}", app["label"])
            // Icons come back as PNG bytes, checked by their first two signature bytes.
            assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), (app["icon"] as ByteArray).copyOf(2))
        }
    }

    @Test
    fun getAppInfoDescribesAnInstalledPackage() {
        install("com.example.viewer", viewFilter("image/png"))
        val info = call(channel, "getAppInfo", mapOf("packageName" to "com.example.viewer")).value as Map<*, *>
        assertEquals("Label of com.example.viewer", info["label"])
        assertTrue((info["icon"] as ByteArray).isNotEmpty())
        // An unknown package answers success with null rather than an error.
        assertNull(call(channel, "getAppInfo", mapOf("packageName" to "com.example.unknown")).value)
    }

    @Test
    fun launchIntentStartsTheBuiltIntent() {
        val note = file("note.txt")
        val arguments = mapOf("action" to Intent.ACTION_EDIT, "data" to Uri.fromFile(note).toString(), "type" to "text/plain", "package" to "com.example.editor")
        // The file data URI is turned into a content URI, and the action, type and package pass
        // through unchanged.
        assertEquals(true, call(channel, "launchIntent", arguments).value)
        val intent = started()
        assertEquals(Intent.ACTION_EDIT, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals("com.example.editor", intent.`package`)
        assertEquals(readFlags, intent.flags and readFlags)
        assertProvided(note, intent.data!!)
    }

    private fun assertInstallerStarted(apk: File) {
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The same URI is also placed in the clip data.
        assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)
        assertProvided(apk, intent.data!!)
    }

    @Test
    fun installApkOpensTheInstaller() {
        val apk = File(activity.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // With install permission already granted, the installer starts straight away.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call(channel, "installApk", mapOf("filePath" to apk.path)).value)
        assertInstallerStarted(apk)
    }

    @Test
    fun installApkAsksForThePermissionFirst() {
        val apk = File(activity.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val refused = send(channel, "installApk", mapOf("filePath" to apk.path))
        // Without permission, the handler first opens the unknown-sources settings page for this
        // package and waits for its result.
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.priteria.app"), settings.data)
        // A second install while that waits is refused.
        assertEquals("INSTALL_IN_PROGRESS", call(channel, "installApk", mapOf("filePath" to apk.path)).errorCode)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(false, refused.await().value)

        val granted = send(channel, "installApk", mapOf("filePath" to apk.path))
        // The permission is granted before the settings result arrives, so the handler finds it
        // and opens the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(true, granted.await().value)
        assertInstallerStarted(apk)
    }

    @Test
    fun missingArgumentsAndFilesAreRefused() {
        assertEquals("INVALID_ARGUMENTS", call(channel, "shareFile").errorCode)
        val gone = File(activity.filesDir, "gone.mp4").path
        // A missing file is a share error, while missing arguments are INVALID_ARGUMENTS.
        assertEquals("SHARE_ERROR", call(channel, "shareFile", mapOf("filePath" to gone)).errorCode)
        assertEquals("SAVE_GALLERY_ERROR", call(channel, "saveMediaFileToGallery", mapOf("filePath" to gone, "fileName" to "a.mp4")).errorCode)
        // Opening a missing file answers false instead of an error.
        assertEquals(false, call(channel, "openFileWithDefaultApp", mapOf("filePath" to gone)).value)
        // A folder is not a file to open, so this answers false too.
        assertEquals(false, call(channel, "openFileWithDefaultApp", mapOf("filePath" to activity.filesDir.path)).value)
        assertEquals(false, call(channel, "openDirectory", mapOf("dirPath" to gone)).value)
        assertEquals("APK_NOT_FOUND", call(channel, "installApk", mapOf("filePath" to gone)).errorCode)
        // None of the refused calls started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
