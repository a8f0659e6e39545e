package com.music.valdetec.desktop

internal suspend fun logoutForSettings() {
    // Any failure from logout propagates to the caller, uncaught here.
    WiwyAccount.logout()
}
