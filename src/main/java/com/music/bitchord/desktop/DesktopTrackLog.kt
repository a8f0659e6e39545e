package com.music.bitchord.desktop

import com.music.valdetec.data.TrackLog

/** The player's log is the data layer's. */
typealias DesktopTrackLog = TrackLog
