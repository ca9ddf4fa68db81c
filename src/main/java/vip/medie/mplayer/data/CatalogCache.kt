/*
 * Saves and loads the whole AppData as one binary file in which each distinct string is stored
 * once in a table, and every string field is written as an int index into that table. write first
 * builds the table with collectStrings, then emits a marker int, the table, the playlists, the
 * channels, the settings and the EPG through paired write/read extension helpers. read walks the
 * same layout in the same order and rebuilds the objects. Each write helper and its read
 * counterpart must list fields in identical order and types, or every later value is misread.
 */
package vip.medie.mplayer.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/** Compact binary cache built around a deduplicated string table. */
object CatalogCache {
    /**
     * Checked first on read; a file that does not start with this int is treated as having no
     * cache.
     */
    private const val MAGIC = 1297108021

    /**
     * Yields null when the marker differs or when anything throws, such as a truncated file, a bad
     * string index or length, or an enum ordinal out of range. The return inside use exits read
     * itself after closing the stream.
     */
    fun read(file: File): AppData? = runCatching {
        DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            if (input.readInt() != MAGIC) return null
            // The table precedes all records so that readRef can resolve indices while the objects
            // are built.
            val strings = List(input.readInt()) { input.readRawString() }
            val playlists = List(input.readInt()) { input.readPlaylist(strings) }
            val channels = List(input.readInt()) { input.readChannel(strings) }
            val settings = input.readSettings(strings)
            // Settings carry no count prefix, while the EPG section starts with its own entry
            // count, read in readEpg.
            val epg = input.readEpg(strings)
            AppData(playlists, channels, settings, epg)
        }
    }.getOrNull()

    /**
     * Unlike read, failures here propagate as exceptions; writeRef throws IOException for any
     * string that collectStrings did not add.
     */
    fun write(file: File, data: AppData) {
        val strings = collectStrings(data)
        // Output goes to a sibling temp file first, so the target is only replaced once the whole
        // stream has been written and closed.
        val tmp = File(file.parentFile, file.name + ".tmp")
        DataOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(strings.size)
            // Keys iterate in insertion order, which equals their assigned indices 0, 1, 2 and so
            // on, so a string's position in the file is the index its refs store.
            strings.keys.forEach { out.writeRawString(it) }
            out.writeInt(data.playlists.size)
            data.playlists.forEach { out.writePlaylist(it, strings) }
            out.writeInt(data.channels.size)
            data.channels.forEach { out.writeChannel(it, strings) }
            out.writeSettings(data.settings, strings)
            out.writeInt(data.epg.size)
            data.epg.forEach { (channelId, programs) ->
                out.writeRef(channelId, strings)
                out.writeInt(programs.size)
                programs.forEach { program -> out.writeProgram(program, strings) }
            }
        }
        // When renaming fails, the temp content is copied over the target and the temp file is
        // removed.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Each distinct string gets the next index the first time it is seen; adding "a", "b", "a"
     * yields a→0 and b→1, a table of two entries. Every field later passed to writeRef must be
     * added here.
     */
    private fun collectStrings(data: AppData): LinkedHashMap<String, Int> {
        val strings = LinkedHashMap<String, Int>()
        fun add(value: String) {
            if (value !in strings) strings[value] = strings.size
        }
        data.playlists.forEach { p ->
            add(p.id); add(p.name); add(p.url); add(p.username); add(p.password); add(p.epgUrl)
        }
        data.channels.forEach { ch ->
            add(ch.id); add(ch.playlistId); add(ch.name); add(ch.logo); add(ch.group); add(ch.url)
            add(ch.epgId); add(ch.seriesId); add(ch.containerExtension); add(ch.userAgent); add(ch.referer)
        }
        with(data.settings) {
            add(userAgent); add(activePlaylistId); add(channelPinHash)
            hiddenGroups.forEach(::add); pinnedGroups.forEach(::add); hiddenChannels.forEach(::add)
            protectedChannels.forEach(::add); protectedGroups.forEach(::add)
        }
        data.epg.forEach { (channelId, programs) ->
            add(channelId)
            programs.forEach { p -> add(p.channelId); add(p.title); add(p.description) }
        }
        return strings
    }

    private fun DataOutputStream.writeRef(value: String, strings: Map<String, Int>) {
        writeInt(strings[value] ?: throw IOException("String missing from cache table"))
    }

    private fun DataInputStream.readRef(strings: List<String>): String {
        val i = readInt()
        // Indices outside the table, including negatives, raise IOException, which read turns into
        // null.
        if (i !in strings.indices) throw IOException("Invalid cache string index")
        return strings[i]
    }

    private fun DataOutputStream.writeRawString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The length prefix is the UTF-8 byte count, not the character count; "é" is written as 2
        // followed by two bytes.
        writeInt(bytes.size); write(bytes)
    }
    private fun DataInputStream.readRawString(): String {
        val len = readInt()
        // readFully throws EOFException if fewer than len bytes remain.
        if (len < 0) throw IOException("Invalid cache string length")
        return ByteArray(len).also(this::readFully).toString(Charsets.UTF_8)
    }

    private fun DataOutputStream.writePlaylist(p: Playlist, t: Map<String, Int>) {
        // The type is stored as its ordinal, so reordering PlaylistType entries changes how
        // existing caches decode.
        writeRef(p.id, t); writeRef(p.name, t); writeInt(p.type.ordinal); writeRef(p.url, t)
        writeRef(p.username, t); writeRef(p.password, t); writeRef(p.epgUrl, t); writeLong(p.lastSync); writeInt(p.channelCount)
    }
    private fun DataInputStream.readPlaylist(t: List<String>) = Playlist(readRef(t), readRef(t),
        PlaylistType.entries[readInt()], readRef(t), readRef(t), readRef(t), readRef(t), readLong(), readInt())

    private fun DataOutputStream.writeChannel(c: Channel, t: Map<String, Int>) {
        writeRef(c.id, t); writeRef(c.playlistId, t); writeRef(c.name, t); writeRef(c.logo, t); writeRef(c.group, t)
        // kind is stored as its MediaKind ordinal and sits between group and url, matching the
        // constructor argument order in readChannel.
        writeInt(c.kind.ordinal); writeRef(c.url, t); writeRef(c.epgId, t); writeRef(c.seriesId, t)
        writeRef(c.containerExtension, t); writeRef(c.userAgent, t); writeRef(c.referer, t); writeBoolean(c.favorite)
    }
    private fun DataInputStream.readChannel(t: List<String>) = Channel(readRef(t), readRef(t), readRef(t),
        readRef(t), readRef(t), MediaKind.entries[readInt()], readRef(t), readRef(t), readRef(t),
        readRef(t), readRef(t), readRef(t), readBoolean())

    private fun DataOutputStream.writeSettings(s: Settings, t: Map<String, Int>) {
        // The interleaving of ints, booleans, refs and sets here must mirror the Settings
        // constructor argument order used by readSettings.
        writeRef(s.userAgent, t); writeInt(s.bufferMs); writeBoolean(s.loadEpgOnSync); writeRef(s.activePlaylistId, t)
        writeBoolean(s.listMode); writeStringSet(s.hiddenGroups, t); writeStringSet(s.pinnedGroups, t)
        writeStringSet(s.hiddenChannels, t); writeRef(s.channelPinHash, t); writeStringSet(s.protectedChannels, t)
        writeStringSet(s.protectedGroups, t)
    }
    private fun DataInputStream.readSettings(t: List<String>) = Settings(readRef(t), readInt(), readBoolean(), readRef(t),
        readBoolean(), readStringSet(t), readStringSet(t), readStringSet(t), readRef(t), readStringSet(t), readStringSet(t))

    private fun DataOutputStream.writeProgram(p: EpgProgram, t: Map<String, Int>) {
        writeRef(p.channelId, t); writeLong(p.start); writeLong(p.stop); writeRef(p.title, t); writeRef(p.description, t)
    }
    private fun DataInputStream.readProgram(t: List<String>) = EpgProgram(readRef(t), readLong(), readLong(), readRef(t), readRef(t))

    private fun DataInputStream.readEpg(t: List<String>): Map<String, List<EpgProgram>> {
        val entries = readInt()
        // LinkedHashMap keeps channels in the order they were written; a repeated channel id would
        // overwrite the earlier list.
        val result = LinkedHashMap<String, List<EpgProgram>>(entries)
        repeat(entries) {
            val channelId = readRef(t)
            result[channelId] = List(readInt()) { readProgram(t) }
        }
        return result
    }

    private fun DataOutputStream.writeStringSet(values: Set<String>, t: Map<String, Int>) {
        // Sets are written as a count followed by refs; on read, buildSet drops any repeated ref.
        writeInt(values.size); values.forEach { writeRef(it, t) }
    }
    private fun DataInputStream.readStringSet(t: List<String>): Set<String> =
        buildSet { repeat(readInt()) { add(readRef(t)) } }
}
