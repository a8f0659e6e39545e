package com.music.bitchord.data.settings

/** How much work the automix transitions may take. */
enum class AutomixPerformanceMode { LIGHT, BALANCED, FULL }

/** The overlap of a transition being mixed, in the outgoing track's time. */
data class TransitionWindow(val startMs: Long, val endMs: Long)

/** The smart-crossfade analysis of a track; nothing is analysed yet. */
class SmartAnalysis

/** How the two tracks of a smart mix are blended; no blend is computed yet. */
class MixBlend
