/*
 * Holds all screen state in one StateFlow of UiState and changes it only through update, so each
 * change builds on the latest state. Actions that change saved data then call persist, which
 * copies playlists, channels, settings and EPG into an AppData and writes it through the store on
 * a coroutine. Loading happens once in init and again on reload. sync, loadEpg and loadEpisodes
 * run repository calls in viewModelScope and fold their results or error messages back into the
 * state. PIN checks compare SHA-256 hashes with the hash kept in settings, and unlockedProtected
 * is a session flag that persist never writes.
 */
package vip.medie.mplayer.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import vip.medie.mplayer.MplayerApp
import vip.medie.mplayer.data.AppData
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.data.Playlist
import vip.medie.mplayer.data.PlaylistType
import vip.medie.mplayer.data.Settings

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both come from the Application, so the app class must be MplayerApp, or the cast throws when
     * the view model is constructed.
     */
    private val repo = (application as MplayerApp).repository
    private val store = (application as MplayerApp).store

    /**
     * Starts from a default UiState until init has read the store and set loading to false.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Guards file writes from concurrent background coroutines.
    private val saveMutex = Mutex()

    init {
        // The saved active id is kept only if it still names a loaded playlist. Otherwise the
        // first playlist is used, or null when there are none. Example: saved id "b" with
        // playlists [a] gives "a".
        viewModelScope.launch {
            val loaded = store.load()
            _state.update {
                it.copy(
                    playlists = loaded.playlists,
                    channels = loaded.channels,
                    settings = loaded.settings,
                    epg = loaded.epg,
                    activePlaylistId = loaded.settings.activePlaylistId
                        .takeIf { id -> loaded.playlists.any { p -> p.id == id } }
                        ?: loaded.playlists.firstOrNull()?.id,
                    loading = false
                )
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    /** Re-read the store so favorites and settings stay in sync with what is saved. */
    fun reload() {
        viewModelScope.launch {
            val loaded = store.load()
            // Unlike init, the active id already in memory is kept as it is. Only when it is null
            // does the first reloaded playlist take over. Loading and browse state are left
            // untouched.
            _state.update {
                it.copy(
                    playlists = loaded.playlists,
                    channels = loaded.channels,
                    settings = loaded.settings,
                    epg = loaded.epg,
                    activePlaylistId = it.activePlaylistId
                        ?: loaded.playlists.firstOrNull()?.id
                )
            }
        }
    }

    // ---- playlist management ----

    fun setActivePlaylist(id: String) {
        // The group is cleared so a group chosen in the old playlist is not carried over. The id
        // also goes into settings so persist saves it.
        _state.update {
            it.copy(
                activePlaylistId = id,
                browseGroup = null,
                settings = it.settings.copy(activePlaylistId = id)
            )
        }
        persist()
    }

    fun setBrowseKind(kind: MediaKind) {
        // Changing kind also clears the group, since a group picked for one kind need not exist
        // for another.
        _state.update { it.copy(browseKind = kind, browseGroup = null) }
    }

    fun setBrowseGroup(group: String?) {
        _state.update { it.copy(browseGroup = group) }
    }

    fun addPlaylist(
        name: String,
        type: PlaylistType,
        url: String,
        username: String = "",
        password: String = "",
        epgUrl: String = ""
    ) {
        // Text fields are trimmed except the password, which is kept exactly as typed. A blank
        // name gets a default chosen by type.
        val playlist = Playlist(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { if (type == PlaylistType.M3U) "M3U playlist" else "Xtream account" },
            type = type,
            url = url.trim(),
            username = username.trim(),
            password = password,
            epgUrl = epgUrl.trim()
        )
        // The new playlist becomes active, in the settings too, so it is still active after a
        // restart. It is persisted before syncing, so it stays saved even if the sync fails.
        _state.update { it.copy(playlists = it.playlists + playlist, activePlaylistId = playlist.id, settings = it.settings.copy(activePlaylistId = playlist.id)) }
        persist()
        sync(playlist.id)
    }

    fun updatePlaylist(playlist: Playlist) {
        // Replaces the entry with the same id as a whole. An id not in the list changes nothing
        // but still triggers a save.
        _state.update { s -> s.copy(playlists = s.playlists.map { if (it.id == playlist.id) playlist else it }) }
        persist()
    }

    fun deletePlaylist(id: String) {
        // Removes the playlist's channels too. If it was active, the first remaining playlist
        // takes over, or null if none remain. Example: [a, b] with a active, delete a gives b.
        _state.update { s ->
            val playlists = s.playlists.filterNot { it.id == id }
            val channels = s.channels.filterNot { it.playlistId == id }
            val active = if (s.activePlaylistId == id) playlists.firstOrNull()?.id else s.activePlaylistId
            s.copy(playlists = playlists, channels = channels, activePlaylistId = active)
        }
        persist()
    }

    fun sync(playlistId: String) {
        // An unknown id returns quietly. Only one sync runs at a time: while syncingId is set,
        // further calls are dropped, not queued.
        val playlist = _state.value.playlists.firstOrNull { it.id == playlistId } ?: return
        if (_state.value.syncingId != null) return
        _state.update { it.copy(syncingId = playlistId, error = null) }
        viewModelScope.launch {
            // The playlist captured above is what gets synced, so an edit made after this call is
            // not sent to the repository.
            runCatching { repo.sync(playlist, _state.value.settings) }
                .onSuccess { result ->
                    // Preserve favorites for items that still exist.
                    val favIds = _state.value.channels
                        .filter { it.playlistId == playlistId && it.favorite }
                        .map { it.id }.toSet()
                    val merged = result.channels.map { it.copy(favorite = it.id in favIds) }

                    _state.update { s ->
                        s.copy(
                            syncingId = null,
                            // Built from the current list entry, so an edit made during the sync is
                            // kept.
                            playlists = s.playlists.map { if (it.id == playlistId) it.copy(channelCount = merged.size, lastSync = System.currentTimeMillis()) else it },
                            // A playlist deleted during the sync gets no channels back.
                            channels = if (s.playlists.none { it.id == playlistId }) s.channels
                                else s.channels.filterNot { c -> c.playlistId == playlistId } + merged,
                            epg = s.epg + result.epg
                        )
                    }
                    // Saved only on success. A failure just clears syncingId and shows the
                    // message, leaving the old channels in place.
                    persist()
                }
                .onFailure { e ->
                    _state.update { it.copy(syncingId = null, error = e.message ?: "Sync failed") }
                }
        }
    }

    fun loadEpg(playlistId: String) {
        // The channel check comes before the loading check, so a playlist with no synced channels
        // always gets this error, even while another guide load is running.
        val playlist = _state.value.playlists.firstOrNull { it.id == playlistId } ?: return
        val channels = _state.value.channelsFor(playlistId)
        if (channels.isEmpty()) {
            _state.update { it.copy(error = "Sync the playlist before loading the guide") }
            return
        }
        if (_state.value.epgLoading) return
        _state.update { it.copy(epgLoading = true, error = null) }
        viewModelScope.launch {
            // The channel list is captured before launching, so channels synced during the fetch
            // are not included.
            runCatching { repo.fetchEpg(playlist, channels, _state.value.settings) }
                .onSuccess { listings ->
                    _state.update { it.copy(epgLoading = false, epg = it.epg + listings) }
                    persist()
                }
                .onFailure { e ->
                    _state.update { it.copy(epgLoading = false, error = e.message ?: "EPG failed") }
                }
        }
    }

    // ---- favorites / settings ----

    fun toggleFavorite(channelId: String) {
        // An unknown id returns without saving.
        val current = _state.value.channels.firstOrNull { it.id == channelId } ?: return
        setFavorite(channelId, !current.favorite)
    }

    fun setFavorite(channelId: String, favorite: Boolean) {
        _state.update { s ->
            s.copy(channels = s.channels.map { if (it.id == channelId) it.copy(favorite = favorite) else it })
        }
        persist()
    }

    fun updateSettings(settings: Settings) {
        _state.update { it.copy(settings = settings) }
        persist()
    }

    fun toggleGroupHidden(group: String) {
        if (group.isBlank()) return
        // Each toggle below flips membership of one name in a settings set and saves through
        // updateSettings. Blank names are ignored.
        val set = _state.value.settings.hiddenGroups
        updateSettings(_state.value.settings.copy(
            hiddenGroups = if (group in set) set - group else set + group))
    }

    fun toggleGroupPinned(group: String) {
        if (group.isBlank()) return
        val set = _state.value.settings.pinnedGroups
        updateSettings(_state.value.settings.copy(
            pinnedGroups = if (group in set) set - group else set + group))
    }

    /** Pin [group] and hide it at the same time. */
    fun pinAndHideGroup(group: String) {
        // Adds to both sets instead of toggling, so calling it twice still leaves the group pinned
        // and hidden.
        if (group.isBlank()) return
        val s = _state.value.settings
        updateSettings(s.copy(
            hiddenGroups = s.hiddenGroups + group,
            pinnedGroups = s.pinnedGroups + group))
    }

    fun toggleChannelHidden(channelId: String) {
        if (channelId.isBlank()) return
        val set = _state.value.settings.hiddenChannels
        updateSettings(_state.value.settings.copy(
            hiddenChannels = if (channelId in set) set - channelId else set + channelId))
    }

    fun clearHidden() {
        // Pinned groups and protected entries are left as they are.
        updateSettings(_state.value.settings.copy(
            hiddenGroups = emptySet(), hiddenChannels = emptySet()))
    }

    // ---- channel PIN lock ----

    /** SHA-256 hex of a PIN (it is never stored in plain text). */
    private fun hashPin(pin: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Set the protected-channel PIN. When one is already set, [current] must match it. */
    fun setChannelPin(current: String?, newPin: String): Boolean {
        val s = _state.value.settings
        // hashPin hashes the PIN's UTF-8 bytes and writes each byte as two lowercase hex digits,
        // 64 characters in all. With no PIN set, current is ignored. Otherwise it must hash to the
        // stored value.
        if (s.channelPinHash.isNotBlank() &&
            (current.isNullOrBlank() || hashPin(current) != s.channelPinHash)) return false
        // The length counts characters, not only digits: "123" fails and "1234" passes.
        if (newPin.length !in 4..8) return false
        updateSettings(s.copy(channelPinHash = hashPin(newPin)))
        // A new PIN ends any unlocked session, so protected items need the new PIN.
        _state.update { it.copy(unlockedProtected = false) }
        return true
    }

    fun clearChannelPin(current: String): Boolean {
        val s = _state.value.settings
        // Requires a PIN to be set and the right current one. Clearing it also empties both
        // protected sets, so no protection remains.
        if (s.channelPinHash.isBlank() || hashPin(current) != s.channelPinHash) return false
        updateSettings(s.copy(channelPinHash = "", protectedChannels = emptySet(),
            protectedGroups = emptySet()))
        _state.update { it.copy(unlockedProtected = false) }
        return true
    }

    fun unlockProtected(pin: String): Boolean {
        // A blank stored hash never matches, so unlocking always fails while no PIN is set.
        if (_state.value.settings.channelPinHash.isNotBlank() &&
            hashPin(pin) == _state.value.settings.channelPinHash) {
            _state.update { it.copy(unlockedProtected = true) }
            return true
        }
        return false
    }

    /** Check [pin] against the stored PIN without changing the unlock session. */
    fun verifyChannelPin(pin: String): Boolean =
        _state.value.settings.channelPinHash.isNotBlank() &&
            hashPin(pin) == _state.value.settings.channelPinHash

    fun lockProtected() = _state.update { it.copy(unlockedProtected = false) }

    fun toggleProtectedChannel(channelId: String) {
        // Protection can only change while a PIN exists, which keeps protected sets empty without
        // one.
        if (channelId.isBlank() || _state.value.settings.channelPinHash.isBlank()) return
        val set = _state.value.settings.protectedChannels
        updateSettings(_state.value.settings.copy(
            protectedChannels = if (channelId in set) set - channelId else set + channelId))
    }

    fun toggleProtectedGroup(group: String) {
        if (group.isBlank() || _state.value.settings.channelPinHash.isBlank()) return
        val set = _state.value.settings.protectedGroups
        updateSettings(_state.value.settings.copy(
            protectedGroups = if (group in set) set - group else set + group))
    }

    /** Remove synced content while keeping playlists and settings. Playlists stay;
     *  re-sync to repopulate. */
    fun clearCatalog() {
        // Favorites are stored on channels, so they are lost here too. The hidden, pinned and
        // protected sets in settings survive.
        _state.update { s ->
            s.copy(
                channels = emptyList(),
                epg = emptyMap(),
                playlists = s.playlists.map { it.copy(channelCount = 0, lastSync = 0L) }
            )
        }
        persist()
    }

    // ---- Xtream VOD/series episodes (on-demand, cached per series) ----

    private fun epKey(playlistId: String, seriesId: String) = "$playlistId:$seriesId"
    /**
     * Kept only in memory for the life of this view model and never persisted. A later fetch for
     * the same key replaces the entry.
     */
    private val episodeCache = mutableMapOf<String, List<Channel>>()

    /** Episodes already fetched for [seriesId], or empty while not yet loaded. */
    fun cachedEpisodes(playlistId: String, seriesId: String): List<Channel> =
        episodeCache[epKey(playlistId, seriesId)].orEmpty()

    /** Fetch episodes for [seriesId] (cached per series), then deliver them to [onLoaded]
     *  on the main thread. */
    fun loadEpisodes(playlistId: String, seriesId: String, onLoaded: (List<Channel>) -> Unit) {
        // An unknown playlist returns without calling onLoaded, and a failed fetch only sets the
        // error, so callers must not wait on the callback.
        val playlist = _state.value.playlists.firstOrNull { it.id == playlistId } ?: return
        viewModelScope.launch {
            runCatching { repo.loadEpisodes(playlist, seriesId, _state.value.settings) }
                .onSuccess {
                    episodeCache[epKey(playlistId, seriesId)] = it
                    onLoaded(it)
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message ?: "Could not load episodes") }
                }
        }
    }

    private fun persist() {
        // The snapshot is taken before launching, so the write saves the state as it was at this
        // call even if it changes again before the write runs.
        val snapshot = _state.value
        // Only these four fields are saved. Browse state, errors, loading flags and the unlock
        // flag stay in memory.
        val data = AppData(snapshot.playlists, snapshot.channels, snapshot.settings, snapshot.epg)
        viewModelScope.launch { saveMutex.withLock { store.save(data) } }
    }
}
