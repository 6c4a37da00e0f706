// Stand-in for better_player_plus's BetterPlayerCache (a Flutter plugin no registry serves): media3's
// SimpleCache in the app's cache folder betterPlayerCache, made once per folder and then reused,
// since SimpleCache allows one instance per folder.
package uz.shs.better_player_plus

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object BetterPlayerCache {
    private val caches = HashMap<File, SimpleCache>()

    @Synchronized
    fun createCache(context: Context, cacheFileSize: Long): SimpleCache? {
        val folder = File(context.cacheDir, "betterPlayerCache")
        return caches.getOrPut(folder) {
            SimpleCache(folder, LeastRecentlyUsedCacheEvictor(cacheFileSize), StandaloneDatabaseProvider(context))
        }
    }
}
