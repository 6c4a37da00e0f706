/*
 * Exposes Android file, media and app-launch operations to Flutter over a MethodChannel named
 * "intent_resolver". onMethodCall checks each call's arguments, hands the work to a private
 * helper, and answers the Result either at once or, for the save dialog and the install-permission
 * flow, later from onActivityResult. The activity field is set and cleared by the ActivityAware
 * callbacks and is shared by the helpers that launch intents or build URIs. Local files are turned
 * into FileProvider content URIs under the authority packageName + ".fileProvider". Gallery saves
 * go through MediaStore on Android 10 and later, or to a public directory followed by a media scan
 * on older versions.
 */
package com.priteria.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.FileProvider
import com.jarvan.fluwx.handlers.WXAPiHandler
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Several calls need an attached activity, which only onAttachedToActivity provides. Registering
 * as an ActivityResultListener lets the save-document and unknown-sources requests finish after
 * the user returns.
 */
class MediaExportChannelHandler : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    companion object {
        /**
         * The request codes tie an activity result back to the flow that started it.
         * onActivityResult returns false for any other code, so other listeners on the same
         * activity can handle it.
         */
        private const val REQUEST_CODE_SAVE_FILE = 1001
        private const val REQUEST_CODE_INSTALL_UNKNOWN_APPS = 1002
        /**
         * Package that shareFileToWechat grants read access to, so the receiving app can open the
         * shared content URI.
         */
        private const val WECHAT_PACKAGE_NAME = "com.tencent.mm"
        /**
         * shareFileToWechat compares the support level reported by the registered API against this
         * value and throws when the reported value is lower.
         */
        private const val WECHAT_FILE_PROVIDER_MIN_VERSION = 0x27000D00
        /**
         * Tried first by openGalleryMedia; if no activity handles it, that method falls back to a
         * gallery selector and then to a plain VIEW intent.
         */
        private const val ACTION_REVIEW_MEDIA = "com.android.camera.action.REVIEW"
    }

    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Non-null only while a save-document dialog is awaiting its answer. The saveFileToDirectory
     * branch uses it to refuse a second dialog.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Source file that onActivityResult copies into the destination URI the user picked.
     */
    private var pendingFilePath: String? = null
    /**
     * Non-null only while the unknown-sources settings screen is open for installApk. A second
     * install request is refused while it is set.
     */
    private var pendingInstallResult: MethodChannel.Result? = null
    private var pendingInstallFilePath: String? = null


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side has to open a channel with the same name for its calls to reach
        // onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "intent_resolver")
        channel!!.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareFile" -> {
                val filePath = call.argument<String>("filePath")
                val mimeType = call.argument<String>("mimeType") ?: "*/*"
                val targetPackage = call.argument<String>("package")
                if (filePath == null) {
                    result.error("INVALID_ARGUMENTS", "filePath is required", null)
                    return
                }
                try {
                    // success(true) only means the share intent was built and started without
                    // throwing. A missing file or an absent target app surfaces as SHARE_ERROR
                    // instead.
                    shareFileToApp(filePath, mimeType, targetPackage)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SHARE_ERROR", "Failed to share file: " + e.message, null)
                }
            }
            "saveFileToDirectory" -> {
                val filePath = call.argument<String>("filePath")
                val suggestedName = call.argument<String>("fileName")
                if (filePath == null || suggestedName == null) {
                    result.error("INVALID_ARGUMENTS", "filePath and fileName are required", null)
                    return
                }
                if (activity == null) {
                    result.error("ACTIVITY_UNAVAILABLE", "No activity to open the save dialog", null)
                    return
                }
                // Only one save dialog at a time, so an earlier call's Result is not overwritten.
                if (pendingResult != null) {
                    result.error("SAVE_IN_PROGRESS", "A save dialog is already open", null)
                    return
                }
                // The Result is kept once the dialog has started and answered later in
                // onActivityResult for REQUEST_CODE_SAVE_FILE, after the user picks a destination.
                openSaveFileDialog(suggestedName)
                // Result and path are stored as a pair. onActivityResult reads the path for the
                // copy, then clears both fields.
                pendingResult = result
                pendingFilePath = filePath
            }
            "saveMediaFileToGallery" -> {
                val filePath = call.argument<String>("filePath")
                val fileName = call.argument<String>("fileName")
                val mimeType = call.argument<String>("mimeType") ?: "video/mp4"
                if (filePath == null || fileName == null) {
                    result.error("INVALID_ARGUMENTS", "filePath and fileName are required", null)
                    return
                }
                try {
                    // The value returned to Dart is a content URI string on Android 10 and later,
                    // or a file URI string on older versions.
                    result.success(saveMediaFileToGallery(filePath, fileName, mimeType))
                } catch (e: Exception) {
                    result.error("SAVE_GALLERY_ERROR", "Failed to save media file: " + e.message, null)
                }
            }
            "saveImageBytesToGallery" -> {
                val bytes = call.argument<ByteArray>("bytes")
                val fileName = call.argument<String>("fileName")
                // Without a mimeType the bytes are recorded as PNG. The image is always placed
                // under Pictures, whatever type is given.
                val mimeType = call.argument<String>("mimeType") ?: "image/png"
                if (bytes == null || fileName == null) {
                    result.error("INVALID_ARGUMENTS", "bytes and fileName are required", null)
                    return
                }
                try {
                    result.success(saveImageBytesToGallery(bytes, fileName, mimeType))
                } catch (e: Exception) {
                    result.error("SAVE_IMAGE_GALLERY_ERROR", "Failed to save image bytes: " + e.message, null)
                }
            }
            "openFileWithDefaultApp" -> {
                val filePath = call.argument<String>("filePath")
                val mimeType = call.argument<String>("mimeType") ?: "*/*"
                if (filePath == null) {
                    result.error("INVALID_ARGUMENTS", "filePath is required", null)
                    return
                }
                // openFileWithDefaultApp reports failure as false rather than as an error. This
                // covers a missing path, a directory, and no app to handle the file.
                result.success(openFileWithDefaultApp(filePath, mimeType))
            }
            "openUriWithDefaultApp" -> {
                val uriString = call.argument<String>("uri")
                val mimeType = call.argument<String>("mimeType") ?: "*/*"
                if (uriString == null) {
                    result.error("INVALID_ARGUMENTS", "uri is required", null)
                    return
                }
                result.success(openUriWithDefaultApp(uriString, mimeType))
            }
            "openGalleryMedia" -> {
                val uriString = call.argument<String>("uri")
                val mimeType = call.argument<String>("mimeType") ?: "*/*"
                if (uriString == null) {
                    result.error("INVALID_ARGUMENTS", "uri is required", null)
                    return
                }
                // openGalleryMedia tries up to three intents and returns false only if all of them
                // fail to start.
                result.success(openGalleryMedia(uriString, mimeType))
            }
            "openDirectory" -> {
                val dirPath = call.argument<String>("dirPath")
                if (dirPath == null) {
                    result.error("INVALID_ARGUMENTS", "dirPath is required", null)
                    return
                }
                result.success(openDirectory(dirPath))
            }

            "shareFileToWechat" -> {
                val filePath = call.argument<String>("filePath")
                // isNullOrBlank also rejects empty and whitespace-only paths, which the plain null
                // checks in the other branches let through.
                if (filePath.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENTS", "微信分享文件路径不能为空", null)
                    return
                }
                try {
                    // The optional description is passed through unchanged; when it is null,
                    // shareFileToWechat uses the file name.
                    result.success(shareFileToWechat(filePath, call.argument<String>("description")))
                } catch (e: Exception) {
                    // The full stack trace goes back as the error details so the Dart side can log
                    // it.
                    result.error("WECHAT_SHARE_ERROR", "微信文件分享失败: " + e.message, e.stackTraceToString())
                }
            }

            "getApps" -> {
                val action = call.argument<String>("action") ?: "android.intent.action.VIEW"
                val path = call.argument<String>("data")
                val type = call.argument<String>("type")
                val intent = Intent(action)
                // setData clears a previously set type and setType clears previously set data.
                // Both are therefore set in one call when both are present.
                if (path != null && type != null) {
                    val contentUri = convertToContentUri(path)
                    intent.setDataAndType(contentUri, type)
                } else if (path != null) {
                    intent.setData(convertToContentUri(path))
                } else if (type != null) {
                    intent.setType(type)
                }
                // 添加 FLAG_GRANT_READ_URI_PERMISSION
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // 根据不同的SDK版本，使用不同的flags用于查询
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PackageManager.MATCH_DEFAULT_ONLY
                } else {
                    0
                }

                val activities = activity?.let { currentActivity ->
                    currentActivity.packageManager.queryIntentActivities(intent, flags)
                }
                // A null answer, rather than an empty list, tells Dart that no activity was
                // attached to run the query.
                if (activities == null) {
                    result.success(null)
                    return
                }
                
                // 去重处理 - 使用HashSet去重
                val uniquePackages = HashSet<String>()
                val uniqueResolveInfos = ArrayList<ResolveInfo>()
                
                // HashSet.add returns false for a package already seen, so only the first
                // ResolveInfo per package is kept, in query order. For example, matches [A/x, A/y,
                // B/z] become [A/x, B/z].
                activities.forEach { resolveInfo ->
                    val packageName = resolveInfo.activityInfo.packageName
                    if (uniquePackages.add(packageName)) { // add返回true表示成功添加（之前不存在）
                        uniqueResolveInfos.add(resolveInfo)
                    }
                }
                
                // Each entry maps "package", "label" and "icon". The icon is PNG bytes, or null
                // when it cannot be loaded or drawn.
                result.success(
                    uniqueResolveInfos.map { resolveInfo ->
                        mapOf(
                            "package" to resolveInfo.activityInfo.packageName,
                            "label" to (resolveInfo.loadLabel(activity!!.packageManager)
                                .toString()),
                            "icon" to getAppIconBitmap(activity!!, resolveInfo.activityInfo.packageName)
                        )
                    }
                )
            }

            "getAppInfo" -> {
                val packageName = call.argument<String>("packageName")
                if (packageName == null) {
                    result.error("INVALID_ARGUMENTS", "packageName is required", null)
                    return
                }
                try {
                    // getAppInfo returns null for an unknown package. Any other exception is also
                    // answered as null rather than as an error, so Dart sees both cases the same
                    // way.
                    result.success(getAppInfo(packageName))
                } catch (e: Exception) {
                    result.success(null)
                }
            }


            "launchIntent" -> {
                val action = call.argument<String>("action") ?: "android.intent.action.VIEW"
                val path = call.argument<String>("data")
                val type = call.argument<String>("type")
                val packageName = call.argument<String>("package")
                try {
                    // 创建Intent，支持自定义action、data和type
                    val intent = Intent(action)

                    if (path != null && type != null) {
                        val contentUri = convertToContentUri(path)
                        intent.setDataAndType(contentUri, type)
                    } else if (path != null) {
                        val contentUri = convertToContentUri(path)
                        intent.setData(contentUri)
                    } else if (type != null) {
                        intent.setType(type)
                    }

                    // 设置目标包名（如果指定）
                    if (packageName != null) {
                        intent.setPackage(packageName)
                    }

                    // NEW_TASK is added together with the read grant, so the target receives
                    // permission for a content URI it could not otherwise open.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    // 启动Activity
                    checkNotNull(activity) { "No activity attached" }.startActivity(intent)

                    // When no activity is attached, checkNotNull throws IllegalStateException,
                    // which the catch below reports with code "error".
                    result.success(true)
                } catch (e: Exception) {
                    result.error("error", e.message, null)
                }
            }

            "installApk" -> {
                val filePath = call.argument<String>("filePath")
                if (filePath.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENTS", "安装包路径不能为空", null)
                    return
                }
                // installApk answers the Result itself, either right away or after the settings
                // screen returns.
                installApk(filePath, result)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Opens the system create-document picker with the suggested name prefilled. Starting in
     * Downloads is only requested on API 26 and later, where EXTRA_INITIAL_URI exists. If no
     * activity is attached, no dialog starts.
     */
    private fun openSaveFileDialog(suggestedName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_TITLE, suggestedName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Downloads.EXTERNAL_CONTENT_URI)
            }
        }
        activity?.startActivityForResult(intent, REQUEST_CODE_SAVE_FILE)
    }

    /**
     * Handles the two request codes this class starts. Results for any other code are left to
     * other listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The settings screen's resultCode is ignored. continueInstallApkAfterPermission decides
        // by checking canRequestPackageInstalls again.
        if (requestCode == REQUEST_CODE_INSTALL_UNKNOWN_APPS) {
            continueInstallApkAfterPermission()
            return true
        }

        if (requestCode == REQUEST_CODE_SAVE_FILE) {
            // A cancelled picker, or one that returns no intent, is reported as success(false),
            // not as an error.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val destUri = data.data
                val sourcePath = pendingFilePath
                if (destUri != null && sourcePath != null) {
                    try {
                        copyFileToUri(sourcePath, destUri)
                        pendingResult?.success(true)
                    } catch (e: Exception) {
                        pendingResult?.error("COPY_ERROR", "Failed to copy file: " + e.message, null)
                    }
                } else {
                    pendingResult?.error("NO_URI", "No URI returned", null)
                }
            } else {
                pendingResult?.success(false)
            }
            // Both save fields are cleared on every path, so a later saveFileToDirectory call is
            // no longer refused with SAVE_IN_PROGRESS.
            pendingResult = null
            pendingFilePath = null
            return true
        }

        return false
    }

    /**
     * Checks that an activity is attached and that the APK is a readable regular file. When the
     * app may not yet request installs, it defers to the settings screen; otherwise it opens the
     * installer directly.
     */
    private fun installApk(filePath: String, result: MethodChannel.Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.error("ACTIVITY_UNAVAILABLE", "安装页面已关闭", null)
            return
        }

        val apkFile = File(filePath)
        if (!apkFile.isFile || !apkFile.canRead()) {
            result.error("APK_NOT_FOUND", "安装包不存在或不可读取", null)
            return
        }

        // canRequestPackageInstalls exists only on API 26 and later. Below that, the installer is
        // opened without this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !currentActivity.packageManager.canRequestPackageInstalls()
        ) {
            if (pendingInstallResult != null) {
                result.error("INSTALL_IN_PROGRESS", "已有安装授权正在处理", null)
                return
            }
            // Stored before the settings screen is launched, so onActivityResult can find them
            // when the user returns.
            pendingInstallResult = result
            pendingInstallFilePath = filePath
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${currentActivity.packageName}")
                )
                currentActivity.startActivityForResult(intent, REQUEST_CODE_INSTALL_UNKNOWN_APPS)
            } catch (e: Exception) {
                // Clearing the pending fields on launch failure keeps later installApk calls from
                // being refused with INSTALL_IN_PROGRESS.
                clearPendingInstall()
                result.error(
                    "INSTALL_PERMISSION_ERROR",
                    "无法打开安装权限设置：${e.message}",
                    e.stackTraceToString()
                )
            }
            return
        }

        openApkInstaller(currentActivity, apkFile, result)
    }

    /**
     * Resumes a deferred install after the settings screen returns. It does nothing when no
     * install is pending.
     */
    private fun continueInstallApkAfterPermission() {
        val result = pendingInstallResult ?: return
        val filePath = pendingInstallFilePath
        val currentActivity = activity
        // The pending fields are cleared before any check, so every exit below leaves no install
        // pending.
        clearPendingInstall()

        if (currentActivity == null || filePath.isNullOrBlank()) {
            result.error("ACTIVITY_UNAVAILABLE", "安装页面已关闭", null)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !currentActivity.packageManager.canRequestPackageInstalls()
        ) {
            // If the user returned without granting the permission, the answer is success(false),
            // not an error.
            result.success(false)
            return
        }

        val apkFile = File(filePath)
        // The file is checked again because it may have been removed while the settings screen was
        // open.
        if (!apkFile.isFile || !apkFile.canRead()) {
            result.error("APK_NOT_FOUND", "安装包不存在或不可读取", null)
            return
        }

        openApkInstaller(currentActivity, apkFile, result)
    }

    /**
     * success(true) means only that the system installer was opened, not that the package was
     * installed.
     */
    private fun openApkInstaller(
        currentActivity: Activity,
        apkFile: File,
        result: MethodChannel.Result
    ) {
        try {
            val contentUri = FileProvider.getUriForFile(
                currentActivity,
                "${currentActivity.packageName}.fileProvider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                // Putting the URI in clipData as well as data lets the read-grant flag apply to it
                // through either field.
                clipData = ClipData.newRawUri("apk", contentUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            currentActivity.startActivity(intent)
            result.success(true)
        } catch (e: ActivityNotFoundException) {
            result.error("INSTALLER_NOT_FOUND", "未找到系统安装器", e.stackTraceToString())
        } catch (e: Exception) {
            result.error("INSTALL_APK_ERROR", "打开系统安装器失败：${e.message}", e.stackTraceToString())
        }
    }

    private fun clearPendingInstall() {
        pendingInstallResult = null
        pendingInstallFilePath = null
    }

    @Throws(Exception::class)
    private fun copyFileToUri(sourceFilePath: String, destUri: Uri) {
        val sourceFile = File(sourceFilePath)
        // A missing activity and a provider that returns no stream both end in the same exception.
        val outputStream = activity?.contentResolver?.openOutputStream(destUri)
            ?: throw Exception("Cannot open output stream")
        outputStream.use { output ->
            FileInputStream(sourceFile).use { input ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Every precondition failure throws, and onMethodCall turns it into WECHAT_SHARE_ERROR. The
     * Boolean returned is the value of sendReq.
     */
    private fun shareFileToWechat(filePath: String, description: String?): Boolean {
        val currentActivity = activity
            ?: throw IllegalArgumentException("分享页面已关闭")
        val api = WXAPiHandler.wxApi
            ?: throw IllegalArgumentException("微信接口未注册")
        val wechatSupportApi = api.wxAppSupportAPI
        if (wechatSupportApi < WECHAT_FILE_PROVIDER_MIN_VERSION) {
            throw IllegalStateException("当前微信版本不支持文件分享，请升级微信")
        }

        val sourceFile = File(filePath)
        if (!sourceFile.isFile || !sourceFile.canRead()) {
            throw IllegalArgumentException("分享文件不存在或不可读取")
        }

        val uri = FileProvider.getUriForFile(
            currentActivity,
            "${currentActivity.packageName}.fileProvider",
            sourceFile
        )
        // The receiving app gets the content URI as a string and reads the file through the
        // FileProvider. That is why the read grant is made just before sending.
        val fileObject = WXFileObject(uri.toString())
        val message = WXMediaMessage(fileObject).apply {
            title = sourceFile.name
            this.description = description ?: sourceFile.name
        }
        val request = SendMessageToWX.Req().apply {
            // nanoTime gives each request its own transaction tag, for example "file123456789".
            transaction = "file" + System.nanoTime()
            // WXSceneSession sends the file to a chat session.
            scene = SendMessageToWX.Req.WXSceneSession
            this.message = message
        }

        // The grant must be in place before sendReq, because the receiving app opens the URI after
        // the request is handed over.
        currentActivity.grantUriPermission(
            WECHAT_PACKAGE_NAME,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        return api.sendReq(request)
    }

    @Throws(Exception::class)
    private fun shareFileToApp(filePath: String, mimeType: String, targetPackage: String?) {
        val file = File(filePath)
        if (!file.exists()) {
            throw Exception("File not found: $filePath")
        }
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(activity!!, activity!!.packageName + ".fileProvider", file)
        } else {
            Uri.fromFile(file)
        }
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // With targetPackage set, only that app can receive the intent. If it is not
            // installed, startActivity throws ActivityNotFoundException and the caller reports
            // SHARE_ERROR.
            if (targetPackage != null) {
                setPackage(targetPackage)
            }
        }
        activity?.startActivity(shareIntent)
    }

    @Throws(Exception::class)
    private fun saveMediaFileToGallery(sourceFilePath: String, fileName: String, mimeType: String): String {
        val sourceFile = File(sourceFilePath)
        if (!sourceFile.exists()) {
            throw Exception("File not found: $sourceFilePath")
        }
        val contentResolver = activity?.contentResolver
            ?: throw Exception("Activity is unavailable")
        val isVideo = mimeType.startsWith("video/")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = if (isVideo) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val directory = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/ExampleGallery")
                // IS_PENDING = 1 hides the new row from other apps until the copy finishes and the
                // flag is set back to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val targetUri = contentResolver.insert(collection, values)
                ?: throw Exception("Cannot create media entry")
            try {
                contentResolver.openOutputStream(targetUri)?.use { output ->
                    FileInputStream(sourceFile).use { input -> input.copyTo(output) }
                } ?: throw Exception("Cannot open media output stream")
                // Clearing values first makes the update change only IS_PENDING, not the name,
                // type and path set at insert.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(targetUri, values, null, null)
                return targetUri.toString()
            } catch (e: Exception) {
                // On any failure the inserted row is deleted, so no half-written entry is left,
                // and the exception is rethrown.
                contentResolver.delete(targetUri, null, null)
                throw e
            }
        }

        // Before Android 10 the file is written straight into the public directory. A file with
        // the same name there is overwritten by FileOutputStream.
        val directory = Environment.getExternalStoragePublicDirectory(
            if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        )
        val targetDirectory = File(directory, "ExampleGallery")
        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
            throw Exception("Cannot create gallery directory")
        }
        val targetFile = File(targetDirectory, fileName)
        FileInputStream(sourceFile).use { input ->
            FileOutputStream(targetFile).use { output -> input.copyTo(output) }
        }
        // The scan is started without a callback, so the return value does not wait for the file
        // to be indexed.
        MediaScannerConnection.scanFile(
            activity,
            arrayOf(targetFile.absolutePath),
            arrayOf(mimeType),
            null
        )
        return Uri.fromFile(targetFile).toString()
    }

    @Throws(Exception::class)
    private fun saveImageBytesToGallery(bytes: ByteArray, fileName: String, mimeType: String): String {
        val contentResolver = activity?.contentResolver
            ?: throw Exception("Activity is unavailable")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ExampleGallery")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                values
            ) ?: throw Exception("Cannot create image entry")
            try {
                contentResolver.openOutputStream(uri)?.use { output ->
                    output.write(bytes)
                } ?: throw Exception("Cannot open image output stream")
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                return uri.toString()
            } catch (e: Exception) {
                // Deleting the pending row on failure keeps a partly written image out of the
                // gallery.
                contentResolver.delete(uri, null, null)
                throw e
            }
        }
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val targetDirectory = File(directory, "ExampleGallery")
        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
            throw Exception("Cannot create image gallery directory")
        }
        val targetFile = File(targetDirectory, fileName)
        FileOutputStream(targetFile).use { output -> output.write(bytes) }
        MediaScannerConnection.scanFile(activity, arrayOf(targetFile.absolutePath), arrayOf(mimeType), null)
        return Uri.fromFile(targetFile).toString()
    }

    /**
     * Returns false when the path is missing or not a directory. It first asks a file manager to
     * open the folder, then falls back to the system folder picker.
     */
    private fun openDirectory(dirPath: String): Boolean {
        val dir = File(dirPath)
        if (!dir.exists() || !dir.isDirectory) {
            return false
        }

        var opened = false
        try {
            val uri = getFileUri(dir)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // "resource/folder" is a MIME type that some file managers accept; when none does,
                // startIntent returns false.
                setDataAndType(uri, "resource/folder")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            opened = startIntent(intent)
        } catch (e: Exception) {
        }
        if (opened) {
            return true
        }

        // The document-tree picker does not start at dirPath. It only gives the user a way to
        // browse.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return startIntent(intent)
    }

    /**
     * Directories and missing paths return false. FileProvider and start failures also return
     * false instead of throwing.
     */
    private fun openFileWithDefaultApp(filePath: String, mimeType: String): Boolean {
        val file = File(filePath)
        if (!file.exists() || file.isDirectory) {
            return false
        }
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(getFileUri(file), mimeType)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startIntent(intent)
        } catch (e: Exception) {
            false
        }
    }

    private fun openUriWithDefaultApp(uriString: String, mimeType: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(convertToContentUri(uriString), mimeType)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return startIntent(intent)
    }

    /**
     * Tries the review action, then the gallery app's main screen, then a plain VIEW of the URI,
     * and returns true at the first one that starts.
     */
    private fun openGalleryMedia(uriString: String, mimeType: String): Boolean {
        val mediaUri = convertToContentUri(uriString)
        val reviewIntent = Intent(ACTION_REVIEW_MEDIA).apply {
            setDataAndType(mediaUri, mimeType)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (startIntent(reviewIntent)) {
            return true
        }

        // The selector opens the default gallery app without the media URI, so the item itself is
        // not shown.
        val galleryIntent = Intent.makeMainSelectorActivity(
            Intent.ACTION_MAIN,
            Intent.CATEGORY_APP_GALLERY
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (startIntent(galleryIntent)) {
            return true
        }

        return openUriWithDefaultApp(uriString, mimeType)
    }

    /**
     * Below API 24 a file URI is returned. From API 24 on, a FileProvider URI is returned, and
     * getUriForFile throws for files outside the provider's configured roots.
     */
    private fun getFileUri(file: File): Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(
            activity!!,
            activity!!.packageName + ".fileProvider",
            file
        )
    } else {
        Uri.fromFile(file)
    }

    /**
     * Returns false when no activity is attached or when startActivity throws, for example
     * ActivityNotFoundException when no app matches.
     */
    private fun startIntent(intent: Intent): Boolean {
        val currentActivity = activity ?: return false
        return try {
            currentActivity.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * NameNotFoundException becomes null here. Other exceptions, such as a missing activity, reach
     * the caller's catch, which also answers null.
     */
    private fun getAppInfo(packageName: String): Map<String, Any?>? {
        return try {
            val packageManager = activity!!.packageManager
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            mapOf(
                "package" to packageName,
                "label" to (packageManager.getApplicationLabel(appInfo)
                    .toString()),
                "icon" to getAppIconBitmap(activity!!, packageName)
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }


    private fun convertToContentUri(path: String): Uri {
        val uri = Uri.parse(path)
        if (uri.scheme == "file" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(
                activity!!,
                activity!!.packageName + ".fileProvider",
                File(uri.path!!)
            )
        }
        return uri
    }

    /**
     * Returns the icon as PNG bytes for the Dart side, or null if the package is unknown or
     * drawing fails. The quality value is ignored for the lossless PNG format.
     */
    private fun getAppIconBitmap(ctx: Context, packageName: String): ByteArray? {
        return try {
            val drawable: Drawable = ctx.packageManager.getApplicationIcon(packageName)
            val bitmap = drawableToBitmap(drawable)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            baos.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A BitmapDrawable's own bitmap is reused. Any other drawable is drawn onto a new ARGB_8888
     * bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) return drawable.bitmap
        }
        val bitmap = Bitmap.createBitmap(
            if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 96,
            if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 96,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds must be set before draw, or the drawable may render at the wrong size on the
        // canvas.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this, calls on the channel are no longer delivered to this handler.
        channel?.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The binding is kept so the result listener can be removed again in
        // onDetachedFromActivity.
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * Nothing is cleared here. onReattachedToActivityForConfigChanges replaces activity and
     * binding with the recreated ones.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        // After this, helpers that read activity return false, throw or report
        // ACTIVITY_UNAVAILABLE, depending on how each one checks it.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }
}
