package com.music.valdetec.desktop

internal suspend fun onFrame11() {
        // Handled the same as onFrame9: both just leave the party.
        DesktopListenTogether.leaveParty()
    }
