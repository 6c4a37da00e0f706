/*
 * Answers three storage calls from Flutter on the "com.priteria.app/storage" channel: a size
 * report for the app, the size of the video player's cache, and clearing that cache. onMethodCall
 * rejects other method names at once, runs the work on a background thread and posts success or
 * error back to the main looper. On API 26 and up, querySize takes sizes from StorageStatsManager;
 * on older versions it walks the app's files with queryFiles and marks the figures as an estimate.
 * The channel and context are set in onAttachedToEngine before any call can arrive.
 */
package com.priteria.app

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager
import android.system.Os
import android.system.OsConstants
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import uz.shs.better_player_plus.BetterPlayerCache

class AppStoragePlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * One thread runs the calls one at a time, so a clear and a size query never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * 100 shifted left by 20 is 104857600 bytes, the limit passed each time the video cache is
     * obtained.
     */
    private val videoLimit = 100L shl 20

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.priteria.app/storage")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        if (call.method !in setOf("querySize", "queryVideoSize", "clearVideo")) {
            result.notImplemented()
            return
        }
        // Any exception thrown here, including an IOException from queryFiles or a null cache
        // caught by the !! checks, becomes a storage_failed error carrying its message.
        worker.execute {
            try {
                val value =
                    when (call.method) {
                        "querySize" -> querySize()
                        "queryVideoSize" ->
                            BetterPlayerCache
                                .createCache(context, videoLimit)!!
                                .cacheSpace
                        else -> {
                            val videoCache =
                                BetterPlayerCache.createCache(context, videoLimit)!!
                            val key = call.argument<String>("key")
                            if (key == null) {
                                // Without a key every entry is removed; the keys are copied to a
                                // list first so removal doesn't change the collection being
                                // walked.
                                videoCache.keys.toList().forEach(videoCache::removeResource)
                            } else {
                                videoCache.removeResource(key)
                            }
                            null
                        }
                    }
                // Result methods are posted to the main thread because the work ran on the worker
                // thread.
                main.post { result.success(value) }
            } catch (exception: Exception) {
                main.post {
                    result.error(
                        "storage_failed",
                        exception.message,
                        null,
                    )
                }
            }
        }
    }

    private fun querySize(): Map<String, Any> {
        val info = context.applicationInfo
        val data = File(info.dataDir)
        val stat = StatFs(data.path)
        // distinct keeps a path from being counted twice if it shows up both as the base path and
        // as a split path.
        val apkSize =
            (listOfNotNull(info.sourceDir) + info.splitSourceDirs.orEmpty())
                .distinct()
                .sumOf { File(it).length() }
        // Sums the data directory, skipping any entry with one of the three listed names at any
        // depth, then adds the external files directory if one exists.
        val cacheSize =
            queryFiles(
                data,
                setOf(
                    "libCachedImageData",
                    "libCachedAudioData",
                    "betterPlayerCache",
                ),
            ) + (context.getExternalFilesDir(null)?.let(::queryFiles) ?: 0)
        val appSize: Long
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager =
                context.getSystemService(Context.STORAGE_SERVICE)
                    as StorageManager
            val statsManager =
                context.getSystemService(Context.STORAGE_STATS_SERVICE)
                    as StorageStatsManager
            val stats =
                statsManager.queryStatsForPackage(
                    manager.getUuidForPath(data),
                    context.packageName,
                    Process.myUserHandle(),
                )
            // Sizes come from the system's per-package stats for the volume that holds the data
            // directory, so estimate is false.
            appSize = stats.appBytes + stats.dataBytes
            return mapOf(
                "appSize" to appSize,
                "totalSize" to stat.totalBytes,
                "freeSize" to stat.availableBytes,
                "onlyReadSize" to stats.appBytes + cacheSize,
                "estimate" to false,
            )
        }
        // Before API 26 the size is the apk files plus a full walk of the data and external files
        // directories.
        appSize =
            apkSize +
            queryFiles(data) +
            (context.getExternalFilesDir(null)?.let(::queryFiles) ?: 0)
        return mapOf(
            "appSize" to appSize,
            "totalSize" to stat.totalBytes,
            "freeSize" to stat.availableBytes,
            "onlyReadSize" to apkSize + cacheSize,
            "estimate" to true,
        )
    }

    private fun queryFiles(
        file: File,
        excluded: Set<String> = emptySet(),
    ): Long {
        // lstat reads the entry itself rather than a link target, so a symbolic link counts as 0
        // and is not followed; missing paths and excluded names also count as 0.
        if (!file.exists() || file.name in excluded || OsConstants.S_ISLNK(Os.lstat(file.path).st_mode)) {
            return 0
        }
        if (file.isFile) {
            return file.length()
        }
        return file
            .listFiles()
            ?.sumOf { queryFiles(it, excluded) }
            ?: throw IOException(
                "无法读取存储目录: ${file.path}",
            )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // shutdown lets a call that is already queued finish but refuses new ones.
        worker.shutdown()
    }
}
