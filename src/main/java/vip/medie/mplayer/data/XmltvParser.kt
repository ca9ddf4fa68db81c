/*
 * Reads XMLTV guide data event by event with an XmlPullParser and collects programmes per channel,
 * each channel's list sorted by start time. parse keeps the current programme's fields in local
 * variables. They are reset at each accepted programme start tag and flushed into the map at its
 * end tag. parseDate turns the start and stop attributes into epoch milliseconds.
 */
package vip.medie.mplayer.data

import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Streaming XMLTV parser. Only programmes with a non-blank title that overlap
 * [windowStart, windowEnd) for the given channel ids (all channels when empty) are kept.
 * Two timestamp formats: "yyyyMMddHHmmss Z" and "yyyyMMddHHmmss".
 */
object XmltvParser {

    private val formats = listOf("yyyyMMddHHmmss Z", "yyyyMMddHHmmss")

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(
        input: InputStream,
        channelIds: Set<String>,
        windowStart: Long,
        windowEnd: Long,
    ): Map<String, List<EpgProgram>> {
        // The LinkedHashMap keeps channels in the order their first kept programme appears.
        val out = LinkedHashMap<String, MutableList<EpgProgram>>()
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(input, null)

        var event = parser.eventType
        var currentChannel: String? = null
        var start = 0L
        var stop = 0L
        var title = ""
        var desc = ""
        var inProgramme = false

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        val ch = parser.getAttributeValue(null, "channel")
                        // A programme for an unlisted channel sets inProgramme to false, so its
                        // title and desc are ignored and its end tag adds nothing.
                        inProgramme = ch != null && (channelIds.isEmpty() || ch in channelIds)
                        if (inProgramme) {
                            currentChannel = ch
                            start = parseDate(parser.getAttributeValue(null, "start"))
                            stop = parseDate(parser.getAttributeValue(null, "stop"))
                            title = ""
                            desc = ""
                        }
                    }
                    "title" -> if (inProgramme) title = parser.nextText().trim()
                    "desc" -> if (inProgramme) desc = parser.nextText().trim()
                }
                XmlPullParser.END_TAG -> if (parser.name == "programme" && inProgramme) {
                    inProgramme = false
                    val ch = currentChannel
                    // Overlap test: a 10:00–11:00 programme is kept for a window starting at
                    // 10:30, because stop is after windowStart and start is before windowEnd; one
                    // ending exactly at windowStart is dropped.
                    if (ch != null && title.isNotBlank() && stop > windowStart && start < windowEnd) {
                        out.getOrPut(ch) { mutableListOf() } += EpgProgram(ch, start, stop, title, desc)
                    }
                    currentChannel = null
                }
            }
            event = parser.next()
        }
        return out.mapValues { (_, v) -> v.sortedBy { it.start } }
    }

    private fun parseDate(raw: String?): Long {
        // Missing or blank values become 0, and so do strings that neither pattern accepts.
        if (raw.isNullOrBlank()) return 0L
        val trimmed = raw.trim()
        for (pattern in formats) {
            val fmt = SimpleDateFormat(pattern, Locale.US)
            // The pattern without an offset is read as UTC, while the Z pattern takes the offset
            // from the string, so a value ending in +0100 lands one hour earlier in UTC.
            if (!pattern.contains("Z")) fmt.timeZone = TimeZone.getTimeZone("UTC")
            try {
                return fmt.parse(trimmed)?.time ?: 0L
            } catch (e: Throwable) {
                // try next format
            }
        }
        return 0L
    }
}
