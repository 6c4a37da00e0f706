/*
 * Robolectric tests for the storage channel, which reports device and app storage figures and
 * measures and clears the video player's cache. ShadowDataVolume places the app's data folder on
 * the default volume, the same volume the test's StorageStats are registered under. The tests
 * write files of known sizes and check the totals, per-key clearing of the video cache, and the
 * answers for an unreadable folder and an unknown method.
 */
package com.priteria.app

import android.app.usage.StorageStats
import android.content.Context
import android.net.Uri
import android.os.Process
import android.os.storage.StorageManager
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowStorageManager
import uz.shs.better_player_plus.BetterPlayerCache

/** The device's part that Robolectric lacks: the app's data folder lies on the default volume. */
@Implements(StorageManager::class)
class ShadowDataVolume : ShadowStorageManager() {
    @Implementation
    protected fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDataVolume::class])
class AppStoragePluginTest : DartSide() {
    private val channel = "com.priteria.app/storage"

    private fun write(file: File, size: Int) {
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(size))
    }

    @Test
    fun querySizeReportsTheDeviceFiguresAndTheAppsFiles() {
        val stats = StorageStats().apply {
            codeBytes = 5_000
            dataBytes = 7_000
        }
        shadowOf(activity.getSystemService(Context.STORAGE_STATS_SERVICE) as android.app.usage.StorageStatsManager)
            .addStorageStats(StorageManager.UUID_DEFAULT, activity.packageName, Process.myUserHandle(), stats)
        // Registers 1_000 blocks, 400 of them free and 300 available; freeSize below is expected
        // from the 300 available blocks, not the 400 free ones.
        ShadowStatFs.registerStats(activity.applicationInfo.dataDir, 1_000, 400, 300)
        write(File(activity.filesDir, "notes/a.txt"), 100)
        write(File(activity.cacheDir, "betterPlayerCache/video.bin"), 1_000)
        write(File(activity.getExternalFilesDir(null), "b.bin"), 50)

        // appSize is code plus data, 5_000 + 7_000; onlyReadSize matches 5_000 + 100 + 50, so the
        // 1_000-byte video cache file is not counted.
        assertEquals(
            mapOf(
                "appSize" to 12_000L,
                "totalSize" to 1_000L * ShadowStatFs.BLOCK_SIZE,
                "freeSize" to 300L * ShadowStatFs.BLOCK_SIZE,
                "onlyReadSize" to 5_150L,
                "estimate" to false,
            ),
            call(channel, "querySize").value,
        )
    }

    @Test
    fun videoCacheIsMeasuredAndClearedByKey() {
        // A cache capped at 100L shl 20 bytes, that is 100 MiB.
        val cache = BetterPlayerCache.createCache(activity, 100L shl 20)!!
        for ((key, size) in listOf("a" to 300, "b" to 500)) {
            val video = DataSpec.Builder().setUri(Uri.parse("video://$key")).setKey(key).build()
            // Writes each fake video into the cache under its key, 300 and 500 bytes, 800 in all.
            CacheWriter(CacheDataSource(cache, ByteArrayDataSource(ByteArray(size))), video, null, null).cache()
        }
        assertEquals(800L, call(channel, "queryVideoSize").value)
        call(channel, "clearVideo", mapOf("key" to "a"))
        assertEquals(setOf("b"), cache.keys)
        assertEquals(500L, call(channel, "queryVideoSize").value)
        // Without a key every cached video is cleared.
        call(channel, "clearVideo")
        assertEquals(0L, call(channel, "queryVideoSize").value)
    }

    @Test
    fun unlistableFolderFailsTheQueryAndUnknownMethodsAnswerAtOnce() {
        val pipe = File(activity.filesDir, "pipe")
        activity.filesDir.mkdirs()
        // mkfifo leaves a named pipe in the files folder, and the expected error names the pipe's
        // path.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val failed = call(channel, "querySize")
        assertEquals("storage_failed", failed.errorCode)
        assertEquals("无法读取存储目录: ${pipe.path}", failed.errorMessage)
        // send does not idle the looper, so this holds only if notImplemented is answered
        // synchronously.
        assertTrue(send(channel, "compact").notImplemented)
    }
}
