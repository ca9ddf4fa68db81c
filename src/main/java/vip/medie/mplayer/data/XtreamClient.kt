/*
 * Turns an Xtream-style panel's player API into a flat list of Channel entries for live streams,
 * movies and series, and expands one series into its episodes on demand. fetch first runs the
 * three category requests so that each stream can be given a group name, then runs the live, movie
 * and series list requests one after another on the IO dispatcher. Every API request goes through
 * apiBase and get, which put the encoded username and password in the query string, while playback
 * URLs put them raw in the path. A failed category request falls back to an empty map, but an HTTP
 * error or missing body on a stream list propagates out of fetch as IOException.
 */
package vip.medie.mplayer.data

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class XtreamClient(private val http: OkHttpClient) {
    /**
     * Results come in a fixed order: all live entries, then movies, then series, each in server
     * order. Ids take the form "xt:<playlist id>:<kind>:<item id>", so the same stream in two
     * playlists gets two distinct ids. Series entries get no url; their episodes come later from
     * fetchEpisodes through seriesId.
     */
    suspend fun fetch(playlist: Playlist, userAgent: String): List<Channel> = withContext(Dispatchers.IO) {
        val base = baseUrl(playlist.url)
        val user = playlist.username
        val pass = playlist.password
        val liveCategories = categories(base, user, pass, "get_live_categories", userAgent)
        val movieCategories = categories(base, user, pass, "get_vod_categories", userAgent)
        val seriesCategories = categories(base, user, pass, "get_series_categories", userAgent)
        val result = ArrayList<Channel>()

        val liveStreams = jsonArray(base, user, pass, "get_live_streams", userAgent)
        for (i in 0 until liveStreams.length()) {
            val item = liveStreams.optJSONObject(i) ?: continue
            val streamId = clean(item.optString("stream_id"))
            // Items with a blank stream_id, or one sent as the text "null", are skipped because
            // neither an id nor a URL can be built for them.
            if (streamId.isBlank()) continue
            val categoryId = clean(item.optString("category_id"))
            // A live stream whose category id has no match goes to the default "Live" group, as
            // movies and series do. If the category request failed, every live stream goes there.
            result += Channel(
                id = "xt:${playlist.id}:live:$streamId",
                playlistId = playlist.id,
                name = displayName(item.optString("name")).ifBlank { "Channel $streamId" },
                logo = clean(item.optString("stream_icon")),
                group = liveCategories[categoryId] ?: "Live",
                kind = MediaKind.LIVE,
                url = "$base/live/$user/$pass/$streamId.m3u8",
                epgId = clean(item.optString("epg_channel_id"))
            )
        }

        val vodStreams = jsonArray(base, user, pass, "get_vod_streams", userAgent)
        for (i in 0 until vodStreams.length()) {
            val item = vodStreams.optJSONObject(i) ?: continue
            val streamId = clean(item.optString("stream_id"))
            if (streamId.isBlank()) continue
            // For example, stream 42 with no container_extension plays from
            // "$base/movie/<user>/<pass>/42.mp4".
            val extension = clean(item.optString("container_extension")).ifBlank { "mp4" }
            result += Channel(
                id = "xt:${playlist.id}:movie:$streamId",
                playlistId = playlist.id,
                name = displayName(item.optString("name")).ifBlank { "Movie $streamId" },
                logo = clean(item.optString("stream_icon")),
                group = movieCategories[clean(item.optString("category_id"))] ?: "Movies",
                kind = MediaKind.MOVIE,
                url = "$base/movie/$user/$pass/$streamId.$extension",
                containerExtension = extension
            )
        }

        val seriesList = jsonArray(base, user, pass, "get_series", userAgent)
        for (i in 0 until seriesList.length()) {
            val item = seriesList.optJSONObject(i) ?: continue
            val seriesId = clean(item.optString("series_id"))
            if (seriesId.isBlank()) continue
            result += Channel(
                id = "xt:${playlist.id}:series:$seriesId",
                playlistId = playlist.id,
                name = displayName(item.optString("name")).ifBlank { "Series $seriesId" },
                logo = clean(item.optString("cover")),
                group = seriesCategories[clean(item.optString("category_id"))] ?: "Series",
                kind = MediaKind.SERIES,
                seriesId = seriesId
            )
        }
        result
    }

    suspend fun fetchEpisodes(playlist: Playlist, seriesId: String, userAgent: String): List<Channel> = withContext(Dispatchers.IO) {
        val base = baseUrl(playlist.url)
        val user = playlist.username
        val pass = playlist.password
        // Unlike the list requests, a body that is not a JSON object makes JSONObject throw here
        // instead of yielding an empty result.
        val info = get("${apiBase(base, user, pass)}&action=get_series_info&series_id=$seriesId", userAgent)
        val root = JSONObject(info)
        val seriesName = root.optJSONObject("info")?.optString("name")?.let(::displayName).orEmpty()
        val episodesRoot = root.optJSONObject("episodes") ?: return@withContext emptyList()
        val episodes = mutableListOf<Channel>()
        episodesRoot.keys().forEach { seasonKey ->
            val seasonNumber = seasonKey.toIntOrNull() ?: 0
            val arr = episodesRoot.optJSONArray(seasonKey) ?: return@forEach
            for (i in 0 until arr.length()) {
                val ep = arr.optJSONObject(i) ?: continue
                val id = clean(ep.optString("id"))
                if (id.isBlank()) continue
                val extension = clean(ep.optString("container_extension")).ifBlank { "mp4" }
                // Without episode_num, the episode's 1-based position in its season array is used.
                val episodeNumber = ep.optInt("episode_num", i + 1)
                val title = displayName(ep.optString("title")).ifBlank { "Episode $episodeNumber" }
                // Season 1, episode 3 titled "Pilot" is named "S01E03 · Pilot"; all episodes are
                // grouped under the series name, or "Series" if that is blank.
                episodes += Channel(
                    id = "xt:${playlist.id}:episode:$id",
                    playlistId = playlist.id,
                    name = "S%02dE%02d · %s".format(seasonNumber, episodeNumber, title),
                    logo = clean(ep.optString("movie_image")),
                    group = seriesName.ifBlank { "Series" },
                    kind = MediaKind.SERIES,
                    url = "$base/series/$user/$pass/$id.$extension",
                    seriesId = seriesId,
                    containerExtension = extension
                )
            }
        }
        // Sorting on the name string orders by season and then episode only while both numbers
        // stay below 100, for example S01E09 before S01E10; season 0 entries come first.
        episodes.sortedBy { it.name }
    }

    /**
     * Only builds the XMLTV guide address from the same base and encoded credentials; no request
     * is made.
     */
    fun epgUrl(playlist: Playlist): String =
        baseUrl(playlist.url) + "/xmltv.php?username=" + encode(playlist.username) + "&password=" + encode(playlist.password)

    /**
     * Any failure, whether an HTTP error, an empty body or a parse error, gives an empty map, so
     * fetch carries on with the default group names. Entries with a blank id or name are dropped,
     * and a repeated id keeps the last name.
     */
    private fun categories(base: String, user: String, pass: String, action: String, userAgent: String): Map<String, String> = runCatching {
        buildMap {
            val arr = jsonArray(base, user, pass, action, userAgent)
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val id = clean(item.optString("category_id"))
                val name = displayName(item.optString("category_name"))
                if (id.isNotBlank() && name.isNotBlank()) put(id, name)
            }
        }
    }.getOrDefault(emptyMap())

    private fun jsonArray(base: String, user: String, pass: String, action: String, userAgent: String): JSONArray {
        val body = get("${apiBase(base, user, pass)}&action=$action", userAgent)
        // A body that does not parse as an array, such as an error object, becomes an empty array,
        // so that section adds no entries.
        return runCatching { JSONArray(body) }.getOrDefault(JSONArray())
    }

    /**
     * Blocks the calling thread, which is why both public fetch methods wrap their work in
     * Dispatchers.IO. A blank user agent is replaced by a fixed browser-like string. A non-2xx
     * status throws IOException, and use closes the response in every case.
     */
    private fun get(url: String, userAgent: String): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent.ifBlank { "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36" })
            .header("Accept", "application/json,text/plain,*/*")
            .build()
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from Xtream panel")
            response.body?.string() ?: throw IOException("Empty Xtream response")
        }
    }

    private fun apiBase(base: String, user: String, pass: String): String =
        "$base/player_api.php?username=${encode(user)}&password=${encode(pass)}"

    // Falls back to plain http when the server address has no http(s) scheme.
    private fun baseUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "http://$trimmed"
    }

    /**
     * Uses form encoding, so a space becomes "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Treats the text "null" or "undefined", in any letter case, as empty, so that these values
     * fall through to the ifBlank defaults and blank checks.
     */
    private fun clean(value: String?): String = value?.trim().orEmpty().let {
        if (it.equals("null", true) || it.equals("undefined", true)) "" else it
    }

    // Strips a leading "#EXTINF:...," prefix that some panels leave in names.
    private fun displayName(value: String): String =
        clean(value).replace(Regex("^#EXTINF:[^,]*,\\s*"), "").trim()
}
