package com.music.valdetec.desktop

internal suspend fun leaveEndedMembership() {
        // The server ended this membership (the host left, or the user joined elsewhere): leave.
        DesktopListenTogether.leaveParty()
    }
