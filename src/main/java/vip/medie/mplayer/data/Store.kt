/*
 * Persists AppData as a JSON file in the app's files directory, with a binary copy kept through
 * CatalogCache. load prefers that cache, otherwise decodes the JSON and refreshes the cache. save
 * writes the JSON through a temporary file and then rewrites the cache, while clear deletes every
 * file. All three run on the IO dispatcher under one mutex, so within one Store their file work
 * does not interleave.
 */
package vip.medie.mplayer.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

class Store(context: Context) {

    /**
     * Unknown keys are skipped when decoding, and properties equal to their defaults are still
     * written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = false
    }
    private val file = File(context.filesDir, "mplayer.json")
    // Versioned cache file; older cache versions are deleted on load.
    private val cacheFile = File(context.filesDir, "mplayer.cache.v3.bin")
    private val legacyCacheFiles = listOf(File(context.filesDir, "mplayer.cache.v1.cbor"), File(context.filesDir, "mplayer.cache.v2.bin"))
    private val mutex = Mutex()

    suspend fun load(): AppData = withContext(Dispatchers.IO) {
        mutex.withLock {
            legacyCacheFiles.forEach { it.delete() }
            readCache()?.let { return@withContext it }

            if (!file.exists()) return@withContext AppData()

            val decoded = runCatching {
                file.inputStream().buffered().use { json.decodeFromStream<AppData>(it) }
            }.getOrNull()
            // JSON that fails to decode yields an empty AppData and leaves the cache untouched.
            if (decoded != null) writeCache(decoded)
            decoded ?: AppData()
        }
    }

    suspend fun save(data: AppData) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.outputStream().buffered().use { json.encodeToStream(data, it) }
            if (!tmp.renameTo(file)) {
                // Fall back to copying when the rename fails.
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
            // Writing the cache after the JSON gives it a modification time no older than the
            // file, which readCache needs before it will use the cache.
            writeCache(data)
            Unit
        }
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        mutex.withLock {
            file.delete()
            cacheFile.delete()
            legacyCacheFiles.forEach { it.delete() }
        }
    }

    // The cache is used only if it is not older than the JSON file; an unreadable cache is deleted.
    private fun readCache(): AppData? {
        if (!cacheFile.exists()) return null
        if (file.exists() && cacheFile.lastModified() < file.lastModified()) return null
        return CatalogCache.read(cacheFile).also { if (it == null) cacheFile.delete() }
    }
    private fun writeCache(data: AppData) {
        // Cache write failures are swallowed; a missing cache only means the next load decodes the
        // JSON.
        runCatching { CatalogCache.write(cacheFile, data) }
    }

}
