/*
 * Unit tests for the data layer's parsers and its binary cache. They run on plain strings, streams
 * and temporary files, without any UI. The M3U case checks which tags belong to which entry, and
 * the kind each entry gets. The XMLTV case checks time parsing and filtering by channel and by
 * window. The cache case checks a full write/read round trip, and that a truncated file is
 * rejected.
 */
package vip.medie.mplayer.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    @Test
    fun m3uTagsApplyToOneEntryAndKindsAreInferred() {
        // The EXTGRP and EXTVLCOPT lines sit before One's EXTINF, so they must attach to One only;
        // Two's URL is rtmp and Two is expected to be left out.
        val text = """
            #EXTM3U
            #EXTGRP:News
            #EXTVLCOPT:http-user-agent=Agent/1
            #EXTVLCOPT:http-referrer=http://ref.example/
            #EXTINF:-1 tvg-id="one.tv",One
            http://h/live/1.m3u8
            #EXTINF:-1 group-title="Films",Two
            rtmp://h/skipped
            #EXTINF:-1,Three
            http://h/movie/3.mp4
            #EXTINF:-1 group-title="Drama Series",Four
            http://h/4.mp4
        """.trimIndent()
        val channels = M3uParser.parse("p", text)
        // The destructuring on the next line depends on exactly these three entries.
        assertEquals(listOf("One", "Three", "Four"), channels.map { it.name })
        val (one, three, four) = channels
        assertEquals(listOf("News", "one.tv", "Agent/1", "http://ref.example/"), listOf(one.group, one.epgId, one.userAgent, one.referer))
        // Three has no group-title, so it falls into the default "General" group, and its headers
        // stay empty because One's options do not carry over.
        assertEquals(listOf("General", "", ""), listOf(three.group, three.userAgent, three.referer))
        assertEquals(listOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.SERIES), channels.map { it.kind })
    }

    @Test
    fun xmltvReadsBothTimeFormatsAndKeepsTheWindow() {
        val xml = """
            <tv>
              <programme channel="a" start="20250101100000 +0100" stop="20250101110000 +0100"><title>Offset</title></programme>
              <programme channel="a" start="20250101100000" stop="20250101110000"><title>Utc</title><desc>d</desc></programme>
              <programme channel="a" start="20250101200000" stop="20250101210000"><title>Late</title></programme>
              <programme channel="b" start="20250101100000" stop="20250101110000"><title>Other</title></programme>
            </tv>
        """.trimIndent()
        val nineUtc = 1735722000000L // 2025-01-01 09:00 UTC
        // The window runs from nineUtc to three hours later, and only channel "a" is requested, so
        // "Other" on channel b is dropped.
        val epg = XmltvParser.parse(xml.byteInputStream(), setOf("a"), nineUtc, nineUtc + 3 * 3_600_000L)
        assertEquals(setOf("a"), epg.keys)
        // Offset's start of 10:00 at +0100 equals 10:00 in Utc's timezone-less form minus one
        // hour, so times without an offset are read as UTC; Late starts eight hours past nineUtc,
        // beyond the window.
        assertEquals(listOf("Offset" to nineUtc, "Utc" to nineUtc + 3_600_000L), epg.getValue("a").map { it.title to it.start })
        assertEquals("d", epg.getValue("a")[1].description)
    }

    @Test
    fun catalogCacheRoundTripKeepsEveryFieldAndDamageReadsAsNoCache() {
        // Every constructor argument is passed explicitly, so the equality check below covers each
        // stored value.
        val data = AppData(
            listOf(Playlist("p", "List", PlaylistType.XTREAM, "http://h", "u", "pw", "http://h/epg", 42L, 1)),
            listOf(Channel("c", "p", "Chan", "http://h/logo.png", "G", MediaKind.SERIES, "http://h/s.mkv", "e", "7", "mkv", "UA", "R", true)),
            Settings("UA2", 3000, true, "p", false, setOf("G"), setOf("P"), setOf("c"), "hash", setOf("c2"), setOf("G2")),
            mapOf("e" to listOf(EpgProgram("e", 1L, 2L, "T", "D"))),
        )
        val file = File.createTempFile("cache", ".bin")
        CatalogCache.write(file, data)
        assertEquals(data, CatalogCache.read(file))
        // Cutting the file to its first 40 bytes must make read return null rather than a partial
        // AppData or an exception.
        file.writeBytes(file.readBytes().copyOf(40))
        assertNull(CatalogCache.read(file))
    }
}
