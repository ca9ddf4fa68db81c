/*
 * Walks the playlist text one line at a time and buffers the latest #EXTINF line, #EXTGRP group,
 * and #EXTVLCOPT user agent and referrer until a non-tag line arrives. If that line is an http(s)
 * URL and an #EXTINF is pending, the buffered state becomes one Channel. Any other non-tag line
 * discards the buffer. After every non-tag line all buffered state is cleared, so headers never
 * carry over into the next entry.
 */
package vip.medie.mplayer.data

/**
 * M3U playlist parser: every #EXTINF followed by an http(s) URL becomes a Channel.
 * The kind is inferred from the name, the group and the URL path:
 * series -> SERIES, films/VOD -> MOVIE, everything else LIVE.
 */
object M3uParser {

    /**
     * Captures key="value" pairs. Keys are word characters or hyphens, and values stop at the next
     * double quote.
     */
    private val attrRegex = Regex("""([\w-]+)="([^"]*)"""")
    /**
     * These patterns are unanchored, so they also match inside longer words: a group named
     * "Showtime" counts as a series.
     */
    private val movieRegex = Regex("""(?i)(movie|movies|film|films|vod|cinema)""")
    private val seriesRegex = Regex("""(?i)(series|serie|shows?|season|episode)""")

    /**
     * Returns channels in playlist order. Text with no valid entries gives an empty list.
     */
    fun parse(playlistId: String, text: String): List<Channel> {
        val out = ArrayList<Channel>()
        val lines = text.lineSequence().iterator()
        var infLine: String? = null
        var pendingGroup: String? = null
        var ua = ""
        var ref = ""

        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                // A second #EXTINF before any URL replaces the first one.
                line.startsWith("#EXTINF", ignoreCase = true) -> infLine = line
                line.startsWith("#EXTGRP:", ignoreCase = true) -> pendingGroup = line.substringAfter(':').trim()
                line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    val v = line.substringAfter(':').trim()
                    when {
                        v.startsWith("http-user-agent=", true) -> ua = v.substringAfter('=').trim()
                        // Both the "referrer" and "referer" spellings are accepted.
                        v.startsWith("http-referrer=", true) || v.startsWith("http-referer=", true) ->
                            ref = v.substringAfter('=').trim()
                    }
                }
                // Other tags, such as the #EXTM3U header, leave the buffered state untouched.
                line.startsWith("#") -> { /* other tags are ignored */ }
                else -> {
                    val url = line
                    val info = infLine
                    if (info == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                        infLine = null; pendingGroup = null
                        ua = ""; ref = ""
                        continue
                    }
                    val attrs = parseAttributes(info)
                    // The name falls back from the text after the comma to tvg-name, then to
                    // "Unknown".
                    val name = splitName(info).ifBlank { attrs["tvg-name"].orEmpty().ifBlank { "Unknown" } }
                    // Precedence is group-title, then tvg-group, then #EXTGRP, then "General".
                    // Blank values are skipped.
                    val group = attrs["group-title"]?.takeIf { it.isNotBlank() }
                        ?: attrs["tvg-group"]?.takeIf { it.isNotBlank() }
                        ?: pendingGroup?.takeIf { it.isNotBlank() }
                        ?: "General"
                    val kind = inferKind(name, group, url)
                    out += Channel(
                        id = channelId(playlistId, kind, url, name),
                        playlistId = playlistId,
                        name = name.trim(),
                        logo = (attrs["tvg-logo"] ?: "").trim(),
                        group = group.trim(),
                        kind = kind,
                        url = url,
                        epgId = (attrs["tvg-id"] ?: "").trim(),
                        userAgent = ua,
                        referer = ref,
                    )
                    infLine = null; pendingGroup = null
                    ua = ""; ref = ""
                }
            }
        }
        return out
    }

    /**
     * toUInt turns a negative hash into positive hex, so a hash of -1 becomes "ffffffff". Entries
     * with the same playlist, kind, URL and name get equal ids.
     */
    fun channelId(playlistId: String, kind: MediaKind, url: String, name: String) =
        "$playlistId:${kind.name}:${url.hashCode().toUInt().toString(16)}:${name.hashCode().toUInt().toString(16)}"

    private fun inferKind(name: String, group: String, url: String): MediaKind {
        val text = "$name $group"
        // The query string is removed and the path lowercased before the substring checks.
        val path = url.substringBefore('?').lowercase()
        return when {
            // Series is tested first, so "Series Movies" yields SERIES.
            seriesRegex.containsMatchIn(text) || path.contains("/series/") -> MediaKind.SERIES
            movieRegex.containsMatchIn(text) || path.contains("/movie/") -> MediaKind.MOVIE
            else -> MediaKind.LIVE
        }
    }

    /**
     * If a key repeats, associate keeps the last value.
     */
    private fun parseAttributes(info: String): Map<String, String> =
        attrRegex.findAll(info).associate { it.groupValues[1] to it.groupValues[2] }

    /**
     * For `#EXTINF:-1 tvg-name="A, B",News` this returns "News", because the quoted comma is
     * skipped.
     */
    private fun splitName(info: String): String {
        // The name is the part after the first comma outside quotes.
        var inQuotes = false
        for (i in info.indices) {
            when (info[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes) return info.substring(i + 1).trim()
            }
        }
        return ""
    }
}
