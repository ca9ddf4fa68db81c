/*
 * Downloads playlists and their programme guides over one shared OkHttp client, running each
 * blocking call on the IO dispatcher. sync chooses M3U parsing of fetched text or the Xtream
 * client by playlist type, drops channels with repeated ids, then may call fetchEpg. fetchEpg
 * takes its guide URL from the playlist's own field, the Xtream client or defaultEpgUrl, and
 * filters the XMLTV feed to the channels' guide ids. Playlist download failures throw, while any
 * guide failure yields an empty map.
 */
package vip.medie.mplayer.data

import android.content.Context
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PlaylistRepository(context: Context, private val store: Store) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    private val xtream = XtreamClient(http)

    suspend fun sync(playlist: Playlist, settings: Settings): SyncResult = withContext(Dispatchers.IO) {
        val channels = when (playlist.type) {
            PlaylistType.M3U -> M3uParser.parse(playlist.id, getText(playlist.url, settings.userAgent))
            PlaylistType.XTREAM -> xtream.fetch(playlist, settings.userAgent)
        }.distinctBy { it.id }
        // A non-blank playlist epgUrl makes defaultEpgUrl non-null, so those playlists fetch a
        // guide even with loadEpgOnSync off.
        val epg = if (settings.loadEpgOnSync || defaultEpgUrl(playlist) != null) fetchEpg(playlist, channels, settings) else emptyMap()
        SyncResult(channels, epg)
    }

    // M3U playlists served from the service's own paths get its EPG by default.
    fun defaultEpgUrl(playlist: Playlist): String? {
        if (playlist.epgUrl.isNotBlank()) return playlist.epgUrl
        if (playlist.type != PlaylistType.M3U) return null
        // A malformed URL makes URI throw, and runCatching turns that into null rather than
        // failing sync.
        return runCatching {
            val uri = URI(playlist.url)
            val host = uri.host.orEmpty()
            val path = uri.path.orEmpty()
            val isMedie = host.endsWith("tvguide.example") && (
                path.startsWith("/static/categories/") ||
                path.startsWith("/api/playlist/") ||
                path.startsWith("/p/") ||
                path.startsWith("/d/")
            )
            if (isMedie) MEDIE_EPG_URL else null
        }.getOrNull()
    }

    suspend fun fetchEpg(playlist: Playlist, channels: List<Channel>, settings: Settings): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        // For M3U with a blank epgUrl this reduces to the host-and-path check, giving either
        // MEDIE_EPG_URL or an empty string.
        val url = playlist.epgUrl.ifBlank {
            when (playlist.type) {
                PlaylistType.XTREAM -> xtream.epgUrl(playlist)
                else -> defaultEpgUrl(playlist).orEmpty()
            }
        }
        if (url.isBlank()) return@withContext emptyMap()
        // Only channels with a guide id are kept; if none have one, no request is made.
        val ids = channels.mapNotNull { it.epgId.takeIf(String::isNotBlank) }.toSet()
        if (ids.isEmpty()) return@withContext emptyMap()
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", settings.userAgent.ifBlank { "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36" })
            .header("Accept", "application/xml,text/xml,*/*")
            .build()
        runCatching {
            http.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return@use emptyMap()
                val body = res.body ?: return@use emptyMap()
                body.byteStream().use {
                    // Keep programmes from 12 hours back to 36 hours ahead.
                    val now = System.currentTimeMillis()
                    // With now at hour 100 the bounds passed to the parser are hours 88 and 136, a
                    // 48-hour window.
                    XmltvParser.parse(it, ids, now - TimeUnit.HOURS.toMillis(12), now + TimeUnit.HOURS.toMillis(36))
                }
            }
        }.getOrDefault(emptyMap())
    }

    suspend fun loadEpisodes(playlist: Playlist, seriesId: String, settings: Settings): List<Channel> = withContext(Dispatchers.IO) {
        xtream.fetchEpisodes(playlist, seriesId, settings.userAgent)
    }

    /**
     * Throws IOException for a blank URL, a non-2xx status or a missing body, which sync passes
     * on; the body is read whole into memory.
     */
    private fun getText(url: String, userAgent: String): String {
        if (url.isBlank()) throw IOException("Playlist URL is empty")
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent.ifBlank { "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36" })
            .header("Accept", "application/x-mpegURL,audio/x-mpegurl,text/plain,*/*")
            .build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IOException("HTTP ${res.code} downloading playlist")
            return res.body?.string() ?: throw IOException("Empty playlist response")
        }
    }


    companion object {
        const val MEDIE_EPG_URL = "https://api.tvguide.example/epg.xml"
    }
}
