package com.music.valdetec.desktop

internal suspend fun onFrame9() {
        // Handled the same as onFrame11: both just leave the party.
        DesktopListenTogether.leaveParty()
    }
