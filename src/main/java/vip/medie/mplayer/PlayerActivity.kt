/*
 * Plays one stream and lets the viewer zap through a queue of channels or episodes. The launching
 * screen builds the intent with the companion's intent(); onCreate reads it and starts an
 * ExoPlayer on that channel at once. A coroutine then loads the stored data to fill the navigation
 * queue, playlist names and programme guide. Compose state fields hold everything PlayerScreen
 * shows, and its callbacks lead back into playChannel, toggleFavorite, hideChannel, hideGroup and
 * the retry path. Playback errors and ended live streams go through scheduleReconnect, while
 * favorite and hide changes are saved under one shared mutex.
 */
package vip.medie.mplayer

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import vip.medie.mplayer.data.Channel
import vip.medie.mplayer.data.EpgProgram
import vip.medie.mplayer.data.MediaKind
import vip.medie.mplayer.ui.theme.MPlayerTheme

class PlayerActivity : ComponentActivity() {
    companion object {
        /**
         * Caps the encoded episode queue carried as an intent extra, so a long season list cannot
         * make the launch intent too large.
         */
        private const val MAX_QUEUE_JSON_CHARS = 600_000
        /**
         * After this many retries, the next failure closes the player. scheduleReconnect waits 1
         * s, 2 s, 3 s, 4 s and 5 s before the retries, 15 s in all.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 5
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CHANNEL_ID = "channelId"
        private const val EXTRA_PLAYLIST_ID = "playlistId"
        private const val EXTRA_FAVORITE = "favorite"
        private const val EXTRA_USER_AGENT = "userAgent"
        private const val EXTRA_REFERER = "referer"
        private const val EXTRA_DEFAULT_UA = "defaultUserAgent"
        private const val EXTRA_BUFFER_MS = "bufferMs"
        private const val EXTRA_FAVORITE_QUEUE_IDS = "favoriteQueueIds"
        private const val EXTRA_EPISODE_QUEUE_JSON = "episodeQueueJson"
        private const val EXTRA_QUEUE_TITLE = "queueTitle"

        /**
         * Builds the launch intent. Every field of the channel goes in as a separate extra, and
         * onCreate rebuilds a Channel from these extras.
         */
        fun intent(
            context: Context,
            channel: Channel,
            bufferMs: Int = 1500,
            defaultUserAgent: String = "",
            favoriteQueueIds: List<String> = emptyList(),
            episodes: List<Channel> = emptyList(),
            queueTitle: String = "",
        ) =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_URL, channel.url)
                .putExtra(EXTRA_TITLE, channel.name)
                .putExtra(EXTRA_CHANNEL_ID, channel.id)
                .putExtra(EXTRA_PLAYLIST_ID, channel.playlistId)
                .putExtra(EXTRA_FAVORITE, channel.favorite)
                .putExtra(EXTRA_USER_AGENT, channel.userAgent)
                .putExtra(EXTRA_REFERER, channel.referer)
                .putExtra(EXTRA_DEFAULT_UA, defaultUserAgent)
                .putExtra(EXTRA_BUFFER_MS, bufferMs)
                .putStringArrayListExtra(EXTRA_FAVORITE_QUEUE_IDS, ArrayList(favoriteQueueIds))
                .apply {
                    // The episode queue is optional and all-or-nothing. If encoding throws or the
                    // JSON exceeds the cap, neither the queue nor its title is sent, and onCreate
                    // falls back to building the queue from the stored channels.
                    if (episodes.isNotEmpty()) {
                        val encoded = runCatching { queueJson.encodeToString(episodeListSerializer, episodes) }.getOrNull()
                        if (encoded != null && encoded.length <= MAX_QUEUE_JSON_CHARS) {
                            putExtra(EXTRA_EPISODE_QUEUE_JSON, encoded)
                            putExtra(EXTRA_QUEUE_TITLE, queueTitle)
                        }
                    }
                }
    }
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * All of these are Compose state read inside setContent, so assigning any of them recomposes
     * PlayerScreen.
     */
    private val playerError = mutableStateOf<String?>(null)
    private val buffering = mutableStateOf(true)
    private val reconnecting = mutableStateOf(false)
    private val channels = mutableStateOf<List<Channel>>(emptyList())
    private val playlistNames = mutableStateOf<Map<String, String>>(emptyMap())
    private val favoriteQueueMode = mutableStateOf(false)
    private val episodeQueueMode = mutableStateOf(false)
    private val queueTitle = mutableStateOf("")
    private val currentChannel = mutableStateOf<Channel?>(null)
    private val favorite = mutableStateOf(false)
    private val showControls = mutableStateOf(false)
    private val showChannelList = mutableStateOf(false)
    private val epg = mutableStateOf<Map<String, List<EpgProgram>>>(emptyMap())
    /**
     * Shared by favorite saves and hides, since each one loads, edits and saves the whole store.
     */
    private val favoriteWriteMutex = Mutex()

    /**
     * Counts reconnects since the last READY state. It is reset by READY, by resetRetry and by
     * switching channels.
     */
    private var retryAttempt = 0
    private var retryJob: Job? = null
    /**
     * Used when neither the channel nor the intent supplies a user agent.
     */
    private var defaultUserAgent = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID).orEmpty()
        val playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID).orEmpty()
        val isFavorite = intent.getBooleanExtra(EXTRA_FAVORITE, false)
        val favoriteIds = intent.getStringArrayListExtra(EXTRA_FAVORITE_QUEUE_IDS).orEmpty()
        val episodeQueue = decodeQueue(intent.getStringExtra(EXTRA_EPISODE_QUEUE_JSON))
        val episodeQueueTitle = intent.getStringExtra(EXTRA_QUEUE_TITLE).orEmpty()
        val channelUserAgent = intent.getStringExtra(EXTRA_USER_AGENT).orEmpty()
        val channelReferer = intent.getStringExtra(EXTRA_REFERER).orEmpty()
        // A blank or missing intent value keeps the built-in default above.
        defaultUserAgent = intent.getStringExtra(EXTRA_DEFAULT_UA).orEmpty().ifBlank {
            defaultUserAgent
        }
        // The buffer setting is clamped, so 200 becomes 500 and 20000 becomes 15000.
        val bufferMs = intent.getIntExtra(EXTRA_BUFFER_MS, 1500).coerceIn(500, 15_000)
        // A provisional channel built only from the extras, so playback can start before the store
        // loads. Its kind is LIVE, and its name falls back when the title is blank.
        currentChannel.value = Channel(
            id = channelId,
            playlistId = playlistId,
            name = title.ifBlank { "Live TV" },
            kind = MediaKind.LIVE,
            url = url,
            userAgent = channelUserAgent,
            referer = channelReferer,
            favorite = isFavorite,
        )
        favorite.value = isFavorite
        if (episodeQueue.isNotEmpty()) {
            // An episode queue passed in the intent replaces the stored channel list.
            channels.value = episodeQueue
            episodeQueueMode.value = true
            // With no title given, the queue is named after the first episode's group.
            queueTitle.value = episodeQueueTitle.ifBlank { episodeQueue.firstOrNull()?.group.orEmpty() }
            // The matching queued episode replaces the provisional channel, bringing its real kind
            // and fields, which matter for the ENDED-state reconnect check.
            episodeQueue.firstOrNull { it.id == channelId }?.let { currentChannel.value = it }
        }

        // The arguments are min buffer, max buffer, buffer to start, and buffer to restart after a
        // rebuffer. For 1500 ms this gives 1500, 4500, 750 and 750; for 500 ms it gives 500, 1500,
        // 500 and 500, because of the 500 floor.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(bufferMs, bufferMs * 3, maxOf(500, bufferMs / 2), maxOf(500, bufferMs / 2))
            .build()
        // Prefers extension decoders when present, and lets playback fall back to another decoder
        // if the first one fails to initialise.
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
        val exoPlayer = ExoPlayer.Builder(this, renderersFactory).setLoadControl(loadControl).build().apply {
            // currentChannel was assigned just above, so it cannot be null here.
            setMediaSource(mediaSourceFor(requireNotNull(currentChannel.value)))
            // Holds a wake lock and a Wi-Fi lock while playing, so network streaming continues
            // with the screen off.
            setWakeMode(C.WAKE_MODE_NETWORK)
            setHandleAudioBecomingNoisy(true)
            addAnalyticsListener(EventLogger())
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // IDLE counts as buffering because the player drops to IDLE after an error, so
                    // the spinner stays up during a reconnect.
                    buffering.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
                    if (state == Player.STATE_READY) {
                        retryAttempt = 0
                        reconnecting.value = false
                    }
                    // Only live channels reconnect when they end; a finished episode or film
                    // simply stops.
                    if (state == Player.STATE_ENDED && currentChannel.value?.kind == MediaKind.LIVE) {
                        scheduleReconnect("Stream ended.")
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    Log.e("Mplayer", "Playback error ${error.errorCodeName}", error)
                    // Every playback error, network or not, goes through the same bounded retry
                    // path.
                    scheduleReconnect(friendlyPlaybackError(error))
                }
            })
            prepare()
            playWhenReady = true
        }
        player = exoPlayer

        // Runs after the player has started. favoriteChanged is read here after load() returns, so
        // a toggle made in the meantime is seen.
        lifecycleScope.launch {
            val app = application as MplayerApp
            val data = app.store.load()
            // In episode mode the queue from the intent stays; only playlist names and the guide
            // are taken from the store.
            if (episodeQueue.isNotEmpty()) {
                playlistNames.value = data.playlists.associate { it.id to it.name }
                epg.value = data.epg
                return@launch
            }
            // Favorites keep the order of favoriteIds and are limited to live channels. The opened
            // channel is put first if it isn't among them, so favorites [b, a] opened on c give
            // [c, b, a] when c is stored.
            val queue = if (favoriteIds.isNotEmpty()) {
                val byId = data.channels.associateBy { it.id }
                val ordered = favoriteIds.mapNotNull(byId::get).filter { it.kind == MediaKind.LIVE }
                if (ordered.any { it.id == channelId }) ordered
                else listOfNotNull(data.channels.firstOrNull { it.id == channelId }) + ordered
            } else {
                // A blank playlistId keeps channels from every playlist.
                data.channels.filter { playlistId.isBlank() || it.playlistId == playlistId }
            }
            // Null when the opened id is not in the queue. The intent-built channel then stays
            // current, and zapping defaults to live channels.
            val current = queue.firstOrNull { it.id == channelId }
            // Zapping stays inside the opened channel's kind (Live by default).
            val kind = current?.kind ?: MediaKind.LIVE
            val sameKind = queue.filter { it.kind == kind }
            // If nothing shares the kind, the whole queue is used rather than an empty list.
            val navigation = if (sameKind.isNotEmpty()) sameKind else queue
            val displayed = navigation.map { channel ->
                if (favoriteChanged && channel.id == channelId) channel.copy(favorite = favorite.value)
                else channel
            }
            channels.value = displayed
            playlistNames.value = data.playlists.associate { it.id to it.name }
            favoriteQueueMode.value = favoriteIds.isNotEmpty()
            epg.value = data.epg
            if (current != null) {
                // A favorite toggled before the load finished takes precedence over the stored flag.
                currentChannel.value = if (favoriteChanged) current.copy(favorite = favorite.value) else current
                if (!favoriteChanged) favorite.value = current.favorite
            }

            // Fetch the guide only when a live channel has no programs yet.
            val currentPlaylist = data.playlists.find { it.id == playlistId } ?: return@launch
            val missingGuide = displayed.any { it.kind == MediaKind.LIVE && it.epgId.isNotBlank() && data.epg[it.epgId].isNullOrEmpty() }
            if (missingGuide) {
                // A failed fetch becomes an empty map and leaves the shown guide as is.
                val fetched = runCatching { app.repository.fetchEpg(currentPlaylist, displayed, data.settings) }
                    .getOrDefault(emptyMap())
                if (fetched.isNotEmpty()) {
                    // Fetched entries override stored ones for the same guide id.
                    epg.value = data.epg + fetched
                }
            }
        }

        setContent {
            MPlayerTheme {
                // The callbacks only change state or call the methods below. onRetry resets the
                // retry budget and re-prepares the current source rather than building a new one.
                PlayerScreen(
                    player = exoPlayer,
                    channels = channels.value,
                    playlistNames = playlistNames.value,
                    favoriteQueue = favoriteQueueMode.value,
                    episodeQueue = episodeQueueMode.value,
                    queueTitle = queueTitle.value,
                    currentChannel = currentChannel.value,
                    error = playerError.value,
                    buffering = buffering.value,
                    reconnecting = reconnecting.value,
                    epg = epg.value,
                    isFavorite = favorite.value,
                    showControls = showControls.value,
                    showChannelList = showChannelList.value,
                    onBack = { finish() },
                    onPip = { enterPip() },
                    onPlayerViewReady = { playerView = it },
                    onToggleFavorite = { toggleFavorite() },
                    onSelectChannel = { playChannel(it) },
                    onHideChannel = { hideChannel(it) },
                    onHideGroup = { hideGroup(it) },
                    onShowControls = { showControls.value = true },
                    onHideControls = { showControls.value = false },
                    onOpenList = { showControls.value = false; showChannelList.value = true },
                    onCloseList = { showChannelList.value = false },
                    onRetry = {
                        resetRetry()
                        playerError.value = null
                        buffering.value = true
                        exoPlayer.prepare(); exoPlayer.playWhenReady = true
                    },
                )
            }
        }
    }

    /**
     * The user agent is set on the factory and also repeated in the default headers together with
     * an optional Referer. Cross-protocol redirects allow a stream to move between http and https.
     */
    private fun mediaSourceFor(channel: Channel): MediaSource {
        val userAgent = channel.userAgent.ifBlank { defaultUserAgent }
        val headers = buildMap {
            if (channel.referer.isNotBlank()) put("Referer", channel.referer)
            if (userAgent.isNotBlank()) put("User-Agent", userAgent)
        }
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(headers)
            .setAllowCrossProtocolRedirects(true)
        return DefaultMediaSourceFactory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(channel.url))
    }

    private fun scheduleReconnect(reason: String) {
        // A callback arriving while the activity closes must not schedule work or show a toast.
        if (isFinishing || isDestroyed) return
        val attempt = retryAttempt
        // The budget is spent, so the player gives up: it clears the overlays, explains the last
        // reason, and closes back to the calling screen.
        if (attempt >= MAX_RECONNECT_ATTEMPTS) {
            reconnecting.value = false
            buffering.value = false
            Toast.makeText(this, "${currentChannel.value?.name ?: "Channel"}: $reason Returning to the channel guide.", Toast.LENGTH_LONG).show()
            finish(); return
        }
        // The delay grows with the attempt number, so the first retry waits 1 s and the fifth
        // waits 5 s.
        retryAttempt = attempt + 1
        reconnecting.value = true
        playerError.value = null
        buffering.value = true
        // Any pending retry is cancelled, so two quick errors leave a single outstanding
        // reconnect.
        retryJob?.cancel()
        retryJob = lifecycleScope.launch {
            delay(retryAttempt * 1_000L)
            if (!isFinishing && !isDestroyed) {
                // Re-prepares the current media source rather than building a new one; an ended live
                // stream first seeks to its default position, since prepare() alone leaves ENDED as is.
                player?.run { if (playbackState == Player.STATE_ENDED) seekToDefaultPosition(); prepare(); playWhenReady = true }
            }
        }
    }

    /**
     * Switches the existing player to another channel, closing the list and overlay first and
     * starting with a fresh retry budget.
     */
    private fun playChannel(channel: Channel) {
        showChannelList.value = false
        showControls.value = false
        resetRetry()
        playerError.value = null
        buffering.value = true
        currentChannel.value = channel
        // The favorite flag follows the chosen channel's stored value.
        favorite.value = channel.favorite
        player?.apply {
            setMediaSource(mediaSourceFor(channel))
            prepare()
            playWhenReady = true
        }
    }

    private fun resetRetry() {
        retryJob?.cancel(); retryJob = null
        retryAttempt = 0; reconnecting.value = false
    }

    /**
     * Set after the first toggle, so the store load in onCreate cannot overwrite the viewer's
     * choice with the older stored flag.
     */
    private var favoriteChanged = false

    /**
     * Updates the flag, the current channel and its entry in the list together, so the overlay and
     * the list agree before the save runs.
     */
    private fun toggleFavorite() {
        val current = currentChannel.value ?: return
        val next = !favorite.value
        favoriteChanged = true
        favorite.value = next
        currentChannel.value = current.copy(favorite = next)
        channels.value = channels.value.map {
            if (it.id == current.id) it.copy(favorite = next) else it
        }
        Toast.makeText(
            this,
            if (next) "Added to favorites" else "Removed from favorites",
            Toast.LENGTH_SHORT,
        ).show()
        persistFavorite(current.id, current.playlistId, next)
    }

    /**
     * Removes the channel from the list at once, then adds its id to the stored hidden set in the
     * background.
     */
    private fun hideChannel(target: Channel) {
        channels.value = channels.value.filterNot { it.id == target.id }
        // Under the favorite saves' mutex, so a hide and a favorite save can't overwrite each other.
        lifecycleScope.launch { favoriteWriteMutex.withLock {
            val store = (application as MplayerApp).store
            val data = store.load()
            store.save(data.copy(settings = data.settings.copy(hiddenChannels = data.settings.hiddenChannels + target.id)))
        } }
        Toast.makeText(this, "${target.name} hidden — restore in Home → Show / hide", Toast.LENGTH_SHORT).show()
        // Reports a change to the calling activity, so it can refresh its lists.
        setResult(RESULT_OK)
    }

    private fun hideGroup(group: String) {
        // A blank group name would match every ungrouped channel, so it is ignored.
        if (group.isBlank()) return
        channels.value = channels.value.filterNot { it.group == group }
        lifecycleScope.launch { favoriteWriteMutex.withLock {
            val store = (application as MplayerApp).store
            val data = store.load()
            store.save(data.copy(settings = data.settings.copy(hiddenGroups = data.settings.hiddenGroups + group)))
        } }
        Toast.makeText(this, "Category “$group” hidden — restore in Home → Show / hide", Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
    }

    /**
     * Rewrites only the stored channel matching both id and playlist, because the same id can
     * appear in more than one playlist. A blank id, as from an intent without one, saves nothing.
     */
    private fun persistFavorite(channelId: String, playlistId: String, favorite: Boolean) {
        if (channelId.isBlank()) return
        lifecycleScope.launch {
            val result = runCatching {
                favoriteWriteMutex.withLock {
                    val store = (application as MplayerApp).store
                    val data = store.load()
                    val updated = data.channels.map {
                        if (it.id == channelId && it.playlistId == playlistId)
                            it.copy(favorite = favorite) else it
                    }
                    store.save(data.copy(channels = updated))
                }
            }
            // Unlike hides, the result is reported only after the save succeeds.
            result.onSuccess { setResult(RESULT_OK) }
            result.onFailure {
                Log.e("Mplayer", "Could not save favorite", it)
                Toast.makeText(this@PlayerActivity, "Could not save favorite. Try again.", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Entering picture-in-picture only while playing keeps a paused or failed stream from
        // shrinking into a window.
        if (player?.isPlaying == true) enterPip()
    }

    // DPAD_UP/DOWN open the channel list while watching; OK shows the controls overlay.
    // Each only acts when the list (and, for OK, the overlay) isn't already up.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when {
        (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) &&
            !showChannelList.value && channels.value.isNotEmpty() -> {
            // The overlay is hidden so that only the list is on screen.
            showControls.value = false
            showChannelList.value = true
            true
        }
        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
            !showChannelList.value && !showControls.value -> {
            showControls.value = true
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The pending retry is cancelled before release, so it cannot prepare a released player;
        // the null then turns the remaining player?. calls into no-ops.
        retryJob?.cancel(); retryJob = null
        player?.release(); player = null
        playerView = null
        super.onDestroy()
    }

    private fun enterPip() {
        // Picture-in-picture needs API 26 and the system feature; otherwise the request does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(params)
        }
    }
}

/**
 * Shared by intent() and decodeQueue, so the encoding and decoding match. Unknown keys are skipped
 * rather than failing the decode.
 */
internal val queueJson = Json { ignoreUnknownKeys = true }
internal val episodeListSerializer = ListSerializer(Channel.serializer())

/** The intent's episode queue; null, blank or undecodable JSON gives an empty queue. */
internal fun decodeQueue(json: String?): List<Channel> =
    if (json.isNullOrBlank()) emptyList()
    else runCatching { queueJson.decodeFromString(episodeListSerializer, json) }.getOrDefault(emptyList())

/** One sentence, ending in a full stop, for the reconnect toast. */
internal fun friendlyPlaybackError(error: PlaybackException): String {
    // Walks the error and its causes, outermost first. The type check below decides whether an
    // HTTP status is reported.
    val http = generateSequence<Throwable>(error) { it.cause }.firstOrNull(InvalidResponseCodeFilter)
    if (http is HttpDataSource.InvalidResponseCodeException) return "The server answered HTTP ${http.responseCode}."
    // The two network codes lie inside 2000..2999, so they must come before the ranges to get
    // their own text. Media3 groups the ranges as input/output, parsing and decoding errors.
    return when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "The server could not be reached."
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "Playback fell behind the live stream."
        in 2000..2999 -> "The stream could not be loaded."
        in 3000..3999 -> "The stream's format is not supported."
        in 4000..4999 -> "This device cannot decode the stream."
        else -> "Playback failed (${error.errorCodeName})."
    }
}
