package unnamed

import android.content.Context
import java.io.File

/**
 * The app's cache folders (images, downloads, compressed photos): their size as text, and
 * clearing them.
 */
object CacheManager {
    /**
     * "0KB" when empty (SetAty checks that text), else e.g. "12.50KB" or "3.20MB".
     */
    fun getCacheSize(context: Context): String {
        val kb = dirs(context).sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } } / 1024.0
        return when {
            kb < 1 -> "0KB"
            kb < 1024 -> String.format("%.2fKB", kb)
            else -> String.format("%.2fMB", kb / 1024)
        }
    }

    fun clearCache(context: Context) = dirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }

    private fun dirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)
}
