package com.music.bitchord.ui.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A cast session: [deviceName] is null while nothing is cast. */
data class CastUi(val deviceName: String? = null)

/** No cast on this platform. */
val NoCast: StateFlow<CastUi> = MutableStateFlow(CastUi())
