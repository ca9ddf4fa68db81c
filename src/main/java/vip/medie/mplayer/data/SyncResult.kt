/*
 * Bundles channels with guide programmes grouped under string keys; the guide defaults to empty.
 */
package vip.medie.mplayer.data

data class SyncResult(
    val channels: List<Channel>,
    val epg: Map<String, List<EpgProgram>> = emptyMap(),
)
