package vip.medie.mplayer.ui.screens

import vip.medie.mplayer.data.EpgProgram

// A span of the guide timeline; program is null where no programme is known.
internal data class GuideSegment(val program: EpgProgram?, val start: Long, val end: Long)
